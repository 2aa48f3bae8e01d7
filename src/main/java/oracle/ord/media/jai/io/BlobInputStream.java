/*
 * Reads the content of a BLOB as an input stream.
 */
package oracle.ord.media.jai.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobInputStream extends FilterInputStream
{
  public BlobInputStream(Blob blob) throws IOException, SQLException
  {
    super(blob.getBinaryStream());
  }
}
