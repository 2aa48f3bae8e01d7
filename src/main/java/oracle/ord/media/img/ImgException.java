/*
 * A failure of the image library, checked or unchecked as its base, carrying its own error code.
 */
package oracle.ord.media.img;

public class ImgException extends Exception
{
  private int m_errorCode;

  public ImgException(String message, int errorCode)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
