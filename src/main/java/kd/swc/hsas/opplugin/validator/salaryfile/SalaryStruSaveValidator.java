/*
 * Validates salary standard rows being saved for salary files in three stages. First, a row's
 * entries must not repeat a standard item. Rows that pass are grouped by salary file, and a row
 * whose dates clash with an already accepted row of the same file is rejected and left out of the
 * group. The grouped rows are then checked against the rows already stored for those files, which
 * are fetched in one query. Every failure is a fatal error on the offending row, and a row that
 * fails an earlier stage is not checked in later ones.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.DateTimeUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资档案保存->薪资标准校验器
 *
 */
public class SalaryStruSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        this.saveDataValidate(dataEntities);
    }

    private void saveDataValidate(ExtendedDataEntity[] dataEntities) {
        // salaryFileIds drives the database query, while groupBySalaryFile holds only the rows
        // that passed both in-memory checks, keyed by salary file id.
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        Map<Long, List<ExtendedDataEntity>> groupBySalaryFile = new HashMap<>(dataEntities.length);

        // 1.本次操作的薪资标准中，薪资项目不允许重复，验证薪资档案下本次的薪资标准之间日期是否重叠，如果不重叠，加入到groupBySalaryFile集合中
        Arrays.asList(dataEntities).forEach(extendedDataEntity -> {
            if (!validateEntryEntityUnique(extendedDataEntity)) {
                return;
            }
            // 先判断薪资项目是否重复，再加载数据源可以避免无谓的数据加载
            long salaryFileID = extendedDataEntity.getDataEntity().getLong("salaryfile.id");
            // The file id is recorded even when the row then fails the overlap check, so that
            // file's stored rows are still queried, but the rejected row itself is not compared
            // with them.
            salaryFileIds.add(salaryFileID);
            List<ExtendedDataEntity> groupSalaryFile = groupBySalaryFile.computeIfAbsent(salaryFileID, k -> new ArrayList<>(10));
            // Rows are compared only with rows already accepted for the same file, so when two
            // rows clash, the first one in the batch is kept and the later one is rejected.
            if (validateNewDateOverlap(groupSalaryFile, extendedDataEntity)) {
                groupSalaryFile.add(extendedDataEntity);
            }
        });

        // 4.验证本次薪资档案的薪资标准与已入库的薪资标准，日期是否重叠
        // 4.1 查库，并按薪资档案分组
        String entityName = this.entityKey;
        // Keys ending in his query the entity named without that text, so history rows are
        // compared with that entity's stored rows.
        if (entityName.endsWith("his")) {
            entityName = entityName.replace("his", "");
        }
        SWCDataServiceHelper salaryStruDataServiceHelper = new SWCDataServiceHelper(entityName);
        DynamicObject[] results = salaryStruDataServiceHelper.query("startdate,enddate,salaryfile", new QFilter[]{new QFilter("salaryfile", "in", salaryFileIds)});
        // Grouping by salaryfile.id lets each file's in-memory rows look up only the stored rows
        // of the same file.
        Map<Long, List<DynamicObject>> groupBySalaryFileDatabase = Arrays.stream(results).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("salaryfile.id")));

        // 4.2 验证内存groupBySalaryFile与groupBySalaryFileDatabase集合中，日期是否重叠
        validateDatabaseDateOverlap(groupBySalaryFile, groupBySalaryFileDatabase);
    }

    /**
     * 薪资标准分录中，不允许存在重复的薪资标准项目，校验失败，则阻断操作
     *
     * @param extendedDataEntity 薪资档案行
     * @return 校验结果
     */
    private boolean validateEntryEntityUnique(ExtendedDataEntity extendedDataEntity) {
        DynamicObject salaryStru = extendedDataEntity.getDataEntity();
        DynamicObjectCollection salaryStruEntryEntities = salaryStru.getDynamicObjectCollection("entryentity");

        // 2.验证薪资标准分录中薪资项目是否重复
        Set<Long> salaryStandardItemId = new HashSet<>(salaryStruEntryEntities.size());
        for (DynamicObject salaryStruEntryEntity : salaryStruEntryEntities) {
            // Set.add returns false on the second occurrence of an id, so the first repeat stops
            // the scan with a single message; for example, items 7, 9, 7 fail at the third entry.
            if (!salaryStandardItemId.add(salaryStruEntryEntity.getLong("standarditem.id"))) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("同一档案下薪酬标准项目不允许重复。", "SalaryStruSaveValidator_1", "swc-hsas-opplugin", new Object[0]), ErrorLevel.FatalError);
                return false;
            }
        }

        return true;
    }

    /**
     * 验证本次薪资标准日期之间是否重叠,如果不重叠，操作通过，否则记录错误并阻断操作
     *
     * @param groupBySalaryFile  内存groupBySalaryFile集合
     * @param extendedDataEntity 改薪资档案行
     * @return 验证日期结果
     */
    private boolean validateNewDateOverlap(List<ExtendedDataEntity> groupBySalaryFile, ExtendedDataEntity extendedDataEntity) {
        DynamicObject salaryStruTemp = extendedDataEntity.getDataEntity();
        Date startDateTemp = salaryStruTemp.getDate("startdate");
        Date endDateTemp = salaryStruTemp.getDate("enddate");

        // With an empty list the row is the first for its file and is accepted without comparison.
        if (!groupBySalaryFile.isEmpty()) {
            for (ExtendedDataEntity dataEntity : groupBySalaryFile) {
                DynamicObject salaryStru = dataEntity.getDataEntity();
                Date startDate = salaryStru.getDate("startdate");
                Date endDate = salaryStru.getDate("enddate");

                // The accepted row's start and end form one slot, which is compared with the new
                // row's slot; a false result from overLapNoInter counts as an overlap.
                boolean noOverlap = DateTimeUtil.overLapNoInter(DateTimeUtil.buildSlot(startDate, endDate), DateTimeUtil.buildSlot(startDateTemp, endDateTemp));
                if (!noOverlap) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("日期不允许重叠。", "SalaryStruSaveValidator_2", "swc-hsas-opplugin", new Object[0]), ErrorLevel.FatalError);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 验证本次薪资标准与已入库的薪资标准数据日期是否重叠
     *
     * @param groupBySalaryFile         内存groupBySalaryFile集合
     * @param groupBySalaryFileDatabase 数据库查询出来的标准集合
     */
    private void validateDatabaseDateOverlap(Map<Long, List<ExtendedDataEntity>> groupBySalaryFile, Map<Long, List<DynamicObject>> groupBySalaryFileDatabase) {
        String entityName = this.entityKey;
        String fixErrorMessage = ResManager.loadKDString("内已存在薪资标准数据。", "SalaryStruSaveValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : groupBySalaryFile.entrySet()) {
            List<DynamicObject> databaseSalaryStrus = groupBySalaryFileDatabase.get(entry.getKey());
            // Files with no stored rows need no comparison.
            if (databaseSalaryStrus == null || databaseSalaryStrus.size() == 0) {
                continue;
            }

            List<ExtendedDataEntity> salaryStrus = entry.getValue();
            for (ExtendedDataEntity extendedDataEntity : salaryStrus) {
                DynamicObject salaryStru = extendedDataEntity.getDataEntity();
                Date salaryStruStartDate = salaryStru.getDate("startdate");
                Date salaryStruEndDate = salaryStru.getDate("enddate");
                long salaryStruBo = 0;
                // salarystru_his 实体数据中，不能根据薪资档案跟薪资标准是否一样判断是不是同一条数据，需要根据1对多的关系比较
                if (entityName.endsWith("his")) {
                    salaryStruBo = salaryStru.getLong("bo");
                }

                for (DynamicObject databaseSalaryStru : databaseSalaryStrus) {
                    Date databaseSalaryStruStartDate = databaseSalaryStru.getDate("startdate");
                    Date databaseSalaryStruEndDate = databaseSalaryStru.getDate("enddate");
                    long databaseSalaryStruPkValue = (long) databaseSalaryStru.getPkValue();

                    // Skips the stored record that a history row refers to through bo. For other
                    // entities salaryStruBo stays 0, so this test excludes no stored row with a
                    // nonzero key.
                    if (databaseSalaryStruPkValue == salaryStruBo) {
                        continue;
                    }

                    // Stored rows missing either date are ignored instead of blocking the save.
                    if (databaseSalaryStruStartDate == null || databaseSalaryStruEndDate == null) {
                        continue;
                    }

                    // 当前日期之间是否有重叠
                    boolean noOverlap = DateTimeUtil.overLapNoInter(DateTimeUtil.buildSlot(salaryStruStartDate, salaryStruEndDate), DateTimeUtil.buildSlot(databaseSalaryStruStartDate, databaseSalaryStruEndDate));
                    if (!noOverlap) {
                        // The message quotes the new row's own dates, formatted as yyyy-MM-dd,
                        // followed by the fixed text, so the user sees which period clashes.
                        String errorMessage = "“" + SWCDateTimeUtils.format(salaryStruStartDate, "yyyy-MM-dd") + " - " + SWCDateTimeUtils.format(salaryStruEndDate, "yyyy-MM-dd") + "”" + fixErrorMessage;
                        this.addMessage(extendedDataEntity, errorMessage, ErrorLevel.FatalError);
                        // Stopping at the first clash gives each row at most one such message,
                        // even if it overlaps several stored rows.
                        break;
                    }
                }
            }
        }
    }
}
