/*
 * Base save plugin for salary-file sub-tables kept as dated history versions. Before the
 * transaction it checks the edited record against its existing versions, builds a message, and
 * asks the user to confirm. The answer becomes the option variable opType ("insert" or "delete").
 * Inside the transaction it cancels the normal save, copies the record into a history object, and
 * hands it to BaseDataHistoryFacade with that opType. The id of the new version is cached for the
 * page. The history entity is the bill entity name with "_m" removed. The confirmation uses a
 * two-pass interaction: the first pass throws to show a dialog, and a later pass reads the answer
 * back from the option.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSubTableHisSaveValidator;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.SWCConfirmType;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资档案子表历史版本生效保存插件抽象类
 */
public abstract class AbstractSalaryFileSubTableHisEffectSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Map keys for the nearest earlier version, the version with the same effective date, and the
     * nearest later version.
     */
    private static final String KEY_BEFOREHISDY = "beforeHisDy";
    private static final String KEY_EQUALHISDY = "equalHisDy";
    private static final String KEY_AFTERHISDY = "afterHisDy";
    /**
     * bsed and bsled, the effective start and end dates, are always loaded because the version
     * checks compare bsed.
     */
    private static List<String> fields = new ArrayList<>();

    static {
        fields.add("bsed");
        fields.add("bsled");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(fields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalaryFileSubTableHisSaveValidator());

    }

    /**
     * 在开启本地事务之前，对数据做一些处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
        // 实体标识
        String billEntityType = this.billEntityType.getName();
        // String.replace removes every "_m" in the name, so a name ending in "_m" maps to the
        // history entity without that suffix.
        String entityNumber = billEntityType.replace("_m", "");
        // 实体是否析离时间戳
        SWCHistoryEntityModel model = BaseDataHistoryHelper.getHistoryEntityModel(entityNumber);
        // Entities whose history splits on timestamps get the ordered before/equal/after check;
        // the others get a single overwrite confirmation.
        if (model.isTs()) {
            // 前端只操作一条记录，取第一条
            e.cancel = !checkConfirmHisDataTs(objs[0], entityNumber, operateOption);

        } else {
            e.cancel = !checkConfirmHisDataNonTs(objs[0], entityNumber, operateOption);
        }
    }

    /**
     * 不析离时间戳历史数据合法性检查
     *
     * @param dynamicObject 待检查数据
     * @param entityNumber  历史实体标识
     * @param option        操作选项
     * @return true:合法 / false:非法
     */
    private boolean checkConfirmHisDataNonTs(final DynamicObject dynamicObject, final String entityNumber, final OperateOption option) {
        // No comparison with existing versions is made here; the same confirmation is raised every
        // time. The fields read for the answer are instance fields rather than the option
        // parameter.
        String msg = ResManager.loadKDString("当前变更的版本确认后，已有版本将被删除，确认继续？", "SWCHisBaseDataHisEdit_3", "swc-hsbp-formplugin",
                new Object[0]);
        //弹出交互框
        return this.showInteractionMessage(msg, SWCConfirmType.OKCANCEL, operateOption);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 主表DynamicObject
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        // 取消原操作的执行
        e.setCancelOperation(true);
        // 实体标识
        String entityNumber = this.billEntityType.getName().replace("_m", "");
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(entityNumber);
        // 复制一条历史数据
        DynamicObject hisDy = facade.copyMDyToHisDy(objs[0]);
        List<DynamicObject> hisDys = new ArrayList<>(1);
        hisDys.add(hisDy);
        
        OperateOption operateOption = this.getOption();
        // The opType value comes from the confirmation step; if no step set it, the value defaults
        // to "insert".
        String opType = operateOption.getVariableValue("opType", "insert");
        List<DynamicObject> hisDysSave = facade.batchSaveAndConfirmDataHis(hisDys, opType);
        // 保存成功后，缓存新版本ID
        if (!CollectionUtils.isEmpty(hisDysSave)) {
            String pageId = this.getOption().getVariableValue("pageId");
            new SWCAppCache();
            ISWCAppCache appCache = SWCAppCache.get("hsas");
            // The new version id is stored under pageId plus "_newPkId" in the "hsas" app cache,
            // so the page that started the save can look it up.
            appCache.put(pageId + "_newPkId", hisDysSave.get(0).getLong("id"));
        }
    }

    /**
     * 析离时间戳历史数据合法性检查
     *
     * @param currHisDy   待检查数据
     * @param entityKey   历史实体标识
     * @param operateOption 页面操作Option
     * @return true :合法 false :非法
     */
    private boolean checkConfirmHisDataTs(final DynamicObject currHisDy, final String entityKey, final OperateOption operateOption) {
        // With no earlier versions nothing can overlap, so the new version is inserted without
        // asking.
        DynamicObject[] hisDys = queryHisData(currHisDy, entityKey);
        if (hisDys == null || hisDys.length == 0) {
            // 如果不存在以前版本
            operateOption.setVariableValue("opType", "insert");
            return true;
        }
        Map<String, DynamicObject> beforeAndAfterMap = getBeforeAndAfterDy(currHisDy, hisDys);
        DynamicObject beforeHisDy = beforeAndAfterMap.get(KEY_BEFOREHISDY);
        DynamicObject equalHisDy = beforeAndAfterMap.get(KEY_EQUALHISDY);
        DynamicObject afterHisDy = beforeAndAfterMap.get(KEY_AFTERHISDY);
        String msg = null;
        SWCConfirmType confirmType = null;
        // 如果已存在版本生效日期相同,则删除相同版本
        if (equalHisDy != null) {
            msg = ResManager.loadKDString("当前确认变更的版本与已有版本的生效日期相同，确认后，相同生效日期的已有版本将被删除，确认继续？", "SWCTsHisBaseDataHisEdit_3", "swc-hsbp-formplugin",
                    new Object[0]);
            confirmType = SWCConfirmType.OKCANCEL;
        } else if (afterHisDy == null) {
            // 如果后一条不存在，提示是否确认确认
            msg = MessageFormat.format(ResManager.loadKDString("当前变更的版本确认后，上一版本将在{0}失效，当前变更的版本将更新为最新版本，确认继续？", "SWCTsHisBaseDataHisEdit_4",
            		"swc-hsbp-formplugin", new Object[0]),
            		SWCDateTimeUtils.formatDate(currHisDy.getDate("bsed")));
            confirmType = SWCConfirmType.OKCANCEL;
        } else if (beforeHisDy == null) {
            // 如果前条不存在，提示是否确认插入，或者删除后一条
            msg = MessageFormat.format(ResManager.loadKDString("当前变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本？",
                    "SWCTsHisBaseDataHisEdit_5", "swc-hsbp-formplugin", new Object[0]),
            		SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")));
            confirmType = SWCConfirmType.INSERTDELETECANCEL;
        } else {
            // 如果前后都有历史数据
            msg = MessageFormat.format(ResManager.loadKDString("当前要变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本，并将{1}的版本的失效日期更新为{2}？",
                    "SWCTsHisBaseDataHisEdit_6", "swc-hsbp-formplugin", new Object[0]),
                    SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")),
                    SWCDateTimeUtils.formatDate(beforeHisDy.getDate("bsed")),
                    SWCDateTimeUtils.formatDate(currHisDy.getDate("bsed")));
            confirmType = SWCConfirmType.INSERTDELETECANCEL;
        }
        if (StringUtils.isNotEmpty(msg)) {
            return showInteractionMessage(msg, confirmType, operateOption);
        }
        return true;
    }

    /**
     * 获取当前历史版本的前一个版本和后一个版本
     *
     * @param currHisDy 当前版本
     * @param hisDys    当前版本之外的历史记录
     * @return 比较结果
     */
    private Map<String, DynamicObject> getBeforeAndAfterDy(final DynamicObject currHisDy, final DynamicObject[] hisDys) {
        // Relies on hisDys being sorted by bsed ascending, which queryHisData does through its
        // order-by.
        Map<String, DynamicObject> beforeAndAfterMap = new HashMap<>(2);
        Date bsedDate = currHisDy.getDate("bsed");
        for (DynamicObject hisDy : hisDys) {
            // 如果生效时间相等，返回存在生效时间相同的历史数据
            // 否则按生效日期区分前后版本
            Date bsedDateTemp = hisDy.getDate("bsed");
            if (bsedDateTemp.compareTo(bsedDate) == 0) {
                beforeAndAfterMap.put(KEY_EQUALHISDY, hisDy);
            } else {
                // Each earlier version overwrites the last one, so after the loop this holds the
                // latest version before the current one.
                if (bsedDateTemp.before(bsedDate)) {
                    beforeAndAfterMap.put(KEY_BEFOREHISDY, hisDy);
                }
                // Only the first later version is kept, which is the earliest one after. Example:
                // with versions starting Jan, Mar and Jun and a current bsed in Apr, before is Mar
                // and after is Jun.
                if (!beforeAndAfterMap.containsKey(KEY_AFTERHISDY)) {
                    if (bsedDateTemp.after(bsedDate)) {
                        beforeAndAfterMap.put(KEY_AFTERHISDY, hisDy);
                    }
                }
            }
        }
        return beforeAndAfterMap;
    }

    /**
     * 查询历史数据
     *
     * @param currHisDy 当前历史版本
     * @param entityKey 历史实体标识
     * @return 历史数据数组
     */
    private DynamicObject[] queryHisData(final DynamicObject currHisDy, final String entityKey) {
        // Statuses "0", "1" and "2" are the versions counted as existing; any other status is
        // ignored.
        List<String> status = new ArrayList<>(3);
        status.add("0");
        status.add("1");
        status.add("2");
        QFilter hisFilter = new QFilter("datastatus", "in", status);
        hisFilter.and("bo", "in", currHisDy.getLong("bo"));
        // 排序条件
        String orderBys = "bo,bsed";
        SWCDataServiceHelper hisServiceHelper = new SWCDataServiceHelper(entityKey);
        DynamicObject[] hisDys = hisServiceHelper.query("id,bsed", new QFilter[]{hisFilter}, orderBys);
        return hisDys;
    }

    /**
     * The class name is the key under which the dialog's answer is read back, so it must match
     * between the throw and the read. Every subclass shares it.
     */
    private String getInteractionSponore() {
        return "kd.swc.hsas.opplugin.web.salaryfile.AbstractSalaryFileSubTableHisEffectSaveOp";
    }

    private boolean showInteractionMessage(final String message, final SWCConfirmType confirmType, final OperateOption operateOption) {
        // 获取交互确认结果
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        // An empty variable yields a result with no entry for this sponsor, which leads to raising
        // the dialog.
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // 如果已有确认结果，按结果设置操作类型
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            // 如果取消
            String result = confirmResult.getResults().get(getInteractionSponore());
            // A null answer ends the operation: the caller sets e.cancel to true.
            if (result == null) {
                return false;
            }
            // Any answer other than "delete", for example the one given for OK, saves as "insert".
            String opType = "insert";
            if ("insert".equals(result)) {
                opType = "insert";
            } else if ("delete".equals(result)) {
                opType = "delete";
            }
            operateOption.setVariableValue("opType", opType);
            return true;
        }
        InteractionContext interactionContext = getInteractionContext(message, confirmType);
        // 抛出异常
        throw new KDInteractionException(getInteractionSponore(), interactionContext);
    }

    private InteractionContext getInteractionContext(final String message, final SWCConfirmType confirmType) {
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", message);
        // 交互框类型
        String confirmTypeValue = "0";
        // A missing confirm type is sent as "0".
        if (confirmType != null) {
            confirmTypeValue = String.valueOf(confirmType.getValue());
        }
        interactionContext.getCustShowParameter().put("confirmType", confirmTypeValue);
        return interactionContext;
    }
}
