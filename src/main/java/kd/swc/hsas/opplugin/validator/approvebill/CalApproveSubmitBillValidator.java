/*
 * Validates submission of approval bills, accepting only approvestatus "A" or "B". When exactly
 * one bill is submitted, the status is re-read by id from the hsas_approvebill data, so the stored
 * value decides rather than the form's. With zero or several bills, each entity's in-memory status
 * is checked instead. A rejected bill gets a fatal error whose text is "specialremark".
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 
 * 
 * <p>
 * Description：提交审批单插件的数据校验
 * </p>
 * 
 *
 */
public class CalApproveSubmitBillValidator extends AbstractValidator {

    public CalApproveSubmitBillValidator() {
    }

    @Override
    public void validate() {
        // 获取数据实体
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // A batch of zero entities takes the else branch, whose loop then checks nothing and adds
        // no errors.
        if (extendedDataEntities.length == 1) {
            validatorOneApproveBill(extendedDataEntities);
        } else {
            validatorApproveBills(extendedDataEntities);
        }
    }

    /**
     * Description: 批量提交处理
     * 
     * @param extendedDataEntities
     */
    protected void validatorApproveBills(final ExtendedDataEntity[] extendedDataEntities) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 只允许提交状态为A或B的单据
            String approvesStatus = dataEntity.getString("approvestatus");
            // A null status fails both equals calls, so a bill without a status is rejected.
            if (!"A".equals(approvesStatus) && !"B".equals(approvesStatus)) {
                addFatalErrorMessage(extendedDataEntity, "specialremark");
            }
        }
    }

    /**
     * Description:编辑页面提交处理
     * 
     * @param extendedDataEntities
     */

    protected void validatorOneApproveBill(final ExtendedDataEntity[] extendedDataEntities) {
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        // Only id and approvestatus are queried; the stored approvestatus is the value compared
        // below.
        SWCDataServiceHelper sWCDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filterId = new QFilter("id", "=", id);
        DynamicObject queryOne = sWCDataServiceHelper.queryOne("id,approvestatus", new QFilter[] {filterId});
        // 按库中的单据状态校验，只允许状态为A或B的单据
        String approvestatus = queryOne.getString("approvestatus");
        // The same A-or-B rule as the batch path, applied to the stored status instead of the
        // in-memory one.
        if (!"A".equals(approvestatus) && !"B".equals(approvestatus)) {
            addFatalErrorMessage(extendedDataEntity, "specialremark");
        }
    }
}
