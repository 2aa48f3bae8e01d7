/*
 * Low-level reader of a DICOM stream in little endian: the Part 10 preamble, then one element
 * header at a time (tag, VR when the encoding is explicit, 2- or 4-byte length) and the value
 * bytes. The file meta group and the item tags are always read as explicit; the rest follows the
 * transfer syntax set by the caller. Big endian and deflated transfer syntaxes are refused.
 */
package oracle.ord.dicom.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;

public class DicomInputStream
{
  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.io.DicomInputStream");

  /** The length of an element or item whose end is marked by a delimiter. */
  public static final int UNDEFINED_LENGTH = -1;
  /** The VRs whose explicit header has two reserved bytes and a 4-byte length. */
  public static final List<String> LONG_VRS = List.of(
    "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

  private InputStream m_in;
  private long m_position = 0;
  private boolean m_explicit = true;
  private int m_tag;
  private String m_vr;
  private int m_length;

  public DicomInputStream(InputStream in)
  {
    m_in = new BufferedInputStream(in);
  }

  /**
   * Skips the 128-byte preamble and checks the DICM prefix.
   */
  public void readPreamble() throws DicomException
  {
    byte[] preamble = read(132);
    if (preamble.length < 132 ||
        !"DICM".equals(new String(preamble, 128, 4, StandardCharsets.ISO_8859_1)))
    {
      throw new DicomException("not a DICOM file: the DICM prefix is missing",
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public void setTransferSyntax(String uid) throws DicomException
  {
    s_logger.finest("transfer syntax " + uid);
    if (uid.equals("1.2.840.10008.1.2.2") || uid.equals("1.2.840.10008.1.2.1.99"))
    {
      throw new DicomException("unsupported transfer syntax " + uid,
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
    m_explicit = !uid.equals("1.2.840.10008.1.2");
  }

  /**
   * Reads the next element header; false at the end of the stream. The VR is null when the
   * encoding is implicit and for item tags.
   */
  public boolean readHeader() throws DicomException
  {
    byte[] tag = read(4);
    if (tag.length == 0)
    {
      return false;
    }
    // A partial tag means the stream ended inside it, which readValue reports.
    ByteBuffer buf = order(tag.length < 4 ? readValue(4) : tag);
    m_tag = (buf.getShort() & 0xFFFF) << 16 | (buf.getShort() & 0xFFFF);
    m_vr = null;
    if ((m_tag >>> 16) != 0xFFFE && (m_explicit || (m_tag >>> 16) == 2))
    {
      m_vr = new String(readValue(2), StandardCharsets.ISO_8859_1);
      if (!LONG_VRS.contains(m_vr))
      {
        m_length = order(readValue(2)).getShort() & 0xFFFF;
        return true;
      }
      readValue(2);
    }
    m_length = order(readValue(4)).getInt();
    return true;
  }

  public int getTag()
  {
    return m_tag;
  }

  public String getVR()
  {
    return m_vr;
  }

  public int getLength()
  {
    return m_length;
  }

  /** The number of bytes read so far. */
  public long getPosition()
  {
    return m_position;
  }

  public byte[] readValue(int length) throws DicomException
  {
    byte[] value = read(length);
    if (value.length < length)
    {
      throw new DicomException("unexpected end of the DICOM stream",
                               DicomException.DICOM_EXCEPTION_IO);
    }
    return value;
  }

  public void close() throws DicomException
  {
    try
    {
      m_in.close();
    }
    catch (IOException e)
    {
      throw new DicomException(e, DicomException.DICOM_EXCEPTION_IO);
    }
  }

  private byte[] read(int length) throws DicomException
  {
    try
    {
      byte[] bytes = m_in.readNBytes(length);
      m_position += bytes.length;
      return bytes;
    }
    catch (IOException e)
    {
      throw new DicomException(e, DicomException.DICOM_EXCEPTION_IO);
    }
  }

  private static ByteBuffer order(byte[] bytes)
  {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
