/*
 * Checks each template's "entryentity" rows and reports every row where any of nameprefix,
 * namerule or namesuffix is empty, attaching the message to the template that owns the row. The
 * row number in the message is the loop index plus one, so the first row is reported as row 1.
 */
package kd.swc.hsas.opplugin.validator.cal.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalTaskNewTplSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject tplDy =  extendedDataEntity.getDataEntity();
            DynamicObjectCollection dyColl = tplDy.getDynamicObjectCollection("entryentity");
            // Checking does not stop at the first bad row: a template whose rows 2 and 4 are
            // incomplete gets two separate messages.
            for (int i = 0; i < dyColl.size(); i++) {
                DynamicObject dyObj = dyColl.get(i);
                if (SWCObjectUtils.isEmpty(dyObj.get("nameprefix"))
                    || SWCObjectUtils.isEmpty(dyObj.get("namerule"))
                    || SWCObjectUtils.isEmpty(dyObj.get("namesuffix"))) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "请填写“任务信息配置”第%d行:“名称生成规则”。", "CalTaskNewTplSaveValidator_0", "swc-hsas-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
