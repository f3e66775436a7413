/*
 * Replacement of the SWC base library's description of a history-bearing entity: whether its versions are time
 * slices kept in the entity's own table, and the entity that holds the versions.
 */
package kd.swc.hsbp.common.history.model;

public class SWCHistoryEntityModel {

    private final boolean ts;
    private final String hisEntityNumber;

    public SWCHistoryEntityModel(boolean ts, String hisEntityNumber) {
        this.ts = ts;
        this.hisEntityNumber = hisEntityNumber;
    }

    public boolean isTs() {
        return ts;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }
}
