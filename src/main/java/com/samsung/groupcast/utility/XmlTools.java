package com.samsung.groupcast.utility;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.samsung.groupcast.application.Logger;

/**
 * DOM helpers for the XML lists the app reads.
 */
public class XmlTools {

    /** Parses the stream into a document, or returns null when it is not XML. */
    public static Document getDom(InputStream input) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
        } catch (Exception e) {
            Logger.wx(XmlTools.class, "getDom", e.getMessage());
            return null;
        }
    }

    /** The text of the first child element with the given name, or "" when there is none. */
    public static String getValue(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        if (nodes.getLength() == 0 || nodes.item(0).getTextContent() == null) {
            return "";
        }
        return nodes.item(0).getTextContent();
    }
}
