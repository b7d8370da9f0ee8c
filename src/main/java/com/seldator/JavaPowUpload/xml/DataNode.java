package com.seldator.JavaPowUpload.xml;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One element of the file-list XML (download, folder, file, url, thumbnailUrl), kept as a tree.
 * The node built with no parent, tag or attributes is the document root; the parsed elements hang
 * below it. Attribute values are kept as given (XmlTreeHandler has already URL-decoded them), and
 * the text of an element is what SAX reported for it, joined.
 */
public class DataNode {

	private DataNode				parent;
	private String					tagName;
	private Hashtable				attributes;
	private ArrayList<DataNode>		children	= new ArrayList<DataNode>();
	private String					text;

	/**
	 * The node is not added to the parent here; callers do that with addChild. A null tag name
	 * becomes "" (the document root), and null attributes become an empty table.
	 */
	public DataNode(final DataNode parent, final String tagName, final Hashtable attributes) {
		this.parent = parent;
		this.tagName = (tagName == null) ? "" : tagName;
		this.attributes = (attributes == null) ? new Hashtable() : attributes;
	}

	public void addChild(final DataNode child) {
		children.add(child);
	}

	/**
	 * Adds a piece of element text; SAX may deliver one text run in several pieces.
	 */
	public void appendText(final String s) {
		text = (text == null) ? s : text + s;
	}

	public void setText(final String s) {
		text = s;
	}

	public String getText() {
		return text;
	}

	public String getTagName() {
		return tagName;
	}

	public String getType() {
		return getTagName();
	}

	public String getAction() {
		return getTagName();
	}

	public String getDirection() {
		return getTagName();
	}

	/**
	 * @return the "name" attribute, or null if the element has none
	 */
	public String getName() {
		return (String) attributes.get("name");
	}

	/**
	 * @return the "id" attribute, or null if the element has none
	 */
	public String getId() {
		return (String) attributes.get("id");
	}

	public void setId(final String id) {
		attributes.put("id", id);
	}

	/**
	 * The names of this node and its ancestors, from the top down, separated by backslashes as in
	 * the list paths ("a\b\c.txt"). Nodes without a name are left out.
	 */
	public String getPath() {
		StringBuilder sb = new StringBuilder();
		for (DataNode n = this; n != null; n = n.parent) {
			String name = n.getName();
			if (name != null) {
				if (sb.length() > 0) {
					sb.insert(0, "\\");
				}
				sb.insert(0, name);
			}
		}
		return sb.toString();
	}

	public Hashtable getAttributes() {
		return attributes;
	}

	public DataNode getParent() {
		return parent;
	}

	/**
	 * @return the first element under the document root (the "download" element of a parsed list),
	 *         or the document root itself while nothing has been parsed into it
	 */
	public DataNode getRoot() {
		DataNode top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		if (top.children.isEmpty()) {
			return top;
		}
		return top.children.get(0);
	}

	/**
	 * The live list of child elements, in document order.
	 */
	public ArrayList<DataNode> getChildren() {
		return children;
	}

	/**
	 * True for the nodes that only hold the list: the "download" element and the document root.
	 * Their names are no part of an item's path, and they are walked rather than transferred; a
	 * "folder" element is a list entry of its own (an empty one is sent as an empty folder).
	 */
	public boolean isFolder() {
		return tagName.equals("download") || tagName.length() == 0;
	}

	/**
	 * True for the "download" element, the folder that new entries go to by default.
	 */
	public boolean isRootFolder() {
		return tagName.equals("download");
	}

	/**
	 * Takes this node (with its subtree) out of its parent's children. The document root has no
	 * parent and stays as it is.
	 */
	public void remove() {
		if (parent != null) {
			parent.children.remove(this);
		}
	}
}
