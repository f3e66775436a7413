/*
 * Writes a salary structure id into the history rows of a salary file that are flagged as the
 * current version.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案物理多表服务
 */
public class SalaryMultiBoServiceHelper {

    private SalaryMultiBoServiceHelper() {
    }

    /**
     * 将最新的薪资结构写入薪资档案的当前历史版本
     *
     * @param salaryFileId 薪资档案id
     * @param salaryStruId 薪资结构id
     */
    public static void setPkIdToSalaryFileHis(String salaryFileId, Long salaryStruId) {
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("hsas_salaryfilehis");
        QFilter filter = new QFilter("salaryfile", "=", Long.valueOf(salaryFileId));
        // Only current-version rows are changed, so older history versions keep their structure.
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject[] salaryFileHisArr = hisHelper.query("salarystru", new QFilter[] {filter});
        // If several rows are flagged current, each gets the id; if none are found, an empty array
        // is passed to update.
        for (DynamicObject salaryFileHis : salaryFileHisArr) {
            salaryFileHis.set("salarystru", salaryStruId);
        }
        hisHelper.update(salaryFileHisArr);
    }
}
