/*
 * Audits persons and then sets status "C" on the related records of the successfully audited
 * persons. Batches larger than the threshold switch the operation to asynchronous progress.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.person.PersonDBHelper;
import kd.swc.hsas.business.person.PersonHelper;

/**
 * @description 人员审核操作
 */
public class PersonAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Threshold for asynchronous execution: 51 entities switch to async, while 50 stay
     * synchronous.
     */
    private static int auditAsynCount = 50;

    public PersonAuditOp() {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (e.getDataEntities().length > auditAsynCount) {
            getOperateProgress().swithToAsyn();
        }

    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only successfully audited ids are used; if none succeeded, nothing is queried.
        List<Long> successPkIds = PersonHelper.getSuccessPkIds(e);
        if (!successPkIds.isEmpty()) {
            Map<String, List<Long>> assembleIds = PersonDBHelper.getInstance().queryRelatedPersonDataByPersonIds(successPkIds);
            // The hsas_person entry is dropped from the map, so only the related entities receive
            // status "C" here.
            assembleIds.remove("hsas_person");
            PersonHelper.personListOperation(assembleIds, "status", "C");
        }

    }

}
