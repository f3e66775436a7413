/*
 * Validates report view columns on save or submit only; any other operation key returns without
 * checks. Within one view, sort priorities that are neither empty nor "0" must not repeat, each
 * column width must lie between 10 and 500 inclusive, and no more than five columns may carry a
 * priority or a sort value of "1" or "2". The first duplicate priority or bad width stops that
 * view with one fatal message, and checking moves on to the next view.
 */
package kd.swc.hsas.opplugin.validator.calschemeview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资核算报表视图校验器
 */
public class CalSchemeViewSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The label lets a failure inside the row loop skip the view's remaining rows and its
        // final count check, so the row loop adds at most one message per view.
        nextView:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int sortNum = 0;
            int sortpriorityNum = 0;
            List<String> sortpriorityList = new ArrayList<>();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("columnentryentity");
            for (DynamicObject dynamicEntity : entryentityColl) {
                String sortpriorityStr = dynamicEntity.getString("sortpriority");
                // An empty string or "0" means the column has no priority, so it is neither
                // counted nor checked for duplicates.
                if (!sortpriorityStr.isEmpty() && !"0".equals(sortpriorityStr)) {
                    if (sortpriorityList.contains(sortpriorityStr)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("排序优先级有重复", "CalSchemeViewSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
                        continue nextView;
                    }
                    sortpriorityList.add(sortpriorityStr);
                    sortpriorityNum += 1;
                }
                String sortStr = dynamicEntity.getString("sort");
                if ("1".equals(sortStr) || "2".equals(sortStr)) {
                    sortNum += 1;
                }
                int columnwidth = dynamicEntity.getInt("columnwidth");
                // Example: widths 9 and 501 fail, while 10 and 500 pass.
                if (columnwidth < 10 || columnwidth > 500) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("长度范围[10,500]", "CalSchemeViewSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
                    continue nextView;
                }
            }
            // The two counts are kept apart: six rows with sort "1" fail even if none of them has
            // a priority.
            if (sortpriorityNum > 5 || sortNum > 5) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("支持5个及以内的字段排序", "CalSchemeViewSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
