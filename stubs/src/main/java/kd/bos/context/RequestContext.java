// Stand-in for the host platform: the request context (current user)
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
