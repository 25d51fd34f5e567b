/*
 * Stand-in for Windchill's wt.method.RemoteAccess, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.method;

/**
 * Marks a class whose public static methods may be run on the server.
 */
public interface RemoteAccess {
}
