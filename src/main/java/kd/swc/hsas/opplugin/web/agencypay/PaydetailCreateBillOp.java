/*
 * Creates agency pay bills from selected payment details, grouped by organization, or by
 * organization and currency when the "isSplitCur" option is true. A page-scoped app cache keyed by
 * the "pageid" option holds, for each group key, the bill last used and its next entry sequence,
 * so repeated runs from one page keep filling the same bill. A group with no cached bill gets a
 * new bill built in memory. Otherwise its rows are inserted straight into the cached bill's entry
 * table by SQL, up to an entry limit, and any overflow goes to a new bill. Finally each detail is
 * linked to its bill, marked generated and saved, and the calculation tables' pay states are
 * rewritten.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.PaydetailCreateBillValitor;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * hsas_paydetail 支付明细生成代发单按钮
 */
public class PaydetailCreateBillOp extends AbstractOperationServicePlugIn {

    /**
     * Every step is logged at error level, including normal branches.
     */
    private Log log = LogFactory.getLog(PaydetailCreateBillOp.class);

    /**
     * Loads the fields read later: org and currency build the group key, the pay subject history
     * and its payer entries supply the entry values, and caltableid drives the final write-back.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paycurrency.id");
        fieldKeys.add("org.id");
        // 支付科目-详情
        fieldKeys.add("paysubjecthis");
        // 支付科目-详情.支付单位
        fieldKeys.add("paysubjecthis.payorgent");
        fieldKeys.add("personhis");
        fieldKeys.add("paystate");
        fieldKeys.add("agencypaystate");
        fieldKeys.add("agencypaybill");
        fieldKeys.add("caltableid");
        fieldKeys.add("personhis.name");
        fieldKeys.add("personhis.empnumber");
        fieldKeys.add("calperiod");
        fieldKeys.add("salaryitem.name");
        // 是否保留状态
        fieldKeys.add("onholdstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PaydetailCreateBillValitor());
    }

    /**
     * begin事务
     * @param e beginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The entry entity type is needed only to allocate entry IDs for rows inserted by SQL.
        MainEntityType mainType = EntityMetadataCache
                .getDataEntityType("hsas_agencypaybill");
        // 代发单分录的实体
        EntityType entType = getAgencyBillEntDataType(mainType);

        SWCDataServiceHelper billHelper =
                new SWCDataServiceHelper("hsas_agencypaybill");

        DynamicObject[] dataEntities = e.getDataEntities();

        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        // An absent pageid gives a null key to AppCache.get. Its behaviour in that case is not
        // shown here.
        String pageId = variables.get("pageid");

        // This cache is shared across every run with the same pageid. Values read here are changed
        // in place and put back near the end.
        IAppCache cache = AppCache.get(pageId);
        // 缓存结构： <组织-币别, 代发单ID_序号>
        Map<String, String> seqMap = (Map<String, String>) cache.get("seqMap",
                Map.class);
        // Cached values have the form "billId_nextSeq", for example "100_5": bill 100, whose next
        // entry gets sequence 5.
        if (seqMap == null) {
            seqMap = Maps.newHashMapWithExpectedSize(16);
        }
        String isSplitCurStr = variables.get("isSplitCur");
        boolean isSplitCur;
        // A missing or empty flag means grouping by organization only.
        if (SWCStringUtils.isEmpty(isSplitCurStr)) {
            isSplitCur = false;
        } else {
            isSplitCur = Boolean.parseBoolean(isSplitCurStr);
        }
        // 缓存新增的代发单ID
        Set<String> billIdSet = (Set<String>) cache.get("billIdSet",
                Set.class);
        // Collects the ID of every bill created on this page so far. It is only added to and
        // cached here.
        if (billIdSet == null) {
            billIdSet = Sets.newHashSetWithExpectedSize(16);
        }

        // 按币别、组织拆分出的数据包
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(16);
        // Fills orgIdSet as a side effect, so that all organizations are loaded in one query
        // below.
        Map<String, List<DynamicObject>> detailMap = buildSplitDetailMap(dataEntities, orgIdSet,
                isSplitCur);
        // 查询、封装组织
        Map<Long, DynamicObject> orgMap = queryOrgByIds(orgIdSet);
        // 分组保存代发单

        // 准备需要的变量
        Date nowDate = new Date();
        // A single user and timestamp are used for every bill and entry written in this run.
        String userId = RequestContext.get().getUserId();
        // 新增分录
        List<Object[]> insertParamsList = Lists.newArrayListWithExpectedSize(10);
        // 更新单据的totalcount unpaycount
        List<Object[]> updateParamsList = Lists.newArrayListWithExpectedSize(10);
        // detailId->billId
        Map<Long, Long> detailBillMap = Maps.newHashMapWithExpectedSize(16);

        // Used only to allocate entry IDs for the direct SQL inserts.
        ORM orm = ORM.create();
        // 要新增的单据，先都放这
        DynamicObjectCollection saveBill = new DynamicObjectCollection();
        // 遍历队组，插入数据 ：第一种情况：新增单据 第2种情况： 新增明细，不用新增单据
        for (Map.Entry<String, List<DynamicObject>> detailInfo : detailMap.entrySet()) {
            // 拿到明细集合
            String key = detailInfo.getKey();
            // 从缓存中取拆分出代发单
            String seqInfo = seqMap.get(key);
            // Each key appears once in detailMap, so each group creates at most one new bill per
            // run.
            List<DynamicObject> details = detailInfo.getValue();
            // No cached bill for this key means a new bill. Its sequence is recorded in the cache
            // after saving.
            if (SWCStringUtils.isEmpty(seqInfo)) {
                log.error("第1种情况，直接新增");
                // 第1种情况，直接新增.还得考虑拆单的
                DynamicObject agencyPayBill = billHelper.generateEmptyDynamicObject();
                // Any entry rows the helper pre-creates are cleared so that sequences start at 1
                // in setBillData.
                DynamicObjectCollection ents =
                        billHelper.generateEmptyEntryCollection(agencyPayBill, "entryentity");
                // 清空自动生成的分录数据
                ents.clear();
                log.error("before: " + ents.size() + "");
                this.setBillData(agencyPayBill, ents, details, userId, nowDate, orgMap);
                log.error("after: " + ents.size() + "");
                // New bills are saved together after the loop, because their IDs and entry rows
                // are needed to update the cache.
                saveBill.add(agencyPayBill);
            } else {
                log.error("第2种情况，插入旧表");
                // 第2种情况，插入旧表.新的可以原样不变，旧的如果超长了，就要拆分出来
                String[] infoArr = seqInfo.split("_");
                // 代发单ID
                long billId = Long.parseLong(infoArr[0]);
                // 代发单分录序号
                int seq = Integer.parseInt(infoArr[1]);
                // 要插入数据集合的长度
                int waitInsertRows = details.size();
                // Sequences can reach 10000 per bill. With next sequence 5 there is room for 10001
                // - 5 = 9996 rows, and with next sequence 10001 there is none.
                int entryLimit = 10001;
                // 符合新增条件的长度
                int availableInsertRows = entryLimit - seq;
                // A full bill (none left, or more rows than the limit) is left alone and the
                // group starts a new bill.
                if (availableInsertRows <= 0) {
                    log.error("第2种情况分支，满行需要新增");
                    // 满行，需要新增
                    DynamicObject agencyPayBill = billHelper.generateEmptyDynamicObject();
                    // Unlike case 1, this takes the collection straight from the new bill. It is
                    // also cleared so that sequences start at 1.
                    DynamicObjectCollection ents = agencyPayBill
                            .getDynamicObjectCollection("entryentity");
                    // 清空自动生成的分录数据
                    ents.clear();
                    // 组装数据
                    this.setBillData(agencyPayBill, ents, details, userId, nowDate, orgMap);
                    // 准备新增
                    saveBill.add(agencyPayBill);
                } else {
                    // Example: cache "100_5" with 3 details: rows get sequences 5, 6 and 7, and
                    // the cache becomes "100_8".
                    if (waitInsertRows <= availableInsertRows) {
                        log.error("第2种情况分支，还有余额，可直接插入");
                        // 还有余额，可直接插入
                        long[] entryIds = genLongIds(orm, entType, waitInsertRows);
                        // Also queues the header count update and records each detail's bill in
                        // detailBillMap.
                        List<Object[]> objList = buildInsertParm(billId, entryIds, seq, details,
                                userId, nowDate, updateParamsList, detailBillMap);
                        insertParamsList.addAll(objList);
                        // objList has one row per detail, so seq becomes the next free sequence.
                        seq += objList.size();
                        StringBuilder sb = new StringBuilder();
                        sb.append(billId).append('_').append(seq);
                        // 更新序号
                        seqMap.put(key, sb.toString());
                    } else {
                        log.error("第2种情况分支，插入完后还有需要新增的");
                        // 插入完后还有需要新增的
                        List<DynamicObject> insertDetails = details.subList(0, availableInsertRows);
                        long[] entryIds = genLongIds(orm, entType, insertDetails.size());
                        List<Object[]> objList = buildInsertParm(billId, entryIds, seq, insertDetails,
                                userId, nowDate, updateParamsList, detailBillMap);
                        insertParamsList.addAll(objList);
                        // The cache briefly points at the old bill as "100_10001".
                        // addSeqInfoIntoCache replaces it once the new bill is saved.
                        seq += objList.size();
                        StringBuilder sb = new StringBuilder();
                        sb.append(billId).append('_').append(seq);
                        // 更新序号
                        seqMap.put(key, sb.toString());
                        // The remaining rows run from availableInsertRows to the end of the group.
                        List<DynamicObject> addDetails = details.subList(availableInsertRows, waitInsertRows);
                        // The overflow bill is built like a case 1 bill and saved with the others.
                        DynamicObject agencyPayBill = billHelper.generateEmptyDynamicObject();
                        DynamicObjectCollection ents = agencyPayBill
                                .getDynamicObjectCollection("entryentity");
                        // 清空自动生成的分录数据
                        ents.clear();
                        // 组装数据
                        this.setBillData(agencyPayBill, ents, addDetails, userId, nowDate, orgMap);
                        // 准备新增
                        saveBill.add(agencyPayBill);
                    }
                }

            }

        }

        // 新增单据
        if (!saveBill.isEmpty()) {
            // Bill IDs and entry rows must exist before addSeqInfoIntoCache reads them, so this
            // save comes first.
            billHelper.save(saveBill);
            log.error("saveBill的长度：" + saveBill.size());
            // Records which bill each detail in the new bills went to, and points each group's
            // cache entry at its new bill.
            addSeqInfoIntoCache(saveBill, seqMap, detailBillMap, billIdSet, isSplitCur);
        }
        // 插入分录
        if (!insertParamsList.isEmpty()) {

            // Parameter arrays follow the insert column order: FID, FENTRYID, FSEQ, FPAYDETAILID,
            // FPERSONVID, FPAYSUBJECTVID, FAGENTPAYORGID, FOPERATORID, FOPERATEDATE.
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertEntSql(), insertParamsList);
            // Each update row sets both counts to the bill's last sequence after the insert.
            if (!updateParamsList.isEmpty()) {
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getUpdateBillSql(), updateParamsList);
            }
        }
        // 更新缓存
        cache.put("seqMap", seqMap);
        // Writing both values back lets the next run from this page keep filling the same bills.
        cache.put("billIdSet", billIdSet);
        // 核算表的ids
        Set<Long> caltableIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // By this point detailBillMap has an entry for every detail, whether it came from a saved
        // bill's entries or from buildInsertParm.
        for (DynamicObject entity : dataEntities) {
            caltableIdSet.add(entity.getLong("caltableid"));
            // 支付明细更新 代发单信息 代发状态
            entity.set("agencypaybill",
                    detailBillMap.get(entity.getLong("id")));
            // The detail is marked generated whichever branch placed it.
            entity.set("agencypaystate",
                    AgencyPayStateEnum.GENERATED.getCode());
        }
        // Persists the bill link and state on the payment details before the calculation tables
        // are recomputed from them.
        new SWCDataServiceHelper("hsas_paydetail").save(dataEntities);

        // 核算表写回支付状态
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        // Each calculation table is updated once, because the IDs are collected in a set.
        writeBackService.updateCaltablePayState(caltableIdSet);
    }

    /**
     * 查询组织
     * @param orgIdSet 组织ID
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> queryOrgByIds(Set<Long> orgIdSet) {
        Map<Long, DynamicObject> orgMap = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        // Any ID with no matching organization is simply absent from the map. setBillData then
        // reads a null org.
        DynamicObject[] orgArr = AgencyPayHelper.queyOrgByIds(orgIdSet);
        for (DynamicObject org : orgArr) {
            orgMap.put(org.getLong("id"), org);
        }
        return orgMap;
    }

    /**
     * 组装表头数据
     * @param agencyPayBill:代发单
     * @param agencyPayBillEnt:代发单明细
     * @param details:支付明细
     * @param userId:当前登录用户
     * @param nowDate:当前日期
     */
    private void setBillData(DynamicObject agencyPayBill, DynamicObjectCollection agencyPayBillEnt,
                             List<DynamicObject> details, String userId, Date nowDate, Map<Long, DynamicObject> orgMap) {
        // Every detail in a group shares one organization, because the group key begins with the
        // org ID, so the first detail stands for all.
        long orgId = details.get(0).getLong("org.id");
        DynamicObject org = orgMap.get(orgId);
        String orgIdStr = String.valueOf(orgId);
        String orgName = org.getString("name");
        // The bill number comes from the code rule for this bill type, with the organization ID
        // passed as a string.
        String billNo = CodeRuleServiceHelper.getNumber("hsas_agencypaybill",
                agencyPayBill, orgIdStr);
        agencyPayBill.set("billno", billNo);
        agencyPayBill.set("billname",
                AgencyPayHelper.createDefaultBillName(billNo, orgName));
        // 组织
        agencyPayBill.set("org", orgId);
        // 创建人、创建时间
        agencyPayBill.set("creator", userId);
        agencyPayBill.set("createtime", nowDate);
        // 单据状态
        agencyPayBill.set("billstatus", "A");

        // A new bill's totalcount and unpaycount both equal its entry count. This matches what the
        // update SQL sets for bills filled by insert.
        int size = details.size();
        // 以下为分录的信息
        DynamicObject ent = null;
        // Sequences start at 1, so a bill of n entries leaves the next sequence at n + 1.
        // addSeqInfoIntoCache relies on this.
        int i = 1;
        for (DynamicObject detail : details) {
            // 新增分录
            ent = agencyPayBillEnt.addNew();
            // 序号
            ent.set("seq", i++);
            // 人员版本、支付明细、支付科目版本、付款单位、操作人、操作时间
            setBillEnt(ent, detail, userId, nowDate);
        }
        // 汇总总笔数、待发笔数
        agencyPayBill.set("totalcount", size);
        agencyPayBill.set("unpaycount", size);
    }

    /**
     * 组装代发单分录信息
     *
     * @param ent 分录
     * @param detail 明细
     * @param userId:当前登录用户Id
     * @param nowDate:当前日期
     */
    private void setBillEnt(DynamicObject ent, DynamicObject detail, String userId, Date nowDate) {
        // The entry stores the detail object itself, and addSeqInfoIntoCache later reads
        // paydetail.id from it.
        DynamicObject paySubjectHis = detail.getDynamicObject("paysubjecthis");
        // 支付科目版本
        long paySubjectvId = paySubjectHis.getLong("id");
        // 默认付款单位
        long defaultPayer = getDefaultPayer(paySubjectHis);
        // 人员版本
        ent.set("personv", detail.getString("personhis.id"));
        // 支付明细
        ent.set("paydetail", detail);
        // 支付科目版本
        ent.set("paysubjectv", paySubjectvId);
        // 默认付款单位
        ent.set("agentpayorg", defaultPayer);
        // 操作人
        ent.set("operator", userId);
        // 操作时间
        ent.set("operatedate", nowDate);
    }

    /**
     * 添加序号信息到缓存，缓存结构： <organization-currency,billId_seq>
     *
     * @param saveBill 代发单
     * @param seqMap 缓存
     */
    private void addSeqInfoIntoCache(DynamicObjectCollection saveBill, Map<String, String> seqMap,
                                     Map<Long, Long> detailBillMap, Set<String> billIdSet, boolean isSplitCur) {
        // Only bills created in this run are passed in. Each is the single new bill of its group.
        for (DynamicObject data : saveBill) {
            // 代发单ID
            long billId = data.getLong("id");
            // 缓存新增的代发单ID
            billIdSet.add(String.valueOf(billId));
            DynamicObjectCollection cols =
                    data.getDynamicObjectCollection("entryentity");
            // detailId-billId
            noteDetailBillIdMap(cols, billId, detailBillMap);
            // 现在分录长度==总序号
            int size = cols.size();
            log.error("代发单分录的长度：" + size);
            // The first entry's detail gives the group key. Every entry of a bill shares the org
            // and currency it was grouped by.
            String key = getKey(cols.get(0).getDynamicObject("paydetail"), isSplitCur);
            String seqInfo = seqMap.get(key);
            StringBuilder sb = new StringBuilder();
            // Example: a new bill 200 with 3 entries and no cached value gives "200_4".
            if (SWCStringUtils.isEmpty(seqInfo)) {
                sb.append(billId).append('_').append(size + 1);
            } else {
                String[] seqInfoArr = seqInfo.split("_");
                // 代发单ID
                long oldbillId = Long.parseLong(seqInfoArr[0]);
                // 代发单分录序号
                int oldSeq = Integer.parseInt(seqInfoArr[1]);
                // If the cached bill is the same one, its next sequence moves on by this bill's
                // size. Otherwise the cache switches to the new bill, for example "100_10001"
                // becomes "200_4".
                if (oldbillId == billId) {
                    // 在旧单的基础上，增加的行数
                    oldSeq += size;
                    sb.append(oldbillId).append('_').append(oldSeq);
                } else {
                    sb.append(billId).append('_').append(size + 1);
                }
            }
            // Later runs from this page fill this bill before they create another.
            seqMap.put(key, sb.toString());
        }
    }

    private void noteDetailBillIdMap(DynamicObjectCollection cols, long billId,
                                     Map<Long, Long> detailBillMap) {
        // Maps every payment detail on the saved bill to that bill, for the agencypaybill field
        // set at the end.
        for (DynamicObject col : cols) {
            // 记录 detailId 对应billId
            detailBillMap.put(col.getLong("paydetail.id"), billId);
        }
    }

    /**
     * 代发单分录的实体
     *
     * @param mainType 代发单表实体
     * @return EntityType
     */
    private EntityType getAgencyBillEntDataType(MainEntityType mainType) {
        // Looks up the entry entity by key among all entities of the bill type.
        return mainType.getAllEntities().get("entryentity");
    }

    /**
     * 生成分录ID：FENTRYID
     *
     * @param orm ORM
     * @param type 分录实体
     * @param count 行数
     * @return long[]
     */
    private long[] genLongIds(ORM orm, EntityType type, int count) {
        // Allocates count IDs from the ORM so that rows inserted by SQL get entry IDs.
        return orm.genLongIds(type, count);
    }

    /**
     * 从paysubject中获取默认付款单位
     *
     * @param paySubjectHis 支付科目-详情
     * @return long
     */
    private long getDefaultPayer(DynamicObject paySubjectHis) {
        // Scans the payer entries in order and returns the first one flagged as default.
        DynamicObjectCollection entryentity = paySubjectHis
                .getDynamicObjectCollection("payorgent");
        for (DynamicObject ent : entryentity) {
            // 默认付款单位
            if (ent.getBoolean("isdefault")) {
                return ent.getLong("agentpayorg.id");
            }
        }
        // Returns 0 when no payer entry is flagged as default.
        return 0L;
    }

    /**
     * 构建插入参数
     *
     * @param billId 代发单ID
     * @param entryIds 分录ID列表
     * @param seqBegin 开始序号
     * @param details 要插入分录的数据明细集合
     * @param userId:当前登录用户
     * @param nowDate:当前日期
     * @param detailBillMap 支付明细生成的代发单信息
     * @return List<Object[]>
     */
    private List<Object[]> buildInsertParm(long billId, long[] entryIds, int seqBegin,
                                           List<DynamicObject> details, String userId, Date nowDate, List<Object[]> updateParamsList,
                                           Map<Long, Long> detailBillMap) {
        // Builds one insert row per detail, plus a single count update row for the bill.
        List<Object[]> insertParmList = Lists.newArrayListWithExpectedSize(details.size());
        List<Object> updateParm = Lists.newArrayListWithExpectedSize(details.size());
        int i = 0;
        int seq = seqBegin;
        // entryIds must hold at least details.size() IDs. The callers allocate exactly that many.
        for (DynamicObject detail : details) {
            List<Object> insertParm = Lists.newArrayListWithExpectedSize(details.size());
            DynamicObject paySubjectHis = detail.getDynamicObject("paysubjecthis");
            // 支付科目版本
            long paySubjectId = paySubjectHis.getLong("id");
            // 默认付款单位
            long defaultPayer = getDefaultPayer(paySubjectHis);
            // detail id
            long detailId = detail.getLong("id");
            // billid
            detailBillMap.put(detailId, billId);
            // Values are added in the column order of getInsertEntSql.
            insertParm.add(billId);
            // entryId
            insertParm.add(entryIds[i++]);
            // 序号
            insertParm.add(seq++);
            // 支付明细ID
            insertParm.add(detailId);
            // 人员版本ID
            insertParm.add(detail.getLong("personhis.id"));
            // 支付科目版本
            insertParm.add(paySubjectId);
            // 默认付款单位
            insertParm.add(defaultPayer);
            // 操作人
            insertParm.add(userId);
            // 操作日期
            insertParm.add(nowDate);
            // Each row also records the detail in detailBillMap, so the detail can be linked to
            // its bill later.
            insertParmList.add(insertParm.toArray());
        }
        // 当前总序号
        seq -= 1;
        // 汇总总笔数
        updateParm.add(seq);
        // 待发笔数
        updateParm.add(seq);
        // 代发单ID
        updateParm.add(billId);
        // seq ends one past the last sequence used, so subtracting 1 gives the bill's total.
        // Example: starting at 5 with 3 rows, seq ends at 8 and the counts become 7.
        updateParamsList.add(updateParm.toArray());
        return insertParmList;
    }

    /**
     * 插入代发单分录SQL
     *
     * @return String
     */
    private String getInsertEntSql() {
        // Writes only the listed columns of the entry table.
        return "insert into t_hsas_agencypayent(FID, FENTRYID, FSEQ, FPAYDETAILID, FPERSONVID,"
                + "FPAYSUBJECTVID, FAGENTPAYORGID, FOPERATORID, FOPERATEDATE)"
                + " values(?,?,?," + "?,?,?,?,?,?)";
    }

    /**
     * 更新代发单SQL
     *
     * @return String
     */
    private String getUpdateBillSql() {
        // Overwrites both counts with the last sequence, not by adding to the stored values.
        return "update t_hsas_agencypaybill set ftotalcount=?, funpaycount=? where FID = ?";
    }

    /**
     * 获取按组织、币别拆分的数据包
     *
     * @param details dataEntities to split
     * @return Map<String, List<DynamicObject>>
     */
    private Map<String, List<DynamicObject>> buildSplitDetailMap(DynamicObject[] details,
                                                                 Set<Long> orgIdSet, boolean isSplitCur) {
        // Details keep their input order within each group, so insert sequences follow the
        // selection order.
        Map<String, List<DynamicObject>> map = Maps.newHashMapWithExpectedSize(details.length);
        String key;
        List<DynamicObject> tempList = null;
        for (DynamicObject detail : details) {
            orgIdSet.add(detail.getLong("org.id"));
            tempList = null;
            // The key decides which bill a detail goes to. The same key is stored in the cache.
            key = getKey(detail, isSplitCur);
            tempList = map.get(key);
            // The first detail with a new key creates that group's list.
            if (tempList == null) {
                tempList = Lists.newArrayListWithExpectedSize(10);
            }
            tempList.add(detail);
            // 放入分组
            map.put(key, tempList);
        }
        return map;
    }

    /**
     * 拆分数据包的key：组织，或组织-币别
     *
     * @param detail 支付明细
     * @param isSplit 是否按币别拆分
     * @return String
     */
    private String getKey(DynamicObject detail, boolean isSplit) {
        // Gives "orgId" or "orgId-currencyId". These must match between grouping and the cache.
        StringBuilder key = new StringBuilder();
        // 组织
        String orgId = detail.getString("org.id");
        // Without currency splitting, one bill may mix currencies for an organization.
        if (!isSplit) {
            return orgId;
        }
        // 币别
        String curId = detail.getString("paycurrency.id");
        // Example: org 10 with currency 3 gives "10-3".
        key.append(orgId).append('-').append(curId);
        return key.toString();
    }
}
