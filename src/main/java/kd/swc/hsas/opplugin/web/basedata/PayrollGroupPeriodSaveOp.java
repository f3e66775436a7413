/*
 * After a payroll group version is confirmed, records the change against every template of the
 * group and alerts the charge persons of the enabled templates. endOperationTransaction acts only
 * on a single-entity donothing_confirmchange operation. It marks the enabled templates with change
 * status "1", also queries the disabled ones, writes one change record per template of either
 * kind, and finally sends notices. The group is reached through the version's "bo" field, and the
 * version's "bsed" date is both stored on each record and shown in the notices.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class PayrollGroupPeriodSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] payrollGrpVs = e.getDataEntities();
        // Batches of more than one version, and any other operation key, are ignored.
        if (payrollGrpVs.length == 1 && "donothing_confirmchange".equals(e.getOperationKey())) {
            this.modifyAndAuditPayrollGrpV(payrollGrpVs[0]);
        }
    }

    private void modifyAndAuditPayrollGrpV(DynamicObject payrollGrpV) {
        // For a group with two enabled templates and one disabled template, three change records
        // are saved but at most two notices go out, because only the enabled templates are passed
        // to sendMsg.
        DynamicObject[] enabledCalTaskTpls = this.queryAndModifyCalTpls(payrollGrpV);
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        // Disabled templates keep their change status; they are read here only so that they also
        // receive a change record.
        QFilter calTplFilter = new QFilter("enable", "=", "0");
        calTplFilter.and("payrollgrp", "=", payrollGrpV.getLong("bo"));
        DynamicObject[] disabledCalTaskTpls = calTplHelper.query("changestatus,chargeperson.id,number,name", calTplFilter.toArray());
        // copyOf pads the enabled array with nulls up to the combined length, and arraycopy then
        // fills those slots with the disabled templates, so enabled templates come first.
        DynamicObject[] calTaskTplColl =
                Arrays.copyOf(enabledCalTaskTpls, enabledCalTaskTpls.length + disabledCalTaskTpls.length);
        System.arraycopy(disabledCalTaskTpls, 0, calTaskTplColl, enabledCalTaskTpls.length, disabledCalTaskTpls.length);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
        // The metadata is looked up once and reused to create every new record instance in the
        // loop.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_payrollgrpchgrec");
        DynamicObjectCollection grpEffectDys = new DynamicObjectCollection();
        for (DynamicObject calTaskTpl : calTaskTplColl) {
            DynamicObject grpEffectDy = (DynamicObject) dataEntityType.createInstance();
            grpEffectDy.set("payrollgrp", payrollGrpV.getLong("bo"));
            grpEffectDy.set("caltasknewtpl", calTaskTpl.getLong("id"));
            grpEffectDy.set("createtime", new Date());
            grpEffectDy.set("creator", RequestContext.get().getUserId());
            grpEffectDy.set("payrollgrpvbred", payrollGrpV.getDate("bsed"));
            grpEffectDys.add(grpEffectDy);
        }
        // All change records are saved in one call before any notice is sent.
        helper.save(grpEffectDys);
        this.sendMsg(payrollGrpV, enabledCalTaskTpls);
    }

    /**
     * Enabled templates are saved with status "1" before being returned, so the caller records and
     * notifies exactly this set.
     */
    private DynamicObject[] queryAndModifyCalTpls(DynamicObject payrollGrpV) {
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        QFilter calTplFilter = new QFilter("enable", "=", "1");
        calTplFilter.and("payrollgrp", "=", payrollGrpV.getLong("bo"));
        DynamicObject[] calTaskTpls = calTplHelper.query("changestatus,chargeperson.id,number,name", calTplFilter.toArray());
        for (DynamicObject calTaskTpl : calTaskTpls) {
            calTaskTpl.set("changestatus", "1");
        }
        calTplHelper.save(calTaskTpls);
        return calTaskTpls;
    }

    private void sendMsg(DynamicObject payrollGrpV, DynamicObject[] calTaskTpls) {
        for (DynamicObject needMsgTpl : calTaskTpls) {
            DynamicObject chargeperson = needMsgTpl.getDynamicObject("chargeperson");
            // Templates without a charge person get a change record but no notice.
            if (Objects.nonNull(chargeperson)) {
                long chargPersonId = chargeperson.getLong("id");
                String tplNumber = needMsgTpl.getString("number");
                String tplName = needMsgTpl.getString("name");
                String payrollGrpNumber = payrollGrpV.getString("number");
                // The effective date is formatted as a date only. The change time carries hours,
                // minutes and seconds and is read again for each notice.
                String grpBredStr = SWCDateTimeUtils.format(payrollGrpV.getDate("bsed"), "yyyy-MM-dd");
                String grpModifyTimeStr = SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                this.sendUTplMessageTo((Long) payrollGrpV.getPkValue(), Collections.singletonList(chargPersonId),
                        tplNumber,
                        tplName,
                        payrollGrpNumber,
                        grpBredStr,
                        grpModifyTimeStr);
            }
        }
    }

    /**
     * The notice's business entity and link point at the payroll group history entity under the
     * version's primary key, not at the template, and the notice carries a localized tag. The
     * template number, template name, group number, effective date and change time fill body
     * placeholders {0} to {4}.
     */
    private void sendUTplMessageTo(Long pkId, List<Long> receviers, String tplNumber, String tplName, String grpNumber, String grpBred, String grpModifyTime) {
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("核算任务创建模板数据更新提醒", "PayrollGroupPeriodSaveOp_0", "swc-hsas-opplugin"));
        message.setContent(
                MessageFormat.format(
                        ResManager.loadKDString(
                                "您负责的核算任务创建模板{0}{1}，所依赖的薪资核算组{2}新增数据版本：生效日期为{3}，变更时间为{4}，请根据实际情况确定是否要对该核算任务创建模板进行变更。点击下方【快速处理】链接查看薪资核算组变更详情。",
                                "PayrollGroupPeriodSaveOp_1", "swc-hsas-opplugin"), tplNumber, tplName,
                        grpNumber, grpBred, grpModifyTime));
        message.setUserIds(receviers);
        message.setType("message");
        message.setEntityNumber("hsas_payrollgrphis");
        message.setBizDataId(pkId);
        message.setMessageTag(ResManager.getLocaleString("通知", "PayrollGroupPeriodSaveOp_2", "swc-hsas-opplugin"));
        String clientUrl = UrlService.getDomainContextUrl();
        String url = String.format(
                "%s/index.html?formId=%s&pkId=%d&type=base", clientUrl, "hsas_payrollgrphis", pkId);
        message.setContentUrl(url);
        message.setNotifyType(MessageChannels.MC.toString());
        MessageCenterServiceHelper.sendMessage(message);
    }
}
