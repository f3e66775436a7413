/*
 * Blocks deleting salary files that calculation tables still reference. It collects the ids of all
 * records, runs one hsas_caltable query filtered on those ids, and groups the result rows by file
 * id. Each referencing row then adds one error, naming its calculation task, to the matching
 * record.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工资档案删除校验器
 */
public class SalaryFileDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 待删除的薪酬档案id集合
        ArrayList<Long> idList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Ids are gathered first so a single IN query covers the whole batch.
            idList.add(dataEntity.getDataEntity().getLong(
                    "id"));
        }
        SWCDataServiceHelper serviceCalTableHelper = new SWCDataServiceHelper(
                "hsas_caltable");
        // 核算任务集合中，引用了待删除的薪酬档案
        QFilter qSalaryIdFilter = new QFilter("salaryfile", "in",
                idList);
        DynamicObject[] calTaskObjs = serviceCalTableHelper.query(
                "salaryfile,caltask.number,", new QFilter[] {
                        qSalaryIdFilter
                });

        // Files that no table row references have no key in this map, so they pass.
        Map<Long, List<DynamicObject>> calTaskMap = Arrays
                .stream(calTaskObjs)
                .collect(Collectors.groupingBy(o -> o.getLong(
                        "salaryfile.id")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The lookup uses the same Long id as the grouping key, so containsKey matches.
            if (calTaskMap.containsKey(dataEntity.getDataEntity().getLong(
                    "id"))) {
                List<DynamicObject> calTaskList = calTaskMap
                        .get(dataEntity.getDataEntity().getLong("id"));
                // Each matching table row produces its own message, so one record can receive
                // several errors.
                for (DynamicObject calTaskObj : calTaskList) {
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "被核算任务%s引用不能删除",
                                            "SalaryFileDelValidator_0",
                                            "swc-hsas-opplugin",
                                            new Object[]{}),
                                    calTaskObj.getString(
                                            "caltask.number")));
                }
            }
        }
    }
}
