/* Stand-in for the host platform (kd.bos): the context of the current request: its id and the signed-in user. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getRequestId() {
        return requestId;
    }

    /** The one user this process runs as. */
    public long getUserId() {
        return 1L;
    }
}
