/*
 * Stand-in for the outside tax system (itc) that receives tax files pushed by the payroll application: it checks
 * each file against its own tax-file data (itc_taxfile) and records (logs) every file it receives.
 */
package kd.swc.itc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class TaxFileReceiveService {

    private static final Log LOGGER = LogFactory.getLog(TaxFileReceiveService.class);

    /** mode 1: check only; mode 2: receive. */
    public static final int MODE_CHECK = 1;

    private TaxFileReceiveService() {
    }

    /**
     * @param taxAppNumber the declaring application the files are pushed to
     * @param files each with "id" (caller's row id), "taxfile" (tax-file id) and "person" (person id)
     * @return the refused files, each with "id", "failreason" (non-zero) and "failmsg"
     */
    public static List<Map<String, Object>> receiveTaxFiles(String taxAppNumber, int mode,
            List<Map<String, Object>> files) {
        List<Object> taxFileIds = new ArrayList<>(files.size());
        files.forEach(file -> taxFileIds.add(file.get("taxfile")));
        DynamicObject[] taxFiles = EntityStore.load("itc_taxfile", new QFilter[] {new QFilter("id", "in", taxFileIds)},
                null, 0);
        Map<Long, DynamicObject> taxFileMap = new HashMap<>(taxFiles.length);
        for (DynamicObject taxFile : taxFiles) {
            taxFileMap.put(taxFile.getLong("id"), taxFile);
        }
        List<Map<String, Object>> fails = new ArrayList<>();
        for (Map<String, Object> file : files) {
            DynamicObject taxFile = taxFileMap.get((Long) file.get("taxfile"));
            if (taxFile == null) {
                fails.add(fail(file, 1, "个税档案" + file.get("taxfile") + "不存在"));
            } else if (!taxFile.getString("taxappnumber").equals(taxAppNumber)) {
                fails.add(fail(file, 2, "个税档案" + taxFile.getString("number") + "不属于申报单位" + taxAppNumber));
            } else if (taxFile.getLong("person.id") != (Long) file.get("person")) {
                fails.add(fail(file, 3, "个税档案" + taxFile.getString("number") + "的人员与导入人员不一致"));
            } else if (mode != MODE_CHECK) {
                LOGGER.info("tax system received tax file " + taxFile.getString("number") + " for " + taxAppNumber);
            }
        }
        return fails;
    }

    private static Map<String, Object> fail(Map<String, Object> file, int reason, String msg) {
        Map<String, Object> failed = new HashMap<>(4);
        failed.put("id", file.get("id"));
        failed.put("failreason", reason);
        failed.put("failmsg", msg);
        return failed;
    }
}
