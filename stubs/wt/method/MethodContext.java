/*
 * Stand-in for Windchill's wt.method.MethodContext, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.method;

/**
 * The context of the server call in progress on this thread, holding its
 * database connection.
 */
public class MethodContext {

    private static final ThreadLocal<MethodContext> current = new ThreadLocal<MethodContext>();

    private final Object connection;

    /** Makes a context for the given connection the current one of this thread. */
    public MethodContext(Object connection) {
        this.connection = connection;
        current.set(this);
    }

    /** @return the context of the call in progress, or null outside a call */
    public static MethodContext getContext() {
        return current.get();
    }

    /** @return the call's connection, a wt.pom.WTConnection */
    public Object getConnection() {
        return connection;
    }

    /** Ends the call: this thread has no current context any more. */
    public void unregister() {
        current.remove();
    }
}
