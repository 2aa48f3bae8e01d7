/*
 * The DICOM unique identifier (UI) type: up to 64 characters of digit components separated by
 * single dots, with no leading zero in a component of several digits.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;

public class DicomDtUI
{
  private String m_uid;

  public void read(String uid) throws DicomException
  {
    if (uid == null || uid.length() > 64 ||
        !uid.matches("(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))*"))
    {
      throw new DicomException("invalid UID " + uid,
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
    m_uid = uid;
  }

  @Override
  public String toString()
  {
    return m_uid;
  }
}
