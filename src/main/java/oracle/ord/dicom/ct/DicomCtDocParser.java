/*
 * Stores the content template definitions of a CT_PACKAGE document, one row of
 * ORDSYS.ORDDCM_CT_ITEMS for each allowed value of each ITEM, and the rows of the package tables
 * given as arrays. The whole document is checked before anything is written; nothing is
 * committed, and the rule cache is dropped afterwards.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.engine.DicomException;
import oracle.sql.ARRAY;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All statements run on the connection given to the constructor; nothing here commits, so the
 * caller's transaction decides.
 */
class DicomCtDocParser
{
  /** Flag bit 1: a template already stored under the same name is replaced. */
  private static final int FLAG_REPLACE = 1;
  /**
   * The order matches the array arguments of parse: the i-th array is inserted into the i-th
   * table.
   */
  private static final String[] PACKAGE_TABLES = {"ORDDCM_CT_CODES", "ORDDCM_CT_VOI_DOMAIN",
    "ORDDCM_CT_IDENTICAL_DOCS", "ORDDCM_CT_ITEM_RELS", "ORDDCM_CT_ID_CODES",
    "ORDDCM_CT_ID_SNOMED"};

  private Connection m_conn;

  DicomCtDocParser(Connection conn)
  {
    m_conn = conn;
  }

  /**
   * Every template is checked and its rows are built before any write. A bad ITEM or an already
   * stored name therefore throws before anything changes.
   */
  void parse(XMLDocument doc, ARRAY codes, ARRAY mappingVOIDomain, ARRAY identicalDocuments,
             ARRAY parentItemRels, ARRAY idCodes, ARRAY idSNOMED, int flags)
    throws DicomException, SQLException
  {
    // getElementsByTagName finds TEMPLATE elements at any depth below the root, in document order.
    NodeList templates = doc.getDocumentElement().getElementsByTagName("TEMPLATE");
    if (!doc.getDocumentElement().getTagName().equals("CT_PACKAGE") ||
        templates.getLength() == 0)
    {
      throw invalid("no TEMPLATE in a CT_PACKAGE");
    }
    List<String> names = new ArrayList<>();
    List<Object[]> rows = new ArrayList<>();
    for (int i = 0; i < templates.getLength(); i++)
    {
      Element template = (Element) templates.item(i);
      String name = template.getAttribute("NAME");
      // isStored checks only the table, so a name repeated inside the document passes. Its rows
      // from every occurrence are then all inserted.
      if ((flags & FLAG_REPLACE) == 0 && isStored(name))
      {
        throw invalid("template " + name + " is already stored");
      }
      names.add(name);
      NodeList items = template.getElementsByTagName("ITEM");
      for (int j = 0; j < items.getLength(); j++)
      {
        Element item = (Element) items.item(j);
        // A missing attribute reads as "" and fails the check. The tag is upper-cased first, so
        // "0010abcd" is stored as "0010ABCD".
        String tag = item.getAttribute("TAG").toUpperCase();
        String type = item.getAttribute("TYPE");
        if (!tag.matches("[0-9A-F]{8}") || !type.matches("[123]"))
        {
          throw invalid("ITEM " + tag + " of template " + name + " has no valid TAG and TYPE");
        }
        NodeList values = item.getElementsByTagName("VALUE");
        // An ITEM with no VALUE still gives one row, with a null value, meaning any value is
        // allowed. An ITEM with three VALUEs gives three rows.
        for (int k = 0; k < Math.max(values.getLength(), 1); k++)
        {
          rows.add(new Object[] {name, tag, Integer.valueOf(type),
                   k < values.getLength() ? values.item(k).getTextContent() : null});
        }
      }
    }

    // When replacement is allowed, the old rows of each template are deleted first; otherwise the
    // delete finds nothing.
    for (String name : names)
    {
      update("delete from ORDSYS.ORDDCM_CT_ITEMS where TEMPLATE_NAME = ?", name);
    }
    for (Object[] row : rows)
    {
      update("insert into ORDSYS.ORDDCM_CT_ITEMS values (?, ?, ?, ?)", row);
    }
    ARRAY[] arrays = {codes, mappingVOIDomain, identicalDocuments, parentItemRels, idCodes,
                      idSNOMED};
    for (int i = 0; i < arrays.length; i++)
    {
      // A null array adds no rows.
      for (Object element : arrays[i] == null ? new Object[0] : (Object[]) arrays[i].getArray())
      {
        // A Struct's attributes become the columns of one row, and any other element becomes a
        // single column. For example, 3 attributes give "values (?, ?, ?)". A Struct with no
        // attributes makes repeat(-1) throw IllegalArgumentException.
        Object[] columns =
          element instanceof Struct ? ((Struct) element).getAttributes() : new Object[] {element};
        update("insert into ORDSYS." + PACKAGE_TABLES[i] + " values (" +
               "?, ".repeat(columns.length - 1) + "?)", columns);
      }
    }
    // The cache is dropped so that the next getRules reloads from the table, including the rows
    // just inserted.
    DicomCtRuleCache.getRuleCache().drop();
  }

  private boolean isStored(String name) throws SQLException
  {
    try (PreparedStatement stmt = m_conn.prepareStatement(
           "select 1 from ORDSYS.ORDDCM_CT_ITEMS where TEMPLATE_NAME = ?"))
    {
      stmt.setString(1, name);
      ResultSet rs = stmt.executeQuery();
      return rs.next();
    }
  }

  /**
   * Values are bound in order to parameters 1 to n with setObject, so a null value is bound
   * through setObject as well.
   */
  private void update(String sql, Object... values) throws SQLException
  {
    try (PreparedStatement stmt = m_conn.prepareStatement(sql))
    {
      for (int i = 0; i < values.length; i++)
      {
        stmt.setObject(i + 1, values[i]);
      }
      stmt.executeUpdate();
    }
  }

  private static DicomException invalid(String message)
  {
    return new DicomException(message, DicomException.DICOM_EXCEPTION_CT_INVALID_INPUT);
  }
}
