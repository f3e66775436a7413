/*
 * Stand-in for the business platform's request context: the current user (the runner's --user, default 1).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
