/*
 * Loads Content Template definitions from an XML CLOB into the repository tables. The CLOB is
 * parsed into an XMLDocument, a default connection is opened with autocommit off, and the
 * document, the coded-entry and relationship arrays and the flags go to DicomCtDocParser.parse.
 * Every failure is turned into an integer status, and its message goes to error[0], so the method
 * never throws to its caller. The method issues no commit itself.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

/**
 * DicomCtRepository contains methods to store Content Template
 * information to the repository.
 */
public class DicomCtRepository
{
  private final static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtRepository");

  /**
   * Inserts Content Template definition from an XML document to the
   * tables of the Content Template Repository.
   *
   * @param    xmlClob
   *                An xml document that contains Content Template definitions.
   * @param    codes
   *                A DICOM Coded Entry table of the Content Template Package.
   * @param    mappingVOIDomain
   *                A VOI_domain table of the CT Package.
   * @param    identicalDocuments
   *                A table of UIDs of identical documents.
   * @param    parentItemRels
   *                A table of relationships between the
   *                parent and the child items.
   * @param    idCodes
   *                A table of code identifiers.
   * @param    idSNOMED
   *                A table of code identifiers of SNOMED-related codes.
   * @param    flags
   *                An integer representing a combination of flags
   * @param    error
   *                An array to receive a possible error message.
   *                The first element of the array is the message string.
   * @return
   *                0 on success, otherwise the error code.
   */
  public static int
  insert(CLOB xmlClob,
         ARRAY codes, ARRAY mappingVOIDomain, ARRAY identicalDocuments,
         ARRAY parentItemRels, ARRAY idCodes, ARRAY idSNOMED, int flags,
         String [] error)
  {
    XMLDocument xmldoc = null;
    int status = 0;
    Connection conn = null;

    try {
      try {
        // Any failure while reading the CLOB as XML is reported as invalid input, not as a SQL or
        // internal error.
        xmldoc = DicomAdapter.getXMLDoc(xmlClob, "DicomCtRepos");
      }
      catch (Exception e) {
        throw new DicomException(e, DicomException.DICOM_EXCEPTION_CT_INVALID_INPUT);
      }

      conn = new OracleDriver().defaultConnection();
      conn.setAutoCommit(false);

      DicomCtDocParser ctdp = new DicomCtDocParser(conn);

      ctdp.parse(xmldoc, codes, mappingVOIDomain,
                  identicalDocuments, parentItemRels, idCodes, idSNOMED, flags);
    }
    catch (SQLException e) {
      // SQL failures carry no code of their own, so they all map to the general Content Template
      // error code.
      status = DicomException.DICOM_EXCEPTION_CT;
      error[0] = e.getMessage();
      s_logger.log(Level.SEVERE, error[0], e);
    }
    catch (DicomRuntimeException e) {
      // DicomRuntimeException and DicomException keep the error code they were raised with.
      status = e.getErrorCode();
      error[0] = e.getMessage();
      s_logger.log(Level.SEVERE, error[0], e);
    }
    catch (DicomException e) {
      status = e.getErrorCode();
      error[0] = e.getMessage();
      s_logger.log(Level.SEVERE, error[0], e);
    }
    catch (Throwable t) {
      // Anything else, including Errors, is reported as internal; error[0] may be null when the
      // throwable has no message.
      status = DicomException.DICOM_EXCEPTION_INTERNAL;
      error[0] = t.getMessage();
      s_logger.log(Level.SEVERE, error[0], t);
    }
    // Status stays 0 only when parse returns normally; callers must pass an error array with at
    // least one element, or writing error[0] inside a catch throws.
    return status;
  }
}
