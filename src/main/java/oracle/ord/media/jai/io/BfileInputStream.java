/*
 * Reads the content of a BFILE, a file outside the database, as an input stream.
 */
package oracle.ord.media.jai.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BFILE;

public class BfileInputStream extends FilterInputStream
{
  public BfileInputStream(BFILE bfile) throws IOException, SQLException
  {
    super(bfile.getBinaryStream());
  }
}
