/*
 * Stand-in for Windchill's wt.pom.PersistenceException, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.pom;

import wt.util.WTException;

/**
 * A failure of the database.
 */
public class PersistenceException extends WTException {

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
