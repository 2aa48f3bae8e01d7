/*
 * Checks a DICOM object against every stored content template rule: a type 1 attribute must be
 * present with a value, a type 2 attribute present, and each value of an attribute must be one of
 * the rule's allowed values, if it lists any. Each failure is logged, with the object's SOP
 * Instance UID, the template name and "ERROR" as parameters, to a DicomCtLogHandler that writes it
 * into ORDSYS.ORDDCM_CT_VLD_MSG.
 */
package oracle.ord.dicom.ct;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;

public class DicomCtValidator
{
  private final static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtValidator");

  private String m_charsetType;

  /** charsetType names the character set of the text values, as a DicomObj takes it. */
  public DicomCtValidator(String charsetType)
  {
    m_charsetType = charsetType;
  }

  /** True when every rule holds. */
  public boolean validate(DicomObj dobj) throws DicomException
  {
    List<DicomCtRuleCache.Rule> rules = DicomCtRuleCache.getRuleCache().getRules();
    String sopInstanceUID = dobj.getSOPInstanceUID();
    boolean valid = true;
    DicomCtLogHandler handler = new DicomCtLogHandler();
    s_logger.addHandler(handler);
    try
    {
      for (DicomCtRuleCache.Rule rule : rules)
      {
        String value = dobj.getText(Integer.parseUnsignedInt(rule.tag(), 16), m_charsetType);
        String failure = null;
        if (value == null)
        {
          failure = rule.type() < 3 ? "is missing" : null;
        }
        else if (value.isEmpty())
        {
          failure = rule.type() == 1 ? "has no value" : null;
        }
        else if (!rule.values().isEmpty())
        {
          for (String one : value.split("\\\\"))
          {
            failure = rule.values().contains(one) ? failure : "has the value " + one +
                      ", which is not allowed";
          }
        }
        if (failure != null)
        {
          valid = false;
          s_logger.log(Level.WARNING, "attribute " + rule.tag() + " " + failure,
                       new Object[] {sopInstanceUID, rule.templateName(), "ERROR"});
        }
      }
    }
    finally
    {
      handler.flush();
      s_logger.removeHandler(handler);
      handler.close();
    }
    return valid;
  }
}
