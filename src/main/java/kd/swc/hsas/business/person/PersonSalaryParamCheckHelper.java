/*
 * Checks whether a payroll person's salary data may be deleted, refusing when any calculation
 * record references the person.
 */
package kd.swc.hsas.business.person;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪参数校验：人员数据已作为计薪参数参与核算（存在核算记录）时，不允许删除
 */
public class PersonSalaryParamCheckHelper {

    private PersonSalaryParamCheckHelper() {
    }

    public static CheckResult getCheckResult(String personId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter qFilter = new QFilter("person.id", "=", Long.valueOf(personId));
        // Any hsas_caltable row for the person fails the check with a localized message; otherwise
        // a passing result with an empty message is returned. personId must parse as a long.
        if (serviceHelper.isExists(new QFilter[] {qFilter})) {
            return new CheckResult(false, ResManager.loadKDString("该计薪人员已有核算记录，其计薪数据不能删除。",
                "PersonSalaryParamCheckHelper_0", "swc-hsas-business"));
        }
        return new CheckResult(true, "");
    }
}
