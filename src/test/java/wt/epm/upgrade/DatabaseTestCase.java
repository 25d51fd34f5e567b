package wt.epm.upgrade;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;

import wt.util.WTProperties;

/**
 * Gives each test empty tables made from stubs/schema.sql in the database
 * of the test wt.properties, and reads what the tools left behind.
 */
public abstract class DatabaseTestCase {

    protected Connection connection;

    @Before
    public void createTables() throws Exception {
        // Everything is dropped on a separate connection first, so tables or columns that an
        // earlier test dropped are rebuilt. The schema then runs on the connection kept for this
        // test.
        Connection old = open();
        old.createStatement().execute("DROP ALL OBJECTS");
        old.close();
        connection = open();
        FileReader schema = new FileReader("stubs/schema.sql");
        RunScript.execute(connection, schema);
        schema.close();
        // Created here so the directory exists before the tools write their logs and log() reads
        // them.
        logDir().mkdirs();
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    /** Runs each statement, e.g. the rows a test needs. */
    protected void exec(String... sql) throws Exception {
        // Runs on the test's connection with auto-commit as opened, so each row is committed and
        // the tool's own connection sees it.
        Statement statement = connection.createStatement();
        for (int i = 0; i < sql.length; i++) {
            statement.execute(sql[i]);
        }
        statement.close();
    }

    /** @return the first column of each row of the query, separated by commas */
    protected String query(String sql) throws Exception {
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        StringBuilder values = new StringBuilder();
        while (rs.next()) {
            // No rows give an empty string. A SQL NULL is appended as 'null'.
            if (values.length() > 0) {
                values.append(",");
            }
            values.append(rs.getString(1));
        }
        statement.close();
        return values.toString();
    }

    /** @return the text of the named file in the logs directory */
    protected String log(String name) throws IOException {
        // Decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(logDir(), name).toPath()));
    }

    private static File logDir() throws IOException {
        return new File(WTProperties.getLocalProperties().getProperty("wt.logs.dir"));
    }

    /**
     * Uses the same settings as the tools, so tests and tools share one database.
     */
    private static Connection open() throws Exception {
        WTProperties properties = WTProperties.getLocalProperties();
        return DriverManager.getConnection(properties.getProperty("wt.db.url"),
                                           properties.getProperty("wt.db.user"),
                                           properties.getProperty("wt.db.password"));
    }
}
