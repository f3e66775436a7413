/*
 * Replacement of the SWC base library's helper for history base data: the other live versions of one business
 * object, and the open-ended expiry date (2199-12-31).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    /** The live versions (datastatus 0, 1, 2) of business object boId other than version vid, latest first; an edit
     *  entity (<entity>_m) reads them from its entity's history. */
    public static DynamicObject[] getHisDataList(String entityNumber, Long boId, Long vid) {
        QFilter filter = new QFilter("bo", "=", boId);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("id", "!=", vid);
        String hisEntity = !entityNumber.endsWith("_m") ? entityNumber : BaseDataHistoryHelper
            .getHistoryEntityModel(entityNumber.substring(0, entityNumber.length() - 2)).getHisEntityNumber();
        return EntityStore.load(hisEntity, new QFilter[] {filter}, "bsed desc", 0);
    }

    /** Creates and saves a version of each row from its current data: confirmed from today when confirm, else unconfirmed. */
    public static void batchDoCreateAndSaveHis(String entityNumber, DynamicObject[] boDys, boolean confirm) {
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(entityNumber);
        if (confirm) {
            facade.batchAuditBoDataHis(Arrays.asList(boDys));
        } else {
            facade.batchSaveBoDataHis(Arrays.asList(boDys));
        }
    }

    public static boolean isDateEqualsMaxBrled(Date date) {
        return date != null && "2199-12-31".equals(SWCDateTimeUtils.formatDate(date));
    }
}
