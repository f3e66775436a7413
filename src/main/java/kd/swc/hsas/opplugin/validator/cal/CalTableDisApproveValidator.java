/*
 * Checks each calculation record before a reverse-approval and adds localized errors that name the
 * salaryfilev.number value. An onholdstatus of STATUS_STOPPAY is checked first and rejects the
 * record outright. A record in the APPROVAL calc state is then examined on its salarystatus and
 * its paystate. In that check, the isdeldetail operation variable or a STATUS_RELEASE on-hold
 * status can let some pay states through. Records in the other approval-flow states, in
 * SETTLE_ACCOUNTS or in any other state are rejected, each group with its own message.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description:核算表 反审批 校验器
 *
 */
public class CalTableDisApproveValidator extends AbstractValidator {
    private static final String KEY_CALSTATE = "calstate";
    private static final String KEY_PAYSTATE = "paystate";
    /**
     * Unlike the other validators here, the file number is read through the salaryfilev reference.
     */
    private static final String FILEVNUMBER = "salaryfilev.number";
    private static final String KEY_SALARYSTATUS = "salarystatus";

    @Override
    public void validate() {
        // Option variables are strings. isdeldetail becomes true only when it is present and
        // Boolean.parseBoolean accepts it, which means the text "true" in any letter case; a
        // missing or empty value leaves it false.
        Map<String, String> variables = this.getOption().getVariables();
        String isDelDetailStr = variables.get("isdeldetail");
        boolean isDelDetail = false;
        if (SWCStringUtils.isNotEmpty(isDelDetailStr)) {
            isDelDetail = Boolean.parseBoolean(isDelDetailStr);
        }
        ExtendedDataEntity[] entities = this.getDataEntities();
        // These locals are shared across iterations but are always assigned before use, so no
        // message carries over from one record to the next.
        DynamicObject dynamicObject = null;
        String errorMsg = null;
        String finishedErrorMsg = null;
        for (ExtendedDataEntity entity : entities) {
            dynamicObject = entity.getDataEntity();
            // onholdstatus is compared as text against the int code turned into a string. This
            // branch comes before every calstate check, so a stop-pay record gets only this one
            // message.
            if(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(dynamicObject.getString("onholdstatus"))){
                //若核算记录为终止发放，不允许直接反审批
                String errMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录为终止发放状态，无法直接反审批。",
                        "CalTableDisApproveValidator_7","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                this.addErrorMessage(entity,errMsg);
            }else if (SWCStringUtils.equals(dynamicObject.getString(KEY_CALSTATE),String.valueOf(CalStateEnum.APPROVAL.getCode()))){
                //判定该核算记录的工资条发布状态
                //若核算记录为发布中，不允许直接反审批
                if(SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(),dynamicObject.getString(KEY_SALARYSTATUS))){
                    // The releasing and released checks do not end the iteration, so the paystate
                    // checks below still run and one record can collect two messages.
                    String errMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录正在进行工资条发布，不允许直接反审批。",
                            "CalTableDisApproveValidator_8","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                    this.addErrorMessage(entity,errMsg);
                }
                //若核算记录为已发布，不允许直接反审批
                if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),dynamicObject.getString(KEY_SALARYSTATUS))){
                    String errMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录已发布工资条，不允许直接反审批。",
                            "CalTableDisApproveValidator_9","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                    this.addErrorMessage(entity,errMsg);
                }
                //判定该核算记录的单据生成状态
                if (!SWCStringUtils.isEmpty(dynamicObject.getString(KEY_PAYSTATE))) {

                    // Reached only for a non-empty paystate; an APPROVAL record with an empty
                    // paystate gets no paystate message at all. UNCREATE passes here.
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.UNCREATE.getCode())) {
                        continue;
                    }

                    // UNPAY passes when the caller set isdeldetail to true.
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.UNPAY.getCode())
                            && isDelDetail) {
                        continue;
                    }

                    // Without isdeldetail, UNPAY still passes for a record that is on hold with
                    // STATUS_RELEASE; otherwise it is rejected as having generated detail.
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.UNPAY.getCode())) {
                        if(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(dynamicObject.getString("onholdstatus"))){
                            continue;
                        }
                        errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态已生成明细，无法直接反审批。",
                                "CalTableDisApproveValidator_2","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                        addErrorMessage(entity, errorMsg);
                        continue;
                    }

                    // PAYING, PAID and CREATEDBILL are tested in turn. A matching branch adds its
                    // own message and moves to the next record, so later branches are not reached
                    // for that record.
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.PAYING.getCode())
                            && (!SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(),dynamicObject.getString(KEY_SALARYSTATUS))
                            || !SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),dynamicObject.getString(KEY_SALARYSTATUS)))) {
                        errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录生成的对应明细已在付款中，无法直接反审批。",
                                "CalTableDisApproveValidator_0","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                        addErrorMessage(entity, errorMsg);
                        continue;
                    }
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.PAID.getCode())
                            && (!SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(),dynamicObject.getString(KEY_SALARYSTATUS))
                            || !SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),dynamicObject.getString(KEY_SALARYSTATUS)))) {
                        errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录生成的对应明细已付款，无法直接反审批。",
                                "CalTableDisApproveValidator_1","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                        addErrorMessage(entity, errorMsg);
                        continue;
                    }
                    if (SWCStringUtils.equals(dynamicObject.getString(KEY_PAYSTATE), PayStateEnum.CREATEDBILL.getCode())
                            && (!SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(),dynamicObject.getString(KEY_SALARYSTATUS))
                            || !SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(),dynamicObject.getString(KEY_SALARYSTATUS)))) {
                        // A CREATEDBILL record on hold with STATUS_RELEASE passes, in the same way
                        // as the UNPAY case.
                        if(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(dynamicObject.getString("onholdstatus"))){
                            continue;
                        }
                        errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录生成的对应明细已生成代发单，无法直接反审批。",
                                "CalTableDisApproveValidator_5","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                        addErrorMessage(entity, errorMsg);
                        continue;
                    }
                    // 其他单据生成状态
                    errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态不为直接审批，无法直接反审批。",
                            "CalTableDisApproveValidator_6","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                    // Any other non-empty paystate falls through to here and is rejected with
                    // message key _6, the same key used for the non-APPROVAL approval-flow states.
                    addErrorMessage(entity, errorMsg);
                }
            }else if(SWCStringUtils.equals(dynamicObject.getString(KEY_CALSTATE),String.valueOf(CalStateEnum.WAIT_APPROVALED.getCode()))
                    || SWCStringUtils.equals(dynamicObject.getString(KEY_CALSTATE),String.valueOf(CalStateEnum.APPROVALING.getCode()))
                    || SWCStringUtils.equals(dynamicObject.getString(KEY_CALSTATE),String.valueOf(CalStateEnum.APPROVALED_NOT_PASS.getCode()))
                    || SWCStringUtils.equals(dynamicObject.getString(KEY_CALSTATE),String.valueOf(CalStateEnum.APPROVALED.getCode()))){
                // WAIT_APPROVALED, APPROVALING, APPROVALED_NOT_PASS and APPROVALED all share key
                // _6; only APPROVAL leads to the detailed checks above.
                errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态不为直接审批，无法直接反审批。",
                        "CalTableDisApproveValidator_6","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
            }else if(dynamicObject.getInt(KEY_CALSTATE) == CalStateEnum.SETTLE_ACCOUNTS.getCode()){
            //若核算记录已结束
                finishedErrorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录已经结束，无法直接反审批。",
                        "CalTableDisApproveValidator_3","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                // SETTLE_ACCOUNTS is compared through getInt, not as a string, and gets its own
                // finished-record message.
                addErrorMessage(entity, finishedErrorMsg);
            }else{
                // Every remaining calstate is rejected under key _4.
                errorMsg = String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态不为直接审批，无法直接反审批。",
                        "CalTableDisApproveValidator_4","swc-hsas-opplugin", new Object[0]), dynamicObject.getString(FILEVNUMBER));
                addErrorMessage(entity, errorMsg);
            }

        }

    }
}
