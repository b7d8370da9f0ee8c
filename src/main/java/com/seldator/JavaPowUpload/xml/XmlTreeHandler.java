/*
 * SAX handler that copies a parsed XML document into a DataNode tree under the supplied root.
 * currentNode tracks the open element: startElement adds a child and moves into it, endElement
 * moves back to the parent, and character data is appended to the open node. Attribute values are
 * URL-decoded as UTF-8.
 */
package com.seldator.JavaPowUpload.xml;

import java.net.URLDecoder;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTreeHandler extends DefaultHandler {

	private DataNode	rootNode;
	private DataNode	currentNode;

	public XmlTreeHandler(final DataNode root) {
	    rootNode = root;
	}

	@Override
	public void startDocument() {

		// Resets the cursor, so a reused handler adds each new document under the same root.
		currentNode = rootNode;
	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes) {

		final Hashtable attributeMap = parseAttributes(attributes);
		DataNode newNode = new DataNode(currentNode, qName, attributeMap);
		currentNode.addChild(newNode);
		currentNode = newNode;
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) {
		currentNode = currentNode.getParent();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
	    currentNode.appendText(new String(ch, start, length));
	}

	private Hashtable parseAttributes(final Attributes attributes) {

		Hashtable result = new Hashtable();

		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(i);
			try {
				// Decoding also turns "+" into a space, so "a+b%21" is stored as "a b!"; if it
				// throws, the raw value is kept.
				value = URLDecoder.decode(attributes.getValue(i), "UTF-8");
			} catch (Exception ex) {
				value = attributes.getValue(i);
			}
			result.put(name, value);
		}
		return result;
	}
}
