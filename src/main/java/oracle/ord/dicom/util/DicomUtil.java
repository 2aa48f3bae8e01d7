/*
 * Small helpers shared by the adapters: a null check that throws a DicomAssertion, and a BLOB
 * copy.
 */
package oracle.ord.dicom.util;

import java.sql.SQLException;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.sql.BLOB;

public class DicomUtil
{
  public static void assertNull(Object obj, String what, int errorCode)
  {
    if (obj == null)
    {
      throw new DicomAssertion(what + " is null", errorCode);
    }
  }

  /**
   * dst becomes a copy of src, or empty when src is null.
   */
  public static void copyBlob(BLOB src, BLOB dst) throws SQLException
  {
    assertNull(dst, "the destination blob", DicomException.DICOM_EXCEPTION_ASSERTION);
    dst.truncate(0);
    if (src != null)
    {
      dst.setBytes(1, src.getBytes(1, (int) src.length()));
    }
  }
}
