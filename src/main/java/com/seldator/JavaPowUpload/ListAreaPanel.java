package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.DragDropHandler;
import com.seldator.JavaPowUpload.xml.XmlTreeHandler;
import com.seldator.JavaPowUpload.xml.DataNode;

import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Scroll panel holding the file tree.
 * Also here is the code for creation of the file tree from xml and parameters.
 * 
 * ActionTask codes used here: 5 list files, 6 is directory, 7 is file,
 * 9 file length, 10 file name, 11 file path, 110 canonical file.
 */
public class ListAreaPanel extends ImageScrollPane implements ComponentListener, Runnable {
	private static final long serialVersionUID = 3258128063895123251L;
	
	/**
	 * a reference to the tree model
	 */
	private DefaultTreeModel treeModel;
	/**
	 * a reference to the tree view
	 */
	JTree tree;
	/**
	 * flag that the tree is loaded
	 */
	boolean loaded;
	/**
	 * flag that a DataLoader has started loading the data
	 */
	boolean loading;
	/**
	 * a reference to the root node of the xml
	 */
	DataNode xmlRoot;
	private Map itemsById;
	/**
	 * Number of files not accessed because of file size
	 */
	private int invalidSizeCount = 0;
	/**
	 * Number of files not accessed because of total file size
	 */
	private int invalidTotalSizeCount = 0;
	/**
	 * Number of files not accessed because of total file count
	 */
	private int invalidFileCount = 0;
	/**
	 * Number of files not accessed because of file type
	 */
	private int invalidTypeCount = 0;
	/**
	 * Count of files loaded from xml
	 */
	private int fileCount = 0;
	/**
	 * Point where the mouse dropped some files
	 */
	Point dropPoint = null;
	private FileTreeNode cachedDropNode = null;
	private FileTreeNode[] selectedNodes = null;

	/**
	 * Instance id
	 */
	String managerId;
	Manager manager;
	private String viewName = "tree";

	/**
	 * Cancel flag
	 */
	private boolean cancelled = false;

	/**
	 * Flag for event listening
	 */
	boolean treeReady = false;

	protected ArrayList addedItems = new ArrayList();

	/**
	 * Default file Tree view.
	 * 
	 * @param instanceId -
	 *            the id of the applet instance.
	 */
	protected ListAreaPanel(final String instanceId) {
		super();
		managerId = instanceId;
		loaded = false;
	}

	/**
	 * Get the tree model
	 */
	protected DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * Get the Tree view
	 */
	protected JTree getTree() {
		return tree;
	}


	public void componentHidden(ComponentEvent event) {
		Logger.debug("component hidden");

	}

	public void componentMoved(ComponentEvent event) {
		Logger.debug("component moved");

	}

	/**
	 * Event 9 fires on the first resize after the tree is ready, and then not again until the next
	 * build.
	 */
	public void componentResized(ComponentEvent event) {
		if (treeReady) {
			Logger.debug(event.getComponent().getClass().getName() + " --- Resized ");
			manager.getEventDispatcher().fireEvent(9, null);
			treeReady = false;
		}

	}

	public void componentShown(ComponentEvent event) {
		Logger.debug("component shown");

	}

	public void run() {
	}

	/**
	 * load the file Tree
	 */
	protected void loadTree() {
		loaded = true;
		treeReady = false;
		manager = Manager.getInstance(managerId);
		ByteArrayInputStream xmlInput;

		try {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);

			SAXParser sp = spf.newSAXParser();

			this.xmlRoot = new DataNode(null, null, null);

			XmlTreeHandler treeHandler = new XmlTreeHandler(xmlRoot);

			xmlInput = null;

			// This holds for the fresh root built above, so the parse always starts from the
			// parameter-built xml.
			if (xmlRoot.getRoot() == xmlRoot
					&& !xmlRoot.getTagName().equals("download")) {
				xmlInput = buildXmlStream(true);
				if (xmlInput != null)
					sp.parse(xmlInput, treeHandler);
				else
					Logger.debug("Failed to create empty tree.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The tree is built even if parsing failed, then from an empty root.
		generateTree();
		manager.getEventDispatcher().fireEvent(64, null);
	}

	protected void reloadTree() {
		Runnable r = new DataLoader(this);
		r.run();
	}

	private ArrayList getItemList() {
		if (itemsById == null || itemsById.values() == null) {
			return new ArrayList();
		}
		return new ArrayList(itemsById.values());
	}

	/**
	 * Creates the jTree with model from xml file and model from parameters and
	 * creates the list view
	 */
	final void generateTree() {
		// Insertion order matters because positional lookups go through getItemList, which copies
		// the values in map order. The synchronized wrapper guards single calls only; the
		// iterations over values() elsewhere are not locked.
		itemsById = Collections.synchronizedMap(new LinkedHashMap());
		UploadListItem rootItem;
		if (manager.getParamBool("Common.UploadMode")) {
			rootItem = new UploadItem(managerId, xmlRoot);
		} else
			rootItem = new DownloadItem(managerId, xmlRoot);

		FileTreeNode rootNode = new FileTreeNode(rootItem);
		treeModel = new DefaultTreeModel(rootNode);
		addRootChildren(rootNode);
		// addChildNodes already put items while the tree was built. Clearing and registering again
		// puts the root first and every item in depth-first tree order.
		itemsById.clear();
		registerNodes(rootNode);

		if (!manager.getParam("Download.TotalLength").equals(AppUtils.MISSING_PARAM)
				&& !manager.getParam("Download.TotalLength").equals("")
				|| xmlRoot.getRoot().getAttributes() != null
				&& xmlRoot.getRoot().getAttributes().get("Download.TotalLength") != null) {
			// total size is set through parameters or xml
			try {
				if (!manager.getParam("Download.TotalLength").equals(AppUtils.MISSING_PARAM)
						&& !manager.getParam("Download.TotalLength").equals("")
						|| xmlRoot.getRoot().getAttributes() == null
						&& xmlRoot.getRoot().getAttributes().get("Download.TotalLength") == null) {
					if (!manager.getParam("Download.TotalLength").equals(AppUtils.MISSING_PARAM)
							&& !manager.getParam("Download.TotalLength").equals("")) {
						manager.progressInfo.setTotalBytes(Long.parseLong(manager
								.getParam("Download.TotalLength")));
					} else {
						manager.progressInfo.setTotalBytes(-1);
					}
				} else {
					manager.progressInfo.setTotalBytes(Long.parseLong(((String) xmlRoot
							.getRoot().getAttributes().get("Download.TotalLength"))
							.toString()));
				}

			} catch (NumberFormatException e) {
				manager.progressInfo.setTotalBytes(-1);
			}
		} else {
			// if total size is unknown
			manager.progressInfo.setTotalBytes(calcTotalSize(false, null, false));
		}
		tree = new JTree(treeModel);
		tree.setBorder(BorderFactory.createEmptyBorder());
		if (manager.getParamBool("Upload.DragAndDrop.Enabled")) {
			new DragDropHandler(tree, BorderFactory.createEmptyBorder(),
					new DropHandler2(this));
		}
		tree.setScrollsOnExpand(true);
		tree.setRootVisible(false);
		tree.setExpandsSelectedPaths(true);
		if (getMouseListeners().length > 0)
			tree.addMouseListener(getMouseListeners()[0]);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		TreeCellRenderer2 renderer = new TreeCellRenderer2(managerId);
		tree.setCellRenderer(renderer);

		tree.addMouseListener(new TreeCheckBox(managerId, tree));
		tree.addKeyListener(new DeleteKeyListener(managerId));
		tree.addTreeSelectionListener(new TreeSelectionHandler(managerId));
		tree.addTreeWillExpandListener(new TreeExpandGuard(tree));
		// registering it as tooltip component and setting its properties to
		// get a nice tooltip
		ToolTipManager.sharedInstance().registerComponent(tree);
		// A row height of 0 or less makes JTree ask the renderer for each row's height.
		tree.setRowHeight(-1);

		if (manager.getParamBool("Common.UploadMode")) {
			tree.setCellEditor(new FileItemCellEditor(managerId));
			tree.setEditable(true);
		}
		try {
			long expandLevel = manager
					.getParamLong("Common.ListArea.DefaultExpandLevel");
			// getRowCount is read on every pass, so rows revealed by expanding are visited too.
			// Nodes at levels up to expandLevel are opened; a negative level opens all rows.
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (expandLevel >= 0) {
					if (((FileTreeNode) tree.getPathForRow(i)
							.getLastPathComponent()).getLevel() <= expandLevel)
						tree.expandRow(i);
				} else {
					tree.expandRow(i);
				}
			}
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}

		getViewport().setBackground(
				manager.getColorParam("Common.BackgroundColor"));
		setViewportView(tree);

		manager.progressInfo.setStats(getStatusCounts(false));

		// Files listed from xml or parameters in upload mode are shown to the user for
		// confirmation. Answering no removes them all but keeps the folders.
		if (manager.getParamBool("Common.UploadMode")
				&& manager.progressInfo.getFilesCount() > 0
				&& manager.getParamBool("Upload.ShowAutoAddWarning")) {
			Object[] options = {
					manager.getParam("Upload.FileListFromXMLDialog.Yes"),
					manager.getParam("Upload.FileListFromXMLDialog.No") };
			int autoAddAnswer = JOptionPane.showOptionDialog(manager
					.whoIsParent(), AppUtils.replace(manager
					.getParam("Upload.FileListFromXMLDialog.Message"),
					"#FILESCOUNT#", Integer.toString(fileCount)),
					"Security alert", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			Logger.debug("user choise: " + autoAddAnswer);
			if (autoAddAnswer == JOptionPane.NO_OPTION) {
				removeAllFiles();
				clearItems();
				Logger.debug("We should remove all files");
			}
		}

		manager.progressInfo.selectedFilesCount = manager.progressInfo
				.getFilesCount();
		// Without a total from the parameters or the xml, it is computed again after a possible
		// removal above.
		if (manager.getParam("Download.TotalLength").equals(
				AppUtils.MISSING_PARAM)
				|| manager.getParam("Download.TotalLength").equals(
						"")) {
			if (xmlRoot.getRoot().getAttributes().get(
					"Download.TotalLength") == null
					|| ((String) xmlRoot.getRoot().getAttributes().get(
							"Download.TotalLength")).toString().equals(""))
				manager.progressInfo.setTotalBytes(calcTotalSize(false, null, false));
		}

		treeReady = true;

		Logger.debug("End of generateTree method");
	}

	/**
	 * Add a files and folders from xml to the xml tree.
	 * 
	 * @param rootNode
	 *            the root tree node
	 */
	private void addRootChildren(FileTreeNode rootNode) {
		List children = xmlRoot.getChildren();
		fileCount = 0;
		for (DataNode xn : (List<DataNode>) children) {
			UploadListItem u;
			if (manager.getParamBool("Common.UploadMode"))
				u = new UploadItem(managerId, xn);
			else
				u = new DownloadItem(managerId, xn);
			// Only "file" elements start as file items and count toward fileCount; other tags
			// become folders.
			if (xn.getTagName().equals("file")) {
				u.start(true);
				fileCount++;
			}
			FileTreeNode childNode = new FileTreeNode(u);
			if (!xn.getChildren().isEmpty()) {
				addChildNodes(xn, childNode);
			}
			rootNode.add(childNode);
		}
	}

	/**
	 * Add a files and folders from xml to the xml root.
	 * 
	 * @param parent -
	 *            XmlNode
	 */
	private void addChildNodes(DataNode parent, MutableTreeNode parentTreeNode) {
		int index = 0;
		// Elements other than file or folder are skipped, with their subtrees.
		for (DataNode xn : ((ArrayList<DataNode>) parent.getChildren())) {
			UploadListItem item;

			if (xn.getTagName().equals("file")
					|| xn.getTagName().equals("folder")) {
				if (manager.getParamBool("Common.UploadMode")) {
					item = new UploadItem(managerId, xn);
				} else
					item = new DownloadItem(managerId, xn);

				if (xn.getTagName().equals("file")) {
					item.start(true);
					fileCount++;
				}
				try {
					itemsById.put(item.getId(), item);
				} catch (Exception e) {
					Logger.debug(e.toString());
				}

				Object o = null;
				FileTreeNode childNode = new FileTreeNode(item);
				// index keeps the children in xml order under their parent.
				parentTreeNode.insert(childNode, index++);
				if (!xn.getChildren().isEmpty()) {
					addChildNodes(xn, childNode);
				}
			}
		}

	}

	/**
	 * Make the selected node the top visible node
	 * 
	 * @param node -
	 *            the node to be selected
	 */
	protected void scrollToNode(FileTreeNode node) {
		try {
			tree.scrollPathToVisible(new TreePath(node
					.getPath()));
		} catch (Exception e) {
		}
	}

	/**
	 * Return true if the tree is loaded
	 * 
	 * @return
	 */
	protected boolean isLoaded() {
		return loaded;
	}

	/**
	 * Sum the lengths of all files below the given item
	 * 
	 * @param u
	 * @return
	 */
	protected long sumLength(UploadListItem u) {
		UploadListItem child;
		long lengthSum = 0;
		// A file item has no children to sum. A null or file argument gives 0.
		if (u == null || u.isFile()) {
			return lengthSum;
		}
		for (int ind = 0; ind < u.getItemCount(); ind++) {
			child = (UploadListItem) u.getChildItem(ind);
			if (child != null) {
				// File children add their length; other children are folders and
				// are summed recursively.
				if (child.isFile()) {
					lengthSum += child.getLength();
				} else {
					lengthSum += sumLength(child);
				}
			}
		}
		return lengthSum;
	}

	/**
	 * Same walk as sumLength, counting files instead of bytes.
	 */
	protected long countFiles(UploadListItem u) {
		UploadListItem child;
		long fileCount = 0;
		if (u == null || u.isFile()) {
			return fileCount;
		}
		for (int ind = 0; ind < u.getItemCount(); ind++) {
			child = (UploadListItem) u.getChildItem(ind);
			if (child != null) {
				if (child.isFile()) {
					fileCount++;
				} else {
					fileCount += countFiles(child);
				}
			}
		}
		return fileCount;
	}

	/**
	 * 
	 * @param selectedOnly -
	 *            only count the loaded items
	 * @param selectedItems -
	 *            items to be counted in any case
	 * @param acceptAll -
	 *            also count unchecked items
	 * @return total size or -1 if it is 0
	 */
	protected long calcTotalSize(boolean selectedOnly,
			ArrayList selectedItems, boolean acceptAll) {

		UploadListItem u;
		long totalSize = 0;

		manager.progressInfo
				.setFilesCount(0);
		manager.progressInfo.selectedFilesCount = 0;
		manager.progressInfo.sentCount = 0;
		manager.progressInfo.showPlainSize = true;

		ArrayList itemList = getItemList();
		for (int t = 0; t < itemList.size(); t++) {
			u = ((UploadListItem) itemList.get(t));

			// don't count it if it is compressed zip item
			if (u instanceof ZipUploadItem) {
				continue;
			}

			// calculate files count
			if (u.isFile()) {
				manager.progressInfo.setFilesCount(manager.progressInfo
						.getFilesCount() + 1);
			}

			// Only loaded items count when selectedOnly is set. Among those, an item counts if
			// isEffectivelyChecked is true, if it is in selectedItems, or always when acceptAll is
			// set.
			if ((!selectedOnly
					|| (selectedOnly && u.isLoaded()))
					&& (u.isEffectivelyChecked()
							|| (selectedItems != null && selectedItems
									.indexOf(u) >= 0) || (acceptAll && !u
							.isEffectivelyChecked()))) {
				// count length if it is not a folder
				if (u.isFile()) {
					if (u.getLength() == 0) {
						// A zero length on any counted file marks the total as not fully known.
						manager.progressInfo.showPlainSize = false;
					}
					totalSize += u.getLength();
					manager.progressInfo.selectedFilesCount++;

				}
				// count folder if it is already in the queue
				if (u.isFile() || (!u.isFile() && u.isQueued())
						&& manager.getParamBool("Common.AllowEmptyFolders")) {
					manager.progressInfo.sentCount++;
				}

			}
		}

		// an exclusion
		if (manager.progressInfo.getFilesCount() == 0
				&& totalSize == 0) {
			manager.progressInfo.reset();
			if (manager.getTotalProgress() != null)
				manager.getTotalProgress().setValue(0);
		}

		// Zero is reported as -1, so callers never see a total of 0.
		if (totalSize == 0)
			return -1;
		else
			return totalSize;
	}

	protected ByteArrayInputStream buildXmlStream(boolean forceEmpty) {
		ByteArrayInputStream b = null;
		TransformerFactory tFactory;
		Transformer transformer;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(bo);

		// The xml is built only when Folder_0 is set or an empty document is forced. Otherwise the
		// returned stream holds zero bytes.
		if (!manager.getParam("Folder_0").equals("!Folder_0!")
				|| forceEmpty) {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;

			try {
				builder = factory.newDocumentBuilder();
			} catch (Exception e) {
				Logger
						.debug("Failed to create xml document from parameters (document builder failed)."
								+ e.getMessage());
				return null;
			}

			Document doc = builder
					.getDOMImplementation().createDocument(null, "download",
							null);

			// createDocument already creates a "download" document element. This spare element is
			// used only if that is missing, and then appended at the end.
			Element root = doc.createElement("download");
			Element parentElement = root;
			if (doc.getDocumentElement() != null)
				root = doc.getDocumentElement();

			String parent = "";
			// Indices are read from 0 until the first missing one, so a gap ends the list.
			for (int i = 0; !manager.getParam("Folder_" + i).equals(
					AppUtils.MISSING_PARAM); i++) {
				Element folderElement = doc.createElementNS(null, "folder");

				String name = manager.getParam("Folder_" + i);
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				folderElement.setAttributeNS(null, "name", name);

				folderElement.setAttributeNS(null, "folderIndex", "Folder_"
						+ i);

				parent = manager.getParam("Folder_" + i + ".parent");

				// A parent must be declared with a lower index to be found. An unknown or missing
				// parent puts the entry at the root.
				parentElement = findFolderElement(root, parent);

				parentElement.appendChild(folderElement);
			}

			for (int z = 0; !manager.getParam("File_" + z).equals(
					AppUtils.MISSING_PARAM); z++) {
				Element fileElement = doc.createElementNS(null, "file");

				String name = manager.getParam("File_" + z);
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				fileElement.setAttributeNS(null, "name", name);

				if (!manager.getParam("File_" + z + ".url")
						.equals(AppUtils.MISSING_PARAM)) {
					Text urlText = doc.createTextNode(manager
							.getParam("File_" + z + ".url"));
					Element urlNode = doc.createElementNS(null, "url");
					urlNode.appendChild(urlText);
					fileElement.appendChild(urlNode);
				}
				if (!manager.getParam(
						"File_" + z + ".thumbnailUrl").equals(AppUtils.MISSING_PARAM)) {
					Text urlText = doc.createTextNode(manager
							.getParam("File_" + z + ".thumbnailUrl"));
					Element urlNode = doc.createElementNS(null,
							"thumbnailUrl");
					urlNode.appendChild(urlText);
					fileElement.appendChild(urlNode);
				}

				if (!manager.getParam(
						"File_" + z + ".uncompress")
						.equals(AppUtils.MISSING_PARAM)) {
					fileElement.setAttributeNS(null, "uncompress",
							manager.getParam("File_" + z
									+ ".uncompress"));
				}

				if (!manager.getParam(
						"File_" + z + ".delete")
						.equals(AppUtils.MISSING_PARAM)) {
					fileElement.setAttributeNS(null, "delete", manager
							.getParam("File_" + z + ".delete"));
				}

				if (!manager.getParam("File_" + z + ".id")
						.equals(AppUtils.MISSING_PARAM)) {
					fileElement.setAttributeNS(null, "id", manager
							.getParam("File_" + z + ".id"));
				}

				if (!manager.getParam(
						"File_" + z + ".length").equals(AppUtils.MISSING_PARAM)) {
					fileElement.setAttributeNS(null, "length", manager
							.getParam("File_" + z + ".length"));
				}

				if (!manager.getParam(
						"File_" + z + ".forceOverwrite")
						.equals(AppUtils.MISSING_PARAM)) {
					// The param is forceOverwrite, but the attribute is written as forceOverWrite.
					fileElement.setAttributeNS(null, "forceOverWrite",
							manager.getParam("File_" + z
									+ ".forceOverwrite"));
				}

				if (!manager.getParam(
						"File_" + z + ".description").equals(AppUtils.MISSING_PARAM)) {
					fileElement.setAttributeNS(null, "description",
							manager.getParam("File_" + z
									+ ".description"));
				}

				parent = manager.getParam("File_" + z + ".parent");
				parentElement = findFolderElement(root, parent);

				parentElement.appendChild(fileElement);
			}

			if (doc.getDocumentElement() == null)
				doc.appendChild(root);
			try {
				tFactory = TransformerFactory.newInstance();
				transformer = tFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
			} catch (Exception e) {
				Logger
						.debug("Failed to create xml document from parameters (transform failed)."
								+ e.getMessage());
				return null;
			}

		}
		b = new ByteArrayInputStream(bo.toByteArray());
		return b;
	}

	private Element findFolderElement(Element parent, String parentIndex) {

		Element root = parent;
		String folderIndex = parentIndex;
		// Null or missing parent means the root element itself.
		if (folderIndex == null || folderIndex.equals(AppUtils.MISSING_PARAM)) {
			return root;
		}
		try {
			folderIndex = URLDecoder.decode(folderIndex, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		NodeList folders = root.getElementsByTagName("folder");
		for (int i = 0; i < folders.getLength(); i++) {
			if (folders.item(i).getAttributes().getNamedItem("folderIndex") != null) {
				if (folders.item(i).getAttributes().getNamedItem("folderIndex")
						.getNodeValue().equalsIgnoreCase(folderIndex)) {
					return (Element) folders.item(i);
				}
			}

		}
		return root;
	}

	/**
	 * 
	 * @param fn
	 * @return
	 */
	protected Object[] getChildItems(FileTreeNode fn) {
		Object[] items;
		if (fn != null) {
			items = new Object[fn.getChildCount()];
			for (int i = 0; i < fn.getChildCount(); i++) {
				items[i] = ((UploadListItem) ((FileTreeNode) fn.getChildAt(i))
						.getUserObject());
			}
		} else
			return null;
		return items;
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	protected UploadListItem getItemById(String id) {
		if (id != null) {
			return (UploadListItem) itemsById.get(id);
		}
		return null;
	}

	/**
	 * Return the items that are files
	 * 
	 * @return -ArrayList of Items
	 */
	protected ArrayList getItems() {
		return getItems(false);
	}

	/**
	 * Return the items that are not containers
	 * 
	 * @param includeFolders -
	 *            false if only file items are wanted
	 * @return - ArrayList of Items
	 */
	protected ArrayList getItems(boolean includeFolders) {
		return collectItems(includeFolders, false);
	}

	/**
	 * build the list of items that are not containers
	 * 
	 * @param includeFolders -
	 *            false if only file items are chosen
	 * @param selectedOnly -
	 *            true if only selected items are needed
	 * @return
	 */
	protected ArrayList collectItems(boolean includeFolders, boolean selectedOnly) {
		ArrayList result = new ArrayList();
		ArrayList allItems = getItemList();
		int t;
		if (!includeFolders) {
			for (t = 0; t < allItems.size(); t++) {
				if (((UploadListItem) allItems.get(t)).isFile()
						&& !((UploadListItem) allItems.get(t)).isContainer()
						&& (!selectedOnly || (selectedOnly && ((UploadListItem) allItems
								.get(t)).isChecked()))) {
					result.add((UploadListItem) allItems.get(t));
				}
			}
		} else {
			for (t = 0; t < allItems.size(); t++) {
				if (!((UploadListItem) allItems.get(t)).isContainer()
						&& (!selectedOnly || (selectedOnly && ((UploadListItem) allItems
								.get(t)).isChecked()))) {
					result.add((UploadListItem) allItems.get(t));
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param u
	 * @return
	 */
	protected int indexOfItem(UploadListItem u) {
		// Returns 0 both for the first item and for an item that is not found.
		if (u != null && getItemList().indexOf(u) >= 0)
			return getItemList().indexOf(u);
		return 0;
	}

	/**
	 * Return true if any file is in a status other than 2 or 5
	 * 
	 * @return
	 */
	protected boolean haveErrors() {
		Iterator iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			UploadListItem u = (UploadListItem) iterator.next();

			// Only file items are checked; folders never count as errors.
			if (u.isFile()
					&& u.getStatus() != 2
					&& u.getStatus() != 5) {
				Logger.debug("haveErrors return true " + u.getFilename());
				return true;
			}
		}
		Logger.debug("haveErrors return false");
		return false;
	}

	/**
	 * 
	 * @param filename
	 * @return
	 */
	protected UploadListItem findItemByName(String filename) {
		String path = "";
		Iterator iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			UploadListItem u = (UploadListItem) iterator.next();
			path = u.getParentPath() + u.getFilename();
			if (path.equals(filename))
				return u;
		}
		return null;
	}

	/**
	 * Return the item with the given URL
	 * 
	 * @param url -
	 *            file url
	 * @return found UploadListItem
	 */
	protected UploadListItem findItemByUrl(String url) {
		Iterator iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			UploadListItem u = (UploadListItem) iterator.next();
			if (u != null && u.getUrl2() != null
					&& u.getUrl2().equals(url)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * @param i
	 * @return
	 */
	protected UploadListItem getItemAt(int i) {
		ArrayList itemList = getItemList();
		if (itemList.size() > i && i >= 0)
			return (UploadListItem) itemList.get(i);
		return null;
	}

	/**
	 * Return the count of zip files in item list
	 * 
	 * @return
	 */
	protected int countZipItems() {
		int iCount = 0;
		Iterator iterator = null;
		UploadListItem u = null;

		iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			u = (UploadListItem) iterator.next();
			if (u instanceof ZipUploadItem) {
				iCount++;
			}
		}
		return iCount;
	}

	/**
	 * Return an array with counts of each status
	 * 
	 * @return
	 */
	protected int[] getStatusCounts(boolean selectedOnly) {
		// Slots 6, 7 and 8 hold the checked count, the compressible count and the compressible
		// byte sum. Every other slot is indexed directly by the status value.
		int[] counts = new int[9];
		Iterator iterator = null;
		UploadListItem u = null;

		iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			u = (UploadListItem) iterator.next();
			// When selectedOnly is set, items that are not loaded are skipped.
			if (selectedOnly
					&& (!selectedOnly || !u.isLoaded())) {
				continue;
			}
			if (!u.isFile()) {
				continue;
			}
			if (u instanceof ZipUploadItem) {
				continue;
			}
			if ((u.isEffectivelyChecked())) {
				counts[6]++;
				if (AppUtils.isCompressible(managerId,
						u.getFilename())
						&& !(u instanceof ZipUploadItem)
						&& (u instanceof UploadItem && !((UploadItem) u)
								.isInArchive())) {
					counts[7]++;
					// The byte sum is added into an int slot.
					counts[8] += u.getLength();
				}
			}
			counts[u.getStatus()]++;
		}
		return counts;
	}

	/**
	 * Return sum of lengths of files in status 2 or 5
	 */
	protected long sumCompletedLength() {
		long completedLength = 0;
		Iterator iterator = null;
		UploadListItem u = null;

		iterator = itemsById.values().iterator();
		while (iterator.hasNext()) {
			u = (UploadListItem) iterator.next();
			if (u.isFile()
					&& (u.getStatus() == 2 || u
							.getStatus() == 5)) {
				completedLength += u.getLength();
			}
		}
		return completedLength;
	}

	/**
	 * Same as sumCompletedLength, under the name the retry handler calls
	 */
	protected long sumActiveLength() {
		return sumCompletedLength();
	}

	/**
	 * Return the current node (last selected) - it can be a file node (depends
	 * on parameterm)
	 * 
	 * @param isFileOk -
	 *            set true if drop/add into files is wanted
	 * @return -
	 */
	protected FileTreeNode getDropTarget(boolean isFileOk) {
		return findDropTarget(isFileOk, false);
	}

	/**
	 * Find the current node - by drop point or by selected node
	 * 
	 * @param isFileOk -
	 *            set true if drop/add into files is wanted
	 * @param useDropPoint -
	 *            set true if drop point wanted to be used
	 * @return
	 */
	protected FileTreeNode findDropTarget(boolean isFileOk,
			boolean useDropPoint) {
		FileTreeNode target = null;
		if (useDropPoint && dropPoint != null) {
			// Reuse the node found for the first file of this drop.
			if (cachedDropNode != null) {
				return cachedDropNode;
			}
			if (tree.getPathForLocation(dropPoint.x, dropPoint.y) != null
					&& tree.getPathForLocation(dropPoint.x, dropPoint.y)
							.getLastPathComponent() instanceof FileTreeNode) {
				target = (FileTreeNode) tree.getPathForLocation(dropPoint.x,
						dropPoint.y).getLastPathComponent();
				// A node whose xml tag name is empty is not a drop target; the root is used for it
				// below.
				if (((UploadListItem) target.getUserObject()).getNode().getTagName() == ""
						|| ((UploadListItem) target.getUserObject())
								.getNode().getTagName()
								.equalsIgnoreCase("")) {
					target = null;
				}
				cachedDropNode = target;
			}

		} else {
			if (manager.getParamBool(
					"Upload.AddToRoot")) {
				target = getRootNode();
			} else if (tree == null || tree.getLastSelectedPathComponent() == null) {
				// no selection, so make root the
				// dropfolder
			} else
				target = (FileTreeNode) tree.getLastSelectedPathComponent();
		}
		if (target != null) {

			// A file node is kept as the target only when isFileOk is set. Otherwise a
			// non-container file item is replaced by its parent folder.
			if (isFileOk
					|| !(target.getUserObject() instanceof UploadListItem)) {

			} else if (((UploadListItem) target.getUserObject()).isFile()
					&& !((UploadListItem) target.getUserObject())
							.isContainer()) {
				target = (FileTreeNode) target.getParent();
				cachedDropNode = target;
			}
		} else {
			// With no usable node, everything goes to the root folder.
			target = getRootNode();
		}
		return target;
	}

	/**
	 * Search the root node (the tree root or its child marked as root folder)
	 * 
	 * @return
	 */
	protected FileTreeNode getRootNode() {
		FileTreeNode root = (FileTreeNode) treeModel.getRoot();
		// If several root children are flagged as root folders, the last one wins.
		for (int r = 0; r < root.getChildCount(); r++) {
			if (root.getChildAt(r) instanceof FileTreeNode
					&& ((FileTreeNode) root.getChildAt(r))
							.getUserObject() instanceof UploadListItem
					&& ((UploadListItem) ((FileTreeNode) root.getChildAt(r))
							.getUserObject()).getNode().isRootFolder()) {
				root = (FileTreeNode) root.getChildAt(r);
			}
		}
		return root;
	}

	/**
	 * Add dragged files to the selected node
	 * 
	 * @param fs -
	 *            list of dragged files
	 * @param p -
	 *            drop point
	 */
	protected void addDroppedFiles(File[] fs, Point p) {
		dropPoint = p;
		addFilesInternal(fs, true, false);
	}

	/**
	 * Add files to the selected node
	 * 
	 * @param fs -
	 *            list of dragged files
	 */
	protected void addFiles(File[] fs) {
		addFilesInternal(fs, false, false);
	}

	protected UploadListItem addFileItem(File[] fs) {
		return addFilesInternal(fs, false, true);
	}

	protected void setCancelled() {
		cancelled = true;
	}

	protected void clearCancelled() {
		cancelled = false;
	}

	/**
	 * Add files into tree
	 * 
	 * @param fs -
	 *            list of dragged files
	 * @param isDrop -
	 *            set true if files vere added by drag&drop operation
	 * @param returnFile -
	 *            return the first added item
	 */
	protected UploadListItem addFilesInternal(File[] fs, boolean isDrop,
			boolean returnFile) {
		// The single-file path keeps the list of items added by the current batch.
		if (!returnFile)
			addedItems.clear();
		// With a limit of one file and SingleFileRenew set, a new pick replaces the old list.
		// A value that is not a number counts as no limit.
		int maxFileCount = -1;
		try {
			maxFileCount = Integer.parseInt(manager
					.getParam("Upload.FileFilter.MaxFileCount"));
		} catch (NumberFormatException e) {
		}
		if (maxFileCount == 1
				&& manager
						.getParamBool("Upload.FileFilter.SingleFileRenew")) {
			removeAllFiles();
			clearItems();
		}

		boolean acceptFiles = (manager.getParam(
				"Upload.FileFilter.SelectionMode").equalsIgnoreCase(
				"FILES") || manager.getParam(
				"Upload.FileFilter.SelectionMode").equalsIgnoreCase(
				"FILES_AND_DIRS"));

		boolean acceptDirs = (manager.getParam(
				"Upload.FileFilter.SelectionMode").equalsIgnoreCase(
				"DIRS") || manager.getParam(
				"Upload.FileFilter.SelectionMode").equalsIgnoreCase(
				"FILES_AND_DIRS"));

		invalidFileCount = 0;
		invalidSizeCount = 0;
		invalidTotalSizeCount = 0;
		invalidTypeCount = 0;

		// The drop target is worked out once per batch and cached, so every file of one drop lands
		// in the same folder.
		cachedDropNode = null;

		File[] ds = (File[]) null;

		// Sorting folders first, then by name, gives a fixed insertion order regardless of how the files
		// were picked or dropped.
		Arrays.sort(fs, new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR, NameFileComparator.NAME_COMPARATOR));

		for (int fc = 0; fc < fs.length; fc++) {
			if (fs[fc] == null)
				continue;
			File f = fs[fc];
			boolean isDir = false;
			// Each file-system query goes through ActionTask in a privileged block, using the task
			// codes listed in the class comment.
			isDir = ((Boolean) AccessController
					.doPrivileged(new ActionTask(managerId,
							6, new Object[] { fs[fc] })))
					.booleanValue();
			// For a directory, the canonical file (task 110) is used for all further queries. The
			// displayed name is still taken from the original entry below.
			if (isDir) {
				f = (File) AccessController
						.doPrivileged(new ActionTask(managerId,
								110,
								new Object[] { fs[fc] }));
			}

			long length = ((Long) AccessController
					.doPrivileged(new ActionTask(managerId,
							9,
							new Object[] { f }))).longValue();

			// In the single-file path the entry is always treated as a file.
			boolean isFile = ((Boolean) AccessController
					.doPrivileged(new ActionTask(managerId,
							7, new Object[] { f })))
					.booleanValue() || returnFile;

			boolean isFolder = ((Boolean) AccessController
					.doPrivileged(new ActionTask(managerId,
							6, new Object[] { f })))
					.booleanValue();
			String name = "";
			if (isDir) {
				name = (String) AccessController
						.doPrivileged(new ActionTask(managerId,
								10,
								new Object[] { fs[fc] }));
			} else {
				name = (String) AccessController
						.doPrivileged(new ActionTask(managerId,
								10,
								new Object[] { f }));
			}
			String fsPath = (String) AccessController
					.doPrivileged(new ActionTask(managerId,
							11,
							new Object[] { f }));

			// A macOS resource-fork path is shown as "._" plus the base name.
			// "/x/a.txt/..namedfork/rsrc" becomes "._a.txt".
			if (fsPath.endsWith("/..namedfork/rsrc")) {
				String basePath = fsPath.replace("/..namedfork/rsrc", "");
				name = "._"
						+ basePath.substring(basePath.lastIndexOf("/") + 1);
			}

			// In the single-file path the filter and limit checks are bypassed.
			if (isFile && acceptFiles
					&& (isFileAccepted(length, f) || returnFile)) {
				UploadListItem u = addItem(name, "" + length, fsPath,
						null, "", "", "", findDropTarget(false,
								isDrop), false, "", returnFile, false);
				if (u != null && f instanceof CachedFile) {
					u.thumbChecked = ((CachedFile) f).checked;
					u.setIcon(((CachedFile) f).getCell().getSourceIcon());
					u.setRect(((CachedFile) f).rect);

					if (u.getCell() != null) {
						u.getCell().allowEdit = true;
						u.getCell().checkBox
								.setSelected(u.isEffectivelyChecked());
						u.getCell().setEditable(u.thumbChecked);
					}

					if (u.thumbChecked
							&& manager
									.getParamBool("Upload.Thumbnails.GenerateOnAdd")) {
						u.setThumbnailPath(AppUtils.createThumbnail(
								managerId, u));

						if (u.getThumbnailPath() != null && manager
								.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
							u
									.setLength((long) (u.getLength()
											+ (new File(
													u
															.getThumbnailPath()))
													.length()));
						} else if (u.getThumbnailPath() != null) {
							u
									.setLength((new File(
											u.getThumbnailPath()))
											.length());
						}
					}
				}
				// Only the first accepted file is added and returned; the rest of fs is ignored.
				if (returnFile) {
					return u;
				}
			}

			// A directory may be both skipped as a file and added as a folder, depending on the
			// selection mode.
			if (isFolder && acceptDirs) {
				Logger.debug("Add folder: " + f.getName());
				addFolder(f, isDrop);
			}

			if (cancelled)
				break;
		}

		if (isDrop) {
			cachedDropNode = null;
		}
		// The rejection counters were reset at the start of this batch, so the report covers only
		// this call.
		reportErrors();
		// The map is rebuilt from the tree after every batch, so its LinkedHashMap order always
		// follows tree order again. getItemAt, indexOfItem and removeItemAt index into that order,
		// so they stay consistent only after this rebuild.
		itemsById.clear();
		registerNodes(getRootNode());
		return null;

	}

	/**
	 * The recursive file tree creation code
	 * 
	 * @param f
	 * @param isDrop
	 */
	private void addFolder(File f, boolean isDrop) {

		addFolderContents(f, findDropTarget(false, isDrop),
				(DataNode) null);

		try {
			long expandLevel = manager
					.getParamLong("Common.ListArea.DefaultExpandLevel");
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (expandLevel >= 0) {
					if (((FileTreeNode) tree.getPathForRow(i)
							.getLastPathComponent()).getLevel() <= expandLevel)
						tree.expandRow(i);
				} else {
					tree.expandRow(i);
				}
			}
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}

		// The progress bar is shown once a total is known; a negative total keeps it hidden.
		if (!manager.getTotalProgress().isVisible()
				&& manager.progressInfo.getTotalSize() >= 0) {
			manager.getTotalProgress().setVisible(true);
		}

		try {
			itemsById.clear();
			registerNodes((FileTreeNode) treeModel.getRoot());
		} catch (Exception e) {
			Logger.debug(e.toString());
		}

	}

	/**
	 * Add all files and folders in the selected folder
	 */
	private boolean addFolderContents(File f, FileTreeNode selectedNode,
			DataNode parentNode) {

		FileTreeNode targetNode = null;
		DataNode parent = null;
		long emptyCount = 0;

		if (selectedNode == null)
			targetNode = getDropTarget(false);
		else
			targetNode = selectedNode;
		if (parentNode == null)
			parent = ((UploadListItem) selectedNode.getUserObject())
					.getNode();
		else
			parent = parentNode;

		File[] files = ((File[]) AccessController
				.doPrivileged(new ActionTask(managerId,
						5, new Object[] { f })));
		if (files != null && !cancelled) {
			Arrays.sort(files, new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR, NameFileComparator.NAME_COMPARATOR));

			// An empty directory is left out unless empty folders are allowed. false tells the
			// caller to count it as empty.
			if (files.length <= 0 && !manager.getParamBool("Common.AllowEmptyFolders"))
				return false;

			String currentDirName = (String) AccessController
					.doPrivileged(new ActionTask(managerId,
							10, new Object[] { f }));
			Object accessStub = null;
			String dirURL = (String) AccessController
					.doPrivileged(new ActionTask(managerId,
							11, new Object[] { f }));
			DataNode folderNode = addFolderNode(parent, currentDirName, dirURL);

			// addFolderNode hands back the parent when a folder of that name already exists. The
			// existing folder is then left as it is, and its contents are not merged.
			if (folderNode.equals(parent)) // if folder already exists
				return true;

			parent = folderNode;

			FileTreeNode created = createItemNode(targetNode, parent);
			UploadListItem folderItem = (UploadListItem) created.getUserObject();

			// Empty folder
			if (files.length == 0) {
				manager.getEventDispatcher().fireEvent(
						6,
						new Object[] { folderItem });
			}

			if (f instanceof CachedFile) {
				if (((CachedFile) f).getCell() != null) {
					boolean checkFiles = manager
							.getParamBool("Common.UploadMode")
							&& manager
									.getParamBool("Upload.AllowCheckFiles")
							|| !manager
									.getParamBool("Common.UploadMode")
							&& manager
									.getParamBool("Download.AllowCheckFiles");
					folderItem.setCell(new ThumbnailCell(managerId,
							((CachedFile) f).getCell().getSourceIcon(),
							folderItem.getFilename(), folderItem.thumbChecked,
							checkFiles, true));
				}
			}

			if (!cancelled) {
				for (int z = 0; z < files.length; z++) {
					if (files[z] == null)
						continue;

					boolean fileIsDir = ((Boolean) AccessController
							.doPrivileged(new ActionTask(managerId,
									6,
									new Object[] { files[z] })))
							.booleanValue();

					if (manager
							.getParamBool("Upload.FileFilter.IncludeSubDirectories")) {
						if (fileIsDir) {
							if (!addFolderContents(files[z], created, folderNode)) {
								emptyCount++;
							}
						}
					}
				}
			}
			// only empty folders, we must remove the folder
			if (emptyCount == files.length && !manager.getParamBool("Common.AllowEmptyFolders")) {
				(
						(UploadListItem) created
								.getUserObject()).getNode().remove();
				treeModel.removeNodeFromParent(created);
				return false;
			}

			// Files are added in a second pass after the subfolders, so inside a folder node the
			// subfolders come before the files.
			for (int z = 0; z < files.length; z++) {
				// continue rather than break, so once cancelled the rest of the entries are
				// skipped without reading them.
				if (cancelled)
					continue;

				long fileLength = ((Long) AccessController
						.doPrivileged(new ActionTask(managerId,
								9,
								new Object[] { files[z] }))).longValue();

				boolean fileIsFile = ((Boolean) AccessController
						.doPrivileged(new ActionTask(managerId,
								7, new Object[] { files[z] })))
						.booleanValue();

				if (fileIsFile && isFileAccepted(fileLength, files[z])) {

					String fileName = (String) AccessController
							.doPrivileged(new ActionTask(managerId,
									10,
									new Object[] { files[z] }));
					String filePath = (String) AccessController
							.doPrivileged(new ActionTask(managerId,
									11,
									new Object[] { files[z] }));

					Hashtable attributes = new Hashtable();
					if (!AppUtils.isWindows()) {
						// On other systems a backslash in a real file name is escaped as %5C,
						// because addItem splits names on backslashes into folders.
						fileName = fileName.replace("\\", "%5C");
					}
					attributes.put("name", fileName);
					attributes.put("length", String.valueOf(fileLength));
					attributes.put("id", "");
					attributes.put("uncompress", "");
					attributes.put("delete", "");
					DataNode fileNode = addFileNode(parent, filePath, null,
							attributes);

					// A duplicate name makes addFileNode return the parent, so no item is created.
					// Event 36 carries the item already registered under that path.
					if (parent.equals(fileNode)) // if file already exists
						manager.getEventDispatcher().fireEvent(
								36,
								new Object[] { findItemByUrl(filePath) });
					else {

						UploadListItem fileItem;
						if (manager
								.getParamBool("Common.UploadMode")) {
							fileItem = new UploadItem(managerId,
									fileNode);
						} else {
							fileItem = new DownloadItem(managerId,
									fileNode);
						}
						fileItem.start(true);

						if (manager
								.getParamBool("Upload.Thumbnails.GenerateOnAdd")
								&& manager
										.getParamBool("Common.UploadMode")
								&& manager
										.getParamBool("Upload.Thumbnails.Upload")) {
							if (AppUtils.isImageFile(filePath)) {
								fileItem
										.setThumbnailPath(AppUtils
												.createThumbnail(
														managerId,
														fileItem));
								if (fileItem.getThumbnailPath() != null && manager
										.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
									fileItem
											.setLength(fileLength
													+ (new File(
															fileItem
																	.getThumbnailPath()))
															.length());
								} else if (fileItem.getThumbnailPath() != null) {
									fileItem
											.setLength((new File(
													fileItem
															.getThumbnailPath()))
													.length());
								}
							}
						}

						FileTreeNode fileTreeNode = new FileTreeNode(fileItem);
						treeModel.insertNodeInto(fileTreeNode, created, created
								.getChildCount());

						manager.progressInfo
								.setTotalBytes((long) manager.progressInfo
										.getTotalSize()
										+ (long) fileItem.getLength());
						manager.progressInfo
								.setFilesCount(manager.progressInfo
										.getFilesCount() + 1);
						manager.progressInfo.selectedFilesCount++;
						if (fileItem != null
								&& files[z] instanceof CachedFile) {
							Logger.debug("we can use thumbnail class");
						}

						try {
							registerItem(fileItem);
						} catch (Exception e) {
							Logger.debug(e.toString());
						}

						Object addResult = manager.getEventDispatcher().fireEvent(
								6,
								new Object[] { fileItem });
						addedItems.add(fileItem.cloneToJavaScript());
						try {
							// If the listener for event 6 answers Boolean false, the new item is
							// removed again by its queue position. Any other answer, or null,
							// keeps it.
							if (addResult != null && !((Boolean) addResult).booleanValue()) {
								removeItemAt(fileItem
										.getQueuePosition());
							}
						} catch (Exception e) {
						}
						if (cancelled)
							break;
					}
				}
			}
			try {
				itemsById.clear();
				registerNodes((FileTreeNode) treeModel.getRoot());
			} catch (Exception e) {
				Logger.debug(e.toString());
			}
			return true;
		}
		return false;
	}

	/**
	 * Add the items of a serialized list
	 */
	public void addItemsFromList(ArrayList items) {
		Object o;
		for (int y = 0; y < items.size(); y++) {
			SerListItem sli = (SerListItem) items.get(y);
			String name = sli.path;
			if (name.startsWith("\\"))
				name = name.substring(1);

			addItemEntry(name, "" + (long) sli.length, sli.fileSystemPath, null,
					sli.id, "false", "false", false, "", false);
		}

		itemsById.clear();
		registerNodes(getRootNode());
		AppUtils.refreshNode(managerId, getRootNode());
	}

	/**
	 * Create a new node for the xml stuff and a related list item
	 */
	protected void addItemEntry(String name, String length, String url,
			String thumbnailUrl, String id, String uncompress, String delete,
			boolean isBoolean, String description, boolean zip) {
		// create the new node

		invalidFileCount = 0;
		invalidSizeCount = 0;
		invalidTotalSizeCount = 0;
		invalidTypeCount = 0;
		try {
			if (manager.getParamBool("Common.UploadMode")) {
				long l = Long.parseLong(length);
				// A negative length in upload mode is replaced by the size read from disk (task
				// 9).
				if (l < 0) {
					l = ((Long) AccessController
							.doPrivileged(new ActionTask(managerId,
									9,
									new Object[] { new File(url) })))
							.longValue();
					length = l + "";
				}
			}
		} catch (Exception e) {
		}

		// Download mode skips the limit checks; upload mode must pass the count, size and total
		// checks.
		if (!manager.getParam("Common.UploadMode").equalsIgnoreCase(
				"true")
				|| (manager.getParam("Common.UploadMode")
						.equalsIgnoreCase("true") && checkFile(Long
						.parseLong(length)))) {
			addItem(name, length, url, thumbnailUrl, id, uncompress,
					delete, null, isBoolean, description, false, zip);

		}

		reportErrors();
	}

	/**
	 * 
	 * @param parent
	 * @param name
	 * @return
	 */
	private DataNode findFolderByName(DataNode parent, String name) {
		String fullPath = name;
		DataNode p = parent;

		Iterator i = p.getChildren().iterator();
		while (i.hasNext()) {
			DataNode child = (DataNode) i.next();
			if (child.getTagName().equals("folder")) {
				if (child.getName().equals(fullPath)) {
					return child;
				}
			} else if (child.getTagName().equals("download")) {
				// The search goes into "download" elements, and their result replaces p for the
				// rest of the loop.
				p = findFolderByName(child, fullPath);
			}

		}

		return p;
	}

	/**
	 * Create a new node for the xml stuff
	 */
	private DataNode addFolderNode(DataNode parentXmlNode, String name,
			String folderURL) {
		// create the new node
		DataNode child = null;
		Hashtable hashtable = new Hashtable();
		if (!AppUtils.isWindows()) {
			// Same escaping as in addFolderContents, so a folder name with a backslash is not
			// split into nested folders.
			name = name.replace("\\", "%5C");
		}
		hashtable.put("name", name);

		try {

			// findFolderByName returns its parent when nothing matches. Any other result means the
			// folder already exists.
			if (!parentXmlNode.equals(findFolderByName(parentXmlNode, name)))
				return parentXmlNode;

			child = new DataNode(parentXmlNode, "folder", hashtable);
			// add to the xml document structure
			parentXmlNode.addChild(child);
			if (folderURL != null) {
				DataNode childUrl = new DataNode(child, "url", null);
				childUrl.setText(folderURL);
				child.addChild(childUrl);
			}

			return child;
		} catch (Exception e) {
			return parentXmlNode;
		}
	}

	/**
	 * Create a new node for the xml stuff
	 */
	private DataNode addFileNode(DataNode parentXmlNode, String name,
			String thumbnailUrl, Hashtable attributes) {
		// create the new node
		try {
			String fileName = (String) attributes.get("name");
			manager.setStatusText(name);

			Iterator i = parentXmlNode.getChildren().iterator();
			while (i.hasNext()) {
				DataNode sibling = (DataNode) i.next();
				// Duplicates are found by name among the direct children only.
				if (sibling.getTagName().equals("file")
						&& sibling.getName().equals(fileName))
					return parentXmlNode;
			}

			DataNode child = new DataNode(parentXmlNode, "file", attributes);
			// add to the xml document structure
			parentXmlNode.addChild(child);
			DataNode childUrl = new DataNode(child, "url", null);
			childUrl.setText(name);
			child.addChild(childUrl);
			DataNode thumbUrl = new DataNode(child, "thumbnailUrl", null);
			thumbUrl.setText(thumbnailUrl);
			child.addChild(thumbUrl);

			return child;

		} catch (Exception e) {
			Logger.debug("addXmlNodeFile: " + e.getMessage());
		} finally {
			// This runs on every outcome, even for a duplicate. Setting cancelled stops the add
			// loops that check the flag.
			if (!AppUtils.hasEnoughMemory()) {
				manager.showError(manager.getParam("ErrorMessage.OutOfMemory"),
						-1);
				cancelled = true;
			}
		}

		return parentXmlNode;
	}

	/**
	 * Check if the node is in the tree and create it in tree if needed
	 */
	private FileTreeNode insertOrGetNode(FileTreeNode parentNode,
			FileTreeNode node) {
		try {
			boolean found = false;
			// is the node a UploadItem and is in the tree
			for (int r = 0; r < parentNode.getChildCount(); r++) {
				// Nodes are matched by their string form, so two nodes with the same text count as
				// one.
				if (parentNode.getChildAt(r).toString().equals(node.toString())) {
					found = true;
					return (FileTreeNode) parentNode.getChildAt(r);
				}
			}
			// insert the node and otherwise
			if (!found) {
				treeModel.insertNodeInto(node, parentNode, parentNode
						.getChildCount());
				return node;
			}
		} catch (Exception e) {
		}
		return parentNode;
	}

	private FileTreeNode createItemNode(FileTreeNode parentNode,
			DataNode parentXmlNode) {
		UploadListItem u;
		try {

			if (manager.getParamBool("Common.UploadMode")) {
				u = new UploadItem(managerId, parentXmlNode);
			} else
				u = new DownloadItem(managerId, parentXmlNode);

			FileTreeNode node = new FileTreeNode(u);
			registerItem(u);
			return insertOrGetNode(parentNode, node);
		} catch (Exception e) {
			return parentNode;
		}
	}

	/**
	 * Create a new node for the xml stuff
	 */
	protected UploadListItem addItem(String name, String length, String url,
			String thumbnailUrl, String id, String uncompress, String delete,
			FileTreeNode parentTreeNode, boolean isBoolean, String description,
			boolean isZip, boolean registerFile) {

		UploadListItem u;
		findFolderByName(xmlRoot, null);
		Object stup = null;

		// this code searches in the names of what was written from the left side in the tree.
		TreePath tp = tree.getNextMatch(manager
				.getParamBool("Common.UploadMode") ? "upload" : "download", 0,
				Position.Bias.Forward);

		FileTreeNode parentNode;
		if (parentTreeNode == null)
			parentNode = getRootNode();
		else
			parentNode = parentTreeNode;

		DataNode parentXmlNode = ((UploadListItem) parentNode.getUserObject())
				.getNode();

		// Each backslash-separated segment of the name becomes a folder, created only if missing.
		// "a\b\c.txt" gives folders a and b with the file c.txt in b.
		while (name.indexOf("\\") >= 0) {
			String part = name.substring(0, name.indexOf("\\"));
			DataNode nodeFound = null;
			nodeFound = findFolderByName(parentXmlNode, part);
			if (parentXmlNode.equals(nodeFound)) {
				parentXmlNode = addFolderNode(parentXmlNode, part, null);
				parentNode = createItemNode(parentNode, parentXmlNode);
			} else {
				Logger.debug("folder " + part + " is found at " + nodeFound.getPath());
				parentXmlNode = nodeFound;
				Logger.debug(" path before getNextMatch  " + tp + " count of rows in tree "
						+ tree.getRowCount());
				parentNode = findNodeByXml(parentNode, nodeFound);

				parentXmlNode = ((UploadListItem) parentNode.getUserObject())
						.getNode();
			}
			name = name.substring(name.indexOf("\\") + 1);

		}

		Hashtable attributes = new Hashtable();
		if (manager.getParamBool("Common.UploadMode"))
			attributes.put("name", name.trim());
		else {
			try {
				attributes.put("name", URLDecoder
						.decode(name.trim(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				attributes.put("name", name.trim());
			}
		}
		attributes.put("length", length);
		attributes.put("id", id);
		attributes.put("uncompress", uncompress);
		attributes.put("delete", delete);
		attributes.put("description", description);

		DataNode fileNode = addFileNode(parentXmlNode, url, thumbnailUrl, attributes);

		// Duplicate file in this folder: event 36 reports the existing item and nothing is added.
		if (parentXmlNode.equals(fileNode)) {
			manager.getEventDispatcher().fireEvent(
					36,
					new Object[] { findItemByUrl(url) });
			return null;
		}
		if (manager.getParamBool("Common.UploadMode")) {
			if (!isZip) {
				u = new UploadItem(managerId, fileNode, id);
			} else {
				try {
					u = new ZipUploadItem(managerId, fileNode);
				} catch (FileNotFoundException e) {
					// The archive file cannot be created: its node is taken out again and no item
					// is added.
					Logger.debug(e.toString());
					fileNode.remove();
					return null;
				}
			}
		} else {
			u = new DownloadItem(managerId, fileNode);
		}
		u.start(true);

		if (manager.getParamBool("Upload.Thumbnails.GenerateOnAdd")
				&& manager.getParamBool("Common.UploadMode")
				&& manager.getParamBool("Upload.Thumbnails.Upload")) {
			if (AppUtils.isImageFile(url)) {
				u.setThumbnailPath(AppUtils.createThumbnail(managerId, u));
				if (u.getThumbnailPath() != null) {
					if (manager
							.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
						u.setLength(Long.parseLong(length)
								+ (new File(u.getThumbnailPath())).length());
					} else {
						u.setLength((new File(u.getThumbnailPath())).length());
					}
				}
			}
		}

		// Zip items get no tree node, but they are still registered and added to the totals below.
		if (!isZip) {
			FileTreeNode itemNode = new FileTreeNode(u);
			treeModel.insertNodeInto(itemNode, parentNode, parentNode
					.getChildCount());
		}

		// Totals grow by this item's length, which already includes or is replaced by the
		// thumbnail length set above.
		manager.progressInfo.setTotalBytes((long) (manager.progressInfo.getTotalSize()
				+ u.getLength()));
		manager.progressInfo.setFilesCount(manager.progressInfo.getFilesCount() + 1);
		manager.progressInfo.selectedFilesCount++;

		try {
			registerItem(u);
			// The full map rebuild runs only for the single-file path; the batch callers rebuild
			// once at the end instead.
			if (!isZip && registerFile) {
				itemsById.clear();
				registerNodes((FileTreeNode) treeModel.getRoot());
			}
		} catch (Exception e) {
			Logger.debug(e.toString());
		}

		Object addResult = manager.getEventDispatcher().fireEvent(6,
				new Object[] { u });
		addedItems.add(u.cloneToJavaScript());
		try {
			// As in addFolderContents: a Boolean false from the listener of event 6 takes the new
			// item out again.
			if (addResult != null && !((Boolean) addResult).booleanValue()) {
				removeItemAt(u.getQueuePosition());
			}
		} catch (Exception e) {
		}

		long expandLevel;
		try {
			expandLevel = manager
					.getParamLong("Common.ListArea.DefaultExpandLevel");
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (expandLevel >= 0) {
					if (((FileTreeNode) tree.getPathForRow(i)
							.getLastPathComponent()).getLevel() <= expandLevel)
						tree.expandRow(i);
				} else {
					tree.expandRow(i);
				}
			}
		} catch (Exception e) {
		}
		if (!manager.getTotalProgress().isVisible()
				&& manager.progressInfo.getTotalSize() >= 0) {
			manager.getTotalProgress().setVisible(true);
		}
		return u;
	}

	/**
	 * Register all item in the itemById array
	 */
	private void registerNodes(FileTreeNode node) {
		registerItem((UploadListItem) node.getUserObject());
		for (int i = 0; i < node.getChildCount(); i++) {
			FileTreeNode child = (FileTreeNode) node.getChildAt(i);
			if (child.getChildCount() > 0) {
				registerNodes(child);
			}
			registerItem((UploadListItem) child.getUserObject());
		}
		// again once its children are in the map, so a start folder's totals count them
		registerItem((UploadListItem) node.getUserObject());
		Logger.debug("regenerate diArr called " + itemsById.size());
	}

	/**
	 * Register item. Sets the length for "folder" items.
	 */
	private void registerItem(UploadListItem ui) {
		// An item that is not a file is treated as a folder here. Its length becomes the sum of
		// its files and fileCount becomes that count. The queued flag is set only the first
		// time the folder is registered, and is true only when it has no children.
		if (!ui.isFile() && !(ui instanceof ZipUploadItem)) {
			ui.setLength(sumLength(ui));
			ui.fileCount = countFiles(ui);
			if (!itemsById.containsValue(ui)) {
				ui.setQueued(ui.getItemCount() == 0);
				itemsById.put(ui.getId(), ui);
			}
		} else {
			itemsById.put(ui.getId(), ui);
		}
	}

	/**
	 * Check max files count, max file size and max total size
	 * 
	 * @param length
	 *            file size
	 * @return false if file is not accepted
	 */
	private boolean checkFile(long length) {
		// The checks run in this order and stop at the first failure, so each rejected file raises
		// only one counter.
		if (!checkFileCount())
			return false;
		if (!checkFileSize(length))
			return false;
		if (!checkTotalSize(length))
			return false;

		return true;
	}

	/**
	 * Return true if the node is one of the selected nodes
	 */
	protected boolean isNodeSelected(FileTreeNode node) {
		if (selectedNodes != null && selectedNodes.length >= 1) {
			for (int z = selectedNodes.length - 1; z >= 0; z--) {
				if (selectedNodes.length >= z && selectedNodes[z] != null
						&& selectedNodes[z].equals(node))
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Set nodes to be selected
	 */
	protected void setSelectedNodes(final FileTreeNode[] fn) {
		selectedNodes = fn;
		applyToSelectedNodes(true);
	}

	/**
	 * Set selected tree items as selected nodes to be selected
	 */
	protected void captureSelection() {
		// The array keeps the same index as the selection path. Skipped paths leave null entries.
		selectedNodes = new FileTreeNode[tree.getSelectionPaths() != null ? tree.getSelectionPaths().length : 0];
		if (tree.getSelectionPaths() != null
				&& tree.getSelectionPaths().length >= 1) {
			for (int z = tree.getSelectionPaths().length - 1; z >= 0; z--) {
				if (tree.getSelectionPaths().length < z
						|| tree.getSelectionPaths()[z] == null
						|| tree.getSelectionPaths()[z]
								.getLastPathComponent() == null)
					continue;
				selectedNodes[z] = (FileTreeNode) tree.getSelectionPaths()[z]
						.getLastPathComponent();
			}
		}

		applyToSelectedNodes(true);
	}

	protected void applyToSelected(boolean checked) {
		if (tree.getSelectionPaths() != null
				&& tree.getSelectionPaths().length >= 1) {
			for (int z = tree.getSelectionPaths().length - 1; z >= 0; z--) {
				if (tree.getSelectionPaths().length < z
						|| tree.getSelectionPaths()[z] == null
						|| tree.getSelectionPaths()[z]
								.getLastPathComponent() == null)
					continue;
				FileTreeNode fn = (FileTreeNode) tree.getSelectionPaths()[z]
						.getLastPathComponent();
				fn.applyCheckState(managerId, checked, true);
			}
		}
	}

	/**
	 * Set selected items or all items in the selected nodes to be selected
	 * 
	 * @param setSelected -
	 *            set selected or reset selection
	 */
	private void applyToSelectedNodes(boolean setSelected) {
		if (selectedNodes != null && selectedNodes.length >= 1) {
			for (int z = selectedNodes.length - 1; z >= 0; z--) {
				if (selectedNodes.length < z || selectedNodes[z] == null
						|| selectedNodes[z] == null)
					continue;
				// A file item is marked loaded itself; for a folder, all of its leaf items are
				// marked.
				if (((UploadListItem) selectedNodes[z].getUserObject())
						.isFile()) {
					((UploadListItem) selectedNodes[z].getUserObject())
							.setLoaded(setSelected);
				} else {
					applyToChildren(selectedNodes[z], setSelected);
				}
			}
		}
	}

	/**
	 * Select / remove selection from the children items of a selected node
	 * 
	 * @param fn -
	 *            selected node
	 */
	protected void applyToChildren(FileTreeNode fn, boolean select) {
		FileTreeNode child;
		for (int z = 0; z < fn.getChildCount(); z++) {
			child = (FileTreeNode) fn.getChildAt(z);
			// Only leaves are changed; nodes with children are walked through.
			if (child.getChildCount() > 0) {
				applyToChildren(child, select);
			} else {
				((UploadListItem) child.getUserObject()).setLoaded(select);
			}
		}
	}

	/**
	 * Clear the current selection
	 */
	protected void clearSelection() {
		applyToSelectedNodes(false);
		selectedNodes = null;
	}

	/**
	 * 
	 * @param doFullRefresh
	 */
	protected void removeSelected(boolean doFullRefresh) {
		FileTreeNode fn;
		if (tree.getSelectionPaths() != null
				&& tree.getSelectionPaths().length > 0) {
			for (int z = tree.getSelectionPaths().length - 1; z >= 0; z--) {
				if (tree.getSelectionPaths() == null
						|| tree.getSelectionPaths().length <= z
						|| tree.getSelectionPaths()[z] == null
						|| tree.getSelectionPaths()[z]
								.getLastPathComponent() == null)
					continue;
				fn = (FileTreeNode) tree.getSelectionPaths()[z]
						.getLastPathComponent();
				// Only the entry at index 0, which is handled last, gets the full refresh.
				if (z != 0)
					removeNode(fn, false);
				else
					removeNode(fn, doFullRefresh);
			}
		} else
			removeNode(null, doFullRefresh);
	}

	/**
	 * Remove the specified node and its children
	 * 
	 * @param fn
	 *            node to be removed
	 * @param doFullRefresh
	 *            set true if full update is wanted
	 */
	protected void removeNode(FileTreeNode fn, boolean doFullRefresh) {
		// With no node given, the current target is removed, and a file node is allowed.
		if (fn == null) {
			fn = getDropTarget(true);
		}

		FileTreeNode parent = (FileTreeNode) fn.getParent();
		FileTreeNode child = null;

		try {
			// The neighbour to select afterwards is picked before the node is removed: the next
			// sibling, or else the previous one.
			if (parent != null)
				child = ((FileTreeNode) ((parent.getChildAfter(fn) != null) ? parent
						.getChildAfter(fn)
						: parent.getChildBefore(fn)));
			else
				child = null;
		} catch (Exception e) {
			child = null;
		}
		if (fn.getChildCount() > 0) {
			// Children are removed from the last one back, so the remaining indices stay valid.
			for (int u = fn.getChildCount() - 1; u >= 0; u--) {
				removeNode((FileTreeNode) fn.getChildAt(u), false);
			}
			if (parent != null && parent.getUserObject() != null) {
				UploadListItem ui = (UploadListItem) parent.getUserObject();
				ui.setLength(sumLength(ui));
				ui.fileCount = countFiles(ui);
			}
			itemsById.clear();
			registerNodes((FileTreeNode) treeModel.getRoot());
			removeItemNode(fn);
		} else if (fn.getUserObject() instanceof UploadListItem) {
			if (((UploadListItem) fn.getUserObject()).isFile()) {
				removeItem((UploadListItem) fn.getUserObject());
			} else {
				removeItemNode(fn);
			}
		}

		if (doFullRefresh) {
			if (child == null)
				child = parent;
			if (parent != null
					&& getChildItems(parent) != null
					&& getChildItems(parent).length > 0) {
				if (!parent.isRoot()) {
					// refresh the actualy parents node before
					AppUtils.refreshNode(managerId,
							parent);
					// select the node after this node
					selectNode(child, "tree");
				} else {
					// refresh the removed node
					AppUtils.refreshNode(managerId, fn);
					// select the removed node
					selectNode(fn, "tree");
				}
			} else {
				// refresh the root node
				AppUtils.refreshNode(managerId, getRootNode());
				// select the root node
				selectNode(getRootNode(), "tree");

			}
		}
	}

	/**
	 * Remove all items
	 */
	protected void clearItems() {
		removeNode((FileTreeNode) treeModel.getRoot(), false);
		FileTreeNode selectedNode = getDropTarget(true);
		if (selectedNode != null
				&& selectedNode.getUserObject() instanceof UploadListItem
				&& manager.getList() != null) {
			AppUtils.refreshNode(managerId, selectedNode);
			if (manager.getActiveTabIndex() != 0) {
				AppUtils
						.refreshNode(managerId,
								getDropTarget(false));
			}
		}
		manager.getEventDispatcher().fireEvent(51, new Object[] {});
	}

	/**
	 * Remove the item at the specified position
	 * 
	 * @param pos -
	 *            position
	 */
	protected void removeItemAt(int pos) {
		ArrayList itemList = getItemList();
		if (itemList.size() > pos && itemList.get(pos) != null)
			removeItem((UploadListItem) itemList.get(pos));
	}

	/**
	 * Remove the item with the specified id
	 * 
	 * @param id -
	 *            item id
	 * 
	 */
	protected void removeItemById(String id) {
		removeItem((UploadListItem) itemsById.get(id));

	}

	/**
	 * Remove the item found by its parent path and file name
	 * 
	 * @param name -
	 *            parent path and file name
	 */
	protected void removeItemByName(String name) {
		UploadListItem ui = findItemByName(name);
		if (ui != null)
			removeItemAt(ui.getQueuePosition());
	}

	/**
	 * Remove the specified item
	 * 
	 * @param ui -
	 *            listItem to be removed
	 */
	protected void removeItem(UploadListItem ui) {
		// A finished item in status 2 or 5 gives its bytes back from the bytes-read total.
		if (ui.getStatus() == 2
				|| ui.getStatus() == 5) {
			manager.progressInfo
					.setBytesRead((long) (manager.progressInfo
							.getBytesRead()
							- ui.getLength()));
		}
		boolean inArchive = ui instanceof UploadItem
				&& ((UploadItem) ui).isInArchive();
		// An item inside an archive also removes the archive item it belongs to.
		if (inArchive) {
			removeItemById(((UploadItem) ui).getArchiveId());
		}
		ui.dispose();
		// Event 7 is fired before the item leaves the map and the tree.
		manager.getEventDispatcher().fireEvent(7, new Object[] { ui });
		itemsById.remove(ui.getId());
		// remove also node from xml
		ui.getNode().remove();
		// find the treenode that belong to this item
		FileTreeNode fn = findNodeByItem(null, ui);
		if (fn != null) {
			FileTreeNode parent = (FileTreeNode) fn.getParent();
			treeModel.removeNodeFromParent(fn);
			removeEmptyFolder(parent);
			if (parent.getUserObject() != null) {
				UploadListItem parentItem = (UploadListItem) parent.getUserObject();
				parentItem.setLength(sumLength(parentItem));
				parentItem.fileCount = countFiles(parentItem);
			}
		}
		// In download mode with a known total, only the file count drops and the total stays.
		// Otherwise the total is computed again.
		if (!manager.getParamBool("Common.UploadMode")
				&& (manager.getParamBool("Common.UploadMode")
						|| !manager.getParam("Download.TotalLength").equals(
								AppUtils.MISSING_PARAM)
						|| xmlRoot.getRoot().getAttributes().get(
								"Download.TotalLength") != null
						&& !((String) xmlRoot.getRoot().getAttributes().get(
								"Download.TotalLength")).toString().equals(""))) {
			if (!(ui instanceof ZipUploadItem)) {
				manager.progressInfo.setFilesCount(manager.progressInfo
						.getFilesCount() - 1);
			}
		} else
			manager.progressInfo.setTotalBytes(calcTotalSize(false, null, false));
	}

	/**
	 * Remove all files but preserve all folders
	 */
	protected void removeAllFiles() {
		Iterator iterator = itemsById.values().iterator();
		ArrayList ids = new ArrayList();
		while (iterator.hasNext()) {
			UploadListItem ui = (UploadListItem) iterator.next();
			if (!ui.isContainer())
				ids.add(ui.getId());
		}

		for (int i = 0; i < ids.size(); i++) {
			if (itemsById.containsKey(ids.get(i)))
				removeItemById((String) ids.get(i));
		}
	}

	/**
	 * Remove compressed zip files.
	 */
	protected void removeZipItems() {
		Iterator iterator = itemsById.values().iterator();
		// Ids are collected first, so the map is not changed while its values are being iterated.
		ArrayList ids = new ArrayList();
		while (iterator.hasNext()) {
			UploadListItem ui = (UploadListItem) iterator.next();
			if (ui instanceof ZipUploadItem && !ui.isContainer()
					&& ui.getStatus() == 2) {
				ids.add(ui.getId());
			}
		}

		for (int i = 0; i < ids.size(); i++) {
			removeItemById((String) ids.get(i));
		}
	}

	/**
	 * Remove the given folder if empty (and if parameter allows it and will do
	 * recursive for the parent folder if it is empty too)
	 * 
	 * @param fn
	 *            to be removed
	 */
	private void removeEmptyFolder(FileTreeNode fn) {
		// Empty folders are removed only when they are not allowed, walking up while each parent
		// becomes empty. It stops at the "download" element or at a node with no parent.
		if (!manager.getParamBool("Common.AllowEmptyFolders")) {
			if (fn.getChildCount() == 0
					&& !((UploadListItem) fn.getUserObject()).getNode().getTagName()
							.equals("download")
					&& !((UploadListItem) fn.getUserObject()).isFile()) {
				FileTreeNode parent = ((FileTreeNode) fn.getParent());
				if (parent != null) {
					// remove also node from xml
					((UploadListItem) fn.getUserObject()).getNode().remove();
					// remove also node from jtree
					treeModel.removeNodeFromParent(fn);
					itemsById.remove(((UploadListItem) fn.getUserObject())
							.getId());
					// call recursion with parent
					removeEmptyFolder(parent);
				}
			}
		}
	}

	/**
	 * Remove the node of a folder item
	 * 
	 * @param fn
	 */
	private void removeItemNode(FileTreeNode fn) {
		// remove also node from xml
		FileTreeNode parent = (FileTreeNode) fn.getParent();
		// The "download" element and parentless nodes are never removed.
		if (parent != null
				&& !((UploadListItem) fn.getUserObject()).getNode().getTagName()
						.equals("download")) {
			((UploadListItem) fn.getUserObject()).getNode().remove();
			itemsById.remove(((UploadListItem) fn.getUserObject()).getId());
			// remove also node from jtree
			treeModel.removeNodeFromParent(fn);
			// call recursion with parent
			removeEmptyFolder(parent);
		}
	}

	/**
	 * Remove all empty folders below the given node (root if null)
	 */
	private void removeEmptyFolders(FileTreeNode startNode) {
		FileTreeNode fn;
		FileTreeNode child;

		if (!manager.getParamBool("Common.AllowEmptyFolders")) {
			if (startNode == null) {
				fn = (FileTreeNode) treeModel.getRoot();

			} else
				fn = startNode;

			if (fn.getChildCount() == 0)
				return;
			// Walked from the last child back, so removals do not shift the indices still to
			// visit.
			for (int z = fn.getChildCount() - 1; z >= 0; z--) {
				if ((child = (FileTreeNode) fn.getChildAt(z)).getChildCount() != 0)
					removeEmptyFolders(child);
				else if (((UploadListItem) child.getUserObject()).getNode().getTagName()
						.equals("folder")) {
					removeEmptyFolder(child);
				}
			}
		}
	}

	/**
	 * Find the tree node holding the given item
	 * 
	 * @param startNode -
	 *            node to be searched in (root node if null)
	 * @param ui -
	 *            the item to be found
	 * @return
	 */
	protected FileTreeNode findNodeByItem(FileTreeNode startNode, UploadListItem ui) {
		if (startNode == null) {
			startNode = getRootNode();
		}

		if (ui == null)
			return null;

		if (ui.equals(startNode.getUserObject())) {
			return startNode;

		}
		FileTreeNode child;
		for (int u = 0; u < startNode.getChildCount(); u++) {
			child = (FileTreeNode) startNode.getChildAt(u);
			if (child.getChildCount() > 0) {
				FileTreeNode found = null;
				found = findNodeByItem(child, ui);

				if (found != null)
					return found;
			}

			if (((UploadListItem) child.getUserObject()).equals(ui)) {

				return child;
			}
		}

		return null;

	}

	/**
	 * 
	 * @param startNode
	 * @param xn
	 * @return
	 */
	protected FileTreeNode findNodeByXml(FileTreeNode startNode, DataNode xn) {
		if (startNode == null) {
			startNode = getRootNode();
		}

		if (xn == null)
			return null;

		if (xn.equals(((UploadListItem) startNode.getUserObject()).getNode())) {
			return startNode;

		}
		FileTreeNode child;
		for (int u = 0; u < startNode.getChildCount(); u++) {
			child = (FileTreeNode) startNode.getChildAt(u);
			if (child.getChildCount() > 0) {
				FileTreeNode found = null;
				found = findNodeByXml(child, xn);

				if (found != null)
					return found;
			}

			if (((UploadListItem) child.getUserObject()).getNode()
					.equals(xn)) {

				return child;
			}
		}

		return null;

	}

	/**
	 * Return the view type
	 */
	protected String getViewName() {
		return viewName;
	}

	/**
	 * Select the item in the given view
	 * 
	 * @param item -
	 *            item to be selected
	 * @param view -
	 *            view type
	 */
	protected void selectItem(UploadListItem item, String view) {
		selectItemNode(item, view, false);
	}

	/**
	 * Select the item + scoll to it
	 * 
	 * @param item
	 * @param view
	 * @param scroll
	 */
	protected void selectItemNode(UploadListItem item, String view,
			boolean scroll) {

		// select the target node
		FileTreeNode cNode = findNodeByItem(getRootNode(), item);
		if (cNode == null || cNode.getPath() == null)
			return;

		viewName = view;
		// not already selected -> select it
		if (!tree.isPathSelected(new TreePath(cNode.getPath()))) {
			tree.setSelectionPath(new TreePath(cNode
					.getPath()));
			if (scroll)
				tree.scrollPathToVisible(new TreePath(cNode
						.getPath()));
		}
	}

	/**
	 * Select a node
	 * 
	 * @param fn
	 * @param view
	 */
	protected void selectNode(FileTreeNode fn, String view) {
		if (fn == null || fn.getPath() == null)
			return;
		viewName = view;
		tree.setSelectionPath(new TreePath(fn.getPath()));
	}

	/**
	 * Refresh the colors or the panel UI of the items
	 */
	protected void refreshItems(FileTreeNode startNode, String operation) {
		if (treeModel != null) {
			FileTreeNode fn;
			FileTreeNode child;

			if (startNode == null) {
				fn = getRootNode();

			} else
				fn = startNode;

			for (int z = 0; z < fn.getChildCount(); z++) {
				if ((child = (FileTreeNode) fn.getChildAt(z)).getChildCount() > 0) {
					refreshItems(child, operation);
				}
				UploadListItem ui = (UploadListItem) child.getUserObject();
				if (ui != null && ui.getPanel() != null) {

					if (operation.equals("COLORS")) {
						ui.getPanel().updateColors(ui.isHighlighted(),
								ui.isFile());
					}
					if (operation.equals("PANELUI")) {
						ui.getPanel().updatePanelUI();
					}
				}

				manager.redrawItemView(child);
			}

		}
	}

	/**
	 * Check total size of all files - include the current file
	 * 
	 * @param size -
	 *            size of current file
	 * @return - false if will be > than max total size
	 */
	private boolean checkTotalSize(long size) {
		long maxTotal = -1;

		try {
			maxTotal = Long.parseLong(manager
					.getParam("Upload.FileFilter.MaxFileTotalSize"));

		} catch (NumberFormatException e) {
			Logger
					.debug("Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: "
							+ e.getMessage());
		}

		// A missing or unparsable limit leaves -1, and any limit <= 0 means no limit.
		if (maxTotal <= 0) {
			return true;
		}

		// The running total plus the new file must stay within the limit. With a limit of 100, 90
		// listed and a 20-byte file, 110 > 100 rejects it.
		if ((manager.progressInfo.getTotalSize() + size) > maxTotal) {
			invalidTotalSizeCount++;
			return false;
		}
		return true;
	}

	/**
	 * Check max count of all files
	 * 
	 * @return
	 */
	private boolean checkFileCount() {
		int maxCount = -1;

		try {
			maxCount = Integer.parseInt(manager
					.getParam("Upload.FileFilter.MaxFileCount"));

		} catch (NumberFormatException e) {
			Logger
					.debug("Can't parse Upload.FileFilter.MaxFileCount parameter: "
							+ e.getMessage());
		}

		// A missing, unparsable or non-positive limit means no limit.
		if (maxCount <= 0) {
			return true;
		}

		// The new file counts too. With a limit of 5 and 5 files already listed, the sixth is
		// rejected.
		if (manager.progressInfo.getFilesCount() + 1 > maxCount) {
			invalidFileCount++;
			return false;
		}
		return true;
	}

	/**
	 * Check the maximum file size
	 * 
	 * @param size -
	 *            size of the current file (or folder)
	 * @return - true if size is accepted
	 */
	private boolean checkFileSize(long size) {
		long maxSize = -1;

		try {
			maxSize = Long.parseLong(manager
					.getParam("Upload.FileFilter.MaxFileSize"));

		} catch (NumberFormatException e) {
			Logger
					.debug("Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: "
							+ e.getMessage());
		}

		// A missing, unparsable or non-positive limit means no limit.
		if (maxSize <= 0)
			return true;

		if ((size > maxSize)) {
			invalidSizeCount++;
			return false;
		}
		return true;
	}

	/**
	 * Check the file filter
	 * 
	 * @param size -
	 *            size of the current file (or folder)
	 * @param f -
	 *            the file to be checked
	 * @return true if the file is filter accepted either by local filter or by
	 *         parameter filter
	 */
	private boolean isFileAccepted(long size, File f) {
		// A custom filter, when set, takes the place of the chooser's filter.
		if ((manager.getHeaderPanel().fileFilter == null && manager
				.getHeaderPanel().browseDialog
				.getFileFilter().accept(f))
				|| (manager.getHeaderPanel().fileFilter != null && manager
						.getHeaderPanel().fileFilter.accept(f))) {

			boolean accepted = checkFile(size);
			Logger.debug(" File " + f + " accepted (size, totalsize, count) ?  " + accepted);
			Logger.debug("countInvalidFiles_Size: " + invalidSizeCount
					+ " countInvalidFiles_Count: " + invalidFileCount
					+ " countInvalidFiles_TotalSize:" + invalidTotalSizeCount);

			return accepted;
		} else {
			int reason = -1;
			if ((manager.getHeaderPanel().fileFilter == null && !manager
					.getHeaderPanel().browseDialog
					.getFileFilter().accept(f))) {
				reason = ((FileExtensionFilter) manager.getHeaderPanel().browseDialog
						.getFileFilter()).classify(f);
			}

			if (manager.getHeaderPanel().fileFilter != null
					&& !manager.getHeaderPanel().fileFilter
							.accept(f))
				reason = manager.getHeaderPanel().fileFilter.classify(f);

			Logger.debug(" File " + f + " is not accepted with reason  " + reason);

			// Reason 0 counts as a size rejection and 1 as a type rejection. Other reasons are not
			// counted or reported.
			switch (reason) {
				case 0 :
					invalidSizeCount++;
					break;

				case 1 :
					invalidTypeCount++;
					break;

			}

			return false;
		}

	}

	/**
	 * Report the errors to user
	 */
	private void reportErrors() {
		long max = -1;
		String message = "";
		// The messages for each kind of rejection are joined in this order into one dialog.
		if (invalidTotalSizeCount > 0) {

			try {
				max = Long.parseLong(manager
						.getParam("Upload.FileFilter.MaxFileTotalSize"));
			} catch (NumberFormatException e) {
				max = -1;
			}
			message = AppUtils.replace(AppUtils.replace(manager
					.getParam("ErrorMessage.TotalFileSizeExceeded"),
					"#MAXFILESIZETOTAL#", AppUtils.formatSize(managerId,
							max)), "#COUNTINVALIDFILES#", String.valueOf("" + invalidTotalSizeCount));

		}

		if (invalidSizeCount > 0) {

			try {
				max = Long.parseLong(manager
						.getParam("Upload.FileFilter.MaxFileSize"));
			} catch (NumberFormatException e) {
				max = -1;
			}
			message += AppUtils.replace(AppUtils
					.replace(
							manager
									.getParam("ErrorMessage.FileSizeExceeded"),
							"#MAXFILESIZE#", AppUtils.formatSize(
									managerId, max)), "#COUNTINVALIDFILES#", String
					.valueOf(invalidSizeCount));

		}
		if (invalidFileCount > 0) {
			message += AppUtils.replace(AppUtils
					.replace(
							manager
									.getParam("ErrorMessage.TotalFileCountExceeded"),
							"#MAXFILECOUNT#", manager
									.getParam("Upload.FileFilter.MaxFileCount")),
					"#COUNTINVALIDFILES#", String
							.valueOf(invalidFileCount));
		}

		if (invalidTypeCount > 0) {
			message += AppUtils.replace(AppUtils.replace(AppUtils
					.replace(
							manager
									.getParam("ErrorMessage.WrongFileType"),
							"#FILETYPES#", manager
									.getParam("Upload.FileFilter.Types")),
					"#COUNTINVALIDFILES#", String
							.valueOf(invalidTypeCount)), "#IGNORETYPES#",
					manager
							.getParam("Upload.FileFilter.IgnoreTypes"));

		}

		if (invalidFileCount > 0 || invalidSizeCount > 0
				|| invalidTotalSizeCount > 0 || invalidTypeCount > 0) {
			manager.showError(message, -1);
			// Folders created for files that were then rejected are cleaned up.
			removeEmptyFolders(null);
		}
	}
}
