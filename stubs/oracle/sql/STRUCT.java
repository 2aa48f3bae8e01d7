/*
 * Stand-in for the database driver's object type value, holding its attributes in memory.
 */
package oracle.sql;

import java.sql.Struct;
import java.util.Map;

public class STRUCT implements Struct
{
  private Object[] m_attributes;

  public STRUCT(Object[] attributes)
  {
    m_attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return null;
  }

  public Object[] getAttributes()
  {
    return m_attributes;
  }

  public Object[] getAttributes(Map<String, Class<?>> map)
  {
    return m_attributes;
  }
}
