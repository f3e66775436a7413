/*
 * Computes pay-detail amounts for one calculation task. The constructor reads the task's payroll
 * date and, from one calculation record, the calculation rule version and the pay subject's
 * precision, rounding and exchange-rate table, which all later calls rely on. loadPaySettingInfo
 * must run before getPaysettingv, because it fills the per-salary-file map of pay setting versions
 * that getPaysettingv searches by date. calAmount applies the pay rate, converts to the pay
 * currency and rounds the result. Exchange rates are cached per page ID, and clearExratePageCahe
 * drops that cache.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Description: 发放明细服务：按核算任务加载薪资发放设置和发薪项目，计算发放金额，并按页面缓存汇率
 */
public class HSASPaydetailService {

    /**
     * Key of the page-cache map of exchange rates, whose entries are strings keyed by
     * from-currency, to-currency and date.
     */
    private static final String EXRATE_CACHE_KEY = "paydetail_exrate";

    /**
     * These are the fields loaded for each pay setting version: the validity dates and the entry
     * columns used by later steps.
     */
    private static final String PAYSETTING_FIELDS = "id,salaryfile,bsed,bsled,entryentity.salaryitemmark,"
            + "entryentity.datasource,entryentity.salaryitem,entryentity.payrate,entryentity.paycurrency";

    /**
     * Pay rates are percentages, so amounts are multiplied by the rate and then divided by this
     * value.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final Long calTaskId;

    private final String pageId;

    /** 发薪日期：在职人员按此日期取发放设置 */
    private final Date payrollDate;

    /**
     * ID of the rule version whose entries decide which salary items are payout items.
     */
    private final long calRuleVId;

    /** 支付主体的金额精度与舍入方式 */
    private final int precision;

    private final RoundingMode roundingMode;

    /**
     * Exchange-rate table of the pay subject, and rates are looked up only in this table.
     */
    private final long exrateTableId;

    /** 薪资档案 -> 发放设置版本 */
    private final Map<Long, List<DynamicObject>> paySettingMap = new HashMap<>(16);

    /**
     * @param calTaskId 核算任务ID
     * @param calTable 任一核算记录，同一任务的计算规则版本、支付主体版本相同
     * @param pageId 页面ID，汇率按页面缓存
     */
    public HSASPaydetailService(Long calTaskId, DynamicObject calTable, String pageId) {
        this.calTaskId = calTaskId;
        this.pageId = pageId;
        // All task-wide settings are read once here. The calTable argument must carry the calrulev
        // and paysubjectv fields, and a missing task leaves payrollDate null.
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("payrolldate",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        this.payrollDate = calTask == null ? null : calTask.getDate("payrolldate");
        this.calRuleVId = calTable.getLong("calrulev.id");
        this.precision = calTable.getInt("paysubjectv.dataprecision");
        this.roundingMode = toRoundingMode(calTable.getString("paysubjectv.dataround"));
        this.exrateTableId = calTable.getLong("paysubjectv.exratetable.id");
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    /**
     * 加载薪资发放设置：在职人员只取发薪日期生效的版本，离职人员取全部版本，按各自离职日期选取
     *
     * @param salaryKeys 在职人员的薪资档案ID
     * @param quitSalaryKeys 离职人员的薪资档案ID
     */
    public void loadPaySettingInfo(List<Long> salaryKeys, List<Long> quitSalaryKeys) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // Active employees are skipped entirely when the task has no payroll date, and otherwise
        // only versions valid on that date are loaded.
        if (salaryKeys != null && !salaryKeys.isEmpty() && payrollDate != null) {
            QFilter filter = new QFilter("salaryfile", "in", salaryKeys);
            filter.and("bsed", "<=", payrollDate);
            filter.and("bsled", ">=", payrollDate);
            putPaySetting(helper.query(PAYSETTING_FIELDS, filter.toArray()));
        }
        // For leavers all versions are loaded, because the right one depends on each person's own
        // quit date, chosen later.
        if (quitSalaryKeys != null && !quitSalaryKeys.isEmpty()) {
            putPaySetting(helper.query(PAYSETTING_FIELDS, new QFilter("salaryfile", "in", quitSalaryKeys).toArray()));
        }
    }

    private void putPaySetting(DynamicObject[] paySettings) {
        for (DynamicObject paySetting : paySettings) {
            // Versions are appended, so a salary file present in both lists keeps the versions
            // from both queries.
            paySettingMap.computeIfAbsent(paySetting.getLong("salaryfile.id"), k -> new ArrayList<>(4)).add(paySetting);
        }
    }

    /**
     * 发薪项目：核算任务计算规则版本中标记为发薪项目的薪酬项目
     *
     * @return 薪酬项目ID -> 薪酬项目
     */
    public Map<Long, DynamicObject> getPayoutItemMap() {
        Map<Long, DynamicObject> payoutItemMap = new LinkedHashMap<>(16);
        // The rule version's item entries are read on each call, and the result is not cached.
        DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrulehis").queryOne(
                "calruleitementry.salaryitem,calruleitementry.ispayoutitem",
                new QFilter[]{new QFilter("id", "=", calRuleVId)});
        if (calRuleV == null) {
            return payoutItemMap;
        }
        for (DynamicObject entry : calRuleV.getDynamicObjectCollection("calruleitementry")) {
            DynamicObject salaryItem = entry.getDynamicObject("salaryitem");
            // Entries without a salary item are skipped even if they are flagged as payout items.
            // LinkedHashMap keeps the rule's entry order.
            if (entry.getBoolean("ispayoutitem") && salaryItem != null) {
                payoutItemMap.put(salaryItem.getLong("id"), salaryItem);
            }
        }
        return payoutItemMap;
    }

    /**
     * 取薪资档案在离职日期（未离职取发薪日期）生效的发放设置版本
     */
    public DynamicObject getPaysettingv(Long salaryFileId, Date quitDate) {
        // Leavers are matched on their quit date and everyone else on the payroll date.
        Date date = quitDate == null ? payrollDate : quitDate;
        List<DynamicObject> versions = paySettingMap.get(salaryFileId);
        if (versions != null && date != null) {
            for (DynamicObject version : versions) {
                Date bsed = version.getDate("bsed");
                Date bsled = version.getDate("bsled");
                // Both bounds are inclusive and a null bound is open, so a version running from
                // the 1st to the 31st matches a date on the 31st. The first matching version in
                // load order wins.
                if ((bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date))) {
                    return version;
                }
            }
        }
        // Throws when the file has no loaded versions, when no date is available, or when no
        // version covers the date, so null is never returned.
        throw new KDBizException(String.format(ResManager.loadKDString("薪资档案（ID：%s）在发薪日期没有生效的薪资发放设置。",
                "HSASPaydetailService_0", "swc-hsas-business"), salaryFileId));
    }

    /**
     * 按发放设置计算一条发放明细的金额：核算值 × 发放比例，换算为发放币别并按支付主体精度舍入
     *
     * @return 核算结果中没有该薪酬项目或金额为零时返回false，不生成明细
     */
    public boolean calAmount(DynamicObject calTable, DynamicObject settingEnt, DynamicObject detail) {
        long salaryItemId = settingEnt.getLong("salaryitem.id");
        DynamicObject resultEnt = null;
        // A linear search finds the first result entry for the setting's salary item.
        for (DynamicObject ent : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
            if (ent.getLong("salaryitem.id") == salaryItemId) {
                resultEnt = ent;
                break;
            }
        }
        // A missing entry or value means no detail is created, not an error.
        if (resultEnt == null || resultEnt.getBigDecimal("calamountvalue") == null) {
            return false;
        }
        // 未设置发放比例的全额发放
        BigDecimal payRate = settingEnt.getBigDecimal("payrate");
        if (payRate == null || payRate.signum() == 0) {
            payRate = HUNDRED;
        }
        long calCurrencyId = calTable.getLong("calcurrency.id");
        long payCurrencyId = settingEnt.getLong("paycurrency.id");
        // A setting without a pay currency pays in the calculation currency.
        if (payCurrencyId == 0L) {
            payCurrencyId = calCurrencyId;
        }
        // The rate is a percentage, so 1000 at rate 50 gives 1000 × 50 / 100 = 500. Dividing by
        // 100 always terminates, so divide without a scale cannot fail here.
        BigDecimal calAmount = resultEnt.getBigDecimal("calamountvalue").multiply(payRate).divide(HUNDRED);
        BigDecimal payAmount;
        // There are three paths. The same currency uses the calculated amount. A pay currency
        // equal to the entry's original currency reuses the original amount at the same rate.
        // Otherwise the calculated amount is converted with a rate from the table.
        if (payCurrencyId == calCurrencyId) {
            payAmount = calAmount;
        } else if (payCurrencyId == resultEnt.getLong("oricurrency.id") && resultEnt.getBigDecimal("oriamountvalue") != null) {
            // 发放币别即原币：直接取原币金额
            payAmount = resultEnt.getBigDecimal("oriamountvalue").multiply(payRate).divide(HUNDRED);
        } else {
            // Conversion uses the record's exchange-rate date, and getExrate throws if no rate is
            // found.
            payAmount = calAmount.multiply(getExrate(calCurrencyId, payCurrencyId, calTable.getDate("exratedate")));
        }
        // Only the pay amount is rounded, and calamount keeps its full scale. For example, 123.455
        // at precision 2 gives 123.46 with HALF_UP and 123.45 with DOWN.
        payAmount = payAmount.setScale(precision, roundingMode);
        // The check comes after rounding, so an amount that rounds to zero also yields no detail.
        if (payAmount.signum() == 0) {
            return false;
        }
        detail.set("calamount", calAmount);
        detail.set("calcurrency", calCurrencyId);
        detail.set("payrate", payRate);
        detail.set("payamount", payAmount);
        detail.set("paycurrency", payCurrencyId);
        return true;
    }

    /**
     * 支付主体汇率表中，汇率日期前最近生效的汇率，按页面缓存
     */
    @SuppressWarnings("unchecked")
    private BigDecimal getExrate(long fromCurrencyId, long toCurrencyId, Date exrateDate) {
        // The rate map lives in the page cache under one key, and it is read, extended and written
        // back whole.
        SWCPageCache pageCache = new SWCPageCache(pageId);
        Map<String, String> exrateMap = pageCache.get(EXRATE_CACHE_KEY, Map.class);
        if (exrateMap == null) {
            exrateMap = new HashMap<>(16);
        }
        // A null date becomes an empty suffix, so currencies 1 and 2 with no date give the key
        // "1_2_".
        String key = fromCurrencyId + "_" + toCurrencyId + "_" + (exrateDate == null ? "" : exrateDate.getTime());
        if (exrateMap.containsKey(key)) {
            return new BigDecimal(exrateMap.get(key));
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("orgcur", "=", fromCurrencyId);
        filter.and("cur", "=", toCurrencyId);
        // Without a date any effective date qualifies, so the latest rate in the table is taken.
        if (exrateDate != null) {
            filter.and("effectdate", "<=", exrateDate);
        }
        DynamicObject[] exrates = new SWCDataServiceHelper("bd_exrate").query("excval,effectdate",
                filter.toArray(), "effectdate desc");
        if (exrates.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("支付主体的汇率表中没有币别（ID：%s）到币别（ID：%s）的汇率。",
                    "HSASPaydetailService_1", "swc-hsas-business"), fromCurrencyId, toCurrencyId));
        }
        BigDecimal exrate = exrates[0].getBigDecimal("excval");
        // The rate is stored as a plain string, without exponent notation, and rebuilt with new
        // BigDecimal on a cache hit.
        exrateMap.put(key, exrate.toPlainString());
        pageCache.put(EXRATE_CACHE_KEY, exrateMap);
        return exrate;
    }

    /**
     * 清除本页面缓存的汇率
     */
    public void clearExratePageCahe() {
        // Only this page's rate entry is removed, and the loaded pay settings stay in memory.
        new SWCPageCache(pageId).remove(EXRATE_CACHE_KEY);
    }

    /**
     * 支付主体舍入方式：1 向上舍入，2 向下舍入（截位），其余四舍五入
     */
    private static RoundingMode toRoundingMode(String dataRound) {
        // Codes other than 1 and 2, including null, fall back to HALF_UP.
        if ("1".equals(dataRound)) {
            return RoundingMode.UP;
        }
        if ("2".equals(dataRound)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
