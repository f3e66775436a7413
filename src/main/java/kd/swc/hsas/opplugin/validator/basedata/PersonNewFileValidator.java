/*
 * Checks each person before a pay file is created from it, running three independent tests so one
 * entity can collect several messages: a status other than "C" is fatal, an enable value of "0"
 * only warns, and under the donothing_newparttimefile operation a person for whom PersonHelper
 * reports no part-time job gets an error.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.person.PersonHelper;

/**
 * 创建发薪档案的校验器
 *
 */
public class PersonNewFileValidator extends AbstractValidator {
    
    private static String DONOTHING_NEWPARTTIMEFILE = "donothing_newparttimefile";
    
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 1. 只有已审核的才允许创建发薪档案
            if (!extendedDataEntity.getDataEntity().getString("status").equals("C")) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只有已审核的数据才允许创建发薪档案。",
                    "PersonNewFileValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
            if (extendedDataEntity.getDataEntity().getString("enable").equals("0")) {
                this.addWarningMessage(extendedDataEntity, ResManager.loadKDString("只有可用的数据才允许创建发薪档案。",
                    "PersonNewFileValidator_1", "swc-hsas-opplugin", new Object[0]));
            }
            
            // 2.如果没有兼职，点击【创建兼职档案】提交会提示：该计薪人员没有兼职，不能创建兼职档案。
            if (DONOTHING_NEWPARTTIMEFILE.equals(this.getOperateKey()) && !PersonHelper
                .existPartTimeJob(extendedDataEntity.getDataEntity().getString("id"))) {
                // The operate-key test comes first in the && above, so PersonHelper is queried
                // only for the part-time operation.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该计薪人员没有兼职，不能创建兼职档案。",
                    "PersonNewFileValidator_2", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
