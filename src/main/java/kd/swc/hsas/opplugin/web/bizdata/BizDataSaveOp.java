/*
 * Prepares business-data records during a save. It loads the fields it needs, attaches
 * BizDataValidator, normalises each record's value and source markers, and fills in employment
 * details from history tables. beforeExecuteOperationTransaction picks one of two value paths by
 * the "save" option variable, then hands all records to batchSetEmpInfo. That method gathers one
 * date window and two id sets for the whole batch and runs the two search methods to fill four
 * maps keyed by id. doBatchSetEmpInfo then matches each record against those maps through find, so
 * the searches must complete before it runs.
 */
package kd.swc.hsas.opplugin.web.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.opplugin.validator.bizdata.BizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 业务数据保存操作插件
 */
public class BizDataSaveOp extends SWCDataBaseOp {

    /**
     * Adds the fields that later steps read or write so they are present on the data entities;
     * filestatus and every employment field from adminorg to job are assigned during the
     * transaction step.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("filestatus");
        e.getFieldKeys().add("filetime");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("position");
        e.getFieldKeys().add("laborreltype");
        e.getFieldKeys().add("laborrelstatus");
        e.getFieldKeys().add("entrydate");
        e.getFieldKeys().add("regulardate");
        e.getFieldKeys().add("quitdate");
        e.getFieldKeys().add("job");
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("person.name");
    }

    /**
     * Attaches BizDataValidator to this operation; the yes/no labels below are loaded under
     * resource keys named for the same validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizDataValidator());
    }
    /**
     * Runs only for the save operation key. When the option variable "save" is the text "true",
     * the typed field chosen by the item's data type is copied into textvalue as text and
     * datasources becomes "2". Otherwise textvalue is kept as entered, a yes/no label becomes "1"
     * or "0", filestatus is reset to "0" and datasources becomes "3". In both cases the whole
     * batch then gets its employment fields filled.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Any other operation key leaves the records untouched, including the employment lookup
        // below.
        if(!SWCStringUtils.equals(operationKey, "save")){
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        // A missing variable, or any text other than "true", selects the second branch.
        String isSave = variables.get("save");
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            // The data type id decides which typed field is read; bizitem is dereferenced without
            // a check, so it must be set.
            long dataTypeId = bizItem.getLong("datatype.id");
            if(StringUtils.equals(isSave, Boolean.TRUE.toString())){
                // Stays null for a data type id that no branch matches, so textvalue is then
                // cleared.
                String value = null;
                if (dataTypeId == 1030) { //文本
                    value = data.getString("textvalue");
                } else if (dataTypeId == 1040) {
                    // The long field is written as its decimal digits, e.g. 42 becomes "42".
                    value = String.valueOf(data.getLong("longvalue"));
                } else if (dataTypeId == 1010) { //数字
                    // Plain digits without trailing zeros: 1.10 is stored as "1.1", never in exponent form.
                    value = data.getBigDecimal("decimalvalue").stripTrailingZeros().toPlainString();
                } else if (dataTypeId == 1060) { //是否
                    value = data.getString("booleanvalue");
                } else if (dataTypeId == 1050) { //日期
                    // Dates are stored as year-month-day text with no time part.
                    value = SWCDateTimeUtils.format(data.getDate("datevalue"),"yyyy-MM-dd");
                }
                // Overwrites whatever text was there with the text form of the typed field that
                // was used.
                data.set("textvalue",value);
                data.set("datasources","2");
            }else{
                String value = data.getString("textvalue");
                if (dataTypeId == 1060){//是否
                    // Labels are loaded through ResManager; text equal to neither label is saved
                    // unchanged.
                    String trueValue = ResManager.loadKDString("是", "BizDataValidator_4", "swc-hsas-opplugin", new Object[0]);
                    String falseValue = ResManager.loadKDString("否", "BizDataValidator_5", "swc-hsas-opplugin", new Object[0]);
                    if (SWCStringUtils.equals(trueValue, value)) {
                        value = "1";
                    } else if (SWCStringUtils.equals(falseValue, value)) {
                        value = "0";
                    }
                }
                data.set("textvalue",value);
                // Only this path resets filestatus; the other path leaves it as it was.
                data.set("filestatus","0");
                data.set("datasources","3");
            }
        }
        // Runs for every record in the save, whichever branch set its value.
        batchSetEmpInfo(e.getDataEntities());
    }

    /**
     * 批量设置单据中的冗余字段信息
     * @param dataCollection
     */
    private void batchSetEmpInfo(DynamicObject[] dataCollection) {
        // One window from the earliest bsed to the latest bsled of all records lets each history
        // table be queried once for the whole batch; find later narrows matches to each record's
        // own dates. Example: records spanning months 1–3 and 2–6 give a window of months 1 to 6.
        Date earliestBsed = null;
        Date lastBsled = null;
        // Sized to the record count because each record adds at most one id to each set; duplicate
        // ids collapse.
        Set<Long> fileEmpIdSet = new HashSet<>(dataCollection.length);
        Set<Long> personIdSet = new HashSet<>(dataCollection.length);
        for (DynamicObject data : dataCollection) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String applyLevel = bizItem.getString("applylevel");
            Date bsed = data.getDate("bsed");
            Date bsled = data.getDate("bsled");
            if (earliestBsed == null || bsed.before(earliestBsed)) {
                earliestBsed = bsed;
            }
            if (lastBsled == null || bsled.after(lastBsled)) {
                lastBsled = bsled;
            }
            // Apply level "2" takes person and position from the salary file; any other level uses
            // the person already on the record.
            if (SWCStringUtils.equals("2", applyLevel)) {
                DynamicObject salaryFile = data.getDynamicObject("salaryfile");
                DynamicObject empPosInfo = salaryFile.getDynamicObject("empposinfo");
                long personId = salaryFile.getLong("person.id");
                // A salary file without empposinfo contributes only its person, so that record can
                // still fall back to the person-based lookup.
                if (empPosInfo != null) {
                    fileEmpIdSet.add(empPosInfo.getLong("id"));
                }
                personIdSet.add(personId);
                // 设置个人信息
                data.set("person", salaryFile.getDynamicObject("person"));
            } else {
                DynamicObject person = data.getDynamicObject("person");
                long personId = person.getLong("id");
                personIdSet.add(personId);
            }
        }
        Map<Long, List<DynamicObject>> fileEmpListMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> fileEmpEntryListMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> personEmpListMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> personEmpEntryListMap = new HashMap<>(16);
        // Both searches must finish before doBatchSetEmpInfo, which only reads the four maps they
        // fill.
        searchFileEmpInfo(fileEmpIdSet, earliestBsed, lastBsled, fileEmpListMap, fileEmpEntryListMap);
        searchPersonEmpInfo(personIdSet, earliestBsed, lastBsled, personEmpListMap, personEmpEntryListMap);
        doBatchSetEmpInfo(dataCollection, fileEmpListMap, fileEmpEntryListMap, personEmpListMap, personEmpEntryListMap);
    }

    /**
     * 批量获取档案对应员工信息历史记录
     * @param fileEmpIdSet
     * @param bsed
     * @param bsled
     * @param fileEmpListMap
     * @param fileEmpEntryListMap
     */
    private void searchFileEmpInfo(Set<Long> fileEmpIdSet, Date bsed, Date bsled, Map<Long, List<DynamicObject>> fileEmpListMap,
        Map<Long, List<DynamicObject>> fileEmpEntryListMap) {
        // Keeps history rows whose period overlaps the batch window: start strictly before the
        // window end, and end strictly after the window start or open-ended, with datastatus 1, 2
        // or 0. Rows come back with the newest start first, and each grouped list keeps that
        // order, so find returns the latest-starting match.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrelhis");
        QFilter filter = new QFilter("bo", "in", fileEmpIdSet);
        QFilter dateFilter = new QFilter("bsed", "<", bsled);
        QFilter bsledFilter = new QFilter("bsled", ">", bsed);
        bsledFilter.or(QFilter.isNull("bsled"));
        // The window conditions are gathered onto dateFilter so the same object can be joined
        // again to the entry-table filter below.
        dateFilter.and(bsledFilter);
        dateFilter.and(new QFilter("datastatus", "in", new String[] {"1", "2", "0"}));
        filter.and(dateFilter);
        DynamicObject[] empPosInfovCollection =
            helper.query("bo,adminorg,position,laborreltype,bsed,bsled", new QFilter[] {filter}, "bsed desc");
        if (empPosInfovCollection != null) {
            for (DynamicObject empPosInfo : empPosInfovCollection) {
                // Header rows are grouped by bo, which holds the empposinfo ids collected from the
                // salary files.
                List<DynamicObject> fileEmpList = fileEmpListMap.get(empPosInfo.getLong("bo"));
                if (fileEmpList == null) {
                    fileEmpList = new ArrayList<>(10);
                    fileEmpListMap.put(empPosInfo.getLong("bo"), fileEmpList);
                }
                fileEmpList.add(empPosInfo);
            }
        }
        // The helper is switched to the entry table and reused; its rows are grouped by
        // empposorgrel.id, the same ids, so both file maps share keys.
        helper.setEntityName("hsas_empposorgrelentryhis");
        filter = new QFilter("empposorgrel", "in", fileEmpIdSet);
        filter.and(dateFilter);
        DynamicObject[] empPosInfoEntvCollection = helper.query("empposorgrel,laborrelstatus,entrydate,regulardate,quitdate,job,bsed,bsled",
            new QFilter[] {filter}, "bsed desc");
        if (empPosInfoEntvCollection != null) {
            for (DynamicObject empPosInfoEntv : empPosInfoEntvCollection) {
                List<DynamicObject> fileEmpEntryList = fileEmpEntryListMap.get(empPosInfoEntv.getLong("empposorgrel.id"));
                if (fileEmpEntryList == null) {
                    fileEmpEntryList = new ArrayList<>(10);
                    fileEmpEntryListMap.put(empPosInfoEntv.getLong("empposorgrel.id"), fileEmpEntryList);
                }
                fileEmpEntryList.add(empPosInfoEntv);
            }
        }
    }

    /**
     * 批量获取员工信息历史记录
     * @param personIdSet
     * @param bsed
     * @param bsled
     * @param personEmpListMap
     * @param personEmpEntryListMap
     */
    private void
        searchPersonEmpInfo(Set<Long> personIdSet, Date bsed, Date bsled, Map<Long, List<DynamicObject>> personEmpListMap,
            Map<Long, List<DynamicObject>> personEmpEntryListMap) {
        // 搜索个人对应的主任职经历
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposinfohis");
        // Same overlap window and datastatus rule as the file search, limited by isprimary to each
        // person's primary record.
        QFilter filter = new QFilter("person", "in", personIdSet);
        QFilter dateFilter = new QFilter("bsed", "<", bsled);
        QFilter bsledFilter = new QFilter("bsled", ">", bsed);
        bsledFilter.or(QFilter.isNull("bsled"));
        dateFilter.and(bsledFilter);
        dateFilter.and(new QFilter("datastatus", "in", new String[] {"1", "2", "0"}));
        filter.and(dateFilter);
        filter.and(new QFilter("isprimary", "=", "1"));
        DynamicObject[] empPosInfovCollection =
            helper.query("bo,person,adminorg,position,laborreltype,bsed,bsled", new QFilter[] {filter}, "bsed desc");
        // With no header rows the entry query is skipped, leaving both person maps empty.
        if (empPosInfovCollection == null) {
            return;
        }
        for (DynamicObject empPosInfov : empPosInfovCollection) {
            // Grouped by person.id, so find can be called with a person id taken from either the
            // salary file or the record.
            List<DynamicObject> personEmpList = personEmpListMap.get(empPosInfov.getLong("person.id"));
            if (personEmpList == null) {
                personEmpList = new ArrayList<>(10);
                personEmpListMap.put(empPosInfov.getLong("person.id"), personEmpList);
            }
            personEmpList.add(empPosInfov);
        }
        // 搜索个人对应的主任职经历子表
        List<Long> empPosInfoIdList = Arrays.stream(empPosInfovCollection).map(empPosInfov -> {
            // The bo of each header row keys the entry-table search; one person can contribute
            // several bo values from different periods.
            return empPosInfov.getLong("bo");
        }).collect(Collectors.toList());
        helper.setEntityName("hsas_empposinfoenthis");
        // Entry rows are grouped by empposinfo.id, which matches the header rows' bo; this is how
        // doBatchSetEmpInfo links the two.
        filter = new QFilter("empposinfo", "in", empPosInfoIdList);
        filter.and(dateFilter);
        DynamicObject[] empPosInfoEntvCollection = helper.query("empposinfo,laborrelstatus,entrydate,regulardate,quitdate,job,bsed,bsled",
            new QFilter[] {filter}, "bsed desc");
        if (empPosInfoEntvCollection != null) {
            for (DynamicObject empPosInfoEntv : empPosInfoEntvCollection) {
                List<DynamicObject> personEmpEntryList = personEmpEntryListMap.get(empPosInfoEntv.getLong("empposinfo.id"));
                if (personEmpEntryList == null) {
                    personEmpEntryList = new ArrayList<>(10);
                    personEmpEntryListMap.put(empPosInfoEntv.getLong("empposinfo.id"), personEmpEntryList);
                }
                personEmpEntryList.add(empPosInfoEntv);
            }
        }
    }

    /**
     * 批量为单据赋值信息
     * @param dataCollection
     * @param fileEmpListMap
     * @param fileEmpEntryListMap
     * @param personEmpListMap
     * @param personEmpEntryListMap
     */
    private void doBatchSetEmpInfo(DynamicObject[] dataCollection, Map<Long, List<DynamicObject>> fileEmpListMap,
        Map<Long, List<DynamicObject>> fileEmpEntryListMap, Map<Long, List<DynamicObject>> personEmpListMap,
        Map<Long, List<DynamicObject>> personEmpEntryListMap) {
        // Each record is matched against its own bsed and bsled rather than the batch window, so
        // records in one batch can receive different history rows.
        for (DynamicObject data : dataCollection) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String applyLevel = bizItem.getString("applylevel");
            Date bsed = data.getDate("bsed");
            Date bsled = data.getDate("bsled");
            DynamicObject empPosInfo = null;
            long personId = 0;
            // For apply level "2" with empposinfo, the file history wins when it has a row
            // overlapping the record; the person's primary record is used only when the file has
            // no empposinfo or no such row.
            if (SWCStringUtils.equals("2", applyLevel)) {
                DynamicObject salaryFile = data.getDynamicObject("salaryfile");
                empPosInfo = salaryFile.getDynamicObject("empposinfo");
                personId = salaryFile.getLong("person.id");
                if (empPosInfo != null) {
                    DynamicObject empPosInfov = find(fileEmpListMap, empPosInfo.getLong("id"), bsed, bsled);
                    if (empPosInfov != null) {
                        data.set("adminorg", empPosInfov.getDynamicObject("adminorg"));
                        data.set("position", empPosInfov.getDynamicObject("position"));
                        data.set("laborreltype", empPosInfov.getDynamicObject("laborreltype"));
                        // The entry row is found by the same empposinfo id; if none overlaps, the
                        // five entry fields keep their previous values.
                        DynamicObject empPosInfoEntv = find(fileEmpEntryListMap, empPosInfo.getLong("id"), bsed, bsled);
                        if (empPosInfoEntv != null) {
                            data.set("laborrelstatus", empPosInfoEntv.getDynamicObject("laborrelstatus"));
                            data.set("entrydate", empPosInfoEntv.getDate("entrydate"));
                            data.set("regulardate", empPosInfoEntv.getDate("regulardate"));
                            data.set("quitdate", empPosInfoEntv.getDate("quitdate"));
                            data.set("job", empPosInfoEntv.getDynamicObject("job"));
                        }
                        // Skips the person fallback once the file history has supplied the header
                        // fields, even when no entry row was found.
                        continue;
                    }
                }
            } else {
                DynamicObject person = data.getDynamicObject("person");
                personId = person.getLong("id");
            }
            // Reached by non-file records and by file records without a usable file row; in the
            // latter case personId comes from the salary file.
            DynamicObject empPosInfov = find(personEmpListMap, personId, bsed, bsled);
            // When no primary record overlaps, the record's employment fields are left as they
            // were.
            if (empPosInfov != null) {
                data.set("adminorg", empPosInfov.getDynamicObject("adminorg"));
                data.set("position", empPosInfov.getDynamicObject("position"));
                data.set("laborreltype", empPosInfov.getDynamicObject("laborreltype"));
                // The entry map is keyed by empposinfo id, so the header's bo, not the person id,
                // is the key here.
                DynamicObject empPosInfoEntv = find(personEmpEntryListMap, empPosInfov.getLong("bo"), bsed, bsled);
                if (empPosInfoEntv != null) {
                    data.set("laborrelstatus", empPosInfoEntv.getDynamicObject("laborrelstatus"));
                    data.set("entrydate", empPosInfoEntv.getDate("entrydate"));
                    data.set("regulardate", empPosInfoEntv.getDate("regulardate"));
                    data.set("quitdate", empPosInfoEntv.getDate("quitdate"));
                    data.set("job", empPosInfoEntv.getDynamicObject("job"));
                }
            }
        }
    }

    /**
     * 根据ID、生效日期与结束日期查找对应的DynamicObject
     * @param listMap
     * @param findKey
     * @param bsed
     * @param bsled
     * @return
     */
    private DynamicObject find(Map<Long, List<DynamicObject>> listMap, Long findKey, Date bsed, Date bsled){
        // Lists are in bsed-descending order, so the first row that overlaps wins. Example: for a
        // record from day 10 to day 20, with one row starting day 15 and open-ended and another
        // from day 1 to day 12, both overlap and the day-15 row is returned.
        List<DynamicObject> list = listMap.get(findKey);
        // A key with no rows, such as a person absent from the query results, yields null.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        for (DynamicObject obj : list) {
            Date objBsed = obj.getDate("bsed");
            Date objBsled = obj.getDate("bsled");
            // Comparisons are strict: a row ending exactly on the record's bsed, or starting
            // exactly on its bsled, does not match; a null end counts as open.
            if (objBsed.before(bsled) && (objBsled == null || objBsled.after(bsed))) {
                return obj;
            }
        }
        return null;
    }

}
