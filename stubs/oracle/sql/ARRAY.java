/*
 * Stand-in for the database driver's collection value (a VARRAY or nested table), holding its
 * elements in memory.
 */
package oracle.sql;

import java.sql.SQLException;

public class ARRAY
{
  private Object[] m_elements;

  public ARRAY(Object[] elements)
  {
    m_elements = elements;
  }

  public Object getArray() throws SQLException
  {
    return m_elements;
  }
}
