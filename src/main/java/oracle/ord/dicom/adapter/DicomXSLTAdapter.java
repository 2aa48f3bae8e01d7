/*
 * Applies a stored XSLT style sheet to a metadata document. The style sheet is read by name from
 * ORDSYS.ORDDCM_DOCUMENTS through the session connection, gets the output format as its parameter
 * outFormat, and its result replaces the content of the caller's CLOB. The messages and warnings
 * of the transform go to error_msg[0].
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.ord.dicom.engine.DicomException;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

public class DicomXSLTAdapter extends DicomAdapter
{
  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.adapter.DicomXSLTAdapter");

  /**
   * outDoc and error_msg are one-element arrays used as out parameters, and outDoc[0] must already
   * hold a CLOB. A DicomException comes both for an unknown style sheet name and for a transform
   * that fails fatally.
   */
  public static void transform(XMLDocument doc, String styleSheetName, String outFormat,
                               CLOB[] outDoc, String[] error_msg)
    throws DicomException, SQLException, IOException
  {
    String styleSheet = null;
    try (PreparedStatement stmt = connect().prepareStatement(
      "select DOC_CONTENT from ORDSYS.ORDDCM_DOCUMENTS where DOC_NAME = ?"))
    {
      stmt.setString(1, styleSheetName);
      ResultSet rs = stmt.executeQuery();
      // Only the first returned row is read, so if several rows share the name, the one used is
      // whichever the query returns first.
      if (rs.next())
      {
        styleSheet = rs.getString(1);
      }
    }
    // Null covers both cases: there is no row for the name, or the row's DOC_CONTENT is null.
    if (styleSheet == null)
    {
      throw new DicomException("style sheet " + styleSheetName + " not found",
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
    s_logger.finest("transforming with " + styleSheetName);

    StringBuilder messages = new StringBuilder();
    // Warnings and recoverable errors are collected, so the transform goes on past them. Fatal
    // errors are rethrown and reach the catch below.
    ErrorListener listener = new ErrorListener()
    {
      public void warning(TransformerException e)
      {
        // Messages are separated by a newline but not preceded by one: two warnings a and b give
        // "a\nb".
        messages.append(messages.length() == 0 ? "" : "\n").append(e.getMessageAndLocation());
      }

      public void error(TransformerException e)
      {
        warning(e);
      }

      public void fatalError(TransformerException e) throws TransformerException
      {
        throw e;
      }
    };
    try
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      // The factory's listener sees problems while the style sheet is compiled, and the
      // transformer's listener sees those during the transform. Both write into the same buffer.
      factory.setErrorListener(listener);
      Transformer transformer =
        factory.newTransformer(new StreamSource(new StringReader(styleSheet)));
      transformer.setErrorListener(listener);
      transformer.setParameter("outFormat", outFormat);
      // The CLOB is emptied first, so a result shorter than the old content leaves none of the old
      // tail behind.
      outDoc[0].truncate(0);
      try (Writer out = outDoc[0].setCharacterStream(0))
      {
        transformer.transform(new DOMSource(doc), new StreamResult(out));
      }
    }
    catch (TransformerException e)
    {
      throw new DicomException("cannot transform with " + styleSheetName + ": " +
                               e.getMessageAndLocation(), e,
                               DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
    // This is reached only when the transform succeeds, giving an empty string if nothing was
    // reported. When an exception is thrown, error_msg[0] is left as it was.
    error_msg[0] = messages.toString();
  }
}
