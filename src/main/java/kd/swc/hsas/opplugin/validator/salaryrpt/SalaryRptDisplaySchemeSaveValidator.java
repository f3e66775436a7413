/*
 * Save validator for the payslip display scheme; it logs a marker line and returns without adding
 * any error, whether or not the batch is empty.
 */
package kd.swc.hsas.opplugin.validator.salaryrpt;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 工资条展示方案保存检验器
 */
public class SalaryRptDisplaySchemeSaveValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryRptDisplaySchemeSaveValidator.class);

    /**
     * 校验
     */
    @Override
    public void validate() {
        LOGGER.info("++++++++++++++保存校验中++++++++++++++++");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0){
            return;
        }
    }

}
