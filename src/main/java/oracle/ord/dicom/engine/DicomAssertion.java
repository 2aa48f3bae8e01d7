/*
 * An unchecked failure of an internal assertion, such as a required value that is null. It
 * carries a DicomException error code; it is not a DicomRuntimeException.
 */
package oracle.ord.dicom.engine;

public class DicomAssertion extends RuntimeException
{
  private int m_errorCode;

  public DicomAssertion(String message, int errorCode)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public DicomAssertion(String message, Throwable cause, int errorCode)
  {
    super(message, cause);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
