package kd.bos.context;

import host.Host;

/**
 * Stand-in for the host's request context: the current user, org and trace, read from the
 * runner's settings "user.id", "user.name", "org.id" and "trace.id".
 */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.toLong(Host.setting("user.id"));
    }

    public String getUserName() {
        return String.valueOf(Host.setting("user.name"));
    }

    public long getOrgId() {
        return Host.toLong(Host.setting("org.id"));
    }

    public String getTraceId() {
        Object trace = Host.setting("trace.id");
        return trace == null ? "trace-" + Thread.currentThread().getId() : trace.toString();
    }
}
