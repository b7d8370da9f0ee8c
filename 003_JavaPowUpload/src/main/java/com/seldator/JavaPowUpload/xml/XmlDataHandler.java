/*
 * SAX handler that mirrors an XML document as a DataTree under the given root. Each start tag adds
 * a child to the current node and moves down into it, and each end tag moves back to the parent.
 * Character data is added to whichever node is current. startDocument must run first, because it
 * resets the cursor to root.
 */
package com.seldator.JavaPowUpload.xml;

import java.net.URLDecoder;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDataHandler extends DefaultHandler {

  private DataTree current;
  private DataTree root;

  public XmlDataHandler(DataTree root) {
    this.root = root;
  }

  @Override
  public void startDocument() {
    current = root;
  }

  @Override
  public void startElement(String uri, String localName,
                           String qName, Attributes attributes) {
    Hashtable attrs = parseAttributes(attributes);
    DataTree node = new DataTree(current, qName, attrs);
    current.addChild(node);
    current = node;
  }

  @Override
  public void endElement(String uri, String localName,
                         String qName) {
    current = current.getParent();
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // SAX may split one run of text across several calls, so each piece is added as it arrives.
    current.addText(new String(ch, start, length));
  }

  private Hashtable parseAttributes(Attributes attributes) {
    Hashtable attrMap = new Hashtable();
    for (int i = 0; i < attributes.getLength(); i++) {
      String qname = attributes.getQName(i);
      String value = attributes.getValue(i);
      // Attribute values are URL-decoded with the platform default charset, so a '+' becomes a
      // space and "%20" becomes a space too.
      attrMap.put(qname, URLDecoder.decode(value));
    }
    return attrMap;
  }

}
