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

/**
 * Writes a DOM element and its children as UTF-8 XML, indented when asked.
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
            transformer.transform(new DOMSource(element), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
