/*
 * The session's cache of the content template rules stored in ORDSYS.ORDDCM_CT_ITEMS: one rule a
 * template and tag, with its DICOM type and allowed values. The rules are loaded at first use and
 * kept until the document parser stores new templates. It also gives the session connection and
 * its database user.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

class DicomCtRuleCache
{
  private final static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtRuleCache");

  private static final DicomCtRuleCache s_ruleCache = new DicomCtRuleCache();

  /** TYPE 1: present with a value, 2: present, 3: optional; no values: any value. */
  record Rule(String templateName, String tag, int type, List<String> values)
  {
  }

  private List<Rule> m_rules = null;

  static DicomCtRuleCache getRuleCache()
  {
    return s_ruleCache;
  }

  Connection getConnection() throws DicomException
  {
    try
    {
      return new OracleDriver().defaultConnection();
    }
    catch (SQLException e)
    {
      throw new DicomException(e, DicomException.DICOM_EXCEPTION_SQL);
    }
  }

  String getUser() throws DicomException
  {
    try
    {
      return getConnection().getMetaData().getUserName();
    }
    catch (SQLException e)
    {
      throw new DicomException(e, DicomException.DICOM_EXCEPTION_SQL);
    }
  }

  synchronized List<Rule> getRules() throws DicomException
  {
    if (m_rules != null)
    {
      return m_rules;
    }
    Map<String, Rule> rules = new LinkedHashMap<>();
    try (Statement stmt = getConnection().createStatement();
         ResultSet rs = stmt.executeQuery(
           "select TEMPLATE_NAME, TAG, ITEM_TYPE, ITEM_VALUE from ORDSYS.ORDDCM_CT_ITEMS" +
           " order by TEMPLATE_NAME, TAG"))
    {
      while (rs.next())
      {
        String key = rs.getString(1) + " " + rs.getString(2);
        if (!rules.containsKey(key))
        {
          rules.put(key, new Rule(rs.getString(1), rs.getString(2), rs.getInt(3),
                                  new ArrayList<>()));
        }
        if (rs.getString(4) != null)
        {
          rules.get(key).values().add(rs.getString(4));
        }
      }
    }
    catch (SQLException e)
    {
      throw new DicomRuntimeException("cannot read the content template repository", e,
                                      DicomException.DICOM_EX_REPOS_NOT_LOADED);
    }
    if (rules.isEmpty())
    {
      throw new DicomRuntimeException("no content template is loaded",
                                      DicomException.DICOM_EX_REPOS_NOT_LOADED);
    }
    s_logger.finest(rules.size() + " content template rules loaded");
    m_rules = new ArrayList<>(rules.values());
    return m_rules;
  }

  synchronized void drop()
  {
    m_rules = null;
  }
}
