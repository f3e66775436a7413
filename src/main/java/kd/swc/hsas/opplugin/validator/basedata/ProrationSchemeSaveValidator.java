/*
 * Checks a proration scheme's entry rows against its proration type during save, submit, audit and
 * confirm-change operations, after the base validator's own checks have run.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 分段方案校验器
 */
public class ProrationSchemeSaveValidator extends SWCDataBaseValidator {
    //分段方案分段类型属性名
    private static final String PRORATION_TYPE = "prorationtype";
    //分段类型：期间分段
    private static final String PRORATION_TYPE_PERIOD = "1";
    //分段类型：项目分段
    private static final String PRORATION_TYPE_ITEM = "2";
    private static final String ENTRY = "entryentity";

    @Override
    public void validate() {
        // Base checks run for every operation, and the entry rule below only for the four listed
        // operation keys.
        super.validate();
        String operateKey = this.getOperateKey();
        // 1.1 保存
        // 1.2 提交
        // 1.3 审核
        // 1.4 确认变更
        if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)
                || StringUtils.equals("audit", operateKey)
                || "donothing_confirmchange".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 分录校验
                checkEntryData(dataEntity);
            }
        }
    }

    private void checkEntryData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // The type is read as a text code and compared with the constants as text.
        String prorationType = dynamicObject.getString(PRORATION_TYPE);
        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection(ENTRY);
        // Type "2" (item proration) needs at least one entry row, and type "1" (period proration)
        // must have none. Any other type value gets no entry check.
        if (StringUtils.equals(PRORATION_TYPE_ITEM, prorationType) && CollectionUtils.isEmpty(entrys)) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("分段类型为项目分段时，必须存在一个分段处理项目。", "ProrationSchemeSaveValidator_1", "swc-hsas-opplugin"));
        } else if(StringUtils.equals(PRORATION_TYPE_PERIOD, prorationType) && !CollectionUtils.isEmpty(entrys)){
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("分段类型为期间分段时，不可存在分段处理项目。", "ProrationSchemeSaveValidator_2", "swc-hsas-opplugin"));
        }
    }
}
