/*
 * The checked exception of the DICOM engine. It carries one of the error codes below; the adapters
 * return getMappedVal of that code to the database session, and a code above 733 also hands the
 * message on.
 */
package oracle.ord.dicom.engine;

public class DicomException extends Exception
{
  public static final int DICOM_EXCEPTION_INTERNAL = 800;
  public static final int DICOM_EXCEPTION_ASSERTION = 801;
  public static final int DICOM_EXCEPTION_IO = 802;
  public static final int DICOM_EXCEPTION_IO_CREATE = 803;
  public static final int DICOM_EXCEPTION_SQL = 804;
  public static final int DICOM_EXCEPTION_INVALID_VALUE = 805;
  public static final int DICOM_EX_REPOS_NOT_LOADED = 806;
  public static final int DICOM_EXCEPTION_CT = 810;
  public static final int DICOM_EXCEPTION_CT_INVALID_INPUT = 811;
  public static final int DICOM_EX_CT_LOG_WRITE_ERR = 812;

  private int m_errorCode;

  public DicomException(String message, Throwable cause, int errorCode)
  {
    super(message, cause);
    m_errorCode = errorCode;
  }

  public DicomException(Throwable cause, int errorCode)
  {
    super(cause);
    m_errorCode = errorCode;
  }

  public DicomException(String message, int errorCode)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }

  /**
   * The detailed codes fold into the code of their family; every other code stays as it is.
   */
  public static int getMappedVal(int errorCode)
  {
    switch (errorCode)
    {
      case DICOM_EXCEPTION_IO_CREATE:
        return DICOM_EXCEPTION_IO;
      case DICOM_EXCEPTION_CT_INVALID_INPUT:
      case DICOM_EX_CT_LOG_WRITE_ERR:
        return DICOM_EXCEPTION_CT;
      default:
        return errorCode;
    }
  }
}
