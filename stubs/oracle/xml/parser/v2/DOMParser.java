/*
 * Stand-in for the database's XML parser: Xerces' DOM parser building XMLDocuments. A non-zero
 * validation mode validates against the DTD or schema that a document names, and a validation
 * error is thrown. Without preserved whitespace, whitespace-only text nodes are dropped.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser extends org.apache.xerces.parsers.DOMParser
{
  private boolean m_preserveWhitespace = true;

  public DOMParser() throws SAXException
  {
    setProperty("http://apache.org/xml/properties/dom/document-class-name",
                XMLDocument.class.getName());
    setErrorHandler(new DefaultHandler()
    {
      @Override
      public void error(SAXParseException e) throws SAXException
      {
        throw e;
      }
    });
  }

  public void setValidationMode(int mode) throws SAXException
  {
    setFeature("http://xml.org/sax/features/validation", mode != 0);
    setFeature("http://apache.org/xml/features/validation/dynamic", mode != 0);
    setFeature("http://apache.org/xml/features/validation/schema", mode != 0);
  }

  public void setPreserveWhitespace(boolean preserve)
  {
    m_preserveWhitespace = preserve;
  }

  public void parse(Reader reader) throws SAXException, IOException
  {
    parse(new InputSource(reader));
    if (!m_preserveWhitespace)
    {
      dropWhitespace(getDocument());
    }
  }

  @Override
  public XMLDocument getDocument()
  {
    return (XMLDocument) super.getDocument();
  }

  private static void dropWhitespace(Node node)
  {
    for (Node child = node.getFirstChild(), next; child != null; child = next)
    {
      next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank())
      {
        node.removeChild(child);
      }
      else
      {
        dropWhitespace(child);
      }
    }
  }
}
