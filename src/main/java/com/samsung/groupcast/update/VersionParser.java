/*
 * Downloads and parses a version XML in its constructor, keeping a force version, a global version
 * and a map from model name to version. The document is read in the shape update > force plus
 * google > global and target elements that carry a model attribute. Any failure is printed and
 * leaves the fields null. The string getters then report "0", while getModelVer returns null.
 */
package com.samsung.groupcast.update;

import java.net.URI;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionParser {
	private String mForceUpdateVer = null;
	private String mGlobalVer = null;
	private HashMap<String, String> mModelVer = null;
	
	public VersionParser(URI uri) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the downloaded file
			try {
				// Disables external entity resolution. Parsers that reject these features keep
				// their defaults and parsing continues.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			docBuilder.reset();
			// DocumentBuilder.parse(String) treats the text as a URI and fetches it, so this call
			// performs the network download.
			Document doc = docBuilder.parse(uri.toString());
			
			// The first update element anywhere in the document is used. Everything below it is
			// matched only among direct children.
			Node node = getSingleElement(doc, "update");
			if (node != null) {
				NodeList nl = node.getChildNodes();
				mForceUpdateVer = getSingleContent(nl, "force");
				node = getSingleElement(nl, "google");
				if (node != null) {
					nl = node.getChildNodes();
					mGlobalVer = getSingleContent(nl, "global");
					mModelVer = getMultipleContent(nl, "target", "model");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getForceUpdateVer() {
		return (mForceUpdateVer != null) ? mForceUpdateVer : "0";
	}
	
	public String getGlobalVer() {
		return (mGlobalVer != null) ? mGlobalVer : "0";
	}
	
	public HashMap<String,String> getModelVer() {
		return mModelVer;
	}
	
	private Node getSingleElement(Document doc, String tagName) {
		NodeList nodeList = doc.getElementsByTagName(tagName);
		
		return (nodeList.getLength() > 0) ? nodeList.item(0) : null;
	}
	
	/**
	 * The loop does not stop at a match, so the last child with that name wins. getSingleContent
	 * works the same way: with two global elements, the second is used.
	 */
	private Node getSingleElement(NodeList nl, String tagName) {		
		Node n, retVal = null;
		
		final int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			n = nl.item(i);
			if (tagName.equals(n.getNodeName())) {
				retVal = n;
			}
		}
		
		return retVal;
	}
	
	private String getSingleContent(NodeList nl, String tagName) {
		String retStr = null;
		Node n;
		final int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			n = nl.item(i);
			if (tagName.equals(n.getNodeName())) {
				retStr = n.getTextContent();
			}
		}

		return retStr;
	}
	
	/**
	 * Target elements without the attribute are skipped, and for a repeated model the later value
	 * wins. Returns null, not an empty map, when no target qualifies.
	 */
	private HashMap<String, String> getMultipleContent(NodeList nl, String tagName, String attrName) {
		Node n;
		HashMap<String, String> retVal = null;
		String model, ver;
		final int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			n = nl.item(i);
			if (tagName.equals(n.getNodeName())) {
				model = getAttribute(n, attrName);
				ver = n.getTextContent();				
				if (model != null) {
					if (retVal == null) {
						retVal = new HashMap<String,String>();
					}
					retVal.put(model, ver);
				}
			}
		}
				
		return retVal;
	}
	
	private String getAttribute(Node node, String attrName) {
		NamedNodeMap nnm = node.getAttributes();
		Node n = nnm.getNamedItem(attrName);
		return (n != null) ? n.getNodeValue() : null;
	}
}
