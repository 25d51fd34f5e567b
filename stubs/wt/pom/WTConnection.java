/*
 * Stand-in for Windchill's wt.pom.WTConnection, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.pom;

import java.sql.Connection;

/**
 * The server's wrapper of a JDBC connection.
 */
public class WTConnection {

    private final Connection connection;

    public WTConnection(Connection connection) {
        this.connection = connection;
    }

    /** @return the JDBC connection */
    public Connection getConnection() {
        return connection;
    }
}
