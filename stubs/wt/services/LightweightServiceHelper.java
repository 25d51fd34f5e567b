/*
 * Stand-in for Windchill's wt.services.LightweightServiceHelper, used by the EPM
 * upgrade tools where Windchill's method server can't be had: the call runs in
 * this process, on a connection to the database named in wt.properties.
 */
package wt.services;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import wt.method.MethodContext;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Runs a method of a server class where a database connection is at hand.
 */
public class LightweightServiceHelper {

    /**
     * Calls the public static method methodName of className with args, its
     * connection given by MethodContext.getContext().
     * @return what the method returns
     * @throws WTException if the connection can't be had or the method fails
     */
    public static Object invoke(String methodName, String className, Class[] argTypes, Object[] args)
        throws WTException {
        Connection connection;
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            connection = DriverManager.getConnection(properties.getProperty("wt.db.url"),
                                                     properties.getProperty("wt.db.user"),
                                                     properties.getProperty("wt.db.password"));
        } catch (IOException e) {
            throw new WTException(e);
        } catch (SQLException e) {
            throw new WTException(e);
        }
        MethodContext context = new MethodContext(new WTConnection(connection));
        try {
            Method method = Class.forName(className).getMethod(methodName, argTypes);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new WTException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        } finally {
            context.unregister();
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
