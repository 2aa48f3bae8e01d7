/*
 * Database entry points that anonymize a DICOM object, or check whether it is already anonymous,
 * with the source either in a BLOB or in a BFILE. Each entry point builds a DicomObj from the
 * binary or from the stored metadata CLOB plus its extension BLOB, attaches the source binary if
 * no stream is set, and runs DicomAnonymousCore.makeAnonymous with ctype. Results go back through
 * one-element output arrays. Every Throwable is caught and turned by runErrorHandle into the int
 * return value and error_msg[0], and 0 means success. dicom_method 1 selects the path that also
 * returns the metadata document, UIDs and extension. Any other value writes only the anonymized
 * binary.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAnonymousCore;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class DicomAnonymousAdapter extends DicomAdapter
{
  private static Logger s_logger = Logger.getLogger(
        "oracle.ord.dicom.adapter.DicomAnonymousAdapter");
  
  /*************************************************************************
   * makeanonymous for BLOB object
   ************************************************************************/
  public static int makeAnonymous (int dicom_method, 
                                   BLOB srcDicomObj, 
                                   CLOB srcMetadataDoc,
                                   BLOB srcExtension,
                                   String ctype,
                                   BLOB[] dstDicomObj, 
                                   CLOB[] dstMetadataDoc,
                                   String[] series_uid,
                                   String[] study_uid,
                                   String[] sopInstance_uid,
                                   String[] sopClass_uid,
                                   BLOB[] dstExtension,
                                   String[] error_msg)
  {
    // Stays 0 unless the catch block below assigns a mapped error code.
    int error_code = 0;
    // Cleared first, so a successful call returns an empty message and never a stale one.
    error_msg[0] = "";

    try
    { 
      DicomObj dobj = null;
      
      // The binary is parsed when dicom_method is 0 or no metadata was stored. Any other method
      // with a stored document takes the metadata branch, including values other than 1.
      if (dicom_method == 0 ||
          srcMetadataDoc == null)
      {
        s_logger.finest(
          "Makeanonymous: The Source metadata is null. Extracting from the binary.");
        
        dobj = createDicomObject(srcDicomObj);
      }
      else
      {
        s_logger.finest(
              "Makeanonymous: The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(srcMetadataDoc);
        
        // The source extension is copied into the destination first and then read from the copy.
        // The later writeExtensionBlob updates dstExtension[0] and leaves srcExtension unchanged.
        DicomUtil.copyBlob(srcExtension, dstExtension[0]);
        dobj.readExtensionBlob(dstExtension[0]);
      }
      
      try
      {
        // A stream is only attached when none is set. An object parsed from the BLOB keeps its own
        // stream, and one built from the metadata CLOB gets the source binary so writeToBlob has
        // data to write.
        if (dobj.getBinaryDataInputStream() == null)
        {
          dobj.setInputStream(new DicomInputStream(new BlobInputStream(srcDicomObj)));
        }
      }
      catch(IOException ex)
      {
        // Only IOException is converted here. An SQLException from opening the stream reaches the
        // outer catch and maps to the SQL error code.
        throw new DicomException("cannot create blob input stream", ex,
                             DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      
      s_logger.finest("Got the DicomObj");
      
      //get sopInstance uid
      DicomDtUI sopInstance_uid_obj = new DicomDtUI();
      // sopInstance_uid[0] is both input and output. The caller's value becomes the new SOP
      // Instance UID before anonymization runs, and on the method-1 path it is overwritten with
      // the UID read back from the object.
      sopInstance_uid_obj.read(sopInstance_uid[0]);
      
      dobj.setSOPInstanceUID(sopInstance_uid_obj);
      
      // With the last flag false, the DicomObj is changed in place and the boolean result is
      // ignored. The object then holds both the anonymized binary and the metadata.
      DicomAnonymousCore.makeAnonymous(dobj, ctype, false);
      
      s_logger.finest("Make Anonymous for obj "+ sopInstance_uid_obj +"  Done!");      
      /***************************************************************
       *  the destination DICOM binary and metadata are in dobj
       **************************************************************/
      
      dobj.getSOPClassUID();
      dobj.getSOPInstanceUID();
      
      // Only method 1 fills the UID outputs, the metadata CLOB and the extension. For other
      // methods those outputs are left untouched.
      if (dicom_method == 1 )
      {
        s_logger.finest("ORDDicom method");
        
        dobj.writeToBlob(dstDicomObj[0]);

        // The UIDs are read after anonymization, so they reflect the values the object holds once
        // it has been made anonymous.
        sopClass_uid[0] = dobj.getSOPClassUID();
        study_uid[0] = dobj.getStudyInstanceUID();
        sopInstance_uid[0] = dobj.getSOPInstanceUID();
        series_uid[0] = dobj.getSeriesInstanceUID();

        Document doc = dobj.convertToDocument();

        // writeXMLDoc needs the Oracle XMLDocument type. Any other DOM implementation is treated
        // as an assertion failure and is returned as an error code.
        if (doc instanceof XMLDocument)
        {
          writeXMLDoc(dstMetadataDoc[0], (XMLDocument)doc);
        }
        else
        {
          throw new DicomAssertion(
                    "the extracted metadata document is not XMLDocument",
                          DicomException.DICOM_EXCEPTION_ASSERTION);
        }  
        
        // The extension is written last. An earlier failure leaves dstExtension[0] holding the
        // copied source extension rather than the updated one.
        dobj.writeExtensionBlob(dstExtension[0]);        
      }
      else
      {
        s_logger.finest("Relational method");
        
        dobj.writeToBlob(dstDicomObj[0]);
      }
      
      s_logger.finest("The destination DICOM object has been written.");
    }
    catch (Throwable ex)
    {
      // Destination LOBs may already hold part of the output when an error arrives here, because
      // nothing written before the failure is undone.
      error_code = runErrorHandle(ex, error_msg);
    }
    
    return error_code;
  }
    
  /*************************************************************************
   * makeanonymous for BFILE object
   ************************************************************************/
  public static int makeAnonymous (int dicom_method, 
                                   BFILE srcDicomObj, 
                                   CLOB srcMetadataDoc,
                                   BLOB srcExtension,
                                   String ctype,
                                   BLOB[] dstDicomObj, 
                                   CLOB[] dstMetadataDoc,
                                   String[] series_uid,
                                   String[] study_uid,
                                   String[] sopInstance_uid,
                                   String[] sopClass_uid,
                                   BLOB[] dstExtension,  
                                   String[] error_msg)
  {
    // Mirrors the BLOB overload. The only difference is that the source binary comes from a BFILE
    // through BfileInputStream.
    int error_code = 0;
    error_msg[0] = "";
    
    try
    {
      DicomObj dobj = null;
      
      if (dicom_method == 0 ||
          srcMetadataDoc == null)
      {
        s_logger.finest(
          "Makeanonymous: The Source metadata is null. Extracting from the binary.");
        
        // Parses the binary when dicom_method is 0 or no metadata CLOB is stored, as in the BLOB
        // overload.
        dobj = createDicomObject(srcDicomObj);
      }
      else
      {
        s_logger.finest(
              "Makeanonymous: The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(srcMetadataDoc);
        
        // Reads the extension from the destination copy, so the source extension BLOB is never
        // written to.
        DicomUtil.copyBlob(srcExtension, dstExtension[0]);
        dobj.readExtensionBlob(dstExtension[0]);
      }
      
      try
      {
        // An SQLException from opening the BFILE is not caught here and is mapped in the outer
        // catch.
        if (dobj.getBinaryDataInputStream() == null)
        {
          dobj.setInputStream(new DicomInputStream(new BfileInputStream(srcDicomObj)));
        }
      }
      catch(IOException ex)
      {
        throw new DicomException("cannot create bfile input stream", ex,
                             DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      
      s_logger.finest("Got the DicomObj");
      
      //get sopInstance uid
      DicomDtUI sopInstance_uid_obj = new DicomDtUI();
      sopInstance_uid_obj.read(sopInstance_uid[0]);
      
      dobj.setSOPInstanceUID(sopInstance_uid_obj);
      
      // Anonymizes in place, with the same caller-supplied SOP Instance UID handling as the BLOB
      // overload.
      DicomAnonymousCore.makeAnonymous(dobj, ctype, false);
      
      s_logger.finest("Make Anonymous Done!");
      /***************************************************************
       *  the destination DICOM binary and metadata are in dobj
       **************************************************************/
      dobj.getSOPClassUID();
      dobj.getSOPInstanceUID();
      
      if (dicom_method == 1)
      {
        s_logger.finest("ORDDicom method");
        
        dobj.writeToBlob(dstDicomObj[0]);

        sopClass_uid[0] = dobj.getSOPClassUID();
        study_uid[0] = dobj.getStudyInstanceUID();
        sopInstance_uid[0] = dobj.getSOPInstanceUID();
        series_uid[0] = dobj.getSeriesInstanceUID();

        Document doc = dobj.convertToDocument();

        if (doc instanceof XMLDocument)
        {
          writeXMLDoc(dstMetadataDoc[0], (XMLDocument)doc);
        }
        else
        {
          throw new DicomAssertion(
                    "the extracted metadata document is not XMLDocument",
                          DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        
        dobj.writeExtensionBlob(dstExtension[0]);  
      }
      else
      {
        s_logger.finest("Relational method");
        
        dobj.writeToBlob(dstDicomObj[0]);
      }
      
      s_logger.finest("The destination DICOM object has been written.");
    }
    catch (Throwable ex)
    {
      // Every failure, including an unchecked DicomAssertion, becomes the returned code and
      // error_msg[0].
      error_code = runErrorHandle(ex, error_msg);
    }
        
    return error_code;
  }
    
  /*************************************************************************
   * isAnonymous for BLOB object
   ************************************************************************/
  public static int isAnonymous (int dicom_method, 
                                  BLOB srcDicomObj, 
                                  CLOB srcMetadataDoc,
                                  BLOB srcExtension,
                                  String ctype,
                                  Integer[] result, 
                                  String[] error_msg)
  {
    // result[0] is set only when the check finishes. On an error the method returns early and
    // result[0] keeps whatever the caller put there.
    int error_code = 0;
    error_msg[0] = "";
    
    boolean is_anony = false;
    try
    {
      DicomObj dobj = null;
      
      // Picks the source the same way as makeAnonymous. Because nothing is written back, the
      // extension is read straight from srcExtension with no copy.
      if (dicom_method == 0 ||
          srcMetadataDoc == null)
      {
        s_logger.finest(
          "isAnonyms The Source metadata is null. Extracting from the binary.");
        
        dobj = createDicomObject(srcDicomObj);
      }
      else
      {
        s_logger.finest(
          "isAnonyms: The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(srcMetadataDoc);
        dobj.readExtensionBlob(srcExtension);
      }
      
      try
      {
        // The source binary is attached only when the object has no stream, so a metadata-built
        // object can still reach the data elements.
        if (dobj.getBinaryDataInputStream() == null)
        {
          dobj.setInputStream(new DicomInputStream(new BlobInputStream(srcDicomObj)));
        }
      }
      catch(IOException ex)
      {
        throw new DicomException("cannot create blob input stream", ex,
                             DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      
      s_logger.finest("Got the DicomObj");
      
      // With the last flag true, the returned boolean becomes the answer and no output LOB is
      // written, so the object is not persisted.
      is_anony = DicomAnonymousCore.makeAnonymous(dobj, ctype, true);
      
      s_logger.finest("Check isAnonymous Done!");
    }
    catch (Throwable ex)
    {
      // Returns the mapped code directly and skips setting result[0].
      return runErrorHandle(ex, error_msg);
    }
        
    // Turns the boolean into 1 for anonymous and 0 otherwise, the form the caller reads from
    // result[0].
    if (is_anony)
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
   * isAnonymous for BFILE object
   ************************************************************************/
  public static int isAnonymous (int dicom_method, 
                                  BFILE srcDicomObj, 
                                  CLOB srcMetadataDoc,
                                  BLOB srcExtension,
                                  String ctype,
                                  Integer[] result, 
                                  String[] error_msg)
  {
    // BFILE counterpart of the BLOB isAnonymous, with the same source choice and the same
    // result[0] rules.
    int error_code = 0;
    error_msg[0] = "";
    
    boolean is_anony = false;
    try
    {
      DicomObj dobj = null;
      
      if (dicom_method == 0 ||
          srcMetadataDoc == null)
      {
        s_logger.finest(
          "isAnonyms: The Source metadata is null. Extracting from the binary.");
        
        dobj = createDicomObject(srcDicomObj);
      }
      else
      {
        s_logger.finest(
          "isAnonyms: The Source metadata is not null. Getting the document.");
        
        dobj = createDicomObject(srcMetadataDoc);
        // The extension is read straight from srcExtension because nothing is written back.
        dobj.readExtensionBlob(srcExtension);
      }
      
      try
      {
        if (dobj.getBinaryDataInputStream() == null)
        {
          dobj.setInputStream(new DicomInputStream(new BfileInputStream(srcDicomObj)));
        }
      }
      catch(IOException ex)
      {
        throw new DicomException("cannot create bfile input stream", ex,
                     DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      
      s_logger.finest("Got the DicomObj");
      
      // Only the returned flag is used, and the object is discarded without being written.
      is_anony = DicomAnonymousCore.makeAnonymous(dobj, ctype, true);
      
      s_logger.finest("Check isAnonymous Done!");
    }
    catch (Throwable ex)
    {
      // On an error result[0] is left unset and the mapped code is returned.
      return runErrorHandle(ex, error_msg);
    }
        
    if (is_anony)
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
