/*
 * Stand-in for the host platform's request context: who is signed in. The current user's id is
 * the setting cff.user (a system property; the runner and the tests set it), 1 when unset. Each
 * request has its own context and trace id, as in the host.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static RequestContext context = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return context;
    }

    /** The next request: a new context with its own trace id. */
    public static void newRequest() {
        context = new RequestContext();
    }

    public long getCurrUserId() {
        return Long.getLong("cff.user", 1L);
    }

    public String getTraceId() {
        return traceId;
    }
}
