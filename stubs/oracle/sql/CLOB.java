/*
 * Stand-in for the database driver's CLOB locator: a character large object held as text in
 * memory.
 */
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;

public class CLOB
{
  private StringBuilder m_text;

  public CLOB()
  {
    this("");
  }

  public CLOB(String text)
  {
    m_text = new StringBuilder(text);
  }

  public Reader getCharacterStream() throws SQLException
  {
    return new StringReader(m_text.toString());
  }

  public void truncate(long len) throws SQLException
  {
    m_text.setLength((int) len);
  }

  /** A writer that overwrites the text from pos on; 0 and 1 both mean the start. */
  public Writer setCharacterStream(long pos) throws SQLException
  {
    int start = (int) Math.max(pos - 1, 0);
    return new Writer()
    {
      private int m_at = start;

      @Override
      public void write(char[] chars, int off, int len)
      {
        m_text.replace(m_at, Math.min(m_at + len, m_text.length()), new String(chars, off, len));
        m_at += len;
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    };
  }
}
