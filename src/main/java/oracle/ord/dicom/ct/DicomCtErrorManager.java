/*
 * Reports a failure of the validation log handler, with its error code, to its own logger, since a
 * handler does not throw to the code that logs.
 */
package oracle.ord.dicom.ct;

import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.Logger;

class DicomCtErrorManager extends ErrorManager
{
  private final static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtErrorManager");

  @Override
  public synchronized void error(String msg, Exception ex, int code)
  {
    s_logger.log(Level.SEVERE, msg + ", error <" + code + ">", ex);
  }
}
