/*
 * Stand-in for Windchill's wt.pom.Transaction, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.pom;

import java.sql.Connection;
import java.sql.SQLException;

import wt.method.MethodContext;

/**
 * A transaction on the connection of the current method context: what is
 * written after start() is kept only when commit() is reached.
 */
public class Transaction {

    public void start() throws PersistenceException {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public void commit() throws PersistenceException {
        try {
            connection().commit();
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public void rollback() {
        try {
            connection().rollback();
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static Connection connection() {
        return ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
    }
}
