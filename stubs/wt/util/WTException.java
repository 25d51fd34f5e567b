/*
 * Stand-in for Windchill's wt.util.WTException, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.util;

/**
 * A checked exception of the server.
 */
public class WTException extends Exception {

    public WTException(Throwable cause) {
        super(cause);
    }
}
