/*
 * Replacement of the SWC base library's check result: whether a check passed, and its message when it did not.
 */
package kd.swc.hsbp.business.dto.checkresult;

public class CheckResult {

    private final boolean pass;
    private final String message;

    public CheckResult(boolean pass, String message) {
        this.pass = pass;
        this.message = message;
    }

    public boolean isPass() {
        return pass;
    }

    public String getMessage() {
        return message;
    }
}
