/*
 * Blocks deletion of position-info records in two independent cases, so a single record can get
 * both messages. The first applies when the record is primary and is the person's only primary
 * record in hsas_empposinfo. The second applies when any hsas_empposorgrel row references the
 * record's id.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 任职信息删除校验器
 **/
public class EmpPosInfoDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // The primary-count check runs only for primary records, so non-primary records are
            // checked for references only.
            if (dataEntity.getDataEntity().getBoolean("isprimary")) {
                validateMainEmp(dataEntity);
            }
            validateSalaryFileRel(dataEntity, dynamicObject);
        }
    }

    private void validateMainEmp(ExtendedDataEntity personDataEntity) {
        Long personId = personDataEntity.getDataEntity().getLong("person.id");
        QFilter qIdFilter = new QFilter("person.id", "=", personId);
        QFilter qMainEmpFilter = new QFilter("isprimary", "=", 1);

        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        // The count covers all stored primary records for the person, including the one being
        // deleted.
        int count = dataServiceHelper.count(new QFilter[] {qIdFilter, qMainEmpFilter});

        // A count of 1 means this record is the last primary one. With 2, deletion is allowed;
        // with 0, no error is raised.
        if (count == 1) {
            addErrorMessage(personDataEntity,
                    ResManager.loadKDString("必须至少存在一条主任职", "EmpPosInfoDelValidator_0", "swc-hsas-opplugin", new Object[0]));
        }
    }

    private void validateSalaryFileRel(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {

        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        // Matches relation rows whose empposinfo id equals this record's id, and any match blocks
        // deletion.
        QFilter qFilter = new QFilter("empposinfo.id", "=", dynamicObject.get("id"));
        boolean isExist = dataServiceHelper.isExists(new QFilter[] {qFilter});
        if (isExist) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("该任职信息被档案引用, 该任职不允许删除", "EmpPosInfoDelValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
    }
}
