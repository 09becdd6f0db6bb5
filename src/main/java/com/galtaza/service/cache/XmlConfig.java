/*
 * Loads key-value settings from "common.xml" at the path CommonUtils gives, parses it as DOM and
 * copies each child element of the root into the map that get reads. load must run before get
 * returns anything. set ignores its arguments, so the map changes only through load.
 */
package com.galtaza.service.cache;

import android.content.Context;

import com.galtaza.util.CommonUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfig implements ConfigKeys {

    protected Map<String, String> values;

    public XmlConfig() {

        values = new HashMap<String, String>();
    }

    @Override
    public String get(String key) {

        return values.get(key);
    }

    @Override
    public void set(String key, String value) {

    }

    protected Document parse(InputStream is) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejects documents containing a DOCTYPE. A parser without this feature throws
            // ParserConfigurationException, which is caught, and parsing goes on without the
            // feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser.
        }
        DocumentBuilder documentbuilder = factory.newDocumentBuilder();
        Document document = documentbuilder.parse(is);
        return document;
    }

    protected void fillValues(Document document) {

        Element root = document.getDocumentElement();
        NodeList nl = root.getChildNodes();
        // For <root><a>1</a></root> this stores "a" -> "1"; a repeated element name keeps the
        // later value.
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            int type = node.getNodeType();
            if (type == Node.COMMENT_NODE || type == Node.TEXT_NODE) {
                continue;
            }
            // Each element needs at least one child node. For an element whose first child is
            // another element, the stored value is null.
            values.put(node.getNodeName(), node.getChildNodes().item(0).getNodeValue());
        }
    }

    public void load(Context context) throws Exception {

        InputStream is = null;
        try {
            is = new FileInputStream(CommonUtils.getFilePath("common.xml", context));
            Document document = parse(is);
            fillValues(document);
        } catch (Exception e) {
            // Failures reach the caller unchanged; the finally block closes the stream either way.
            throw e;
        } finally {
            CommonUtils.closeQuietly(is);
        }
    }

}
