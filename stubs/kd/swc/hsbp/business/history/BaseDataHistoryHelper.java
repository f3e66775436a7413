/*
 * Replacement of the SWC base library's history helper: reads an entity's history model from its metadata. An entity
 * with its own "bo" field keeps its versions as time slices in its own table; any other keeps them in "<entity>his".
 */
package kd.swc.hsbp.business.history;

import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;

public class BaseDataHistoryHelper {

    private BaseDataHistoryHelper() {
    }

    public static SWCHistoryEntityModel getHistoryEntityModel(String entityNumber) {
        boolean ts = EntityMetadataCache.getDataEntityType(entityNumber).getField("bo") != null;
        return new SWCHistoryEntityModel(ts, ts ? entityNumber : entityNumber + "his");
    }
}
