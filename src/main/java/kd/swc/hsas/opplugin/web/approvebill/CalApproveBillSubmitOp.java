/*
 * Submits approval bills: each bill in approval status A or B is set to C, and the calculation
 * tables linked to those bills are set to approving. A single bill is rechecked against the
 * database and saved directly; for several bills the status is read and changed on the loaded
 * entities only. Both paths fill approveBillIdList, which getNeedUpdateCalTableList then uses to
 * find the tables. onPreparePropertys loads the fields both paths read.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveSubmitBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 审批单提交操作插件，更新审批单和对应核算结果表的审批状态
 */
public class CalApproveBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        // Without these keys the entities would not carry approvestatus and caltask.id, which
        // submitApproveBills and submitOneApproveBill read.
        fieldKeys.add("approvestatus");
        fieldKeys.add("caltask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalApproveSubmitBillValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only the "submit" key goes on to change bills and tables.
        if (!"submit".equals(operationKey)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        // 记录需要更新的审批单id
        List<Long> approveBillIdList = new ArrayList<>(10);
        // 记录该批审批单对应核算任务的id
        List<Long> calTaskIdSet = new ArrayList<>(16);

        // One bill takes the database-checked path; two or more use the in-memory status.
        if (dataEntities.length == 1) {
            submitOneApproveBill(dataEntities, approveBillIdList, calTaskIdSet);
        } else {
            submitApproveBills(dataEntities, approveBillIdList, calTaskIdSet);
        }

        // 更新核算结果表状态为审批中
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();

        // Bills skipped for not being in A or B are absent from the list, so their tables keep
        // their current state.
        DynamicObject[] calList = helper.getNeedUpdateCalTableList(approveBillIdList, calHelper);
        for (DynamicObject cal : calList) {
            cal.set("calstate", CalStateEnum.APPROVALING.getCode());
        }
        calHelper.update(calList);
    }

    /**
     * 单个审批单提交的逻辑
     * 
     * @param dataEntities
     * @param approveBillIdList
     * @param calTaskIdSet
     */
    protected void submitOneApproveBill(DynamicObject[] dataEntities, List<Long> approveBillIdList,
        List<Long> calTaskIdSet) {
        DynamicObject dataEntity = dataEntities[0];
        // 理论上该批审批单只有一个
        // 防止取到本次未保存的审批单状态，从数据库中重新取一遍
        long id = dataEntity.getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "=", id);
        // Reads the stored approvestatus rather than the in-memory one, as the note above
        // explains.
        DynamicObject dynamicObject = helper.queryOne("id,approvestatus", new QFilter[] {filter});

        String approvestatus = dynamicObject.getString("approvestatus");
        // A stored status other than A or B, e.g. C, leaves both lists empty, so no table state
        // changes follow.
        if ("A".equals(approvestatus) || "B".equals(approvestatus)) {

            // 获取审批单id
            approveBillIdList.add(dataEntity.getLong("id"));
            calTaskIdSet.add(dataEntity.getLong("caltask.id"));

            // Changes the freshly queried object, not dataEntity, and saves it at once.
            dynamicObject.set("approvestatus", "C");

            helper.saveOne(dynamicObject);
        }
    }

    /**
     * 批量提交
     * 
     * @param dataEntities
     * @param approveBillIdList
     * @param calTaskIdSet
     */
    protected void submitApproveBills(DynamicObject[] dataEntities, List<Long> approveBillIdList,
        List<Long> calTaskIdSet) {
        for (DynamicObject dataEntity : dataEntities) {
            String approvesStatus = dataEntity.getString("approvestatus");
            // Uses the in-memory status; the change to C below stays on the entity and is not
            // saved in this method.
            if ("A".equals(approvesStatus) || "B".equals(approvesStatus)) {
                approveBillIdList.add(dataEntity.getLong("id"));
                calTaskIdSet.add(dataEntity.getLong("caltask.id"));

                dataEntity.set("approvestatus", "C");
            }
        }
    }
}
