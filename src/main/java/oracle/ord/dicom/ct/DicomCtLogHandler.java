/*
 * Writes validation log records into the ORDSYS.ORDDCM_CT_VLD_MSG table as a java.util.logging
 * handler. The constructor picks a connection and database user, then builds the inner DBWriter,
 * which prepares an insert block with Oracle update batching. publish copies the record's three
 * parameters and message into the handler's fields, and DBWriter.log binds those same fields, so
 * the copy must happen before the call. flush pushes queued rows to the database and close
 * releases the statement. Failures go to reportError instead of being thrown to the logger.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.ord.dicom.engine.DicomException;

/**
 * DicomCtLogHandler implements a logging handler for java.util.
 *   The logging infrastructure will use this to publish log messages
 *   during run-time. The messages are written out to the log table.
 */
final
class DicomCtLogHandler extends Handler {

  private final static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtLogHandler");
  
  private DBWriter m_dbwriter;
  private Connection m_conn = null;
  private String m_user = null; 
  private OraclePreparedStatement m_stmt = null;
  private String m_sopInstanceUID;
  private String m_ruleName;
  private String m_msgType;
  private String m_message;

  /**
   * Constructor
   * @throws DicomException
   */
  DicomCtLogHandler() throws DicomException
  {
    this.setErrorManager(new DicomCtErrorManager());
    DicomCtRuleCache rc = DicomCtRuleCache.getRuleCache();

    try {
      // The default connection is tried first; if it throws, the rule cache's connection is used
      // instead.
      m_conn = new OracleDriver().defaultConnection();
    }
    catch (Throwable th) {
      // fall back to the connection of the rule cache
      m_conn = rc.getConnection();
    }

    // This also covers the case where the default connection comes back null without throwing.
    if (m_conn == null) { m_conn = rc.getConnection(); }
    m_user = rc.getUser();

    s_logger.finer("Database user is " + m_user);

    m_dbwriter = new DBWriter();
  }

  /* (non-Javadoc)
   * @see java.util.logging.Handler#flush()
   */
  @Override
  public void flush()
  {
    try {
      m_dbwriter.flush();
    }
    catch (Exception e) {
      reportError("Error logging", e, DicomException.DICOM_EX_CT_LOG_WRITE_ERR);
    }
  }  

  /* (non-Javadoc)
   * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
   */
  @Override
  public void publish(LogRecord record)
  {
    if (!this.isLoggable(record)) return;
    try {
      Object [] args = record.getParameters();
      // Records without exactly three parameters are dropped silently, so only calls that pass the
      // UID, rule name and message type reach the table.
      if (args == null || args.length != 3) return;

      // A parameter that is not a String raises ClassCastException, which the catch below passes
      // to reportError.
      m_sopInstanceUID = (String) args[0];
      m_ruleName = (String) args[1];
      m_msgType = (String) args[2];
      m_message = record.getMessage();
      m_dbwriter.log();

      s_logger.finer("insert message of " +
                     m_sopInstanceUID + " to the database");
    }
    catch (Exception e) {
      reportError("Error logging", e, DicomException.DICOM_EX_CT_LOG_WRITE_ERR);
    }
  }

  /**
   * Release all resources of the handler.
   * 
   * @throws SecurityException
   */
  @Override
  public void close() throws SecurityException 
  {
    try {
      m_dbwriter.close();
    }
    catch (Exception e) {
      reportError("Error logging", e, DicomException.DICOM_EX_CT_LOG_WRITE_ERR);
    }
  }

  /*
   * The link to the database as log table.
   */
  private final
  class DBWriter {

    private static final int EXEC_BATCH = 10;

    private
    DBWriter() throws DicomException {
      try {
        // The insert block commits in its own autonomous transaction, so log rows persist whatever
        // the caller's transaction does.
        m_conn.setAutoCommit(false);
        // Probe query: if the table is missing or not accessible, the SQLException becomes a
        // DicomException and the handler is never built.
        m_stmt = (OraclePreparedStatement) m_conn.prepareCall
         ("select 1 from ORDSYS.ORDDCM_CT_VLD_MSG");
        try {
          m_stmt.executeQuery();
        }
        finally {
          m_stmt.close();
        }

        m_stmt = (OraclePreparedStatement) m_conn.prepareCall(
       "declare PRAGMA AUTONOMOUS_TRANSACTION; begin " +
       " insert into ORDSYS.ORDDCM_CT_VLD_MSG " +
       " (SOP_INSTANCE_UID,  RULE_NAME, MESSAGE, MSG_TYPE, MSG_TIME, USER_NAME)" +
       " values ( ?, ?, ?, ?, systimestamp, ? ); commit; end; ");

        // With a batch size of 10, executeUpdate queues rows and sends them on every tenth call;
        // for example, after 13 records three rows wait until flush.
        m_stmt.setExecuteBatch(EXEC_BATCH);
      } catch (SQLException e) {
        throw new DicomException(e, DicomException.DICOM_EX_CT_LOG_WRITE_ERR);
      }
    }

    private final
    void log() throws Exception
    {
      m_stmt.setString(1, m_sopInstanceUID);
      m_stmt.setString(2, m_ruleName);
      m_stmt.setString(3, m_message);
      m_stmt.setString(4, m_msgType);
      m_stmt.setString(5, m_user);

      m_stmt.executeUpdate();
    }

    private final
    void flush() throws Exception { m_stmt.sendBatch(); }

    private final
    void close() throws Exception { m_stmt.close(); }
  }

}
