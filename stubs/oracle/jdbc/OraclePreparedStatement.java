/*
 * Stand-in for the database driver's prepared statement type with update batching: with a batch
 * size n > 1, executeUpdate queues rows and sends them every n-th call; sendBatch sends the rest.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setExecuteBatch(int batchSize) throws SQLException;

  int sendBatch() throws SQLException;
}
