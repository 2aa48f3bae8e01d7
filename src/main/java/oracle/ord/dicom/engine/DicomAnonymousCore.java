/*
 * The anonymity rules: the patient's name and ID become ANONYMOUS, a few identifying attributes
 * become empty, others are removed, and so is every private element. The rules are either applied
 * to the object or only checked.
 */
package oracle.ord.dicom.engine;

import java.util.List;

import oracle.ord.dicom.obj.DicomObj;

public class DicomAnonymousCore
{
  private static final String ANONYMOUS = "ANONYMOUS";
  /** Patient's Name and Patient ID. */
  private static final List<Integer> REPLACED = List.of(0x00100010, 0x00100020);
  /** Birth Date, Referring Physician's Name, Accession Number and Study ID. */
  private static final List<Integer> EMPTIED =
    List.of(0x00100030, 0x00080090, 0x00080050, 0x00200010);
  /**
   * Other Patient IDs and Names, Patient's Address, Telephone Numbers, Institution Name and
   * Address, Performing Physician's Name and Operators' Name.
   */
  private static final List<Integer> REMOVED = List.of(0x00101000, 0x00101001, 0x00101040,
    0x00102154, 0x00080080, 0x00080081, 0x00081050, 0x00081070);

  /**
   * The attached binary is read first, so that removed elements do not come back when the object
   * is written. checkOnly true changes nothing and tells whether every rule already holds; false
   * applies the rules and returns true.
   */
  public static boolean makeAnonymous(DicomObj dobj, String ctype, boolean checkOnly)
    throws DicomException
  {
    dobj.parseInputStream();
    boolean anonymous = true;
    for (int tag : dobj.getTags())
    {
      boolean remove = (tag & 0x10000) != 0 || REMOVED.contains(tag);
      String value = REPLACED.contains(tag) ? ANONYMOUS : EMPTIED.contains(tag) ? "" : null;
      if (remove || (value != null && !value.equals(dobj.getText(tag, ctype))))
      {
        anonymous = false;
        if (checkOnly)
        {
          break;
        }
        if (remove)
        {
          dobj.removeElement(tag);
        }
        else
        {
          dobj.setText(tag, value, ctype);
        }
      }
    }
    return anonymous || !checkOnly;
  }
}
