package com.galtaza.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a DOM element and its children as UTF-8 XML, indented when asked. Indenting replaces the
 * whitespace between elements (an indented file read back holds it), so a file keeps its size
 * from one save to the next.
 */
public class XmlSerializer {
    protected boolean indenting;

    public XmlSerializer(boolean indenting) {
        this.indenting = indenting;
    }

    public void serialize(Element element, OutputStream out) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, indenting ? "yes" : "no");
            Element copy = (Element) element.cloneNode(true);
            if (indenting) {
                dropWhitespace(copy);
            }
            transformer.transform(new DOMSource(copy), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    protected void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
                node.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }
}
