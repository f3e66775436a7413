/*
 * Builds and saves a salary-calculation approval bill from the result-table rows this operation
 * runs on, and moves the covered result tables to waiting-for-approval. beginOperationTransaction
 * acts only when the option variable isCreateApproveFlag is "true", and then takes one of two
 * paths. With isAll, it uses the whole eligible set of a calculation task, cached per page under
 * allCalTableIdList, and creates the bill once. It caches the bill number under approveBillNo so
 * later batches of the same submission skip creation. Otherwise it builds a bill from the selected
 * rows alone. In both paths setBillData fills the header from option variables, and each entry row
 * carries one result-table id.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveCreateBillValidator;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalApproveBillCreateOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the organisation, person, salary-file, state and hold fields on each row, so
     * beginOperationTransaction and getPersonNumAndFileNum can read calstate, person.id and
     * salaryfile.id from the data entities without another query.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
        fieldKeys.add("adminorg.id");
        fieldKeys.add("adminorg.name");
        fieldKeys.add("person.id");
        fieldKeys.add("person.name");
        fieldKeys.add("person.empnumber");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.number");
        fieldKeys.add("calstate");
        fieldKeys.add("onholdstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveCreateBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String isCreateApproveFlag = variables.get("isCreateApproveFlag");
        // 非生成审批单操作时不处理
        if (!"true".equals(isCreateApproveFlag)) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        // Every row's id goes into the first list. Rows already rejected in approval also go into
        // the second list, so their entries on the earlier bill can be reset by
        // updateApproveBillEntState.
        List<Long> needUpdateCalTableList = new ArrayList<>(10);
        List<Long> needUpdateApproveBillEntList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            needUpdateCalTableList.add(id);
            int calstate = dynamicObject.getInt("calstate");
            if (calstate == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                needUpdateApproveBillEntList.add(id);
            }
        }
        // One empty bill object is created per call, filled by whichever path runs and then saved.
        SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
        // 单据实体
        DynamicObject approveBillDy = approveBillHelper.generateEmptyDynamicObject();

        String pageId = variables.get("pageid");
        // The page-scoped cache links the batches of one submission: it holds the full
        // result-table id list and the number of the bill already created.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        String isAll = variables.get("isAll");
        if ("true".equals(isAll)) {
            // 全选提交，根据过滤去取结果表
            List<Long> calTableIdList = new ArrayList<>();
            // The first batch finds the cache empty, queries the task's eligible tables and stores
            // the summary ids. Later batches pass the stored list through getSummaryCaltableIdList
            // again.
            List<Long> allCalTableIdList = appCache.get("allCalTableIdList", List.class);
            if (CollectionUtils.isEmpty(allCalTableIdList)) {
                List<Long> matchTableIdList = getCalTableIdList(variables);
                // 取出汇总人的结果
                List<Long> summaryCaltableIdList = HandleProrationHelper.getSummaryCaltableIdList(matchTableIdList);
                calTableIdList.addAll(summaryCaltableIdList);
                appCache.put("allCalTableIdList", calTableIdList);
            } else {
                List<Long> summaryCaltableIdList = HandleProrationHelper.getSummaryCaltableIdList(allCalTableIdList);
                calTableIdList.addAll(summaryCaltableIdList);
            }
            // Only the first row of the batch is tested: if its id is not among the summary ids,
            // the whole batch returns without creating a bill or changing any state.
            DynamicObject dynamicObject = dataEntities[0];
            Long id = dynamicObject.getLong("id");
            if (!calTableIdList.contains(id)) {
                return;
            }
            // 计算表的id不在内部，说明属于其余批，这一批时不去生成单据
            String approveBillNo = appCache.get("approveBillNo", String.class);
            // 只生成一次
            if (SWCStringUtils.isEmpty(approveBillNo)) {
                // 进行人数和档案数的计算
                setApproveBillInfo(approveBillHelper, approveBillDy, calTableIdList);
                // 保存单据并缓存单号
                saveApproveAndUpdateTaskState(approveBillHelper, approveBillDy, appCache);
            }
            // 获取所选结果表关联的汇总及子结果表id
            List<Long> sumAndChildCaltableIdList = HandleProrationHelper.getCaltableRelationData(needUpdateCalTableList);
            // 更新这些结果表的状态
            this.updateCalTableState(sumAndChildCaltableIdList);
            // Runs after the state update and touches only rows that were previously rejected; an
            // empty list does nothing.
            this.updateApproveBillEntState(needUpdateApproveBillEntList);
        } else {
            // 非全选提交，只根据选择的结果表进行生成
            // 取出汇总人的结果
            List<Long> summaryCaltableIdList = HandleProrationHelper.getSummaryCaltableIdList(needUpdateCalTableList);
            // The selection path always creates a new bill. Entries come from the summary ids,
            // while counts and state updates come from the rows accepted by
            // getPersonNumAndFileNum.
            this.creatNewApproveBill(dataEntities, approveBillHelper, approveBillDy, appCache, summaryCaltableIdList);
            this.updateApproveBillEntState(needUpdateApproveBillEntList);
        }
    }

    /**
     * Returns the ids of the task's result tables that are either waiting for audit or rejected in
     * approval, leaving out any on stop-pay hold. The task id comes from the taskId variable, and
     * no match gives an empty list.
     */
    protected List<Long> getCalTableIdList(Map<String, String> variables) {
        List<Long> calTableIdList = new ArrayList<>(10);
        // 取出当前核算任务下符合条件的所有计算表id
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        String calTaskId = variables.get("taskId");
        // 取出待审核和审批不通过的，停薪的不进行统计
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calstate", "=", CalStateEnum.AUDIT.getCode());
        filter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        QFilter notPassFilter = new QFilter("caltask.id", "=", calTaskId);
        notPassFilter.and("calstate", "=", CalStateEnum.APPROVALED_NOT_PASS.getCode());
        notPassFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        // Or-ing the two complete filters gives (task and AUDIT and not stop-pay) or (task and
        // APPROVALED_NOT_PASS and not stop-pay).
        filter.or(notPassFilter);
        DynamicObject[] queryresult = calHelper.query("id", new QFilter[] { filter });
        for (DynamicObject dynamicObject : queryresult) {
            calTableIdList.add(dynamicObject.getLong("id"));
        }
        return calTableIdList;
    }

    /**
     * 重置审批不通过的结果表所在审批单分录的审核状态
     */
    private void updateApproveBillEntState(List<Long> needUpdateApproveBillEntList) {
        // With no ids the statement would end in an empty IN list, so the method returns early.
        if (needUpdateApproveBillEntList.isEmpty()) {
            return;
        }
        // 某个结果表已生成过审批单，再次生成审批单时将原审批单分录的审核状态置为0
        StringBuilder stateSql = new StringBuilder()
            .append("update t_hsas_approvebillent set fauditstatus = '0' where fcaltableid in (");

        // One placeholder is appended per id, so three ids give "in (?,?,?)". The ids are bound as
        // parameters in the same order on the SWC_ROUETE route.
        Object[] entryIds = needUpdateApproveBillEntList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * Used by the isAll path: fills the header from the distinct counts over all given tables,
     * then appends one entry per id in list order.
     */
    protected void setApproveBillInfo(SWCDataServiceHelper approveBillHelper, DynamicObject approveBillDy, List<Long> allCalTableIdList) {
        // 设置人数和档案数
        Map<String, Integer> personNumMap = getPersonNumMap(allCalTableIdList);
        this.setBillData(approveBillDy, personNumMap);
        // 加入审批条目
        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        for (Long calTableId : allCalTableIdList) {
            DynamicObject calEntryDynamicObject = approveBillHelper.generateEmptyEntryDynamicObject("calentryentity");
            // 设置entry字段
            calEntryDynamicObject.set("seq", approveDyEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("caltableid", calTableId);
            approveDyEntryDyCollection.add(calEntryDynamicObject);
        }

    }

    /**
     * Counts distinct employee numbers and distinct salary-file numbers among the queried tables.
     * For example, three tables for two people, two of them sharing one employee number, with
     * three different files give personIdNum 2 and totalSalaryFileNum 3. The map keys are the ones
     * setBillData reads.
     */
    protected Map<String, Integer> getPersonNumMap(List<Long> allCalTableIdList) {
        // 取出人员数和档案数
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectCalFields = "id,person.empnumber,salaryfile.number";
        DynamicObject[] calTableList = calTableHelper.query(selectCalFields, new QFilter[] { new QFilter("id", "in", allCalTableIdList) });
        Set<String> personIdSet = new HashSet<>(16);
        Set<String> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calDynamicObject : calTableList) {
            personIdSet.add(calDynamicObject.getString("person.empnumber"));
            salaryFileIdSet.add(calDynamicObject.getString("salaryfile.number"));
        }
        Map<String, Integer> personNumMap = new HashMap<>();
        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * billno is already set by setBillData before saving. Caching it afterwards lets later isAll
     * batches see a non-empty approveBillNo and skip creating a second bill.
     */
    protected void saveApproveAndUpdateTaskState(SWCDataServiceHelper approveBillHelper, DynamicObject approveBillDy, ISWCAppCache appCache) {
        approveBillHelper.saveOne(approveBillDy);
        // 缓存审批单编号
        String approveBillNo = approveBillDy.getString("billno");
        appCache.put("approveBillNo", approveBillNo);
    }

    /**
     * Loads only id and calstate for the given ids, sets each loaded row to WAIT_APPROVALED and
     * writes them back in one update.
     */
    protected void updateCalTableState(List<Long> allCalTableIdList) {
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectFields = "id,calstate";
        DynamicObject[] calList = calHelper.query(selectFields, new QFilter[] { new QFilter("id", "in", allCalTableIdList) });
        // 待审批状态赋值
        for (DynamicObject cal : calList) {
            cal.set("calstate", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        calHelper.update(calList);
    }

    /**
     * The order matters. Counts are computed first because that call also fills successIdList,
     * which then drives the state update, and the bill is saved last.
     */
    protected void creatNewApproveBill(DynamicObject[] dataEntities, SWCDataServiceHelper approveBillHelper,
        DynamicObject approveBillDy, ISWCAppCache appCache, List<Long> summaryCaltableIdList) {
        // 设置人数和档案数
        List<Long> successIdList = new ArrayList<>();
        Map<String, Integer> personNumAndFileNum = getPersonNumAndFileNum(dataEntities, successIdList);

        this.setBillData(approveBillDy, personNumAndFileNum);
        this.setCalApproveBillEntry(summaryCaltableIdList, approveBillHelper, approveBillDy);

        // 获取所选结果表关联的汇总及子结果表id
        List<Long> sumAndChildCaltableIdList = HandleProrationHelper.getCaltableRelationData(successIdList);
        // 更新这些结果表的状态
        this.updateCalTableState(sumAndChildCaltableIdList);
        // 保存单据并缓存单号
        this.saveApproveAndUpdateTaskState(approveBillHelper, approveBillDy, appCache);

    }

    /**
     * Appends one entry per summary id, numbered from the current entry count, in the same way as
     * setApproveBillInfo.
     */
    protected void setCalApproveBillEntry(List<Long> summaryCaltableIdList, SWCDataServiceHelper approveBillHelper,
        DynamicObject approveBillDy) {
        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        for (Long caltableId : summaryCaltableIdList) {
            DynamicObject calEntryDynamicObject = approveBillHelper.generateEmptyEntryDynamicObject("calentryentity");
            // 设置entry字段
            calEntryDynamicObject.set("seq", approveDyEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("caltableid", caltableId);
            approveDyEntryDyCollection.add(calEntryDynamicObject);
        }
    }

    /**
     * 根据提交的数据，统计人员数、档案数
     */
    private Map<String, Integer> getPersonNumAndFileNum(DynamicObject[] dataEntities, List<Long> successIdList) {
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        Map<String, Integer> personNumMap = new HashMap<>();
        for (DynamicObject dynamicObject : dataEntities) {
            int calstate = dynamicObject.getInt("calstate");
            Long id = dynamicObject.getLong("id");
            // Only rows in AUDIT or APPROVALED_NOT_PASS are counted, and their ids go into the
            // caller's successIdList. Counting here uses person and salary-file ids, whereas
            // getPersonNumMap uses numbers.
            if (calstate == CalStateEnum.AUDIT.getCode() || calstate == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                personIdSet.add(dynamicObject.getLong("person.id"));
                salaryFileIdSet.add(dynamicObject.getLong("salaryfile.id"));
                successIdList.add(id);
            }
        }

        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * Reads the header values from the option variables. taskId must be a numeric string, because
     * Long.valueOf throws NumberFormatException otherwise.
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndFileNum) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        String approveBillTplHisId = variables.get("approveBillTplHisId");
        String orgIdStr = variables.get("orgId");
        String adminorgIdStr = variables.get("adminorgId");
        String orgName = variables.get("orgName");
        String calTaskIdStr = variables.get("taskId");
        Long calTaskId = Long.valueOf(calTaskIdStr);
        // 本次生成的人员数和档案数
        Integer personNum = personNumAndFileNum.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndFileNum.get("totalSalaryFileNum");
        // The bill number comes from the code rule for hsas_approvebill, scoped to orgId and
        // evaluated against the bill object being filled.
        String billNo = CodeRuleServiceHelper.getNumber("hsas_approvebill", approveBillDy, orgIdStr);
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        // 单据头赋值
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName, calTaskId);
        approveBillDy.set("billno", billNo);
        approveBillDy.set("billname", billName);
        approveBillDy.set("org", orgIdStr);
        approveBillDy.set("adminorg", adminorgIdStr);
        approveBillDy.set("creator", userId);
        approveBillDy.set("modifier", userId);
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        // billstatus and approvestatus both start at A, and CalApproveBillDeleteOp restores result
        // tables only for bills whose approvestatus is A.
        approveBillDy.set("billstatus", "A");
        approveBillDy.set("approvebilltpl", approveBillTplId);
        approveBillDy.set("approvebilltplv", approveBillTplHisId);
        approveBillDy.set("caltask", calTaskId);
        approveBillDy.set("totalpersonnum", personNum);
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        approveBillDy.set("approvestatus", "A");

    }

    /**
     * Static lookup of one bos_org record by its primary key.
     */
    public static DynamicObject queyOrgById(long userOrgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        return helper.queryOne(Long.valueOf(userOrgId));
    }
}
