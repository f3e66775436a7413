/*
 * Blocks deletion of payroll persons in two independent passes over the same batch. validate
 * gathers each entity's id into a list for one bulk query and into an id-to-entity map that ties
 * results back to their entity. validatePersonDel then flags persons that still have a salary
 * file, and validateSalaryParam asks PersonSalaryParamCheckHelper about each person. Both passes
 * add non-fatal error messages, and one person can receive both.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员删除校验
 */
public class PersonDelValidator extends AbstractValidator {

    private static final String HSAS_SALARY_FILE = "hsas_salaryfile";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        List<Long> personIds = new ArrayList<>(10);
        Map<Long, ExtendedDataEntity> personDataEntities = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            personIds.add(dataEntity.getLong("id"));
            // Two entities with the same id share one map slot, the later one winning, so messages
            // for that id land on it.
            personDataEntities.put(dataEntity.getLong("id"), extendedDataEntity);
        }
        // 校验计薪人员是否存在薪酬档案，存在则提示不可删除
        validatePersonDel(personIds, personDataEntities);
        // 校验计薪参数
        validateSalaryParam(personDataEntities);

    }

    private void validatePersonDel(List<Long> personIds, Map<Long, ExtendedDataEntity> personDataEntities) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_SALARY_FILE);
        QFilter qFilter = new QFilter("person.id", "in", personIds);
        // Only person.id is loaded; the set below turns several salary files of one person into a
        // single message.
        DynamicObject[] salaryFiles = serviceHelper.query("person.id", new QFilter[] {qFilter});
        Set<Long> personIdSet = new HashSet<>(16);
        for (DynamicObject salaryFile : salaryFiles) {
            personIdSet.add(salaryFile.getLong("person.id"));
        }
        for (Long personId : personIdSet) {
            this.addErrorMessage(personDataEntities.get(personId),
                ResManager.loadKDString("该人员已在薪酬的档案生效, 需要去档案中先删除档案", "PersonDelValidator_0",
                    "swc-hsas-opplugin", new Object[0]));
        }
    }

    private void validateSalaryParam(Map<Long, ExtendedDataEntity> personDataEntities) {
        for (Map.Entry<Long, ExtendedDataEntity> personData : personDataEntities.entrySet()) {
            CheckResult checkResult =
                PersonSalaryParamCheckHelper.getCheckResult(personData.getValue().getDataEntity().getString("id"));
            if (!checkResult.isPass()) {
                this.addErrorMessage(personData.getValue(), checkResult.getMessage());
            }
        }
    }
}
