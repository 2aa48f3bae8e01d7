/*
 * The element tree of one DICOM object: each element has its tag, VR and value bytes, a sequence
 * has its items and encapsulated pixel data keeps its raw fragments. The tree is built from a
 * binary stream (read once, on demand) or from a metadata document, and the extension BLOB holds
 * the binary elements that the document leaves out. It is written back as a Part 10 binary, as a
 * metadata document or as an extension. Text values use the object's Specific Character Set
 * unless the caller names another one.
 */
package oracle.ord.dicom.obj;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DicomObj
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.obj.DicomObj");

  private static final int TRANSFER_SYNTAX = 0x00020010;
  private static final int SPECIFIC_CHARACTER_SET = 0x00080005;
  private static final int PIXEL_DATA = 0x7FE00010;
  private static final int ITEM = 0xFFFEE000;
  private static final int ITEM_DELIMITER = 0xFFFEE00D;
  private static final int SEQUENCE_DELIMITER = 0xFFFEE0DD;
  private static final String IMPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2";
  private static final List<String> BINARY_VRS =
    List.of("OB", "OD", "OF", "OL", "OV", "OW", "UN");
  private static final List<String> NUMBER_VRS =
    List.of("US", "SS", "UL", "SL", "FL", "FD", "AT");
  /** The VRs of the tags this code names, for implicit VR streams and new elements. */
  private static final Map<Integer, String> IMPLICIT_VRS = new HashMap<>();

  static
  {
    for (String entry : ("00020002UI 00020003UI 00020010UI 00080005CS 00080016UI 00080018UI " +
                         "0020000DUI 0020000EUI 00100010PN 00100020LO 00100030DA 00080090PN " +
                         "00080050SH 00200010SH 00101000LO 00101001PN 00101040LO 00102154SH " +
                         "00080080LO 00080081ST 00081050PN 00081070PN 7FE00010OW").split(" "))
    {
      IMPLICIT_VRS.put(Integer.parseUnsignedInt(entry.substring(0, 8), 16), entry.substring(8));
    }
  }

  private static class DataElement
  {
    private String m_vr;
    private byte[] m_value;
    /** The items of a sequence, null for any other element. */
    private List<Map<Integer, DataElement>> m_items;
    /** Encapsulated pixel data: m_value holds its items and the sequence delimiter. */
    private boolean m_encapsulated = false;

    private DataElement(String vr, byte[] value)
    {
      m_vr = vr;
      m_value = value;
    }
  }

  private Map<Integer, DataElement> m_elements = newDataset();
  private DicomInputStream m_in;
  private boolean m_parsed = false;
  private Document m_metadata;

  public DicomObj(DicomInputStream in)
  {
    m_in = in;
  }

  public DicomObj(Document metadata)
  {
    m_metadata = metadata;
  }

  public DicomInputStream getBinaryDataInputStream()
  {
    return m_in;
  }

  public void setInputStream(DicomInputStream in)
  {
    m_in = in;
  }

  public void close() throws DicomException
  {
    if (m_in != null)
    {
      m_in.close();
    }
  }

  /**
   * Reads the attached binary once. Elements already there, from the metadata document or the
   * extension, keep their values.
   */
  public void parseInputStream() throws DicomException
  {
    if (m_in == null || m_parsed)
    {
      return;
    }
    m_parsed = true;
    m_in.readPreamble();
    readDataset(m_in, m_elements, -1);
    s_logger.finest("parsed " + m_elements.size() + " elements from the binary");
  }

  public void parseMetadataDoc() throws DicomException
  {
    try
    {
      Element root = m_metadata.getDocumentElement();
      if (!root.getTagName().equals("DICOM_OBJECT"))
      {
        throw new IllegalArgumentException("the root element is " + root.getTagName());
      }
      readAttributes(root, m_elements);
    }
    catch (RuntimeException e)
    {
      throw new DicomException("invalid metadata document: " + e.getMessage(), e,
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public Document extractMetadata() throws DicomException
  {
    parseInputStream();
    return convertToDocument();
  }

  public Document convertToDocument()
  {
    XMLDocument doc = new XMLDocument();
    doc.appendChild(doc.createElement("DICOM_OBJECT"));
    writeAttributes(doc, doc.getDocumentElement(), m_elements, charset(null));
    return doc;
  }

  /**
   * Writes a Part 10 binary: the meta group, with the SOP UIDs taken from the data set and its
   * group length recomputed, then the data set in the object's transfer syntax.
   */
  public void writeToBlob(Blob blob) throws DicomException, SQLException
  {
    parseInputStream();
    String syntax = getText(TRANSFER_SYNTAX, null);
    setText(TRANSFER_SYNTAX, syntax == null ? "1.2.840.10008.1.2.1" : syntax, null);
    setText(0x00020002, getSOPClassUID(), null);
    setText(0x00020003, getSOPInstanceUID(), null);
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    writeDataset(meta, m_elements, true, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[128]);
    out.writeBytes("DICM".getBytes(StandardCharsets.ISO_8859_1));
    writeElement(out, 0x00020000,
                 new DataElement("UL", toBytes("UL", "" + meta.size(), null)), true);
    out.writeBytes(meta.toByteArray());
    writeDataset(out, m_elements, !IMPLICIT_LITTLE_ENDIAN.equals(syntax), false);
    replace(blob, out);
  }

  /**
   * Adds the elements of an extension that are not already there; a null or empty BLOB adds
   * nothing.
   */
  public void readExtensionBlob(Blob blob) throws DicomException, SQLException
  {
    if (blob != null && blob.length() > 0)
    {
      readDataset(new DicomInputStream(blob.getBinaryStream()), m_elements, -1);
    }
  }

  /**
   * The extension holds the top-level binary elements but the pixel data, in explicit VR little
   * endian.
   */
  public void writeExtensionBlob(Blob blob) throws SQLException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Map.Entry<Integer, DataElement> entry : m_elements.entrySet())
    {
      if (BINARY_VRS.contains(entry.getValue().m_vr) && entry.getKey() != PIXEL_DATA)
      {
        writeElement(out, entry.getKey(), entry.getValue(), true);
      }
    }
    replace(blob, out);
  }

  public String getSOPClassUID()
  {
    return getText(0x00080016, null);
  }

  public String getSOPInstanceUID()
  {
    return getText(0x00080018, null);
  }

  public String getStudyInstanceUID()
  {
    return getText(0x0020000D, null);
  }

  public String getSeriesInstanceUID()
  {
    return getText(0x0020000E, null);
  }

  public void setSOPInstanceUID(DicomDtUI uid)
  {
    setText(0x00080018, uid.toString(), null);
  }

  /** The tags of the top-level elements. */
  public List<Integer> getTags()
  {
    return new ArrayList<>(m_elements.keySet());
  }

  /**
   * The value as text, or null when the element is missing. A non-empty charsetName overrides the
   * object's Specific Character Set.
   */
  public String getText(int tag, String charsetName)
  {
    DataElement element = m_elements.get(tag);
    return element == null ? null : text(element, charset(charsetName));
  }

  public void setText(int tag, String text, String charsetName)
  {
    DataElement element = m_elements.get(tag);
    String vr = element == null ? IMPLICIT_VRS.getOrDefault(tag, "UN") : element.m_vr;
    m_elements.put(tag, new DataElement(vr, toBytes(vr, text, charset(charsetName))));
  }

  public void removeElement(int tag)
  {
    m_elements.remove(tag);
  }

  private static Map<Integer, DataElement> newDataset()
  {
    return new TreeMap<Integer, DataElement>(Integer::compareUnsigned);
  }

  /** ISO_IR 192 is UTF-8; every other character set is read as ISO-8859-1. */
  private Charset charset(String name)
  {
    if (name == null || name.isEmpty())
    {
      DataElement element = m_elements.get(SPECIFIC_CHARACTER_SET);
      name = element == null ? "" : text(element, StandardCharsets.ISO_8859_1);
    }
    return name.equals("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
  }

  /**
   * Reads elements until the stream ends, the position reaches end (when not negative) or an
   * item delimiter comes.
   */
  private static void readDataset(DicomInputStream in, Map<Integer, DataElement> dataset,
                                  long end) throws DicomException
  {
    while ((end < 0 || in.getPosition() < end) && in.readHeader() &&
           in.getTag() != ITEM_DELIMITER)
    {
      int tag = in.getTag();
      int length = in.getLength();
      String vr = in.getVR();
      if (vr == null)
      {
        vr = length == DicomInputStream.UNDEFINED_LENGTH ? "SQ" :
             IMPLICIT_VRS.getOrDefault(tag, "UN");
      }
      DataElement element = new DataElement(vr, new byte[0]);
      if (vr.equals("SQ"))
      {
        element.m_items = new ArrayList<>();
        for (long seqEnd = end(in, length); (seqEnd < 0 || in.getPosition() < seqEnd) &&
             in.readHeader() && in.getTag() == ITEM; )
        {
          Map<Integer, DataElement> item = newDataset();
          readDataset(in, item, end(in, in.getLength()));
          element.m_items.add(item);
        }
      }
      else if (length == DicomInputStream.UNDEFINED_LENGTH)
      {
        // encapsulated pixel data: its items are kept as they are, up to the sequence delimiter
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (boolean more = true; more && in.readHeader(); )
        {
          more = in.getTag() != SEQUENCE_DELIMITER;
          writeHeader(raw, in.getTag(), null, in.getLength());
          raw.writeBytes(in.readValue(in.getLength()));
        }
        element.m_value = raw.toByteArray();
        element.m_encapsulated = true;
      }
      else
      {
        element.m_value = in.readValue(length);
        if (tag == TRANSFER_SYNTAX)
        {
          in.setTransferSyntax(text(element, StandardCharsets.ISO_8859_1));
        }
      }
      dataset.putIfAbsent(tag, element);
    }
  }

  private static long end(DicomInputStream in, int length)
  {
    return length == DicomInputStream.UNDEFINED_LENGTH ? -1 : in.getPosition() + length;
  }

  private void readAttributes(Element parent, Map<Integer, DataElement> dataset)
  {
    for (Element attribute : children(parent, "ATTRIBUTE"))
    {
      String vr = attribute.getAttribute("VR");
      DataElement element = new DataElement(vr, new byte[0]);
      if (vr.equals("SQ"))
      {
        element.m_items = new ArrayList<>();
        for (Element itemNode : children(attribute, "ITEM"))
        {
          Map<Integer, DataElement> item = newDataset();
          readAttributes(itemNode, item);
          element.m_items.add(item);
        }
      }
      else
      {
        element.m_value = toBytes(vr, attribute.getTextContent(), charset(null));
      }
      dataset.put(Integer.parseUnsignedInt(attribute.getAttribute("TAG"), 16), element);
    }
  }

  private static List<Element> children(Element parent, String name)
  {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        if (!node.getNodeName().equals(name))
        {
          throw new IllegalArgumentException(node.getNodeName() + " where " + name + " belongs");
        }
        children.add((Element) node);
      }
    }
    return children;
  }

  private static void writeAttributes(Document doc, Element parent,
                                      Map<Integer, DataElement> dataset, Charset charset)
  {
    for (Map.Entry<Integer, DataElement> entry : dataset.entrySet())
    {
      DataElement element = entry.getValue();
      if (BINARY_VRS.contains(element.m_vr))
      {
        continue;
      }
      Element attribute = doc.createElement("ATTRIBUTE");
      attribute.setAttribute("TAG", String.format("%08X", entry.getKey()));
      attribute.setAttribute("VR", element.m_vr);
      parent.appendChild(attribute);
      if (element.m_items == null)
      {
        attribute.setTextContent(text(element, charset));
        continue;
      }
      for (Map<Integer, DataElement> item : element.m_items)
      {
        writeAttributes(doc, (Element) attribute.appendChild(doc.createElement("ITEM")), item,
                        charset);
      }
    }
  }

  /**
   * Text without padding; numbers in decimal and AT as 8 hex digits, several values joined by a
   * backslash.
   */
  private static String text(DataElement element, Charset charset)
  {
    if (!NUMBER_VRS.contains(element.m_vr))
    {
      return new String(element.m_value, charset).replaceAll("[ \\x00]+$", "");
    }
    ByteBuffer buf = ByteBuffer.wrap(element.m_value).order(ByteOrder.LITTLE_ENDIAN);
    StringJoiner values = new StringJoiner("\\");
    while (buf.hasRemaining())
    {
      values.add(switch (element.m_vr)
      {
        case "US" -> String.valueOf(buf.getShort() & 0xFFFF);
        case "SS" -> String.valueOf(buf.getShort());
        case "UL" -> String.valueOf(buf.getInt() & 0xFFFFFFFFL);
        case "SL" -> String.valueOf(buf.getInt());
        case "FL" -> String.valueOf(buf.getFloat());
        case "FD" -> String.valueOf(buf.getDouble());
        default -> String.format("%04X%04X", buf.getShort(), buf.getShort());
      });
    }
    return values.toString();
  }

  private static byte[] toBytes(String vr, String text, Charset charset)
  {
    if (!NUMBER_VRS.contains(vr))
    {
      return text.getBytes(charset);
    }
    ByteBuffer buf = ByteBuffer.allocate(8 * text.length() + 8).order(ByteOrder.LITTLE_ENDIAN);
    for (String value : text.isEmpty() ? new String[0] : text.split("\\\\"))
    {
      switch (vr)
      {
        case "US", "SS" -> buf.putShort((short) Integer.parseInt(value));
        case "UL", "SL" -> buf.putInt((int) Long.parseLong(value));
        case "FL" -> buf.putFloat(Float.parseFloat(value));
        case "FD" -> buf.putDouble(Double.parseDouble(value));
        default -> buf.putShort((short) Integer.parseInt(value.substring(0, 4), 16))
                      .putShort((short) Integer.parseInt(value.substring(4), 16));
      }
    }
    return Arrays.copyOf(buf.array(), buf.position());
  }

  /**
   * Writes the meta group, or the data set without it; group lengths are left out (writeToBlob
   * recomputes that of the meta group).
   */
  private static void writeDataset(ByteArrayOutputStream out, Map<Integer, DataElement> dataset,
                                   boolean explicit, boolean meta)
  {
    for (Map.Entry<Integer, DataElement> entry : dataset.entrySet())
    {
      int tag = entry.getKey();
      if ((tag & 0xFFFF) != 0 && (tag >>> 16 == 2) == meta)
      {
        writeElement(out, tag, entry.getValue(), explicit);
      }
    }
  }

  /**
   * Sequences and items are written with undefined length. An odd value is padded with a space
   * when it is text, else with a zero byte.
   */
  private static void writeElement(ByteArrayOutputStream out, int tag, DataElement element,
                                   boolean explicit)
  {
    byte[] value = element.m_value;
    String vr = element.m_vr;
    if (value.length % 2 != 0)
    {
      value = Arrays.copyOf(value, value.length + 1);
      if (!vr.equals("UI") && !BINARY_VRS.contains(vr) && !NUMBER_VRS.contains(vr))
      {
        value[value.length - 1] = ' ';
      }
    }
    writeHeader(out, tag, explicit ? vr : null,
                element.m_items != null || element.m_encapsulated ?
                DicomInputStream.UNDEFINED_LENGTH : value.length);
    out.writeBytes(value);
    if (element.m_items != null)
    {
      for (Map<Integer, DataElement> item : element.m_items)
      {
        writeHeader(out, ITEM, null, DicomInputStream.UNDEFINED_LENGTH);
        writeDataset(out, item, explicit, false);
        writeHeader(out, ITEM_DELIMITER, null, 0);
      }
      writeHeader(out, SEQUENCE_DELIMITER, null, 0);
    }
  }

  private static void writeHeader(ByteArrayOutputStream out, int tag, String vr, int length)
  {
    writeLittleEndian(out, tag >>> 16, 2);
    writeLittleEndian(out, tag, 2);
    if (vr != null)
    {
      out.writeBytes(vr.getBytes(StandardCharsets.ISO_8859_1));
      if (!DicomInputStream.LONG_VRS.contains(vr))
      {
        writeLittleEndian(out, length, 2);
        return;
      }
      writeLittleEndian(out, 0, 2);
    }
    writeLittleEndian(out, length, 4);
  }

  private static void writeLittleEndian(ByteArrayOutputStream out, int value, int size)
  {
    for (int i = 0; i < size; i++)
    {
      out.write(value >>> 8 * i);
    }
  }

  private static void replace(Blob blob, ByteArrayOutputStream content) throws SQLException
  {
    blob.truncate(0);
    blob.setBytes(1, content.toByteArray());
  }
}
