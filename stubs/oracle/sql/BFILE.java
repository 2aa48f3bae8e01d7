/*
 * Stand-in for the database driver's BFILE locator: a read-only file outside the database. A
 * missing file is an SQLException, as the server reports it.
 */
package oracle.sql;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BFILE
{
  private String m_path;

  public BFILE(String path)
  {
    m_path = path;
  }

  public InputStream getBinaryStream() throws SQLException
  {
    try
    {
      return new FileInputStream(m_path);
    }
    catch (IOException e)
    {
      throw new SQLException("cannot open the BFILE " + m_path, e);
    }
  }
}
