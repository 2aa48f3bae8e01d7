/*
 * The error mapping and metadata CLOB helpers of DicomAdapter, and the jobs that run through the
 * adapters: extract metadata, make anonymous and check anonymity.
 */
package oracle.ord.dicom.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

class DicomAdapterTest
{
  static final String EXPLICIT = "src/test/resources/explicit.dcm";

  /**
   * One-element arrays act as out-parameters that the adapters fill in; JUnit makes a new instance
   * for each test, so every test starts with these holders at null and "".
   */
  String[] series = {null}, study = {null}, sopInstance = {null}, sopClass = {null};
  String[] error = {""};

  /**
   * Wraps the whole file in a BLOB, so each call gives an independent copy of the test object.
   */
  static BLOB blob(String file) throws Exception
  {
    return new BLOB(Files.readAllBytes(Path.of(file)));
  }

  /**
   * Reads the entire CLOB through its character stream, so checks see the full text and not a
   * prefix.
   */
  static String text(CLOB clob) throws Exception
  {
    StringWriter out = new StringWriter();
    clob.getCharacterStream().transferTo(out);
    return out.toString();
  }

  @Test
  void runErrorHandleMapsCodesAndPrefersTheRepositoryCause()
  {
    String[] msg = {"unchanged"};
    // An exception with DICOM_EXCEPTION_IO_CREATE maps to return code 802. The message gets ",
    // error <803>" appended, so the returned code and the code named in the text are asserted
    // separately.
    assertEquals(802, DicomAdapter.runErrorHandle(
      new DicomException("no stream", DicomException.DICOM_EXCEPTION_IO_CREATE), msg));
    assertEquals("no stream, error <803>", msg[0]);
    // When the cause is a DicomRuntimeException with DICOM_EX_REPOS_NOT_LOADED, the result is 806
    // and the message is the cause's bare text. The outer code and message are ignored, and no
    // "error <...>" suffix is added.
    assertEquals(806, DicomAdapter.runErrorHandle(new DicomException("outer",
      new DicomRuntimeException("not loaded", DicomException.DICOM_EX_REPOS_NOT_LOADED),
      DicomException.DICOM_EXCEPTION_CT), msg));
    assertEquals("not loaded", msg[0]);
  }

  @Test
  void xmlDocRoundTripsThroughClobWithoutWhitespace() throws Exception
  {
    // The target starts with longer text, so the endsWith check fails if writeXMLDoc leaves any of
    // the old tail behind.
    CLOB out = new CLOB("a longer previous document that must be gone");
    // The input has newlines and indentation between elements; after parsing and writing back, the
    // elements follow each other with no whitespace, behind an XML declaration that ends in "?>".
    DicomAdapter.writeXMLDoc(out, DicomAdapter.getXMLDoc(
      new CLOB("<DICOM_OBJECT>\n  <ATTRIBUTE TAG=\"00100010\" VR=\"PN\">A B</ATTRIBUTE>\n" +
               "</DICOM_OBJECT>"), "test"));
    assertTrue(text(out).endsWith(
      "?><DICOM_OBJECT><ATTRIBUTE TAG=\"00100010\" VR=\"PN\">A B</ATTRIBUTE></DICOM_OBJECT>"));
    // A null CLOB is refused with a DicomAssertion that carries DICOM_EXCEPTION_ASSERTION, rather
    // than a failure further down.
    DicomAssertion e =
      assertThrows(DicomAssertion.class, () -> DicomAdapter.getXMLDoc(null, "test"));
    assertEquals(DicomException.DICOM_EXCEPTION_ASSERTION, e.getErrorCode());
  }

  @Test
  void getDicomPropertiesReturnsMetadataUIDsAndExtension() throws Exception
  {
    CLOB[] doc = {new CLOB()};
    BLOB[] ext = {new BLOB()};
    // Method 1 on a BLOB fills the metadata CLOB, the four UIDs and the extension BLOB, and
    // returns 0.
    assertEquals(0, DicomGetMetaAdapter.getDicomProperties(1, blob(EXPLICIT), "ALL",
      "ordcmmp.xml", doc, series, study, sopInstance, sopClass, ext, error));
    // Attributes appear in tag order, with patient name (0010,0010) directly followed by patient
    // ID (0010,0020).
    assertTrue(text(doc[0]).contains("<ATTRIBUTE TAG=\"00100010\" VR=\"PN\">DOE^JOHN</ATTRIBUTE>" +
      "<ATTRIBUTE TAG=\"00100020\" VR=\"LO\">PID42</ATTRIBUTE>"));
    // A sequence (VR SQ) holds its items as ITEM elements, with the nested attributes inside them.
    assertTrue(text(doc[0]).contains("<ATTRIBUTE TAG=\"00081140\" VR=\"SQ\"><ITEM><ATTRIBUTE " +
      "TAG=\"00081150\" VR=\"UI\">1.2.840.10008.5.1.4.1.1.7</ATTRIBUTE>"));
    // The expected values are listed in the order SOP class, SOP instance, study, series.
    assertEquals(List.of("1.2.840.10008.5.1.4.1.1.7", "1.2.826.0.1.3680043.2.1125.1.1",
                         "1.2.826.0.1.3680043.2.1125.2", "1.2.826.0.1.3680043.2.1125.3"),
                 List.of(sopClass[0], sopInstance[0], study[0], series[0]));
    // (0002,0001) OB 00\01 in explicit VR: 12 header bytes and the value
    assertEquals(14, ext[0].length());

    // A fresh CLOB makes sure the next check sees only this call's output.
    doc[0] = new CLOB();
    // Method 0 with a BFILE and the lower-case format "all" still succeeds. The new series array
    // stays null, showing that this call does not set the series UID.
    assertEquals(0, DicomGetMetaAdapter.getDicomProperties(0, new BFILE(EXPLICIT), "all",
      "ordcmmp.xml", doc, series = new String[1], study, sopInstance, sopClass, ext, error));
    assertTrue(text(doc[0]).contains("VR=\"PN\">DOE^JOHN<"));
    assertNull(series[0]);

    // A BFILE whose file does not exist gives 804 with the stream-creation message, not an
    // exception.
    assertEquals(804, DicomGetMetaAdapter.getDicomProperties(0, new BFILE("missing.dcm"),
      "ALL", "ordcmmp.xml", doc, series, study, sopInstance, sopClass, ext, error));
    assertEquals("cannot create bfile input stream", error[0]);
  }

  @Test
  void getDicomPropertiesAppliesAStoredStyleSheet() throws Exception
  {
    // Loads the ORDSYS schema, then stores the style sheet under DOC_NAME 'names.xsl'. The merge
    // on DOC_NAME replaces an earlier copy when the test runs again.
    DicomAdapter.connect().createStatement().execute("runscript from 'classpath:/ordsys.sql'");
    PreparedStatement stmt = DicomAdapter.connect().prepareStatement(
      "merge into ORDSYS.ORDDCM_DOCUMENTS key (DOC_NAME) values ('names.xsl', ?)");
    // The sheet has text output: it emits only the patient name, and an xsl:message that echoes
    // the outFormat parameter.
    stmt.setString(1, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/" +
      "XSL/Transform'><xsl:output method='text'/><xsl:param name='outFormat'/><xsl:template " +
      "match='/'><xsl:message>format <xsl:value-of select='$outFormat'/></xsl:message>" +
      "<xsl:value-of select=\"//ATTRIBUTE[@TAG='00100010']\"/></xsl:template></xsl:stylesheet>");
    stmt.executeUpdate();
    CLOB[] doc = {new CLOB()};
    assertEquals(0, DicomGetMetaAdapter.getDicomProperties(0, blob(EXPLICIT), "ALL",
      "names.xsl", doc, series, study, sopInstance, sopClass, new BLOB[1], error));
    // The CLOB holds the transformed text instead of the metadata XML, so a stored sheet named in
    // the call replaces the default ordcmmp.xml mapping.
    assertEquals("DOE^JOHN", text(doc[0]));
    // Even with return code 0, the xsl:message reaches error[0], and outFormat received the format
    // argument "ALL".
    assertEquals("format ALL", error[0]);
  }

  @Test
  void makeAnonymousFromTheBinary() throws Exception
  {
    BLOB[] dst = {new BLOB()};
    // sopInstance is both input and output: the value set here becomes the new SOP instance UID.
    sopInstance[0] = "1.2.3.4";
    // Method 0 works from the binary alone, with null metadata and extension and an empty ctype.
    assertEquals(0, DicomAnonymousAdapter.makeAnonymous(0, blob(EXPLICIT), null, null, "",
      dst, new CLOB[1], series, study, sopInstance, sopClass, new BLOB[1], error));
    DicomObj result = DicomAdapter.createDicomObject(dst[0]);
    // Patient name and ID become ANONYMOUS; birth date and referring physician are kept but
    // emptied. The SOP instance UID in the data set and in the file meta header (0002,0003) both
    // take the supplied UID.
    assertEquals(List.of("ANONYMOUS", "ANONYMOUS", "", "", "1.2.3.4", "1.2.3.4"),
      Arrays.stream(new int[] {0x00100010, 0x00100020, 0x00100030, 0x00080090, 0x00080018,
        0x00020003}).mapToObj(tag -> result.getText(tag, "")).toList());
    // getText gives null for an attribute that is gone and "" for one that is empty. Other patient
    // IDs (0010,1000) and the private attribute (0009,1001) are therefore removed, not blanked.
    assertNull(result.getText(0x00101000, ""));
    assertNull(result.getText(0x00091001, ""));

    // The parsed BFILE keeps its own stream, so no second one is opened and left behind.
    int[] opened = {0};
    // Counts the streams opened on this BFILE, to show the adapter reads through a single stream.
    BFILE counted = new BFILE(EXPLICIT)
    {
      @Override
      public InputStream getBinaryStream() throws SQLException
      {
        opened[0]++;
        return super.getBinaryStream();
      }
    };
    assertEquals(0, DicomAnonymousAdapter.makeAnonymous(0, counted, null, null, "", dst,
      new CLOB[1], series, study, sopInstance, sopClass, new BLOB[1], error));
    assertEquals(1, opened[0]);

    // A UID component with a leading zero is not a valid DICOM UID. The new UID is refused with
    // DICOM_EXCEPTION_INVALID_VALUE as the return code.
    sopInstance[0] = "1.02.3";
    assertEquals(DicomException.DICOM_EXCEPTION_INVALID_VALUE,
      DicomAnonymousAdapter.makeAnonymous(0, blob(EXPLICIT), null, null, "", dst, new CLOB[1],
        series, study, sopInstance, sopClass, new BLOB[1], error));
  }

  @Test
  void makeAnonymousFromTheMetadataAndIsAnonymous() throws Exception
  {
    CLOB[] srcDoc = {new CLOB()};
    BLOB[] srcExt = {new BLOB()};
    // Method 1 first produces the metadata document and extension that the anonymisation below
    // takes as input. This call also overwrites the UID holders, so sopInstance is set again
    // afterwards.
    DicomGetMetaAdapter.getDicomProperties(1, blob(EXPLICIT), "ALL", "ordcmmp.xml", srcDoc,
      series, study, sopInstance, sopClass, srcExt, error);
    BLOB[] dst = {new BLOB()}, dstExt = {new BLOB()};
    CLOB[] dstDoc = {new CLOB()};
    sopInstance[0] = "1.2.3.5";
    // Method 1 takes the source metadata and extension along with the binary, and returns new ones
    // in dstDoc and dstExt.
    assertEquals(0, DicomAnonymousAdapter.makeAnonymous(1, blob(EXPLICIT), srcDoc[0],
      srcExt[0], "", dst, dstDoc, series, study, sopInstance, sopClass, dstExt, error));
    // The supplied instance UID comes back unchanged, while the study UID returned is the source
    // file's own.
    assertEquals("1.2.3.5", sopInstance[0]);
    assertEquals("1.2.826.0.1.3680043.2.1125.2", study[0]);
    assertTrue(text(dstDoc[0]).contains("VR=\"PN\">ANONYMOUS<"));
    // The extension keeps its 14 bytes, the same as the source's.
    assertEquals(14, dstExt[0].length());
    // The rebuilt binary still ends in the value bytes 01 02 03 04, and the private attribute
    // (0009,1001) is dropped here too.
    byte[] binary = dst[0].getBytes(1, (int) dst[0].length());
    assertArrayEquals(new byte[] {1, 2, 3, 4},
                      Arrays.copyOfRange(binary, binary.length - 4, binary.length));
    assertNull(DicomAdapter.createDicomObject(dst[0]).getText(0x00091001, ""));

    Integer[] result = {null};
    // The untouched source, checked through its metadata, is reported as not anonymous (0).
    assertEquals(0, DicomAnonymousAdapter.isAnonymous(1, blob(EXPLICIT), srcDoc[0], srcExt[0],
      "", result, error));
    assertEquals(0, result[0]);
    // The anonymised binary alone, with method 0, is reported as anonymous (1).
    assertEquals(0, DicomAnonymousAdapter.isAnonymous(0, dst[0], null, null, "", result, error));
    assertEquals(1, result[0]);
  }
}
