/*
 * Static setters that fill a new pay detail. They copy the calculation record, task, person, pay
 * subject and salary item references, plus the salary file and pay setting version IDs. The detail
 * starts unpaid and not on any agency bill.
 */
package kd.swc.hsas.business.cal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;

/**
 * Description: 发放明细赋值：从核算记录、发放设置带入发放明细的核算信息和版本信息
 */
public class HSASPaydetailSetInfoService {

    private HSASPaydetailSetInfoService() {
    }

    /**
     * 带入核算记录、核算任务、人员、支付主体、薪酬项目等核算信息，明细初始为未付款、未生成代发单
     */
    public static void setCalItemInfo(DynamicObject calTable, HSASPaydetailService paydetailService,
            DynamicObject settingEnt, DynamicObject detail) {
        detail.set("caltableid", calTable.getLong("id"));
        // The task ID comes from the pay detail service rather than from the calculation record.
        detail.set("caltask", paydetailService.getCalTaskId());
        detail.set("org", calTable.getLong("org.id"));
        detail.set("personhis", calTable.getLong("personv.id"));
        detail.set("paysubjecthis", calTable.getLong("paysubjectv.id"));
        detail.set("salaryitem", settingEnt.getLong("salaryitem.id"));
        detail.set("onholdstatus", calTable.getString("onholdstatus"));
        // Unpaid is the source state that the agency-pay write-back later moves to paying.
        detail.set("paystate", PayStateEnum.UNPAY.getCode());
        detail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
    }

    /**
     * 带入薪资档案版本和发放设置版本
     */
    public static void setHisItemInfo(DynamicObject salaryfilev, DynamicObject paysettingv, DynamicObject detail) {
        // Both objects must be non-null, and only their IDs are stored.
        detail.set("salaryfilev", salaryfilev.getLong("id"));
        detail.set("paysettingv", paysettingv.getLong("id"));
    }
}
