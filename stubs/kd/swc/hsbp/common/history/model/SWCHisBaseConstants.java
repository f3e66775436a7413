/*
 * Replacement of the SWC base library's history constants: the data statuses of a history version that still count
 * (0 saved but not confirmed, 1 current, 2 ended); a deleted version (-1) does not.
 */
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    private static final List<String> VALID_STATUS = Arrays.asList("0", "1", "2");

    private SWCHisBaseConstants() {
    }

    public static List<String> getValidStatus() {
        return VALID_STATUS;
    }
}
