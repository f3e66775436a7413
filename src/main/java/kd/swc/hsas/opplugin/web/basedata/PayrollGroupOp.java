/*
 * Keeps calculation task creation templates in step with the enable state of payroll groups inside
 * the operation transaction. Enabling a group clears its disable date and disabler, then sets each
 * enabled template of that group to change status "1" if it has an unmarked change record and "0"
 * if not. Disabling stamps the current time and user on the group and sets those templates to
 * status "2". It then sends each template's charge person a message-center notice linking to the
 * template. Both paths find templates through queryTplByGrp and save them through a helper bound
 * to the template entity.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PayrollGroupOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the enable and disable branches read or write, so they are loaded on the
        // entities handed to the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("disabledate");
        fieldKeys.add("disabler");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] payrollGrps = e.getDataEntities();
        // An empty batch leaves nothing to update; operation keys other than enable and disable
        // also fall through untouched.
        if (payrollGrps.length <= 0)
            return;
        switch (operationKey) {
            case "enable":
                this.enablePayrollGrps(payrollGrps);
                break;
            case "disable":
                this.disablePayrollGrps(payrollGrps);
                break;
            default:
                break;
        }
    }

    /**
     * Groups are handled one at a time, so each group costs a template query, a change-record
     * query and a template save.
     */
    private void enablePayrollGrps(DynamicObject[] payrollGrps) {
        for (DynamicObject payrollGrp : payrollGrps) {
            // Clearing both disable fields marks the group as no longer disabled.
            payrollGrp.set("disabledate", null);
            payrollGrp.set("disabler", null);
            SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            DynamicObject[] calTaskTpls = this.queryTplByGrp(payrollGrp);
            List<Long> calTplIdLists = new ArrayList<>(calTaskTpls.length);
            for (DynamicObject calTaskTpl : calTaskTpls) {
                calTplIdLists.add(calTaskTpl.getLong("id"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
            // Change records are matched by template id, and only unmarked ones (ismark "0")
            // count. If templates A and B belong to the group and only A has such a record, A gets
            // "1" and B gets "0".
            QFilter qFilter = new QFilter("caltasknewtpl", "in", calTplIdLists);
            qFilter.and("ismark", "=", "0");
            DynamicObject[] records = helper.query("caltasknewtpl,ismark", qFilter.toArray());
            // The set collapses duplicates when a template has several unmarked records and gives
            // a constant-time lookup below.
            Set<Long> calTplIdSets = new HashSet<>(records.length);
            for (DynamicObject record : records) {
                calTplIdSets.add(record.getLong("caltasknewtpl.id"));
            }
            for (DynamicObject calTaskTpl : calTaskTpls) {
                if (calTplIdSets.contains(calTaskTpl.getLong("id"))) {
                    calTaskTpl.set("changestatus", "1");
                } else {
                    calTaskTpl.set("changestatus", "0");
                }
            }
            calTplHelper.save(calTaskTpls);
        }
    }

    /**
     * Template statuses are saved before any notice is built, so notices follow the stored change.
     */
    private void disablePayrollGrps(DynamicObject[] payrollGrps) {
        for (DynamicObject payrollGrp : payrollGrps) {
            payrollGrp.set("disabledate", new Date());
            payrollGrp.set("disabler", RequestContext.get().getUserId());
            SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            DynamicObject[] calTaskTpls = this.queryTplByGrp(payrollGrp);
            for (DynamicObject calTaskTpl : calTaskTpls) {
                calTaskTpl.set("changestatus", "2");
            }
            calTplHelper.save(calTaskTpls);
            for (DynamicObject needMsgTpl : calTaskTpls) {
                DynamicObject chargeperson = needMsgTpl.getDynamicObject("chargeperson");
                // Templates without a charge person are still saved with status "2" but send no
                // notice.
                if (Objects.nonNull(chargeperson)) {
                    long chargPersonId = chargeperson.getLong("id");
                    String tplNumber = needMsgTpl.getString("number");
                    String tplName = needMsgTpl.getString("name");
                    String payrollGrpNumber = payrollGrp.getString("number");
                    // The time shown in the notice is read again for each template when its notice
                    // is built; it is not the date stamped on the group.
                    String grpModifyTimeStr = SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    this.sendUTplMessageTo((Long) needMsgTpl.getPkValue(), Collections.singletonList(chargPersonId),
                            tplNumber,
                            tplName,
                            payrollGrpNumber,
                            grpModifyTimeStr);
                }
            }
        }
    }

    /**
     * Builds one message-center notice. Title and body come from localized resources, and the
     * template number, template name, group number and disable time fill body placeholders {0} to
     * {3}. The business entity and the content link both point at the template whose primary key
     * is pkId, opened as base data under the current domain context.
     */
    private void sendUTplMessageTo(Long pkId, List<Long> receviers, String tplNumber, String tplName, String grpNumber, String grpModifyTime) {
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("核算任务创建模板状态更新提醒", "PayrollGroupOp_0", "swc-hsas-opplugin"));
        message.setContent(
                MessageFormat.format(
                        ResManager.loadKDString(
                                "您负责的核算任务创建模板{0}{1}，所依赖的薪资核算组{2}使用状态变为禁用：禁用时间为{3}，可能会导致核算任务自动创建失败，建议将该核算任务创建模板禁用。点击下方【快速处理】链接查看核算任务创建模板。",
                                "PayrollGroupOp_1", "swc-hsas-opplugin"), tplNumber, tplName,
                        grpNumber, grpModifyTime));
        message.setUserIds(receviers);
        message.setType("message");
        message.setEntityNumber("hsas_caltasknewtpl");
        message.setBizDataId(pkId);
        String clientUrl = UrlService.getDomainContextUrl();
        String url = String.format(
                "%s/index.html?formId=%s&pkId=%d&type=base", clientUrl, "hsas_caltasknewtpl", pkId);
        message.setContentUrl(url);
        message.setNotifyType(MessageChannels.MC.toString());
        MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Returns only templates that are enabled ("1") and bound to this group's id. It loads the
     * change status, charge person, number and name that both callers use.
     */
    private DynamicObject[] queryTplByGrp(DynamicObject payrollGrp) {
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        QFilter calTplFilter = new QFilter("enable", "=", "1");
        calTplFilter.and("payrollgrp", "=", payrollGrp.getLong("id"));
        return calTplHelper.query("changestatus,chargeperson.id,number,name", calTplFilter.toArray());
    }
}
