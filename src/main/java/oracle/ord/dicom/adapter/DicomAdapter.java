/*
 * Opens DICOM content held in database BLOB, BFILE and CLOB values as DicomObj instances, and
 * provides the shared helpers for the database-facing adapters. Binary sources are wrapped in an
 * input stream and parsed. Metadata CLOBs are parsed into an XMLDocument first. Metadata documents
 * are written back by truncating the CLOB and printing into it. Any Throwable the adapters catch
 * goes through runErrorHandle, which picks the most relevant cause, logs it and turns it into an
 * integer code and message for the caller.
 */
package oracle.ord.dicom.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

public class DicomAdapter {
  private static Logger s_log =
  Logger.getLogger("oracle.ord.dicom.adapter.DicomAdapter");
  
  /**
   * Both stream-creation failures end as a DicomException, with the I/O or SQL error code kept
   * apart. The stream is handed to the DicomObj and is not closed here.
   */
  static DicomObj createDicomObject(BLOB input) throws DicomException
  {
    BlobInputStream bbIn = null;
    try
    {
      bbIn = new BlobInputStream(input);
    }
    catch(IOException ex)
    {
      throw new DicomException("cannot create blob input stream", ex,
                             DicomException.DICOM_EXCEPTION_IO_CREATE);
    }
    catch(SQLException ex)
    {
      throw new DicomException("cannot create blob input stream", ex,
                             DicomException.DICOM_EXCEPTION_SQL);
    }

    DicomObj dobj = new DicomObj(new DicomInputStream(bbIn));
    // Parsing happens right away, so a malformed binary fails in this call rather than later at
    // first use, and the stream is closed before the failure is passed on.
    try
    {
      dobj.parseInputStream();
    }
    catch (DicomException | RuntimeException ex)
    {
      closeObject(dobj);
      throw ex;
    }

    return dobj;    
  }
  
  /**
   * Same flow as the BLOB overload, reading from an external file locator instead of an internal
   * LOB.
   */
  static DicomObj createDicomObject(BFILE input) throws DicomException
  {
    BfileInputStream bfIn = null;
    try
    {
      bfIn = new BfileInputStream(input);
    }
    catch(IOException ex)
    {
      throw new DicomException("cannot create bfile input stream", ex,
                             DicomException.DICOM_EXCEPTION_IO_CREATE);
    }
    catch(SQLException ex)
    {
      throw new DicomException("cannot create bfile input stream", ex,
                             DicomException.DICOM_EXCEPTION_SQL);
    }

    DicomObj dobj = new DicomObj(new DicomInputStream(bfIn));
    try
    {
      dobj.parseInputStream();
    }
    catch (DicomException | RuntimeException ex)
    {
      closeObject(dobj);
      throw ex;
    }

    return dobj;    
  }
  
  /**
   * Closes the object's stream after a failure. An error in closing is dropped, so the caller
   * reports the failure it already has.
   */
  static void closeObject(DicomObj dobj)
  {
    try
    {
      if (dobj != null)
      {
        dobj.close();
      }
    }
    catch (DicomException ex)
    {
    }
  }

  /**
   * The object is built only from the XML metadata and has no binary stream attached. Callers that
   * need the pixel data attach one afterwards.
   */
  static DicomObj createDicomObject(CLOB source) throws DicomException
  {
    XMLDocument doc = getXMLDoc(source, "the source metadata xml document");

    DicomObj dobj = new DicomObj(doc);
    s_log.finest("to call DicomObj parse");
    dobj.parseMetadataDoc();
    s_log.finest("DicomObj parsing done");

    return dobj;      
  }  
  
  /**
   * clobType is only used to build log and error text. A parse failure becomes a message like
   * "Invalid the source metadata xml document".
   */
  public static XMLDocument getXMLDoc(CLOB clob, String clobType) throws DicomException
  {
     // DicomAssertion is thrown without being declared here or in writeXMLDoc, so it is an
     // unchecked type.
     if (clob == null)
     {
       s_log.severe("clob is null when try to get xml document "+ clobType);
        throw new DicomAssertion( "clob is null when try to get xml document "+
                                  clobType,
                                  DicomException.DICOM_EXCEPTION_ASSERTION);      
     }

     try (Reader reader = clob.getCharacterStream())
     {
       DOMParser parser = new DOMParser();
       parser.setValidationMode(1);
       // Whitespace-only text nodes are dropped, so the document printed later carries none of the
       // source's formatting whitespace.
       parser.setPreserveWhitespace( false );

       parser.parse( reader );
       return parser.getDocument();
     }
     catch (Exception e)
     {
       // Every failure is caught here, including errors from reading the character stream, so it
       // surfaces as an invalid-value DicomException rather than an I/O code.
       s_log.log(Level.SEVERE, "fail to parse metadata", e );
       throw new DicomException("Invalid " + clobType, e,
                            DicomException.DICOM_EXCEPTION_INVALID_VALUE);
     }     
  }

  /**
   * Replaces the whole content of an existing CLOB with the printed document. The caller owns and
   * supplies the CLOB.
   */
  public static void writeXMLDoc(CLOB clob, XMLDocument doc)
                                    throws SQLException, IOException
  {
     if (clob == null)
     {
       s_log.severe("clob is null when try to write xml document");
       throw new DicomAssertion( "clob is null when try to write xml document",
                               DicomException.DICOM_EXCEPTION_ASSERTION);
     }

     if (doc == null)
     {
       s_log.severe("xml document is null when try to write xml document");
       throw new DicomAssertion( "xml document is null when try to write xml document",
                               DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    // Truncating first ensures no tail of a longer previous document is left after the new text.
    clob.truncate(0);
    Writer clobWriter = clob.setCharacterStream(0);
    try
    {
      doc.print(clobWriter);
    }
    finally
    {
      // Closing the writer pushes any buffered characters into the CLOB. Skipping it can leave the
      // stored document incomplete.
      clobWriter.close();
    }

    return;
  }
  
  /**
   * Uses the kprb URL of the Oracle JDBC server-side driver, which returns the connection of the
   * current database session instead of opening a new one.
   */
  static Connection connect() throws SQLException
  {
    return DriverManager.getConnection("jdbc:oracle:kprb:");        
  }
  
  /**
   * error_msg must have at least one slot. For example, a code of 800 sets the message to the
   * exception text and returns getMappedVal(800). If that mapped value differs, ", error <800>" is
   * appended so the original code stays visible. Codes of 733 or below are returned unchanged, and
   * error_msg is left as the caller set it.
   */
  static int runErrorHandle(Throwable ex, String[] error_msg)
  {
    int error_code = 0;
    
    if (error_code != 0)
    {
      error_msg[0] = "";
      return error_code;
    }
    
    // Logs the chosen cause, not the outer wrapper, so the log shows the exception whose code is
    // reported.
    Throwable cause = checkModelLoadException(ex);
    s_log.log(Level.SEVERE, "runtime error caught", cause);
    error_code = getErrorCode(cause);
    int mapped_code = error_code;
    
    if (error_code > 733)
    {
      error_msg[0] = cause.getMessage();
      mapped_code = DicomException.getMappedVal(error_code);
   
      if (error_code != mapped_code)
      {
        error_msg[0] = error_msg[0] + ", error <" + error_code + ">";
      }
    }
    
    return mapped_code;
  }
  
  static Throwable checkModelLoadException(Throwable cause)
  {  
    // Walks the cause chain from the outermost exception inward and stops at the first one with
    // the repository-not-loaded code. That code wins even when it is wrapped inside an exception
    // with a different code.
    for (Throwable t = cause; t != null; t = t.getCause())
    {
      int error = getErrorCode(t);
      if (error == DicomException.DICOM_EX_REPOS_NOT_LOADED)
      {
        return t;
      }
    }
    
    // If no exception in the chain has that code, the original outermost exception is used.
    return cause;
  }
  
  /**
   * Only the listed exception families carry their own codes. Every other Throwable, including
   * NullPointerException, maps to the internal-error code.
   */
  static int getErrorCode(Throwable cause)
  {
     if (cause instanceof DicomRuntimeException)
     {
       return ((DicomRuntimeException) cause).getErrorCode();
     }
     else if (cause instanceof DicomException)
     {
       return ((DicomException) cause).getErrorCode();
     }
     else if (cause instanceof DicomAssertion)
     {
       return ((DicomAssertion) cause).getErrorCode();
     }
     else if (cause instanceof SQLException)
     {
       // All SQLExceptions share one code, and the driver's vendor code is not passed on.
       return DicomException.DICOM_EXCEPTION_SQL;
     }
     else if (cause instanceof ImgException)
     {
       return ((ImgException) cause).getErrorCode();
     }
     else if (cause instanceof RuntimeImgException)
     {
       return ((RuntimeImgException) cause).getErrorCode();
     }
     else
     {
       return DicomException.DICOM_EXCEPTION_INTERNAL;
     }     
  }
 
  /**
   * Renders the trace with the platform default charset.
   */
  static String getStackTrace( Throwable ex )
  {
    ByteArrayOutputStream barray = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(barray);
    ex.printStackTrace(pw);
    // The flush is needed because PrintWriter buffers. Without it the byte array could still be
    // empty when toString runs.
    pw.flush();

    return barray.toString();
  }   
}
