/*
 * The content template jobs: loading template definitions and the package tables into the
 * repository, and validating objects against them with the failures logged to the message table.
 */
package oracle.ord.dicom.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.adapter.DicomConformanceAdapter;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DicomCtTest
{
  /**
   * One template named image with two items: Modality (0008,0060) of TYPE 1, limited to the values
   * CT or OT, and patient ID (0010,0020) of TYPE 2.
   */
  static final String PACKAGE = "<CT_PACKAGE><TEMPLATE NAME='image'>" +
    "<ITEM TAG='00080060' TYPE='1'><VALUE>CT</VALUE><VALUE>OT</VALUE></ITEM>" +
    "<ITEM TAG='00100020' TYPE='2'/></TEMPLATE></CT_PACKAGE>";

  Connection conn;
  String[] error = {""};
  Integer[] result = {null};

  /**
   * Each test starts from the schema with the four content-template tables emptied and committed.
   * The rule cache is dropped as well, so rules loaded by an earlier test are not reused.
   */
  @BeforeEach
  void emptyRepository() throws Exception
  {
    conn = new OracleDriver().defaultConnection();
    conn.createStatement().execute("runscript from 'classpath:/ordsys.sql'");
    for (String table : new String[] {"ITEMS", "VLD_MSG", "CODES", "IDENTICAL_DOCS"})
    {
      conn.createStatement().execute("delete from ORDSYS.ORDDCM_CT_" + table);
    }
    conn.commit();
    DicomCtRuleCache.getRuleCache().drop();
  }

  /**
   * Passes codes as the first table and identical documents as the third, leaving the other four
   * tables null; failures land in error[0].
   */
  int insert(String xml, int flags, ARRAY codes, ARRAY identical)
  {
    return DicomCtRepository.insert(new CLOB(xml), codes, null, identical, null, null, null,
                                     flags, error);
  }

  /**
   * Returns the first column of the first row, so the query must yield at least one row.
   */
  String query(String sql) throws Exception
  {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getString(1);
  }

  @Test
  void validateAgainstInsertedTemplates() throws Exception
  {
    assertEquals(0, insert(PACKAGE, 0, null, null));
    conn.commit();
    // The explicit file has a Modality among the allowed values and conforms, so result is 1.
    assertEquals(0, DicomConformanceAdapter.conformanceValidate(0,
      new BFILE("src/test/resources/explicit.dcm"), null, null, "", result, error));
    assertEquals(1, result[0]);
    // the implicit file has no Modality (0008,0060)
    assertEquals(0, DicomConformanceAdapter.conformanceValidate(0,
      new BLOB(Files.readAllBytes(Path.of("src/test/resources/implicit.dcm"))), null, null, "",
      result, error));
    assertEquals(0, result[0]);
    // The message row records the instance UID, template name, ERROR, the text and the connecting
    // user's name.
    assertEquals("1.2.826.0.1.3680043.2.1125.1.1|image|ERROR|attribute 00080060 is missing|" +
                 conn.getMetaData().getUserName(), query("select SOP_INSTANCE_UID || '|' || " +
                 "RULE_NAME || '|' || MSG_TYPE || '|' || MESSAGE || '|' || USER_NAME from " +
                 "ORDSYS.ORDDCM_CT_VLD_MSG"));
    // Exactly one row exists, so the conforming explicit file logged nothing and the implicit file
    // logged only the missing Modality.
    assertEquals("1", query("select count(*) from ORDSYS.ORDDCM_CT_VLD_MSG"));
  }

  @Test
  void validateWithoutTemplatesReportsTheRepositoryNotLoaded()
  {
    // With no templates inserted, validation returns 806 and the same not-loaded text as in
    // DicomAdapterTest.
    assertEquals(806, DicomConformanceAdapter.conformanceValidate(0,
      new BFILE("src/test/resources/explicit.dcm"), null, null, "", result, error));
    assertEquals("no content template is loaded", error[0]);
  }

  @Test
  void insertStoresPackageTablesAndReplacesOnlyWithFlagBit1() throws Exception
  {
    // The code row is a STRUCT of value, scheme and meaning, and the identical-documents table
    // gets two UIDs.
    assertEquals(0, insert(PACKAGE, 0,
      new ARRAY(new Object[] {new STRUCT(new Object[] {"T-D1100", "SRT", "Head"})}),
      new ARRAY(new Object[] {"1.2.3", "1.2.4"})));
    // One query checks both tables at once: the stored code meaning "Head" and the two
    // identical-document rows.
    assertEquals("Head|2", query("select CODE_MEANING || '|' || (select count(*) from " +
                                 "ORDSYS.ORDDCM_CT_IDENTICAL_DOCS) from ORDSYS.ORDDCM_CT_CODES"));
    // Storing a template name again without flag bit 1 fails with 811 and names the template.
    assertEquals(811, insert(PACKAGE, 0, null, null));
    assertEquals("template image is already stored", error[0]);
    // With flags 1 the same template is replaced by a version without OT, leaving two rows in
    // ITEMS.
    assertEquals(0, insert(PACKAGE.replace("<VALUE>OT</VALUE>", ""), 1, null, null));
    assertEquals("2", query("select count(*) from ORDSYS.ORDDCM_CT_ITEMS"));
  }

  @Test
  void insertRefusesInvalidPackages() throws Exception
  {
    // Inputs that must be refused: a package without templates, a tag with seven hex digits, TYPE
    // 4, and XML that is not closed.
    for (String xml : new String[] {"<CT_PACKAGE/>", PACKAGE.replace("00100020", "0010002"),
                                    PACKAGE.replace("TYPE='2'", "TYPE='4'"), "<CT_PACKAGE"})
    {
      assertEquals(811, insert(xml, 0, null, null));
      assertFalse(error[0].isEmpty());
    }
    // No refused package leaves any rows behind in ITEMS.
    assertEquals("0", query("select count(*) from ORDSYS.ORDDCM_CT_ITEMS"));
  }
}
