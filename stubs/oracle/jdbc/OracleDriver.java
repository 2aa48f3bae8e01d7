/*
 * Stand-in for the database's server-side JDBC driver. The session connection of a stored
 * procedure is here one connection to an embedded H2 database (system property ordsys.url), opened
 * as the OS user; jdbc:oracle:kprb: hands out the same connection. Its prepareCall statements also
 * implement OraclePreparedStatement, and an anonymous block "[declare ...] begin STMT; [commit;]
 * end;" runs STMT, in a second session that commits on its own when the block is declared an
 * autonomous transaction.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
  private static final String DEFAULT_URL = "jdbc:h2:mem:ordsys;MODE=Oracle;DB_CLOSE_DELAY=-1";
  private static final Pattern BLOCK = Pattern.compile(
    "(?is)\\s*(declare(.*?))?begin\\s+(.*?);\\s*(commit;\\s*)?end;\\s*");

  private static Connection s_session;
  private static Connection s_autonomous;

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection defaultConnection() throws SQLException
  {
    synchronized (OracleDriver.class)
    {
      if (s_session == null)
      {
        Connection h2 = open();
        s_session = (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
          new Class<?>[] {Connection.class},
          (proxy, method, args) -> method.getName().equals("prepareCall") && args.length == 1 ?
            prepareCall(h2, (String) args[0]) : delegate(h2, method, args));
      }
      return s_session;
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    return acceptsURL(url) ? defaultConnection() : null;
  }

  public boolean acceptsURL(String url)
  {
    return url.startsWith("jdbc:oracle:kprb:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  private static Connection open() throws SQLException
  {
    Properties info = new Properties();
    info.setProperty("user", System.getProperty("user.name"));
    info.setProperty("password", "");
    return new org.h2.Driver().connect(System.getProperty("ordsys.url", DEFAULT_URL), info);
  }

  private static Object prepareCall(Connection session, String sql) throws SQLException
  {
    Matcher block = BLOCK.matcher(sql);
    boolean isBlock = block.matches();
    Connection conn = session;
    if (isBlock && block.group(1) != null &&
        block.group(1).toUpperCase().contains("AUTONOMOUS_TRANSACTION"))
    {
      if (s_autonomous == null)
      {
        // autocommit stays on, so each statement commits on its own
        s_autonomous = open();
      }
      conn = s_autonomous;
    }
    CallableStatement statement = conn.prepareCall(isBlock ? block.group(3) : sql);
    int[] batch = {1, 0}; // the batch size and the rows queued
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
      new Class<?>[] {CallableStatement.class, OraclePreparedStatement.class},
      (proxy, method, args) ->
      {
        switch (method.getName())
        {
          case "setExecuteBatch":
            batch[0] = (Integer) args[0];
            return null;
          case "executeUpdate":
            if (batch[0] <= 1 || args != null)
            {
              break;
            }
            statement.addBatch();
            if (++batch[1] < batch[0])
            {
              return 0;
            }
            // the n-th queued row sends the batch
          case "sendBatch":
            int rows = batch[1];
            batch[1] = 0;
            if (rows > 0)
            {
              statement.executeBatch();
            }
            return rows;
          default:
        }
        return delegate(statement, method, args);
      });
  }

  private static Object delegate(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
