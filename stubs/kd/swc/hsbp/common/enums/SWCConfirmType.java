/*
 * Replacement of the SWC base library's kinds of confirmation dialog (hsbp_confirmdlg): OK/cancel, or
 * insert/delete/cancel.
 */
package kd.swc.hsbp.common.enums;

public enum SWCConfirmType {
    OKCANCEL(0), INSERTDELETECANCEL(1);

    private final int value;

    SWCConfirmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
