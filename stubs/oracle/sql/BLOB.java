/*
 * Stand-in for the database driver's BLOB locator: a binary large object held as a growable byte
 * array in memory. Positions start at 1, as in java.sql.Blob.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Both position methods throw SQLFeatureNotSupportedException in this stub, unlike the driver's
 * BLOB, which searches its bytes for the pattern from the given start and returns where it is
 * found.
 */
public class BLOB implements Blob
{
  private byte[] m_data;

  public BLOB()
  {
    this(new byte[0]);
  }

  public BLOB(byte[] data)
  {
    m_data = data.clone();
  }

  public long length()
  {
    return m_data.length;
  }

  public byte[] getBytes(long pos, int length)
  {
    return Arrays.copyOfRange(m_data, (int) pos - 1, Math.min(m_data.length, (int) pos - 1 + length));
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream(m_data);
  }

  public InputStream getBinaryStream(long pos, long length)
  {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("BLOB.position");
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("BLOB.position");
  }

  public int setBytes(long pos, byte[] bytes)
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len)
  {
    int start = (int) pos - 1;
    if (start + len > m_data.length)
    {
      m_data = Arrays.copyOf(m_data, start + len);
    }
    System.arraycopy(bytes, offset, m_data, start, len);
    return len;
  }

  /** The bytes written reach the BLOB when the stream is closed. */
  public OutputStream setBinaryStream(long pos)
  {
    return new ByteArrayOutputStream()
    {
      @Override
      public void close()
      {
        setBytes(pos, toByteArray());
      }
    };
  }

  public void truncate(long len)
  {
    m_data = Arrays.copyOf(m_data, (int) len);
  }

  public void free()
  {
    m_data = new byte[0];
  }
}
