/*
 * Replacement of the SWC base library's micro-service call helper. The one service called, the job-management
 * service (hjms / IHJMSService), is a plain stand-in that answers from the seeded job data: a job (hbjm_jobhr), its
 * scheme (hbjm_jobscm), and the levels and grades (hbjm_joblevel, hbjm_jobgrade) of each scheme.
 */
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    /**
     * Only this one job check is answered; any other call throws here, where the library calls the
     * service.
     */
    public static Object invokeODCService(String appId, String serviceName, String methodName, Object[] args) {
        if ("hjms".equals(appId) && "IHJMSService".equals(serviceName) && "validateJobPropIfWhitinJobAndJobScm".equals(methodName)) {
            @SuppressWarnings("unchecked")
            Map<String, String> jobAndPropIds = (Map<String, String>) args[1];
            return validateJobPropIfWhitinJobAndJobScm((String) args[0], jobAndPropIds);
        }
        throw new UnsupportedOperationException("No stand-in for service " + appId + "/" + serviceName + "." + methodName);
    }

    /** Job id -> message, for each job whose level (joblevel) or grade (jobgrade) is not one of its scheme's. */
    private static Map<String, String> validateJobPropIfWhitinJobAndJobScm(String jobProp, Map<String, String> jobAndPropIds) {
        Map<String, String> errors = new HashMap<>(16);
        for (Map.Entry<String, String> jobAndPropId : jobAndPropIds.entrySet()) {
            DynamicObject[] jobs = EntityStore.load("hbjm_jobhr",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(jobAndPropId.getKey()))}, null, 1);
            DynamicObject[] props = EntityStore.load("hbjm_" + jobProp,
                new QFilter[] {new QFilter("id", "=", Long.valueOf(jobAndPropId.getValue()))}, null, 1);
            if (jobs.length == 0 || props.length == 0 || jobs[0].getLong("jobscm.id") != props[0].getLong("jobscm.id")) {
                errors.put(jobAndPropId.getKey(), "joblevel".equals(jobProp)
                    ? ResManager.loadKDString("职级不在该职位的职位体系方案内", "IHJMSService_0", "swc-hsbp-common")
                    : ResManager.loadKDString("职等不在该职位的职位体系方案内", "IHJMSService_1", "swc-hsbp-common"));
            }
        }
        return errors;
    }
}
