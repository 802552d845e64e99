// Stand-in for the host's DOM helpers, on the JDK's DOM.
package com.garnolor.dqc.commons.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDomUtil {
    public static Element createSingleElementDocument(String rootName) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootName);
            doc.appendChild(root);
            return root;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String xmlToString(Element el) {
        try {
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(el), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses the stream, closes it and returns the document element. */
    public static Element createRootElementFromStream(InputStream is) throws IOException {
        try (InputStream in = is) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException("Invalid XML: " + e.getMessage(), e);
        }
    }
}
