/*
 * Extracts the metadata document of a DICOM BLOB or BFILE into a caller-supplied CLOB. With
 * dicom_method 1 it also returns the series, study and SOP UIDs and reads and writes the object's
 * extension BLOB. The two public overloads only parse the binary and pass the DicomObj to a shared
 * private worker. That worker throws on failure, and the public wrapper turns the exception into a
 * returned code through runErrorHandle. The output is either the raw metadata document or the
 * result of an XSLT transform chosen by outFormat and style_sheet_name.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.DicomUtil;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class DicomGetMetaAdapter extends DicomAdapter
{
  private static Logger s_logger = 
        Logger.getLogger("oracle.ord.dicom.adapter.DicomGetMetaAdapter");
  
  public static int getDicomProperties(  int dicom_method, 
                                         BLOB dicomObj, 
                                         String outFormat,
                                         String style_sheet_name,
                                         CLOB[]  outDoc,
                                         String[] series_uid,
                                         String[] study_uid,
                                         String[] sopInstance_uid,
                                         String [] sopClass_uid, 
                                         BLOB[] dstExtension,
                                         String[] error_msg)
  {
    // Stays 0 unless the worker or the parsing throws. error_msg[0] is written only when a mapped
    // error needs a message.
    int error_code = 0;
    
    DicomObj dobj = null;
    try
    { 
      // Parsing failures from the binary land in the same catch block as failures from the worker.
      dobj = createDicomObject(dicomObj);
     
      // Results come back only through the output arrays. The call returns nothing.
      getDicomProperties (dicom_method, dobj,
                          outFormat, style_sheet_name, 
                          outDoc, series_uid, study_uid, sopInstance_uid,
                          sopClass_uid, dstExtension, error_msg);
    }
    catch (Throwable ex)
    {    
      // Failures reach here from the worker, which has no catch of its own.
      error_code = runErrorHandle(ex, error_msg);
      closeObject(dobj);
    }
    
    return error_code;
  }  
  
  public static int getDicomProperties(  int dicom_method, 
                                         BFILE dicomObj, 
                                         String outFormat,
                                         String style_sheet_name,
                                         CLOB[]  outDoc,
                                         String[] series_uid,
                                         String[] study_uid,
                                         String[] sopInstance_uid,
                                         String [] sopClass_uid, 
                                         BLOB[] dstExtension,
                                         String[] error_msg)
  {
    int error_code = 0;
    
    DicomObj dobj = null;
    try
    {
      // The BFILE is parsed the same way as a BLOB and then handled by the shared worker.
      dobj = createDicomObject(dicomObj);
      
      getDicomProperties(dicom_method, dobj,
                          outFormat, style_sheet_name, 
                          outDoc, series_uid, study_uid, sopInstance_uid,
                          sopClass_uid, dstExtension, error_msg);
    }
    catch (Throwable ex)
    {    
      error_code = runErrorHandle(ex, error_msg);
      closeObject(dobj);
    }
    
    return error_code;
  }  
  
  /**
   * Every output array must hold at least one element. outDoc[0] must be an existing CLOB, because
   * writeXMLDoc and the transform write into it.
   */
  private static void getDicomProperties(int dicom_method, 
                                         DicomObj dobj, 
                                         String outFormat,
                                         String style_sheet_name,
                                         CLOB[] outDoc,
                                         String[] series_uid,
                                         String[] study_uid,
                                         String[] sopInstance_uid,
                                         String [] sopClass_uid, 
                                         BLOB[] dstExtension,
                                         String[] error_msg)
  throws DicomException, SQLException, IOException
  {    
    if (dicom_method == 1)
    {
      // On the method-1 path, dstExtension[0] is both read and written, so it is checked with
      // DicomUtil.assertNull before it is used.
      DicomUtil.assertNull(dstExtension[0],
                           "OrdDicom object extension attribute",
                           DicomException.DICOM_EXCEPTION_ASSERTION);
      
      // The stored extension is loaded before extractMetadata runs, so the metadata can take its
      // contents into account.
      dobj.readExtensionBlob(dstExtension[0]);
      
      s_logger.finest("extractMetadata for ORDDicom object");
    }      
          
    Document doc = dobj.extractMetadata();

    // An extraction that yields no document stops here with an assertion code, before any output
    // is written.
    DicomUtil.assertNull(doc,
                         "Metadata document",
                         DicomException.DICOM_EXCEPTION_ASSERTION);
    s_logger.finest("Got the metadata document");

    // The UIDs are read only after extraction, and only for method 1. For other methods the UID
    // arrays and extension are not touched.
    if (dicom_method == 1)
    {        
      series_uid[0] = dobj.getSeriesInstanceUID();
      study_uid[0] = dobj.getStudyInstanceUID();
      sopInstance_uid[0] = dobj.getSOPInstanceUID();
      sopClass_uid[0] = dobj.getSOPClassUID();

      // Writes the extension back into the same BLOB it was read from.
      dobj.writeExtensionBlob(dstExtension[0]);

      s_logger.finest("returning the UIDs for the ORDDicom object");
    }

    if (doc instanceof XMLDocument)
    { 
      // A null outFormat or style_sheet_name throws NullPointerException here. The public wrappers
      // report it as the internal-error code.
      if (outFormat.equalsIgnoreCase("ALL") &&
          style_sheet_name.equals("ordcmmp.xml"))
      {
        // Only the exact pairing of "ALL" (any case) with the case-sensitive "ordcmmp.xml" writes
        // the document directly. For example, "all" with "ordcmmp.xml" is written directly, but
        // "ALL" with "ORDCMMP.XML" goes through the transform.
        writeXMLDoc(outDoc[0], (XMLDocument)doc);
      }        
      else
      {
        // DicomXSLTAdapter.transform receives error_msg as well as outDoc, so it can fill both.
        DicomXSLTAdapter.transform((XMLDocument)doc, style_sheet_name, 
                             outFormat, outDoc, error_msg);       
     }
    }
    else
    {
      // Only the Oracle XMLDocument type can be written or transformed here, so any other DOM type
      // is rejected.
      throw new DicomAssertion( "the extracted metadata document is not XMLDocument", 
                              DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    
    // Reached only on success. When an exception is thrown earlier, the public wrapper closes it.
    dobj.close();    
  }    

}
