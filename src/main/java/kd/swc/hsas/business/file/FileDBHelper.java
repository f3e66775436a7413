/*
 * Marks salary files as abandoned with direct SQL rather than entity services: one batched update
 * through the SWC data route, with one parameter row per file id.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 薪资档案数据库直接操作
 */
public class FileDBHelper {

    /**
     * 废弃状态
     */
    private static final String STATUS_ABANDON = "E";

    /**
     * Placeholders are status first, then file id, matching the order of each parameter row built
     * below.
     */
    private static final String ABANDON_SQL = "UPDATE T_HSAS_SALARYFILE SET FSTATUS = ? WHERE FID = ?";

    private FileDBHelper() {
    }

    /**
     * 直接更新工资档案为废弃状态，在当前事务内执行
     *
     * @param salaryFileIds 工资档案id
     */
    public static void abandonSalaryFile(List<Long> salaryFileIds) {
        // Null or empty input returns before any batch is sent.
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(salaryFileIds.size());
        for (Long salaryFileId : salaryFileIds) {
            params.add(new Object[] {STATUS_ABANDON, salaryFileId});
        }
        SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, ABANDON_SQL, params);
    }
}
