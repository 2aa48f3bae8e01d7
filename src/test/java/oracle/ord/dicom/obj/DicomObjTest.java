/*
 * The rules of the DICOM object engine: both encodings read alike, a written binary reads back
 * the same, and what is not a supported DICOM object is refused.
 */
package oracle.ord.dicom.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

class DicomObjTest
{
  /**
   * The constructor only wraps the stream; parseInputStream must run before the object is read.
   */
  static DicomObj parse(byte[] binary) throws Exception
  {
    DicomObj dobj = new DicomObj(new DicomInputStream(new ByteArrayInputStream(binary)));
    dobj.parseInputStream();
    return dobj;
  }

  static byte[] read(String name) throws Exception
  {
    return Files.readAllBytes(Path.of("src/test/resources", name));
  }

  /**
   * convertToDocument is cast to XMLDocument to reach its print method.
   */
  static String print(DicomObj dobj) throws Exception
  {
    StringWriter out = new StringWriter();
    ((XMLDocument) dobj.convertToDocument()).print(out);
    return out.toString();
  }

  /** The data set attributes, as printed, each with its text. */
  static Set<String> attributes(DicomObj dobj) throws Exception
  {
    Set<String> attributes = new HashSet<>();
    // Matches each ATTRIBUTE whose tag is not in group 0002, up to the first "<". Each match holds
    // the tag, the VR and the text, and a sequence matches with empty text. The set drops repeats,
    // such as identical nested attributes.
    Matcher m = Pattern.compile("<ATTRIBUTE TAG=\"(?!0002)[^>]*>[^<]*").matcher(print(dobj));
    while (m.find())
    {
      attributes.add(m.group());
    }
    return attributes;
  }

  @Test
  void implicitAndExplicitFilesGiveTheSameAttributes() throws Exception
  {
    Set<String> implicit = attributes(parse(read("implicit.dcm")));
    // The implicit file gives 11 distinct attributes.
    assertEquals(11, implicit.size());
    // The explicit file also has a Modality that the implicit one lacks, so only containment is
    // checked, not equality.
    assertTrue(attributes(parse(read("explicit.dcm"))).containsAll(implicit));
  }

  @Test
  void aWrittenBinaryParsesToTheSameElements() throws Exception
  {
    DicomObj dobj = parse(read("explicit.dcm"));
    BLOB blob = new BLOB();
    dobj.writeToBlob(blob);
    // The whole printed document, file meta group included, must match after writing to a BLOB and
    // parsing the result again.
    assertEquals(print(dobj), print(parse(blob.getBytes(1, (int) blob.length()))));
  }

  @Test
  void unsupportedInputIsRefused() throws Exception
  {
    byte[] noPrefix = read("explicit.dcm");
    // Offset 128 is where a DICOM file carries the "DICM" prefix after its 128-byte preamble, so
    // this breaks the prefix.
    noPrefix[128] = 'X';
    // ISO-8859-1 maps every byte to one char and back, and both UIDs are 20 bytes with the NUL, so
    // only the transfer syntax changes. Explicit VR little endian becomes big endian, and all
    // lengths stay valid.
    byte[] bigEndian = new String(read("explicit.dcm"), StandardCharsets.ISO_8859_1)
      .replace("1.2.840.10008.1.2.1\0", "1.2.840.10008.1.2.2\0")
      .getBytes(StandardCharsets.ISO_8859_1);
    // An ITEM directly under DICOM_OBJECT, outside any sequence attribute, is not a valid metadata
    // document.
    DicomObj badDoc = new DicomObj(DicomAdapter.getXMLDoc(
      new CLOB("<DICOM_OBJECT><ITEM/></DICOM_OBJECT>"), "metadata"));
    // The broken prefix, big-endian encoding and misplaced ITEM all fail with
    // DICOM_EXCEPTION_INVALID_VALUE.
    for (DicomException e : new DicomException[] {
           assertThrows(DicomException.class, () -> parse(noPrefix)),
           assertThrows(DicomException.class, () -> parse(bigEndian)),
           assertThrows(DicomException.class, () -> badDoc.parseMetadataDoc())})
    {
      assertEquals(DicomException.DICOM_EXCEPTION_INVALID_VALUE, e.getErrorCode());
    }
  }
}
