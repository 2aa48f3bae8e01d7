/*
 * Checks a DICOM object against conformance rules and reports pass or fail through a one-element
 * Integer array. The object is parsed from the BLOB or BFILE binary, or built from the stored
 * metadata CLOB plus its extension BLOB when dicom_method is not 0 and a document exists. It is
 * then validated by a DicomCtValidator built with charset_type. The return value is 0 on success
 * or a code from runErrorHandle, which also fills error_msg[0].
 */
package oracle.ord.dicom.adapter;

import java.util.logging.Logger;

import oracle.ord.dicom.ct.DicomCtValidator;
import oracle.ord.dicom.obj.DicomObj;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class DicomConformanceAdapter extends DicomAdapter
{  
  private static Logger s_logger = Logger.getLogger(
         "oracle.ord.dicom.adapter.DicomConformanceAdapter");
  
  /*************************************************************************
   * conformance validate for BLOB object
   ************************************************************************/
  public static int conformanceValidate (  int dicom_method, 
                                           BLOB inputDicomObj, 
                                           CLOB inputMetadataDoc,
                                           BLOB inputDicomExtension,
                                           String charset_type,
                                           Integer[] result, 
                                           String[] error_msg)
  {
    // Stays 0 on success. Errors return early from the catch block instead of setting this value.
    int error_code = 0;
    error_msg[0] = "";
    
    boolean result_value = false;
    
    try
    {
      DicomObj dobj = null;
      
      // The binary is parsed when dicom_method is 0 or no metadata is stored. Unlike the
      // anonymization entry points, no binary stream is attached to an object built from the
      // metadata document.
      if (dicom_method == 0 ||
          inputMetadataDoc == null)  
      {
        s_logger.finest("The Source metadata is null. Extracting from the binary.");
        
        dobj = createDicomObject(inputDicomObj);
      }
      else
      {
        s_logger.finest("The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(inputMetadataDoc);
        
        // The extension BLOB is read only on the metadata path, and it is read directly because
        // validation writes nothing back.
        dobj.readExtensionBlob(inputDicomExtension);
      }
      
      s_logger.finest("Got the DicomObj");
      
      // A new validator is built on every call with the caller's character-set type. It keeps no
      // state between calls.
      DicomCtValidator ctValidator = new DicomCtValidator(charset_type);
      result_value = ctValidator.validate(dobj);
    }
    catch (Throwable ex)
    {
      s_logger.finest("Exception caught!");
      // result[0] is not set when an error occurs, so the caller must check the return code before
      // reading it.
      return runErrorHandle(ex, error_msg);
    }
    
    // Returns 1 when validation passes and 0 when it fails.
    if (result_value)
    {
      result[0] = new Integer(1);
    }
    else
    {
      result[0] = new Integer(0);
    }
    
    return error_code;
  }

  /*************************************************************************
   * conformance validate for BFILE object
   ************************************************************************/
  public static int conformanceValidate (  int dicom_method, 
                                           BFILE inputDicomObj, 
                                           CLOB inputMetadataDoc,
                                           BLOB inputDicomExtension,
                                           String charset_type,
                                           Integer[] result, 
                                           String[] error_msg)
  {
    // BFILE counterpart of the BLOB overload, with the same source choice, validation and result
    // rules.
    int error_code = 0;
    error_msg[0] = "";
    
    boolean result_value = false;
    
    try
    {
      DicomObj dobj = null;
      
      if (dicom_method == 0 ||
          inputMetadataDoc == null)
      {
        s_logger.finest("The Source metadata is null. Extracting from the binary.");
        
        // Opening the BFILE stream can fail with an I/O or SQL error code, both raised inside
        // createDicomObject.
        dobj = createDicomObject(inputDicomObj);
      }
      else
      {
        s_logger.finest("The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(inputMetadataDoc);
        
        dobj.readExtensionBlob(inputDicomExtension);
      }
      
      s_logger.finest("Got the DicomObj");
      
      DicomCtValidator ctValidator = new DicomCtValidator(charset_type);
      result_value = ctValidator.validate(dobj);
    }
    catch (Throwable ex)
    {
      // Maps the failure to a code and leaves result[0] unset.
      return runErrorHandle(ex, error_msg);
    }
    
    if (result_value)
    {
      result[0] = new Integer(1);
    }
    else
    {
      result[0] = new Integer(0);
    }
    
    return error_code;
  }

}
