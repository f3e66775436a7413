/*
 * Rejects regular salary items whose date range overlaps another item with the same standard item
 * on the same salary file. Entities in the batch are first grouped by salary file, and each one is
 * checked against the batch entries already accepted for that file; a rejected entity is left out
 * of its group. The accepted groups are then checked against the records already stored for those
 * files. These are read from the base entity even when the operation runs on its history entity.
 * Each conflicting entity gets at most one fatal message per stage.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.DateTimeUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 
 *	定调薪薪酬项目校验器
 *
 */
public class RegularItemValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        saveDataValidate(dataEntities);
    }

    private void saveDataValidate(ExtendedDataEntity[] dataEntities) {
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        // 利用 hash 将同一发薪档案的数据存在一起，减少后续校验的循环次数
        Map<Long, List<ExtendedDataEntity>> groupBySalaryFile = new HashMap<>(dataEntities.length);
        Arrays.asList(dataEntities).forEach(extendedDataEntity -> {
            long salaryFileID = extendedDataEntity.getDataEntity().getLong("salaryfile.id");
            salaryFileIds.add(salaryFileID);
            List<ExtendedDataEntity> groupSalaryFile = groupBySalaryFile.computeIfAbsent(salaryFileID,k -> new ArrayList<>(10));
            // The batch is taken in input order, so of two overlapping entities the later one is
            // reported. The earlier one is kept and still checked against the database.
            if(validateSameStandardItemDateNotOverlap(groupSalaryFile,extendedDataEntity)){
                groupSalaryFile.add(extendedDataEntity);
            }
        });
        String entityName = this.entityKey;
        // A history entity key becomes its base key by removing "his", so both kinds of entity are
        // compared with the same stored items.
        if (entityName.endsWith("his")) {
            entityName = entityName.replace("his", "");
        }
        SWCDataServiceHelper regularItemDataServiceHelper = new SWCDataServiceHelper(entityName);
        // One query covers every salary file in the batch, including files whose entities all
        // failed the check within the batch.
        DynamicObject[] results = regularItemDataServiceHelper.query("startdate,enddate,salaryfile,standarditem", new QFilter[]{new QFilter("salaryfile", "in", salaryFileIds)});
        // 利用 hash 将同一发薪档案的数据库数据存在一起，减少后续校验的循环次数
        Map<Long, List<DynamicObject>> groupBySalaryFileDatabase = Arrays.stream(results).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("salaryfile.id")));
        // Only entities accepted by the check within the batch reach this stage, because rejected
        // ones were never added to their groups.
        validateDatabaseDateOverlap(groupBySalaryFile, groupBySalaryFileDatabase);
    }

    /**
     * 校验 前台数据 根据 标准薪酬项目 分组后由批次筛选后和 数据库再进行重复数据校验后 存在的数据
     * 校验 存在的数据
     * @param groupBySalaryFile 前台校验通过的要保存的数据
     * @param groupBySalaryFileDatabase 数据库中已存在的数据
     */
    private void validateDatabaseDateOverlap(Map<Long, List<ExtendedDataEntity>> groupBySalaryFile, Map<Long, List<DynamicObject>> groupBySalaryFileDatabase) {
        String entityName = this.entityKey;
        String errorMessage = ResManager.loadKDString("该薪酬标准项目在“{0} - {1}”内已存在。", "RegularItemValidator_5", "swc-hsas-opplugin");
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : groupBySalaryFile.entrySet()) {
            List<DynamicObject> databaseRegularItems = groupBySalaryFileDatabase.get(entry.getKey());
            // A file with no stored items has nothing to overlap, so its entities pass this stage.
            if(SWCListUtils.isEmpty(databaseRegularItems)){
                continue;
            }
            // 利用 hash 将同一标准薪酬项目数据存在一起，减少后续校验的循环次数
            Map<Long, List<DynamicObject>> groupStandardItems = groupByStandardItem(databaseRegularItems);
            // 对该发薪档案前台要保存的所有定调薪薪酬项目进行校验
            List<ExtendedDataEntity> sameSalaryFileRegularItems = entry.getValue();
            for (ExtendedDataEntity extendedDataEntity : sameSalaryFileRegularItems) {
                DynamicObject regularItem = extendedDataEntity.getDataEntity();
                long standardItemId = regularItem.getLong("standarditem.id");
                Date startDate = regularItem.getDate("startdate");
                Date enddate = regularItem.getDate("enddate");
                // A stored item is not compared with its own row (a new one has id 0); a history
                // row skips the stored record it belongs to ("bo").
                long regularItemBo = regularItem.getLong("id");
                if (entityName.endsWith("his")) {
                    regularItemBo = regularItem.getLong("bo");
                }
                List<DynamicObject> groupStandardItem = groupStandardItems.get(standardItemId);
                // No stored item shares this standard item, so the entity cannot overlap anything
                // in the database.
                if(SWCListUtils.isEmpty(groupStandardItem)){
                    continue;
                }
                for (DynamicObject databaseRegularItem : groupStandardItem) {
                        long databaseRegularItemPkValue = (Long) databaseRegularItem.getPkValue();
                        // Skips the item's own stored record, or the one this history row
                        // belongs to, so it is not counted as overlapping itself.
                        if (databaseRegularItemPkValue == regularItemBo) {
                            continue;
                        }
                        long databaseStandardItemId = databaseRegularItem.getLong("standarditem.id");
                        if (standardItemId == databaseStandardItemId) {
                            Date tempStartDate = databaseRegularItem.getDate("startdate");
                            Date tempEndDate = databaseRegularItem.getDate("enddate");
                            // The result is read as true when the two slots do not overlap; on the
                            // first stored item that does overlap, the message shows the entity's
                            // own dates, not the stored item's.
                            boolean noOverlap = DateTimeUtil.overLapNoInter(DateTimeUtil.buildSlot(startDate, enddate), DateTimeUtil.buildSlot(tempStartDate, tempEndDate));
                            if (!noOverlap) {
                                addMessage(extendedDataEntity, MessageFormat.format(errorMessage, SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(enddate, "yyyy-MM-dd")), ErrorLevel.FatalError);
                                // Stops after the first conflict, so an entity overlapping several
                                // stored items still gets a single message.
                                break;
                            }
                        }
                }
            }
        }
    }

    /**
     * Groups stored items by standard item id, so each entity is compared only with stored items
     * of its own standard item.
     */
    private Map<Long, List<DynamicObject>> groupByStandardItem(List<DynamicObject> databaseRegularItems) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(databaseRegularItems.size());
        databaseRegularItems.forEach(regularItem -> {
            List<DynamicObject> groupStandardItem = result.computeIfAbsent(regularItem.getLong("standarditem.id"),k -> new ArrayList<>(10));
            groupStandardItem.add(regularItem);
        });
        return result;
    }

    /**
     *  校验 前台的发薪档案是否存在自身前台数据 重复的 标准薪酬项目
     * @param groupSalaryFile 通过则保存进同一发薪档案中的 list
     * @param extendedDataEntity 需要校验是否通过的 数据
     * @return 是否校验通过
     */
    private boolean validateSameStandardItemDateNotOverlap(List<ExtendedDataEntity> groupSalaryFile, ExtendedDataEntity extendedDataEntity) {
        boolean result = true;
        String errorMessage = ResManager.loadKDString("同一发薪档案下，相同的薪酬标准项目开始结束时间段不能重叠。", "RegularItemValidator_4", "swc-hsas-opplugin");
        // An empty group means this is the first accepted entity for its file, so it passes with
        // nothing to compare against.
        if(!groupSalaryFile.isEmpty()){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long standardItemId = dataEntity.getLong("standarditem.id");
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
                for (ExtendedDataEntity extendedDataEntityTemp : groupSalaryFile) {
                    DynamicObject tempDataEntity = extendedDataEntityTemp.getDataEntity();
                    long tempStandardItemId = tempDataEntity.getLong("standarditem.id");
                    Date tempStartDate = tempDataEntity.getDate("startdate");
                    Date tempEndDate = tempDataEntity.getDate("enddate");
                    // Entities with different standard items never conflict, whatever their dates.
                    if(tempStandardItemId == standardItemId){
                        boolean noOverlap = DateTimeUtil.overLapNoInter(DateTimeUtil.buildSlot(startDate, endDate), DateTimeUtil.buildSlot(tempStartDate, tempEndDate));
                        if(!noOverlap){
                            result = false;
                            addMessage(extendedDataEntity,errorMessage,ErrorLevel.FatalError);
                            break;
                        }
                    }
                }
        }
        return result;
    }

}
