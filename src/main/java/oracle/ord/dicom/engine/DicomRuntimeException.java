/*
 * An unchecked failure of the DICOM engine, such as a content template repository that is not
 * loaded. It carries a DicomException error code.
 */
package oracle.ord.dicom.engine;

public class DicomRuntimeException extends RuntimeException
{
  private int m_errorCode;

  public DicomRuntimeException(String message, int errorCode)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public DicomRuntimeException(String message, Throwable cause, int errorCode)
  {
    super(message, cause);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
