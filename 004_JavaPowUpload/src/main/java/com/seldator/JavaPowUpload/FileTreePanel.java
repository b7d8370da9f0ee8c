/*
 * Shows the upload or download list as a checkbox JTree and keeps three views of it in step: a
 * FileNode data model, a DefaultTreeModel of CheckTreeNode nodes wrapping UploadItem or
 * DownloadItem objects, and a flat items list whose positions match each item's getIndex().
 * loadData must run first, because it fetches the Manager, parses XML built from page parameters
 * or fetched from Download.DataURL, and calls buildTree, which creates the treeModel, items and
 * tree that every other method uses. Adding files walks local files through privileged Manager
 * actions, applies type, count, size and total-size limits, inserts FileNode and tree nodes, then
 * rebuilds items and updates the Manager's progressInfo counters. Removal runs the reverse path:
 * it reindexes items, prunes empty folders and recomputes totals, and rejected additions are
 * reported together in one error message.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.io.ContentStream;
import com.seldator.JavaPowUpload.xml.FileNode;
import com.seldator.JavaPowUpload.xml.XmlHandler;
import com.seldator.JavaPowUpload.dnd.DragAndDropSupport;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** Class FileTreePanel handles the files to be uploaded.
 *
 */
public final class FileTreePanel extends JScrollPane {

	private static final long serialVersionUID = 3258128063895123251L;

	/** Tree of UploadListItem class items.*/
	private DefaultTreeModel treeModel;
	
	/** Swing JTree with treeModel TreeModel.*/
	JTree tree;

	/** true if a download tree has been loaded. */
	private boolean loaded;
	
	/** Data Model of downloads.*/
	private FileNode dataModel;

	/** ArrayList of items for easier handling of uploads. */
	private ArrayList items;
	
	/** Number of files rejected due to their size.*/
	private int sizeRejectCount = 0;
	
	/** Number of files rejected due to combined size.*/
	private int totalSizeRejectCount = 0;
	
	/** Number of files rejected due to the file count limit.*/
	private int countRejectCount = 0;
	
	/** Number of files rejected due to file type mismatch.*/
	private int typeRejectCount = 0;
	
	/** Count of node files. */
	private int fileCount = 0;

	/** DropPoint coordinates.*/
	Point dropPoint = null;
	
	/** last dropped node*/
	private CheckTreeNode cachedTarget = null;
	
	/** last selected nodes*/
	private CheckTreeNode[] selectedNodes = null;
	
	/** Manager instance identifier.*/
	String instanceName;
	
	/** Manager class.*/
	Manager manager;
	
	/** Selected item view mode */
	private String viewType = "tree";
	
	/** Adding files cancelled flag */
	private boolean cancelled = false;
    
	/** Loads a tree structure of uploads.
	 *  @param instance - id of the instance
	 */
	protected FileTreePanel(String instance) {
		// The scroll pane starts with no view; buildTree later installs the JTree with
		// setViewportView.
		super();
		// Only the instance name is kept here; manager, treeModel, items and tree stay null until
		// loadData runs, so the other methods must not be called before it.
		instanceName = instance;
		loaded = false;
	}

	/** Get treeModel DefaultTreeModel.
     * @return DefaultTreeModel - TreeModel
     */
    protected final DefaultTreeModel getTreeModel() {
        // Null until buildTree has run.
        return this.treeModel;
    }
    
	/** Get tree JTree.
     * @return JTree of nodes
     */
    protected final JTree getTree() {
        // Stays null until loadData has built the tree.
        return tree;
    }
	
	/** Loads Data model to the tree.
	 *
	 */
	protected final void loadData() {
	    // The flag is set before any parsing, so isLoaded() returns true even when loading the
	    // data later fails.
	    loaded = true;
		SAXParserFactory saxFactory;
		// The Manager is looked up by instance name each time loadData runs and is kept in the
		// shared field for all later methods.
		manager = Manager.getInstance(instanceName);        
		String dataURL = manager.getParam("Download.DataURL");

		// This test only chooses the log message; the same Folder_0/File_0 test is repeated below
		// to pick the data source.
		if (manager.getParam("Folder_0").equals(AppUtils.UNSET) && manager.getParam("File_0").equals(AppUtils.UNSET)) {
			DebugLog.log("init() loading data from "+ dataURL);
		} else {
			DebugLog.log("init() loading data from html page parameters.");
		}

		try {			
			saxFactory = SAXParserFactory.newInstance();
			saxFactory.setValidating(false);
			// External general and parameter entities are switched off where the parser supports
			// those SAX features; a parser that rejects them throws, and that is ignored so that
			// parsing still proceeds.
			try {
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
			SAXParser parser = saxFactory.newSAXParser();
			ByteArrayInputStream xmlDocument = null;
			// A fresh root FileNode with no parent, type or attributes replaces any earlier model,
			// and the single XmlHandler built on it is used for every parse below, so all sources
			// feed the same model.
			dataModel = new FileNode(null, null, null);
			XmlHandler handler = new XmlHandler(dataModel);

			URL url;
			// Page parameters take precedence: when Folder_0 or File_0 is set, the XML is
			// generated from them by buildXmlStream and parsed first.
			if (!manager.getParam("Folder_0").equals(AppUtils.UNSET) || !manager.getParam("File_0").equals(AppUtils.UNSET)) {
		    	if((xmlDocument = buildXmlStream(false)) != null) {
					parser.parse(xmlDocument, handler);
				} else {
					DebugLog.log("Failed load data from html page parameters. Try to load from" + dataURL);
				}
			}

			// Falls back to Download.DataURL when no folder or file parameter is given, or when
			// the parameter XML could not be built and xmlDocument is still null.
			if (manager.getParam("Folder_0").equals(AppUtils.UNSET) && manager.getParam("File_0").equals(AppUtils.UNSET) || xmlDocument == null) {
				try {
					if (dataURL == null || dataURL.equals(AppUtils.UNSET) || dataURL.equals("")) {        				
						System.err.println(manager.getParam("ErrorMessage.NoDataURLSpecified"));
					} else {
						URL base;
						base = manager.getCodeBase();
						// A relative DataURL is resolved against the Manager's code base, while an
						// absolute one replaces it, as the java.net.URL(URL, String) constructor
						// does.
						url = new URL(base, dataURL);
						URLConnection urlconn = url.openConnection();
						// Caching is turned off so each load reads the current list rather than a
						// cached copy.
						urlconn.setUseCaches(false);
						// The response is read as UTF-8 through ContentStream; its content is
						// logged and the same stream is then given to the parser.
						ContentStream xmlInput = new ContentStream(urlconn.getInputStream(), "UTF-8");
						try {
							DebugLog.log(xmlInput.getContent());
							parser.parse(xmlInput, handler);
						} finally {
							xmlInput.close();
						}
					}
				} catch (Exception e) {
					// Any failure while fetching or parsing the remote list is reported through
					// Manager.showError, and loading continues with whatever the model already
					// holds.
					e.printStackTrace();
					manager.showError("Could not load data from " + dataURL + " file.", -1);               
				}
			}

			// If nothing is loaded from data file - display empty window with filters
			FileNode FileNode = dataModel.getRoot();          
			// The empty first branch keeps the model as parsed; the else branch runs only when
			// getRoot() gives back dataModel itself and its type is not download, and then an
			// empty download document is parsed into the model.
			if (FileNode != dataModel || "download".equals(dataModel.getType())) {
			} else {
				if((xmlDocument = buildXmlStream(true)) != null) {
					parser.parse(xmlDocument, handler);
				} else {
					DebugLog.log("Failed to create empty tree.");
				}
			}           
		} catch (Exception e) {
			// Errors in parser setup or parsing are only printed; buildTree still runs with the
			// partly filled model.
			e.printStackTrace();
		}
		// buildTree and the event dispatch run even after errors, so listeners are told once
		// loading ends whatever the outcome.
		buildTree(); 
		manager.getEventManager().dispatch(9, null);		
	}


	/** Build TreeModel for
	 * a successfully parsed XML file.
	 */
	private void buildTree() {
		// Builds the Swing side from dataModel: the hidden root node wraps dataModel itself, its
		// descendants come from addTopLevelItems, and the flat items list is then rebuilt from the
		// finished tree.
		UploadListItem currentItem;
		items = new ArrayList();
		CheckTreeNode currentNode;
		if(manager.getParamBool("Common.UploadMode")) {
			// The item class depends only on Common.UploadMode; the same choice is repeated
			// wherever a FileNode is wrapped for the tree.
			currentItem = (UploadListItem) new UploadItem(instanceName, dataModel);
		} else {
			currentItem = (UploadListItem) new DownloadItem(instanceName, dataModel);
		}

		currentNode = new CheckTreeNode(currentItem);
		treeModel = new DefaultTreeModel(currentNode);		

		addTopLevelItems(currentNode);
		// addChildItems appends file items while it recurses, but the list is cleared and rebuilt
		// by rebuildItemList so that the item order and getIndex() values follow the final tree
		// order and folder items are included too.
		items.clear();

		// build files collection
		rebuildItemList((CheckTreeNode) treeModel.getRoot());

		// ensure total download length
		if ((!manager.getParam("Download.TotalLength").equals(AppUtils.UNSET) && !manager.getParam("Download.TotalLength").equals("")) || (dataModel.getRoot().getAttributes() != null && dataModel.getRoot().getAttributes().get("Download.TotalLength") != null)) {
			// Total length comes, in this order, from the Download.TotalLength parameter, then
			// from a Download.TotalLength attribute on the parsed root, and otherwise from
			// computeTotalLength; a value that does not parse gives -1.
			try {
				if ((!manager.getParam("Download.TotalLength").equals(AppUtils.UNSET) && !manager.getParam("Download.TotalLength").equals("")) || (dataModel.getRoot().getAttributes() == null && dataModel.getRoot().getAttributes().get("Download.TotalLength") == null)) {
					if (!manager.getParam("Download.TotalLength").equals(AppUtils.UNSET) && !manager.getParam("Download.TotalLength").equals("")) {
						// Example: a parameter value of 2048 sets totalLength to 2048 without
						// summing the files.
						manager.progressInfo.totalLength = Long.parseLong(manager.getParam("Download.TotalLength"));
					} else {
						manager.progressInfo.totalLength = -1;
					}
				} else {
					manager.progressInfo.totalLength = Long.parseLong(((String) dataModel.getRoot().getAttributes().get("Download.TotalLength")).toString());
				}
			} catch (NumberFormatException e) {
				manager.progressInfo.totalLength = -1;
			}
		} else {
			// computeTotalLength also recounts fileCount, addedCount and skippedCount in
			// progressInfo, which the checks below read.
			manager.progressInfo.totalLength = computeTotalLength(false, null);
		}

		tree = new JTree(treeModel);
		tree.setBorder(javax.swing.BorderFactory.createEmptyBorder());

		// add drag-and-drop
		if (manager.getParamBool("Upload.DragAndDrop.Enabled")) {
			new DragAndDropSupport(tree, BorderFactory.createEmptyBorder(), new DropHandler(this));
		}		

		tree.setScrollsOnExpand(true);
		// The root node wraps dataModel and is hidden, so the first visible level is made of its
		// children, such as the download node.
		tree.setRootVisible(false);    
		tree.setExpandsSelectedPaths(true);    	    

		// Discontiguous selection allows several unrelated rows, which removeSelectedItems,
		// setSelectedFlag and refreshSelection iterate over.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		TreeCellRenderer2 renderer = new TreeCellRenderer2(instanceName);        
		tree.setCellRenderer(renderer);

		tree.addMouseListener(new TreeCheckBox(instanceName, tree));
		tree.addKeyListener(new DeleteKeyListener(instanceName));
		tree.addTreeSelectionListener(new TreeSelectionHandler(instanceName));
		tree.addTreeWillExpandListener(new TreeExpansionVetoListener(tree));						

		// A row height of zero or less makes JTree ask the renderer for each row's height, so rows
		// drawn by TreeCellRenderer2 can differ in size.
		tree.setRowHeight(-1);

		if (manager.getParamBool("Common.UploadMode")) {
			// Only upload mode makes cells editable, with ItemTreeCellEditor.
			tree.setCellEditor(new ItemTreeCellEditor(instanceName));

			tree.setEditable(true);
		}
		
		// set default expand level
		try {
			// getRowCount() is read again on every pass, so rows revealed by expanding an earlier
			// row are checked too. With DefaultExpandLevel 1, nodes at levels 0 and 1 are
			// expanded, so level 2 rows become visible; a negative level expands everything. Any
			// exception is only logged, and the rows stay as far as they were expanded.
			long expandLevel = manager.getParamLong("Common.ListArea.DefaultExpandLevel");
			for (int i=0; i < tree.getRowCount(); i++) {
				if (expandLevel<0 || ((CheckTreeNode) tree.getPathForRow(i).getLastPathComponent()).getLevel()<=(expandLevel)) {					
					tree.expandRow(i);	
				}
			}
		} catch(Exception e) {
			DebugLog.log(e.getMessage());
		}
		
		// set tree to component
		this.setViewportView(tree);

		// update status counters
		manager.progressInfo.setStatusCounts(countByStatus(false));

		// The warning about files preloaded from XML appears only in upload mode when the list
		// already holds files and Upload.ShowAutoAddWarning is true; its #FILESCOUNT# token takes
		// this panel's fileCount, which addTopLevelItems and addChildItems count.
		if (manager.getParamBool("Common.UploadMode") && manager.progressInfo.fileCount > 0) {
			// show warning
			if (manager.getParamBool("Upload.ShowAutoAddWarning")) {
				int n;
				Object[] options = {  manager.getParam("Upload.FileListFromXMLDialog.Yes"),  manager.getParam("Upload.FileListFromXMLDialog.No")};
				// options[1] is the default button; choosing it returns index 1, equal to
				// JOptionPane.NO_OPTION, and empties the list, while closing the dialog returns
				// CLOSED_OPTION and keeps the files.
				n = JOptionPane.showOptionDialog(manager.whoIsParent(), AppUtils.replaceTokens(manager.getParam("Upload.FileListFromXMLDialog.Message"), "#FILESCOUNT#", Integer.toString(fileCount)),
						"Security alert",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[1]);
				DebugLog.log("user choise: "+ n);

				if (n == JOptionPane.NO_OPTION) {
					removeAllItems();
					DebugLog.log("We should remove all files");
				}				
			}
		}

		// Whatever still counts as a file after the dialog is treated as already added.
		manager.progressInfo.addedCount = manager.progressInfo.fileCount;

		// iff no totallength specified via parameters - compute summary file sizes
		if ((manager.getParam("Download.TotalLength").equals(AppUtils.UNSET) || manager.getParam("Download.TotalLength").equals("")) && (dataModel.getRoot().getAttributes().get("Download.TotalLength") == null || ((String) dataModel.getRoot().getAttributes().get("Download.TotalLength")).toString().equals(""))) {
			manager.progressInfo.totalLength = computeTotalLength(false, null);
		}
	}


	/** Add top level nodes of the hierarchy to the treeModel.
	 *
	 * @param currentNode - parent node
	 *
	 */
	private void addTopLevelItems(CheckTreeNode currentNode) {
		CheckTreeNode newNode;
		List children;
		UploadListItem currentItem;
		// Only direct children of dataModel are handled here, and deeper levels go through
		// addChildItems; fileCount starts again at zero for each build.
		children = dataModel.getChildren();
		fileCount = 0;
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			FileNode child = (FileNode) iterator.next();
			if (manager.getParamBool("Common.UploadMode")) {
				currentItem = (UploadListItem) new UploadItem(instanceName, child);
			} else {
				currentItem = (UploadListItem) new DownloadItem(instanceName, child);
			}

			if (child.getType().equals("file")) {
				// prepare(true) is applied to file entries only; folders and other types are
				// wrapped without it.
				currentItem.prepare(true);            
				fileCount++;
			} 

			newNode = new CheckTreeNode(currentItem);
			if (!child.getChildren().isEmpty()) {
				addChildItems(child, newNode);
			}            
			currentNode.add(newNode);
		}
	}


	/** Adds children nodes of the FileNode node to the parent MutableTreeNode.
	 * @param node Xml Node
	 * @param parent TreeNode of treeModel
	 */
	private void addChildItems(FileNode node, MutableTreeNode parent) {
		List children;        
		// position keeps children in the same order as in the FileNode model; it advances only for
		// file and folder entries, and any other type, such as url children, gets no tree node.
		int position = 0;
		children = node.getChildren();
		UploadListItem currentItem;

		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			FileNode child = (FileNode) iterator.next();
			CheckTreeNode newNode;
			if (child.getType().equals("file") || child.getType().equals("folder")) {
				if (manager.getParamBool("Common.UploadMode")) {
					currentItem = (UploadListItem) new UploadItem(instanceName, child);
				} else {
					currentItem = (UploadListItem) new DownloadItem(instanceName, child);
				}

				if (child.getType().equals("file")) {
					// Each file entry raises this panel's fileCount, which the auto-add warning in
					// buildTree shows.
					currentItem.prepare(true);
					fileCount++;
					try {
						items.add(currentItem);
					} catch (Exception e) {
						DebugLog.log(e.toString());
					}
				}
				newNode = new CheckTreeNode(currentItem);
				parent.insert(newNode, position++);
				if (!child.getChildren().isEmpty()) {
					addChildItems(child, newNode);    					
				}
			}
		}
	}

	/** Expand tree path for specific node
	 * 	@param node - Node to expand
	 *
	 */
	protected final void scrollToNode(CheckTreeNode node) {		
		// Scrolls to the node and expands its parents; any exception, such as a null tree before
		// loadData, is ignored and the view stays as it was.
		try {
			tree.scrollPathToVisible(new TreePath(node.getPath()));
		} catch (Exception e) {
			// unable to scroll to current node
		}
	}

	/** Return true if a tree has been loaded.
	 *
	 * @return true if download tree is loaded
	 */
	protected final boolean isLoaded() {    
		return loaded;
	}


	/** Recursively compute the length of given child (xml file tree node) and its colectedLength variable.
	 * 
	 * @param parent Upload items tree node
	 * @return collected file size under specific tree node
	 */
	private long sumFileLength(CheckTreeNode parent) {
		// Recursive sum over the subtree: children whose isLengthChecked() is true add
		// getStoredLength(), and other children are summed recursively. A folder holding a 10-byte
		// file and a subfolder with a 5-byte file gives 15. A node that is itself length-checked,
		// or has no user object, gives 0.
		long result = 0;
		UploadListItem currentItem =(UploadListItem) parent.getUserObject();

		if (currentItem != null && !currentItem.isLengthChecked()) {
			CheckTreeNode child;
			for (int i=0; i<parent.getChildCount(); i++) {
				child = (CheckTreeNode) parent.getChildAt(i);
				if (((UploadListItem) child.getUserObject()).isLengthChecked()) {
					result += ((UploadListItem) child.getUserObject()).getStoredLength();
				} else {
					result += sumFileLength(child);
				}
			}
		}

		return result;
	}


	/** Count files in child (xml file tree node).
	 * @param parent Upload items tree node
	 * @return number of files under tree node
	 */
	private long countFiles(CheckTreeNode parent) {
		// Same walk as sumFileLength, counting one for each length-checked descendant; a folder
		// whose only content is an empty subfolder gives 0.
		long result = 0;
		UploadListItem currentItem =(UploadListItem) parent.getUserObject();

		if (currentItem != null && !currentItem.isLengthChecked()) {
			CheckTreeNode child;
			for (int i=0; i<parent.getChildCount(); i++) {
				child = (CheckTreeNode) parent.getChildAt(i);

				if (((UploadListItem) child.getUserObject()).isLengthChecked()) {
					result++;
				} else {
					result += countFiles(child);
				}
			}
		}

		return result;
	}

	/** Count total length of all nodes and set appropriate flags.
	 *  @param onlyDone  sum only done files sizes
	 *  @param addedPaths vector of additionally added paths
	 *  @return total length of files
	 */
	protected final long computeTotalLength(boolean onlyDone, ArrayList addedPaths) {
		// Scans the flat items list, not the tree, so it is only correct after rebuildItemList.
		// fileCount counts every length-checked item, while addedCount and the sum cover items
		// that are checked or listed in addedPaths, and with onlyDone only completed ones.
		long result = 0;

		manager.progressInfo.fileCount = 0;
		manager.progressInfo.addedCount = 0;
		manager.progressInfo.skippedCount = 0;

		// sizeKnown starts as true and turns false as soon as any counted file has a stored length
		// of 0.
		manager.progressInfo.sizeKnown = true;

		UploadListItem currentItem;

		for (int i=0; i<items.size(); i++) {
			currentItem = (UploadListItem) items.get(i);

			if(currentItem.isLengthChecked()) {
				manager.progressInfo.fileCount++;
			}

			// With onlyDone false every item passes this test; the inner test then needs the item
			// to be checked or listed in addedPaths.
			if( !onlyDone ||
					(onlyDone && currentItem.isCompleted()))
			{
				if ((currentItem.checked || (addedPaths != null && addedPaths.indexOf(currentItem) >= 0) )) {
					if (currentItem.isLengthChecked()) {
						// Example: two checked files of 100 and 0 bytes give a result of 100,
						// addedCount 2 and sizeKnown false.
						if (currentItem.getStoredLength() == 0) {
							manager.progressInfo.sizeKnown = false;
						}
						result += currentItem.getStoredLength();
						manager.progressInfo.addedCount++;
					}
					// skippedCount counts the same files plus, when Common.AllowEmptyFolders is
					// true, items that are not length-checked and are marked paused, which
					// rebuildItemList sets for folders with no children.
					if (currentItem.isLengthChecked() || (!currentItem.isLengthChecked() && currentItem.isPaused() && manager.getParamBool("Common.AllowEmptyFolders"))) {
						manager.progressInfo.skippedCount++;
					}
				}
			}

		}

		// With no files and nothing summed, progressInfo is reset and the total progress bar, when
		// there is one, goes back to 0.
		if (manager.progressInfo.fileCount == 0 && result == 0) {
			manager.progressInfo.reset();
			if (manager.getTotalProgressBar() != null) {
				manager.getTotalProgressBar().setValue(0);
				manager.getTotalProgressBar().updateUI();
			}
		}

		// Zero is reported as -1, so callers see -1 both for an empty list and for a list whose
		// files all have length 0.
		if (result == 0) {
			result = -1;
		}		

		return result;
	}

	/** Creates XML string.
	 * Creates XML stream of all html parameters needed for folder and file list creation, for example:
	 *   &lt;download&gt;
	 *      &lt;folder name="folder1"&gt;
	 *        &lt;file name="file1.txt" id="" uncompress="" delete="" length="0"&gt;
	 *           &lt;url&gt;http://files.example/file1.txt&lt;/url&gt;
	 *        &lt;/file&gt;
	 *      &lt;/folder&gt;
	 *   &lt;/download&gt;
	 *   
	 * @param reset - Always load empty data
	 * @return ByteArrayInputStream
	 */
	private ByteArrayInputStream buildXmlStream(boolean reset) {

		// If the test below fails this buffer stays empty, and an empty stream is returned rather
		// than null.
		ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream();

		// The document is built when Folder_0 differs from the literal "!Folder_0!" or when reset
		// asks for an empty download document; file parameters alone do not pass this test.
		if (!manager.getParam("Folder_0").equals("!Folder_0!") || reset) {
			DocumentBuilderFactory factory = null;
			DocumentBuilder      builder = null;
			Document             document = null;
			DOMImplementation    domImpl = null;
			Element	    		 download = null;
			Element   	    	 parent = null;
			Element	    		 rootElement = null;
			Element	    		 childElement = null;
			
			factory = DocumentBuilderFactory.newInstance();
			try {
				builder = factory.newDocumentBuilder();
			} catch (Exception e) {
				DebugLog.log("Failed to create xml document from parameters (document builder failed)." + e.getMessage());
				return null;
			}

			domImpl = builder.getDOMImplementation();
			// createDocument already makes a download root element, so the element created just
			// below is replaced at once by the document element and the append near the end is
			// skipped.
			document = domImpl.createDocument(null, "download", null );            
			int folderPosition = 0;
			download = document.createElement("download");
			
			if (document.getDocumentElement() != null) {
				download = document.getDocumentElement();
			} 

			// Folders are read as Folder_0, Folder_1 and so on until the first unset index, so a
			// gap ends the scan. Each name is URL-decoded, and the value of Folder_n.parent is
			// itself used as a parameter name whose value names the parent folder. A parent that
			// is not found falls back to the download root, so a parent must appear at a lower
			// index to be found.
			while (!manager.getParam("Folder_"+folderPosition).equals(AppUtils.UNSET)) {
				rootElement =  document.createElementNS(null, "folder");
				String pathItem = manager.getParam("Folder_"+folderPosition);
				try {                     
					// If UTF-8 decoding is unsupported the raw value is kept.
					pathItem = URLDecoder.decode(pathItem, "UTF-8");				    
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				rootElement.setAttributeNS(null, "name", pathItem);

				parent = findFolderElement(download, manager.getParam(manager.getParam("Folder_"+folderPosition+".parent")));
				parent.appendChild(rootElement);
				folderPosition++;
			}

			int filePosition = 0;
			// Files follow the same index scan as folders. Only the name is URL-decoded; url,
			// uncompress, delete, id, length and description are copied as given, and
			// forceOverwrite is written to the attribute forceOverWrite.
			while (!manager.getParam("File_"+filePosition).equals(AppUtils.UNSET)) {
				rootElement =  document.createElementNS(null, "file");
				String param = manager.getParam("File_"+filePosition);

				try {
					// decode url-encoded characters in names
					param = URLDecoder.decode(param, "UTF-8");					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}             

				rootElement.setAttributeNS(null, "name", param);

				if (!manager.getParam("File_"+filePosition+".url").equals(AppUtils.UNSET)) {
					// The url parameter becomes a child url element holding a text node, not an
					// attribute.
					Text textNode = document.createTextNode(manager.getParam("File_"+filePosition+".url"));
					childElement =  document.createElementNS(null, "url");
					childElement.appendChild(textNode);
					rootElement.appendChild(childElement);
				}
				
				if (!manager.getParam("File_"+filePosition+".uncompress").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "uncompress", manager.getParam("File_"+filePosition+".uncompress"));
				}
				
				if (!manager.getParam("File_"+filePosition+".delete").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "delete", manager.getParam("File_"+filePosition+".delete"));
				}
				
				if (!manager.getParam("File_"+filePosition+".id").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "id", manager.getParam("File_"+filePosition+".id"));
				}
				
				if (!manager.getParam("File_"+filePosition+".length").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "length", manager.getParam("File_"+filePosition+".length"));
				}
				
				if (!manager.getParam("File_"+filePosition+".forceOverwrite").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "forceOverWrite", manager.getParam("File_"+filePosition+".forceOverwrite"));
				}
				
				if (!manager.getParam("File_"+filePosition+".description").equals(AppUtils.UNSET)) {
					rootElement.setAttributeNS(null, "description", manager.getParam("File_"+filePosition+".description"));
				}
				
				// The parent is looked up in the document built so far, so files can be placed
				// inside any folder created by the folder loop above.
				parent = findFolderElement(download, manager.getParam(manager.getParam("File_"+filePosition+".parent")));
				parent.appendChild(rootElement);
				
				filePosition++;
			}
			
			if (document.getDocumentElement() == null) {
				document.appendChild(download);
			}

			try {
				// An identity Transformer writes the DOM into xmlOutput, and loadData parses those
				// bytes again with the SAX parser.
				TransformerFactory xformFactory = javax.xml.transform.TransformerFactory.newInstance();
				Transformer idTransform = xformFactory.newTransformer();
				Source input = new DOMSource(document);
				Result output = new StreamResult(xmlOutput);
				idTransform.transform(input, output);
			} catch (Exception e) {
				DebugLog.log("Failed to create xml document from parameters (transform failed)." + e.getMessage());
				return null;
			}
		}
		
		return new ByteArrayInputStream(xmlOutput.toByteArray());
	}

	/** Return element that belongs to specific path.
	 * @param parent parent xml element
	 * @param path   path to seek for existing element
	 * 
	 * @return Element
	 */
	private static Element findFolderElement(Element parent, String path) {
		// The path is URL-decoded, then getElementsByTagName searches all descendants of parent in
		// document order and compares names ignoring case, so the first folder with a matching
		// name at any depth wins; for example "docs" matches a nested folder named "Docs". With no
		// match, parent itself is returned.
		Element result = parent;
		try {                     
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		NodeList folders = result.getElementsByTagName("folder");
		for (int i=0; i<folders.getLength(); i++) {
			if (folders.item(i).getAttributes().getNamedItem("name") != null && folders.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(path)) {
				result = (Element)folders.item(i);
				break;
			}
		}

		return result;
	}

	/** Converts an array of checked tree nodes into an array of user objects.
	 *
	 * @param parent - parent node
	 * @return array of objects
	 */
	protected static Object[] getChildUserObjects(CheckTreeNode parent) {
		// Returns one entry per child in child order; every child must be a CheckTreeNode holding
		// an UploadListItem, or the casts fail. A null parent gives null and a leaf gives an empty
		// array.
		if (parent != null) {
			Object result[] = new Object[parent.getChildCount()];
			CheckTreeNode child;
			for (int i=0; i<parent.getChildCount(); i++) {
				child = (CheckTreeNode) parent.getChildAt(i);
				result[i] = (UploadListItem) child.getUserObject();
			}
			return result;
		} else {
			return null;
		}
	}
	
	/** Finds an specific item in the arraylist
	 * @param name - value to find in UploadListItems
	 * @return UploadListItem
	 */
	protected final UploadListItem findItemByName(String name) {
		// Linear search comparing toString(); the first equal item is returned, or null when none
		// matches.
		UploadListItem item = null;
		for (int i=0; i<items.size();i++){
			if (((UploadListItem) items.get(i)).toString().equals(name)) {
				item = ((UploadListItem)items.get(i));
				break;
			}
		}
		return item;
	}
	
	/** Finds an specific item in the arraylist
	 * @param id - id of file
	 * @return UploadListItem
	 */
	protected final UploadListItem findItemById(String id) {
		// Linear search comparing getId(); the first equal item is returned, or null when none
		// matches.
		UploadListItem item = null;
		for (int i=0; i<items.size();i++){
			if (((UploadListItem) items.get(i)).getId().equals(id)) {
				item = ((UploadListItem)items.get(i));
				break;
			}
		}
		return item;
	}
	
	/** Return list of all items
	 * @return Full list of Upload items
	 */
	protected final ArrayList getItems() {
		return items;
	}
	
	/** Returns true when is some file in failed status
	 * @return true when some failed file has been found 
	 */
	protected final boolean hasFailedItems() {
		// Returns at the first item with status 4; an empty list gives false.
		for (int i=0; i<items.size(); i++) {
		    // seek for items in failed status
			if ((((UploadListItem) items.get(i)).getStatus()) == 4) {
				return true;
			}
		}
		return false;
	}
	
	/** Find item by file path
	 * @param path - filepath
	 * @return Upload item
	 */
	protected final UploadListItem findItemByPath(String path) {
		// The compared path is getParentPath() joined directly to getFilename(), with no separator
		// added here, so path must be given in the same joined form.
		UploadListItem item = null;
		UploadListItem currentItem;
		for (int i=0; i<items.size();i++){
			currentItem = ((UploadListItem)items.get(i));
			String currentPath = currentItem.getParentPath()+currentItem.getFilename();
			if (currentPath.equals(path)) {
				item = ((UploadListItem)items.get(i));
				break;
			}
		}
		return item;        
	}
	
	/** Determine whether the item is in the list.
	 * 
	 * @param key - PathItem (path to file within local filesystem)
	 * @return UploadListItem
	 */
	protected final UploadListItem findItemByKey(String key) {
		// Unlike the other finders, this one copes with a null items list before buildTree, null
		// entries and items without a file path.
		UploadListItem item = null;
		if (items != null) {
			UploadListItem currentItem;
			for (int i=0; i<items.size();i++) {
				currentItem = ((UploadListItem)items.get(i));
				if (currentItem != null && currentItem.getFilePath() != null && currentItem.getFilePath().equals(key)) {                
					item = (UploadListItem) items.get(i);
					break;
				}                
			}
		}
		return item;   
	}

	/** Returns UploadListItem from table if index matches
	 * 
	 * @param index
	 * @return UploadListItem - Item associated with index
	 */
	protected final UploadListItem findItemByIndex(int index) {
		// Compares each item's stored getIndex(), not its position in the list, though
		// rebuildItemList and removeItemNode keep the two equal.
		UploadListItem item = null;

		UploadListItem currentItem;
		for (int i=0; i<items.size();i++){
			currentItem = ((UploadListItem)items.get(i));
			if (currentItem.getIndex() == index) {
				item = ((UploadListItem)items.get(i));
				break;
			}
		}
		return item;        
	}

	/** Counts all file items per status.
	 * @param onlyDone - only done files
	 * @return number of files per status, the last entry counts checked files
	 */
	protected final int[] countByStatus(boolean onlyDone) {
		// Only length-checked items are counted. Slots 0 to 5 are indexed directly by getStatus()
		// and slot 6 holds the number of checked items, so statuses must lie within 0 to 6, and an
		// item with status 6 would be added to the checked count. With onlyDone only completed
		// items count.
		UploadListItem currentItem;
		int result[] =  new int[7];

		for (int i=0; i<items.size(); i++) {

			currentItem =(UploadListItem) items.get(i);

			if( (!onlyDone ||
					(onlyDone && currentItem.isCompleted())) && currentItem.isLengthChecked())
			{                
				if (currentItem.checked) result[6]++;
				result[currentItem.getStatus()]++;
			}
		}
		return result;
	}	
	

	/** Returns sum of the length of all active uploads
	 * 
	 * @return collected size of active uploads
	 */
	protected final long sumActiveLength() {
		// Sums the stored lengths of length-checked items whose status is 2 or 5, the same two
		// statuses for which removeItemNode takes the stored length back out of bytes read.
		UploadListItem currentItem;
		long result = 0;
		
		for (int i=0; i<items.size(); i++) {

			currentItem =(UploadListItem) items.get(i);
			if(currentItem.isLengthChecked() && (currentItem.getStatus() == 2 || currentItem.getStatus() == 5)) {
				result = result + currentItem.getStoredLength();
			}
		}
		
		return result;
	}
		
	/** Gets the currently selected tree node.
	 * @param allowFiles - return a file node itself instead of its parent folder
	 * @return CheckTreeNode
	 */
	protected final CheckTreeNode getTargetNode(boolean allowFiles) {
		// Uses the current selection only, never the drop point or the drop cache.
		return resolveTargetNode(allowFiles, false);
	}

	/** Shared resolver for current drop/selection to tree node.
	 * @param allowFiles - return a file node itself instead of its parent folder
	 * @param useDrop - use last drop point
	 * @return CheckTreeNode
	 */
	private CheckTreeNode resolveTargetNode(boolean allowFiles, boolean useDrop) {
		// Resolution order: the cached drop target during a drop, then the node under dropPoint,
		// then the last selected node, and finally the download root.
		CheckTreeNode result = null;
		
		if (useDrop && dropPoint != null) {
			// cachedTarget is set on the first lookup of a drop and reused for every file of that
			// drop, so all dropped entries land in the same folder; addFilesInternal clears it
			// before and after each batch.
			if (cachedTarget != null) {
				return cachedTarget;
			}
			// drag and drop implementation
			if (tree.getPathForLocation(dropPoint.x, dropPoint.y) != null && tree.getPathForLocation(dropPoint.x, dropPoint.y).getLastPathComponent() instanceof CheckTreeNode) {
				result = (CheckTreeNode) tree.getPathForLocation(dropPoint.x, dropPoint.y).getLastPathComponent();
				if ("".equals(((UploadListItem) result.getUserObject()).getEntry().getType())) {
					result = null;
				}
				cachedTarget = result;
			}
		} else if (tree != null && tree.getLastSelectedPathComponent() != null) {
			result = (CheckTreeNode) tree.getLastSelectedPathComponent();
		}

		if (result != null) {
			// With allowFiles false, a length-checked node is swapped for its parent so that new
			// content goes into the folder holding the selected or dropped file, and that parent
			// is cached as well.
			if (!allowFiles && result.getUserObject() instanceof UploadListItem && ((UploadListItem) result.getUserObject()).isLengthChecked()) {
				result = (CheckTreeNode) result.getParent();
				cachedTarget = result;
			}
		} else {
			// When nothing is selected or hit, the download root is used.
			result = getDownloadRoot();
		}
		return result;
	}

	/** Returns the top level node.
	 * @return CheckTreeNode
	 */
	protected final CheckTreeNode getDownloadRoot() {
		// Scans the hidden root's children for one whose entry type is download; if several match
		// the last one wins, and with none the hidden root itself is returned.
		CheckTreeNode root = (CheckTreeNode) treeModel.getRoot();
		for (int i=0; i<root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof CheckTreeNode && ((CheckTreeNode) root.getChildAt(i)).getUserObject() instanceof UploadListItem && ((UploadListItem) ((CheckTreeNode) root.getChildAt(i)).getUserObject()).getEntry().getType().equals("download")) {
				root = (CheckTreeNode) root.getChildAt(i);
			}
		}
		return root;
	}

	/** Add files to proper positions.
	 * @param files - file list
	 * @param location - drop location
	 */
	protected final void addFilesAt(File[] files, Point location) {
		// The drop point is stored before adding because resolveTargetNode reads it for every
		// file; it is not cleared afterwards, only cachedTarget is.
		dropPoint = location;
		addFilesInternal(files, true);
	}

	/** Add a group of files to temporary download list.
	 * @param files - file list
	 */
	protected final void addFiles(File[] files) {
		// Adds relative to the current selection; any stored drop point is ignored because useDrop
		// is false.
		addFilesInternal(files, false);
	}

	/** Stop adding */
	protected final void cancelAdding() {
	    // The flag is read between top-level entries and throughout addFolderRecursive, and no add
	    // method clears it, so resumeAdding must be called before the next batch or folder
	    // recursion adds nothing.
	    cancelled = true;
	}
	
	/** Resume adding */
	protected final void resumeAdding() {
	    cancelled = false;
	}
	
	/** Shared implementation for adding files.
	 * @param files - file list
	 * @param useDrop - use last drop point
	 */
	private void addFilesInternal(File[] files, boolean useDrop) {
		String uploadPath;
		String uploadFolder;

		// The reject counters and the drop cache start fresh for each batch, so reportRejections
		// at the end describes only this batch.
		countRejectCount         = 0;
		sizeRejectCount          = 0;
		totalSizeRejectCount     = 0;
		typeRejectCount          = 0;
		cachedTarget = null;

		for (int i=0; i<files.length; i++) {
			if (files[i] != null) {
				// Each file is examined through privileged Manager actions run with
				// AccessController.doPrivileged, whose results are used as its length, whether it
				// is a file or a directory, its upload path and its upload folder.
				long length = ((Long) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 9, new Object[]{files[i]}))).longValue();
				boolean isFile =(((Boolean) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 7, new Object[]{files[i]}))).booleanValue());
				boolean isDirectory = (((Boolean) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 6, new Object[]{files[i]}))).booleanValue());
				uploadPath = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 10, new Object[]{files[i]}));
				uploadFolder = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 11, new Object[]{files[i]}));
				UploadListItem newItem;
				// acceptFile checks the type filter and then the count, size and total-size
				// limits, raising the matching reject counter when it refuses; a file name already
				// present in the target folder makes addItemFromPath return null.
				if (isFile && acceptFile(length, files[i])) {
					if ((newItem = addItemFromPath(uploadPath, String.valueOf(length), uploadFolder, "", "", "", resolveTargetNode(false, useDrop), "")) != null) {	   					        					   					    
					    // For ThumbFile entries the new item takes over the selection, cell and
					    // thumbnail bounds, and its cell is refreshed to match.
					    if (files[i] instanceof ThumbFile) {
						    newItem.selected = ((ThumbFile) files[i]).selected;
						    newItem.setCell(((ThumbFile) files[i]).getItem().getEntry());
						    newItem.setThumbBounds(((ThumbFile) files[i]).bounds);
						    
						    if (newItem.cell != null) {
						        newItem.cell.updated = true;
						        newItem.cell.checkBox.setSelected(newItem.checked);
						        newItem.cell.setChecked(newItem.selected);
						    }
					    
						    // generate thumbnail at add phase if needed
						    if (newItem.selected && manager.getParamBool("Upload.Thumbnails.GenerateOnAdd")) {
						        // With Upload.Thumbnails.GenerateOnAdd a thumbnail is made now for
						        // selected items, and the length attribute becomes the thumbnail
						        // size, or the original plus thumbnail size when the original is
						        // uploaded too; a 1000-byte image with a 200-byte thumbnail gives
						        // 200 or 1200.
						        newItem.setThumbnailPath(AppUtils.thumbnailPath(instanceName, newItem));
						        
						        if (newItem.getThumbnailPath() != null && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
						            newItem.setLengthAttribute(newItem.getStoredLength() + (new File(newItem.getThumbnailPath())).length());
						        } else if (newItem.getThumbnailPath() != null) {
						            newItem.setLengthAttribute((new File(newItem.getThumbnailPath())).length());
						        }
						    }
						    
						    // Check model for thumbnail list
						    if (manager.getThumbnailList() != null && manager.getThumbnailList().getModel() instanceof DefaultListModel) {						        
						        // The thumbnail list and the details table may hold the added File
						        // object itself; that entry is replaced by the new item so both
						        // views show the list entry.
						        if (((DefaultListModel) manager.getThumbnailList().getModel()).indexOf(files[i]) >= 0) {
								    if (newItem.cell != null) {
								        newItem.cell.needsRepaint = true;
								    }						        	
						        	((DefaultListModel) manager.getThumbnailList().getModel()).set(((DefaultListModel)manager.getThumbnailList().getModel()).indexOf(files[i]), newItem);
						        }
						    }
						    
						    // Check model for detail table
						    if (manager.getDetailTable() != null && ((DetailsTableModel) manager.getDetailTable().getModel()).objectMode) {
						        int index = -1;
						        if ((index = ((DetailsTableModel)manager.getDetailTable().getModel()).indexOfObject(files[i])) >= 0) {
								    if (newItem.cell != null) {
								        newItem.cell.needsRepaint = true;
								    }						        								    
						            ((DetailsTableModel)manager.getDetailTable().getModel()).setRowObject(index, newItem);
						        }
						    }
					    }  
					}
				}

				// Directories go through addFolder, which applies the same filters to each file
				// found inside.
				if (isDirectory) {
					DebugLog.log("Add folder: "+files[i].getName());
					addFolder(files[i], useDrop);
				}
				
				// Cancellation is checked after each top-level entry, so the current entry is
				// finished first.
				if (cancelled) {
					break;
				}
			}
		}

		if (useDrop) {
			cachedTarget = null;
		}
		
		reportRejections();
	}

	/** This method adds all files to the directory recursively.
	 *
	 * @param dirName - name of folder
	 * @param useDrop - use drop point
	 */
	private void addFolder(File dirName, boolean useDrop) {
		// The target folder is resolved once, and the whole directory is then added under it.
		addFolderRecursive(dirName, resolveTargetNode(false, useDrop), null);
		
		// set default expand level
		try {                    
			// Repeats the expand pass from buildTree so that newly added folders open to the
			// default level.
			long expandLevel = manager.getParamLong("Common.ListArea.DefaultExpandLevel");
			for (int i=0; i < tree.getRowCount(); i++) {
				if (expandLevel<0 || ((CheckTreeNode) tree.getPathForRow(i).getLastPathComponent()).getLevel()<=(expandLevel)) {					
					tree.expandRow(i);	
				}        						
			}
		} catch(Exception e) {
			DebugLog.log(e.getMessage());
		}

		// The total progress bar is shown once there is a non-negative total; computeTotalLength
		// reports an empty list as -1.
		if (!manager.getTotalProgressBar().isVisible() && manager.progressInfo.totalLength >= 0) {
			manager.getTotalProgressBar().setVisible(true);
		}
	}    

	/** This method adds recursively all files to the folder.
	 * @param dirName name of folder
	 * @param currentNode current node
	 * @param currentFileNode current file node
	 * 
	 * @return true iff some file has been added
	 */
	private boolean addFolderRecursive(File dirName, CheckTreeNode currentNode, FileNode currentFileNode) {
		// Mirrors a local directory into both models: a folder FileNode and a tree node are
		// created for dirName, qualifying subdirectories are handled first, and then the
		// directory's files are appended one by one. Returns false when nothing was kept, so the
		// caller can count the directory as empty.
		CheckTreeNode parentNode;
		if (currentNode == null) {
			parentNode = resolveTargetNode(false, false);  
		} else {
			parentNode = currentNode;
		}
			      
		int emptyCount = 0;
		
		FileNode parentFileNode;
		if (currentFileNode == null) {
			parentFileNode = ((UploadListItem) currentNode.getUserObject()).getEntry();
		} else {
			parentFileNode = currentFileNode;
		}
		
		// The directory listing comes from a privileged Manager action; a null listing or a
		// pending cancel makes the method return false without touching either model.
		File[] dirItems = (File[]) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 5, new Object[]{dirName}));
		if (dirItems != null && !cancelled) {
			// An empty directory is skipped outright unless Common.AllowEmptyFolders is true.
			if (dirItems.length <= 0 && !manager.getParamBool("Common.AllowEmptyFolders")) {
				return false;
			}
			
			String uploadPath = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 10, new Object[]{dirName}));
            String uploadFolder = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 11, new Object[]{dirName}));
            FileNode newFolder = addFolderNode(parentFileNode, uploadPath, uploadFolder);
            			
			// addFolderNode returns the parent when a folder with this name already exists there
			// or creation failed; the directory is then treated as added and its contents are not
			// merged in.
			if (newFolder.equals(parentFileNode)) {
				return true;
			}
			
			currentFileNode = newFolder; 
			// ensureNode reuses a sibling tree node with the same text or inserts a new one, so
			// the tree side follows the FileNode just created.
			currentNode = ensureNode(parentNode, newFolder);		
			
			// A ThumbFile directory copies state from its linked item, and a thumbnail list entry
			// holding the directory is replaced by the folder item, with its cell marked ready,
			// checked and due for repaint.
			if (dirName instanceof ThumbFile) {			    
				UploadListItem currentItem = (UploadListItem) currentNode.getUserObject();
				if (((ThumbFile) dirName).getItem() != null) {
					currentItem.copyFrom(((ThumbFile) dirName).getItem());
				}
			    
			    // Check model for thumbnail list
			    if (manager.getThumbnailList() != null && manager.getThumbnailList().getModel() instanceof DefaultListModel) {
			        if (((DefaultListModel) manager.getThumbnailList().getModel()).indexOf(dirName) >= 0) {
						if (currentItem.cell != null) {
						    currentItem.cell.setText(currentItem.toString());
						    currentItem.cell.setReady(true);						    
						    currentItem.cell.needsRepaint = true;
						    currentItem.cell.checkBox.setSelected(true);
						}			        						
			        	((DefaultListModel) manager.getThumbnailList().getModel()).set(((DefaultListModel)manager.getThumbnailList().getModel()).indexOf(dirName), currentItem);
			        }
			    }
			    
			}			
						
			// add subfolders
			if (!cancelled) {
				// Subdirectories are visited only when Upload.FileFilter.IncludeSubDirectories is
				// true, and each one that returns false adds one to emptyCount.
				for (int j=0; j<dirItems.length;j++) {
					if (dirItems[j] != null) {
						boolean isDirectory = (((Boolean) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 6, new Object[]{dirItems[j]}))).booleanValue());
						if (manager.getParamBool("Upload.FileFilter.IncludeSubDirectories") && isDirectory) {
							if (!addFolderRecursive(dirItems[j], currentNode, currentFileNode)) {
								emptyCount = emptyCount + 1;
							}
						}
					}
				}		
			}

			// When every entry was a subdirectory that came back empty, for example two subfolders
			// that are both empty, emptyCount equals the listing length and this folder is
			// released and removed again.
			if (dirItems.length == emptyCount && !manager.getParamBool("Common.AllowEmptyFolders")) { 
				// remove all empty folders			
				((UploadListItem) currentNode.getUserObject()).getEntry().release();
				treeModel.removeNodeFromParent(currentNode);
				return false;
			}

			// add remaining files
			int j = 0;
			boolean isFile;
            long length;
			// Files are added in a second pass, so subfolders come before files under currentNode;
			// setting j to the length is how the loop ends on cancel.
			while (j < dirItems.length) {
				if (cancelled) {
					j = dirItems.length;
				} else {
				    length = ((Long) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 9, new Object[]{dirItems[j]}))).longValue();
				    isFile = (((Boolean) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 7, new Object[]{dirItems[j]}))).booleanValue());
					// Rejected files only raise the reject counters that reportRejections reads
					// later.
					if (isFile && acceptFile(length, dirItems[j])) {
						uploadPath = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 10, new Object[]{dirItems[j]}));
			            uploadFolder = (String) AccessController.doPrivileged(new ManagerActionRunner(instanceName, 11, new Object[]{dirItems[j]}));
			            
				        Hashtable attributes = new Hashtable();
				        // When AppUtils.needsBackslashEscape() is false, backslashes in the name
				        // are stored as %5C, the same substitution addFolderNode makes for folder
				        // names.
				        if(!AppUtils.needsBackslashEscape()) {				            
				            uploadPath = uploadPath.replace("\\", "%5C");				            
				        }				        
				        attributes.put("name", uploadPath);
				        attributes.put("length", String.valueOf(length));
				        attributes.put("id","");
				        attributes.put("uncompress", "");
				        attributes.put("delete", "");
				        
				        // addFileNode returns the parent for a file name already present in this
				        // folder, so duplicates are skipped without an error.
				        FileNode newChild = addFileNode(currentFileNode, uploadFolder, attributes);
						if (!currentFileNode.equals(newChild)) {
							// add new child
							UploadListItem currentItem;
							if(manager.getParamBool("Common.UploadMode")) {
								currentItem = (UploadListItem) new UploadItem(instanceName, newChild);
							} else {
								currentItem = (UploadListItem) new DownloadItem(instanceName, newChild);
							}
							
							currentItem.prepare(true);							
							
							// Thumbnail generation here also needs upload mode,
							// Upload.Thumbnails.Upload and an image file name, unlike the
							// ThumbFile path in addFilesInternal.
							if (manager.getParamBool("Upload.Thumbnails.GenerateOnAdd")
								&& manager.getParamBool("Common.UploadMode") 
								&& manager.getParamBool("Upload.Thumbnails.Upload")
								&& AppUtils.isImageName(uploadFolder)) {
							    currentItem.setThumbnailPath(AppUtils.thumbnailPath(instanceName, currentItem));
							    
							    if (currentItem.getThumbnailPath() != null && manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
							        currentItem.setLengthAttribute(length + (new File(currentItem.getThumbnailPath()).length()));
							    } else if (currentItem.getThumbnailPath() != null) {
							        currentItem.setLengthAttribute(new File(currentItem.getThumbnailPath()).length());
							    }							    							    
							}							
			
							// add new file node to the tree
							CheckTreeNode newNode = new CheckTreeNode(currentItem);
							// insertNodeInto notifies the model's listeners, so the JTree shows
							// the node at once as the last child.
							treeModel.insertNodeInto(newNode, currentNode, (int)currentNode.getChildCount());
							
							// Totals are updated step by step here instead of through
							// computeTotalLength.
							manager.progressInfo.totalLength = Math.max(manager.progressInfo.totalLength, 0) + currentItem.getStoredLength();

							manager.progressInfo.fileCount++;
							manager.progressInfo.addedCount++;
							if (dirItems[j] instanceof ThumbFile) {
								DebugLog.log("we can use thumbnail class");								
							}
							// rebuild file list
							try {
								// items is rebuilt after every file so that the new item's
								// getIndex() is valid before listeners hear of it and before
								// removeItemAt may use it.
								items.clear();
								rebuildItemList((CheckTreeNode) treeModel.getRoot());								
							} catch (Exception eit) {
								DebugLog.log(eit.toString());
							}
							// notify listeners, remove the item if it is rejected
							Object result  = manager.getEventManager().dispatch(6, new Object[] {currentItem});
							try {
								if (result != null && !((Boolean) result).booleanValue()) {
								    // remove from tree type node
									removeItemAt(currentItem.getIndex());
								}
							} catch (Exception e) {}
							if (cancelled) {
								j = dirItems.length;
							}
						}
					}				
					j++;
				}
			}
			// rebuild list of all files
			try {
				// The final rebuild also refreshes the lengths and file counts stored on folder
				// items.
				items.clear();
				rebuildItemList((CheckTreeNode) treeModel.getRoot());
			} catch (Exception eit) {
				DebugLog.log(eit.toString());
			}
			return true;
		}
		return false;
	}

	/** Adds new file nodes
	 * 
	 * @param filePath File path (in file system)
	 * @param length   File size
	 * @param fileUrl File url
	 * @param id File id
	 * @param uncompress Uncompress flag
	 * @param remove Delete flag
	 * @param useDrop Use drop position
	 * @param description File description
	 */
	protected final void addFile(String filePath, String length, String fileUrl, String id, String uncompress, String remove, boolean useDrop, String description) {
		// Limits apply only in upload mode, where length must parse as a long or a
		// NumberFormatException escapes; in download mode the file is added without checks.
		// Because parent is null the file goes under the download root, and backslash-separated
		// path parts become folders.
		countRejectCount     = 0;
		sizeRejectCount      = 0;
		totalSizeRejectCount = 0;
		typeRejectCount      = 0;
		if (!manager.getParam("Common.UploadMode").equalsIgnoreCase("true") || (manager.getParam("Common.UploadMode").equalsIgnoreCase("true") && checkLimits(Long.parseLong(length)))) {			
			addItemFromPath(filePath, length, fileUrl, id, uncompress, remove, null, description);
		}
		reportRejections();		
	}
		
	/** Add a new folder node unless a folder of the same name exists.
	 * @param currentFileNode current node to add child
	 * @param pathName path to be added
	 * @param label folder url, may be null
	 *  
	 * @return FileNode of currentFileNode or child file node (if succesfully added)
	 */
	private FileNode addFolderNode(FileNode currentFileNode, String pathName, String label) {
		// The name is checked against existing folder children through findFolder; a found folder
		// or any exception returns currentFileNode, and callers compare the result with
		// currentFileNode to tell a new folder from a reused one.
		Hashtable attributes = new Hashtable();
		if(!AppUtils.needsBackslashEscape()) {
			pathName = pathName.replace("\\", "%5C");
		}
		attributes.put("name",pathName);		
		
		try {
			if (!currentFileNode.equals(findFolder(currentFileNode, pathName))) {
				return currentFileNode;
			}
			FileNode newFolder = new FileNode(currentFileNode, "folder", attributes);
			currentFileNode.addChild(newFolder);
			// When a label is given, it is stored as a url child node of the new folder.
			if (label != null) {
				FileNode child = new FileNode(newFolder, "url", null);
				child.setUrl(label);
				newFolder.addChild(child);					
			}
			return newFolder;
		} catch(Exception e) {
			return currentFileNode;
		}
	}
	
	/** Add new file node.
	 * @param currentFileNode parent node
	 * @param fileUrl file path
	 * @param attributes parameters
	 * @return FileNode of currentFileNode or child (if succesfully added)
	 */
	private FileNode addFileNode(FileNode currentFileNode, String fileUrl, Hashtable attributes) {
	    try {
            // The status line shows the file's URL while it is processed.
            manager.setStatusMessage(fileUrl);			
	        
			String name = (String) attributes.get("name");
			
			// iff new item is already present
			Iterator children = currentFileNode.getChildren().iterator();
			FileNode curNode;
			// Only file children are compared, by exact name, so a folder with the same name does
			// not block the file.
			while (children.hasNext())	{
				curNode = (FileNode) children.next();
				if (curNode.getType().equals("file") && curNode.getName().equals(name)) {
					return currentFileNode;
				}
			}			
			
			FileNode newNode = new FileNode(currentFileNode, "file", attributes);
			currentFileNode.addChild(newNode);
	
			// Each file node gets a url child holding fileUrl, like the url elements built in
			// buildXmlStream.
			FileNode child = new FileNode(newNode, "url", null);
			child.setUrl(fileUrl);
			newNode.addChild(child);
			
			return newNode;
        } catch (Exception e) {
			DebugLog.log("addXmlNodeFile: " +e.getMessage());
			return currentFileNode;
		}
	}

	/** Adds new node as a child of an existing node.
	 * @param parent parent tree node.
	 * @param newChild new tree node to be added if not to exists.
	 * @return CheckTreeNode added node
	 */
	private CheckTreeNode addChildIfAbsent(CheckTreeNode parent, CheckTreeNode newChild) {
		// Compares children by toString(), so an existing child with the same display text is
		// returned instead of inserting newChild; otherwise newChild is inserted last and
		// returned. Any exception returns parent.
		CheckTreeNode child = parent;
		CheckTreeNode result=child;
		try {		
			if(parent.getChildCount() > 0) {
				for (int j=0; j<child.getChildCount(); j++) {
					if (child.getChildAt(j).toString().equals(newChild.toString())) {
						result = (CheckTreeNode) child.getChildAt(j);
						break;
					}
				}

				if(result==parent) {
					treeModel.insertNodeInto(newChild, child, child.getChildCount());
					result = newChild;
				}
			} else {
				treeModel.insertNodeInto(newChild, child, child.getChildCount());
				result = newChild;
			}
		} catch (Exception e) {
			result = child;
		}

		return result;
	}
	
	/** Adds a tree item for an XML node.
	 * @param child parent tree node
	 * @param node XML node of the new item
	 * @return CheckTreeNode child item with same name or a new child item
	 */
	private CheckTreeNode ensureNode(CheckTreeNode child, FileNode node) {		
		// new parent to be added
		try {
			// Wraps node in an UploadItem or DownloadItem as the mode requires and hands it to
			// addChildIfAbsent; on failure child itself is returned, so callers keep adding under
			// the previous node.
			CheckTreeNode newNode;
			UploadListItem newItem;
			
			if(manager.getParamBool("Common.UploadMode")) {
				newItem = (UploadListItem) new UploadItem(instanceName, node);
			} else {
				newItem = (UploadListItem) new DownloadItem(instanceName, node);
			}
			newNode = new CheckTreeNode(newItem);
			newNode = addChildIfAbsent(child, newNode);
			
			return newNode;
		} catch (Exception e) {
			return child;
		}

	}

	/** Add new item by path
	 * 
	 * @param filePath - filepath
	 * @param length - length
	 * @param fileUrl - file url
	 * @param id - id
	 * @param uncompress - uncompress
	 * @param remove - delete
	 * @param parent - parent node
	 * @param description - description
	 * @return UploadListItem
	 */
	private UploadListItem addItemFromPath(String filePath, String length, String fileUrl, String id, String uncompress, String remove, CheckTreeNode parent, String description) {	   
	    CheckTreeNode item;
	    // findFolder with a null name matches no folder, so the FileNode side starts at the
	    // download node under dataModel when there is one, else at dataModel, and the tree side
	    // starts at the download root; a given parent replaces both starting points.
	    FileNode parentNode = findFolder(dataModel, (String) null);
		// directory holds the tree row matched for the download node.
		TreePath directory = tree.getNextMatch("download", 0, Position.Bias.Forward);							
		if (parent == null) {
			item = getDownloadRoot();			
		} else {
			item = parent;			
			parentNode = ((UploadListItem) parent.getUserObject()).getEntry();
		}
		
		// Every backslash-separated part before the last becomes a folder: for "a\b\c.txt",
		// folders a and b are found or created in turn and the file name becomes "c.txt".
		while(filePath.indexOf("\\") >= 0) {
			String name = filePath.substring(0, filePath.indexOf("\\"));			
			FileNode newParent = findFolder(parentNode, name);
			// A missing folder is created in both models; an existing one is followed in the
			// FileNode model and located in the tree as the child of the current tree node that
			// wraps it. If no such child is found, or the search throws, the tree position stays
			// where it was.
			if (parentNode.equals(newParent)) {
				parentNode = addFolderNode(parentNode, name, null);
				item = ensureNode(item, parentNode);
			} else {
				parentNode = newParent;
				
				try {					
					CheckTreeNode match = findChildForEntry(item, parentNode);
					
					if (match != null) {
						item = match;
					}
				} catch (Exception e) {
					
				}
			}		
			
			filePath = filePath.substring(filePath.indexOf("\\")+1);			
		}	
		
		FileNode newFile;
        Hashtable attributes = new Hashtable();
        // Upload names are only trimmed; download names are also URL-decoded, falling back to the
        // trimmed text.
        if(manager.getParamBool("Common.UploadMode")) {
            attributes.put("name", filePath.trim());
        } else {
            // decode path for download
            try {
                attributes.put("name", URLDecoder.decode(filePath.trim(), "UTF-8"));
            } catch (UnsupportedEncodingException usee) {
                attributes.put("name", filePath.trim());
            }
        }
        attributes.put("length", length);
        attributes.put("id",id);
        attributes.put("uncompress", uncompress);
        attributes.put("delete", remove);
        attributes.put("description", description);
        
        newFile = addFileNode(parentNode, fileUrl, attributes);				
		// A duplicate file name makes addFileNode return the parent, and the method then returns
		// null without changing anything.
		if (!parentNode.equals(newFile)) {
			// add new child
			UploadListItem newItem;
			if(manager.getParamBool("Common.UploadMode")) {
				newItem = (UploadListItem) new UploadItem(instanceName, newFile);
			} else {
				newItem = (UploadListItem) new DownloadItem(instanceName, newFile);
			}
			newItem.prepare(true);
									
			if (manager.getParamBool("Upload.Thumbnails.GenerateOnAdd")
					&& manager.getParamBool("Common.UploadMode") 
					&& manager.getParamBool("Upload.Thumbnails.Upload")
					&& AppUtils.isImageName(fileUrl)) {
			    newItem.setThumbnailPath(AppUtils.thumbnailPath(instanceName, newItem));
			    
			    // The length stays as given when no thumbnail path results.
			    if (newItem.getThumbnailPath() != null) {
				    if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
				        newItem.setLengthAttribute(Long.parseLong(length) + (new File(newItem.getThumbnailPath()).length()));
				    } else {
				        newItem.setLengthAttribute(new File(newItem.getThumbnailPath()).length());
				    }			    	
			    }
			}			

			// add new file node to the tree
			CheckTreeNode newNode = new CheckTreeNode(newItem);
			treeModel.insertNodeInto(newNode, item, (int)item.getChildCount());
			
			manager.progressInfo.totalLength = Math.max(manager.progressInfo.totalLength, 0) + newItem.getStoredLength();

			manager.progressInfo.fileCount++;
			manager.progressInfo.addedCount++;
			
			// rebuild file list
			try {
				// Rebuilt so the new item's index is current before listeners are told and before
				// removeItemAt may use it.
				items.clear();
				rebuildItemList((CheckTreeNode) treeModel.getRoot());
			} catch (Exception eit) {
				DebugLog.log(eit.toString());
			}
			// notify listeners, remove the item if it is rejected
			Object result  = manager.getEventManager().dispatch(6, new Object[] {newItem});
			// Removal and the expand pass share one try block, so an exception from the listener
			// result check also skips expanding.
			try {
				if (result != null && !((Boolean) result).booleanValue()) {				
					removeItemAt(newItem.getIndex());
				}        			

				// set default expand level
				long expandLevel = manager.getParamLong("Common.ListArea.DefaultExpandLevel");
				for (int i=0; i < tree.getRowCount(); i++) {
					if (expandLevel<0 || ((CheckTreeNode) tree.getPathForRow(i).getLastPathComponent()).getLevel()<=(expandLevel)) {					
						tree.expandRow(i);	
					}        						
				}
			} catch (Exception e) {}
			
			if (!manager.getTotalProgressBar().isVisible() && manager.progressInfo.totalLength >= 0) {
				manager.getTotalProgressBar().setVisible(true);
			}   
			return newItem;
		} else {	    
			return null;
		}					
	}
	
	/** Builds array of items
	 * 
	 * @param parent - parent node
	 */
	private void rebuildItemList(CheckTreeNode parent) {
		// Depth-first walk in child order that appends to items without clearing it, so callers
		// clear it first. A length-checked item is appended and given its position as index. Any
		// other item gets its subtree length and file count stored and is appended only once and
		// never for the download root, marked paused when it has no children. A folder therefore
		// comes before its contents.
		CheckTreeNode child;
		UploadListItem updated;
		for (int i=0; i<parent.getChildCount(); i++) {
			child = (CheckTreeNode) parent.getChildAt(i);

			updated = (UploadListItem) child.getUserObject();
				if(updated.isLengthChecked()) {
					items.add(updated);
					updated.setIndex(items.indexOf(updated));
				} else {
					updated.setLengthAttribute(sumFileLength(child));
					updated.cachedLength = countFiles(child);
					if (!items.contains(updated) && !(child.equals(getDownloadRoot()))) {
						updated.setPaused(child.getChildCount() == 0);
						items.add(updated);
						updated.setIndex(items.indexOf(updated));
					}
				}

			if (child.getChildCount() > 0) {
				rebuildItemList(child);
			}
		}
	}
	
	/** Checks if list of current selected nodes contains an specific node
	 *  @return true if list of selected nodes contains an specific node 
	 *  @param currentNode - node to check
	 */
	protected final boolean isSelected(CheckTreeNode currentNode) {
	        
	    // Compares with equals over the remembered selectedNodes array, which refreshSelection or
	    // setSelectedNodes fill; null entries are skipped.
	    if (selectedNodes != null && selectedNodes.length>0) {
	        for (int i = selectedNodes.length - 1; i >= 0; i--) {        
	            if (selectedNodes.length >= i && selectedNodes[i] != null) {
	                if (selectedNodes[i].equals(currentNode)) {
	                    return true; 
	                }    
	            }    	        
	        }
	    }
	    
	    return false;
	}
	
	/** Sets selectedNodes for further iteration
	 * @param nodes nodes to be selected
	 */
	protected final void setSelectedNodes(CheckTreeNode[] nodes) {
	    // Replaces the remembered nodes without clearing the old ones, then marks the new ones
	    // through applySelection(true).
	    this.selectedNodes = nodes;    
	    applySelection(true);
	}
	
	/** Sets selectedNodes for further iteration
	 */
	protected final void refreshSelection() {
	    // Copies the last node of each current selection path into selectedNodes at the same
	    // index, then applies the flag to them.
	    selectedNodes = new CheckTreeNode[tree.getSelectionPaths() != null ? tree.getSelectionPaths().length : 0];	
	        	        
	    if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length>0) {
	        for (int i = tree.getSelectionPaths().length - 1; i >= 0; i--) {        	        
				if (tree.getSelectionPaths().length >= i && tree.getSelectionPaths()[i] != null && tree.getSelectionPaths()[i].getLastPathComponent() != null) {
				    selectedNodes[i] = (CheckTreeNode) tree.getSelectionPaths()[i].getLastPathComponent();
				}        	       
	        }
		}
		applySelection(true);
	}
		
	/** Sets all selected nodes to checked/unchecked state
	 * @param flag value to switch all selected nodes to
	 */
	protected final void setSelectedFlag(boolean flag) {	    
	    // Each selected node, file or folder, gets updateCheck(instanceName, flag, true);
	    // selectedNodes is left unchanged.
	    if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length>0) {
	        for (int i = tree.getSelectionPaths().length - 1; i >= 0; i--) {        	                	    
				if (tree.getSelectionPaths().length >= i && tree.getSelectionPaths()[i] != null && tree.getSelectionPaths()[i].getLastPathComponent() != null) {
				    ((CheckTreeNode) tree.getSelectionPaths()[i].getLastPathComponent()).updateCheck(instanceName, flag, true);
				}        	       
	        }
	    }	    
	}
	
	/** Adjust selected flag for nodes.
	 * @param flag set a new flag
	 * 
	 */
	private void applySelection(boolean flag) {
		// For remembered file nodes the flag is written with setCompleted; for folders it is
		// pushed to every leaf below through applyToLeaves.
		if (selectedNodes != null && selectedNodes.length>0) {			
			for (int i = selectedNodes.length - 1; i >= 0; i--) {        	                	    
				if (selectedNodes.length >= i && selectedNodes[i] != null) {
				    if (selectedNodes[i] != null) {
				        if (((UploadListItem) selectedNodes[i].getUserObject()).isLengthChecked()) {
				            ((UploadListItem) selectedNodes[i].getUserObject()).setCompleted(flag);
				        } else {
							applyToLeaves(selectedNodes[i], flag);
				        }
				    }
				}        	       
			}
		}
	}
	
	/** Adjust selected flag for all lower level nodes (beginning from pastNode).
	 * @param pastNode begin at last node 
	 * @param flag set a new flag
	 * 
	 */
	private void applyToLeaves(CheckTreeNode pastNode, boolean flag) {
	    CheckTreeNode child;
	    
	    // Only childless nodes receive the flag and nodes with children just recurse, so an empty
	    // folder under pastNode is treated as a leaf and flagged too.
	    int i=0;
	    while(i<pastNode.getChildCount()) {
	        child = (CheckTreeNode) pastNode.getChildAt(i);
	        if (child.getChildCount() > 0) {
	            applyToLeaves(child, flag);
	        } else {
			    ((UploadListItem) child.getUserObject()).setCompleted(flag);
	        }	     	       
			i++;
		}
	}
	
	/** Resets the flag of the remembered selected nodes and forgets them. */
	protected final void clearSelection() {
		// The flag is reset before the array is dropped; in the other order the old nodes would
		// stay flagged.
		applySelection(false);
		selectedNodes = null;
    }
		
	/** Removes an item that is currently selected 
     * @param shouldBeSelected last should be selected
     */	
	protected final void removeSelectedItems(boolean shouldBeSelected) {
	  	// Selection paths are removed from last to first, and only the path at index 0 is removed
	  	// with shouldBeSelected true, so a new selection is chosen once after the others are gone.
	  	// The selection is read again on every pass because removing nodes changes it, and the
	  	// bounds test skips paths that are gone. With no selection, removeNode resolves a target
	  	// itself.
	  	if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length>0) {      
		    for (int i = tree.getSelectionPaths().length - 1; i >= 0; i--) {                
		        if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length>i && tree.getSelectionPaths()[i] != null && tree.getSelectionPaths()[i].getLastPathComponent() != null) {
					if (i != 0) {
		                removeNode((CheckTreeNode) tree.getSelectionPaths()[i].getLastPathComponent(), false);
					} else {
					    removeNode((CheckTreeNode) tree.getSelectionPaths()[i].getLastPathComponent(), true);
					}
		        }
		    }    
	    } else {	        
            removeNode((CheckTreeNode) null, true);            
	    }	    
	}
	
	/** Removes node 
     * @param node - node to be removed
     * @param shouldBeSelected - should be selected after remove     
     */
	protected final void removeNode(CheckTreeNode node, boolean shouldBeSelected) {				
		UploadListItem sourceItem;
		if (node == null) {
	        // A null node means the selected node, or the download root when nothing is selected.
	        node = resolveTargetNode(true, false); 
		}
		
		// The parent is taken before removal because it is needed for the size update and for
		// choosing the next selection.
		CheckTreeNode targetNode = (CheckTreeNode) node.getParent();
		// recursively remove nodes
		if (node.getChildCount() > 0) {
			// Children are removed from the last index down, so removing one does not shift the
			// indices still to be visited.
			for (int i=node.getChildCount()-1; i>=0;i--) { 
			    removeNode((CheckTreeNode) node.getChildAt(i), false);
			}

			// set new size
			if (targetNode != null && targetNode.getUserObject() != null) {
				sourceItem = (UploadListItem) targetNode.getUserObject();				

				sourceItem.setLengthAttribute(sumFileLength(targetNode));
				sourceItem.cachedLength = countFiles(targetNode);	
			}

			// After a subtree is emptied, items is rebuilt to restore indices, and only then is
			// the node itself detached; the root and download-type nodes are kept.
			items.clear();
			rebuildItemList((CheckTreeNode) treeModel.getRoot());
			removeNodeIfNotRoot(node);
		} else if (node.getUserObject() instanceof UploadListItem) {			
			// A leaf file goes through removeItemNode, which also keeps items and totals up to
			// date; an empty folder leaf is simply detached.
			if (((UploadListItem) node.getUserObject()).isLengthChecked()) {				
				removeItemNode(node);
			} else {				
				removeNodeIfNotRoot(node);
			}
		}

		// set new current node	
		if(shouldBeSelected) {
			AppUtils.setCurrentNode(instanceName, (CheckTreeNode) null);

			// Next selection: the parent if it still has children and is not the hidden root, the
			// removed node when the parent is the root, and the download root when the parent has
			// no children left or there was none.
			if (targetNode != null && getChildUserObjects(targetNode) != null && getChildUserObjects(targetNode).length > 0) {
				if (!targetNode.isRoot()) {
					AppUtils.setCurrentNode(instanceName, targetNode);
					selectNode(targetNode, "tree");
				} else {
					AppUtils.setCurrentNode(instanceName, node);
					selectNode(node, "tree");
				}
			} else {				
				AppUtils.setCurrentNode(instanceName, (CheckTreeNode) getDownloadRoot());
				selectNode(getDownloadRoot(), "tree");				
			}
		}
	}

	/** Removes all nodes and refreshes the current node.
	 */
	protected final void updateSelection() {
		// Removing from the hidden root clears every node under it, while the root itself and
		// download-type nodes stay because removeNodeIfNotRoot skips them.
		removeNode((CheckTreeNode) treeModel.getRoot(), false);		
		CheckTreeNode selectedNode = resolveTargetNode(true, false);
		// The current node is set only when a thumbnail list exists: with no tabs or the first tab
		// selected the resolved node becomes current, and with a later tab
		// manager.getFileTree().getTree() is passed to AppUtils.setCurrentTree instead.
		if (selectedNode != null && selectedNode.getUserObject() instanceof UploadListItem && manager.getThumbnailList() != null) {
			if (manager.getListTabs() == null || (manager.getListTabs() != null && manager.getListTabs().getSelectedIndex() == 0)) {
				AppUtils.setCurrentNode(instanceName, selectedNode);
			} else if (manager.getListTabs() != null && manager.getListTabs().getSelectedIndex() > 0) {
				AppUtils.setCurrentTree(instanceName, manager.getFileTree().getTree());
			}			
		}
	}

	/** Removes the item at the given position of the item list from the tree and from the list.
	 * 
	 * @param currentRow index in the item list
	 */	
	protected final void removeItemAt(int currentRow) {		
	    CheckTreeNode itemNode;
	    
		// Out-of-range rows and null entries are ignored; the tree node is found by a search from
		// the root with findNode, and nothing happens if the item is no longer in the tree.
		if (items.size() <= currentRow || items.get(currentRow) == null) {
			return;
		}
		
		itemNode = findNode((CheckTreeNode) treeModel.getRoot(), (UploadListItem) items.get(currentRow));
				
		if (itemNode == null) {
			return;
		}
		
		removeItemNode(itemNode);		
	}
		
	/** Removes the item with the given path.
	 * 
	 * @param currentItem path of the item to be removed
	 */	
	protected final void removeItemByName(String currentItem) {
		// Takes the joined parent path and file name that findItemByPath compares, and removes by
		// the item's stored index.
		UploadListItem item =  findItemByPath(currentItem);
		if (item != null) {
			removeItemAt(item.getIndex());
		}
	}

	/** Removes an item node from the tree and from the item list.
	 * 
	 * @param itemNode
	 */
	private void removeItemNode(CheckTreeNode itemNode) {
		if (itemNode == null) {
			return;
		}
		
		UploadListItem other = (UploadListItem) itemNode.getUserObject();
		
		// For items in status 2 or 5 the stored length is taken back out of progressInfo's bytes
		// read, the same statuses that sumActiveLength adds up.
		if (other.getStatus() == 2 || other.getStatus() == 5) {
		    this.manager.progressInfo.setBytesRead(this.manager.progressInfo.getBytesRead()-other.getStoredLength());	    
		}
		
		// items.remove(removed) relies on getIndex() matching the item's position in items; a
		// stale index would remove a different entry.
		int removed = other.getIndex();  
		
		// chain removal
		other.clearThumbnail();
		manager.getEventManager().dispatch(7, new Object[] {other});
								
		items.remove(removed);							
		// The FileNode entry is released, then the tree node is detached and any folders left
		// empty are pruned upward.
		other.getEntry().release();
		
		CheckTreeNode parent = (CheckTreeNode) itemNode.getParent();					
		treeModel.removeNodeFromParent(itemNode);

		// removes all empty folders
		removeEmptyParents(parent);

		// Later items move down one place, so their indices are renumbered from the removed
		// position: removing index 2 of five items turns the old indices 3 and 4 into 2 and 3.
		for(int i=removed; i < this.items.size(); i++) {
			other = (UploadListItem) this.items.get(i);
			other.setIndex(i);				
		}

		// The parent folder's stored length and file count are recalculated from its remaining
		// children.
		if (parent.getUserObject() != null) {
			other = (UploadListItem) parent.getUserObject();
			other.setLengthAttribute(sumFileLength(parent));				
			other.cachedLength = countFiles(parent);
		}
		
		// in download mode with a given total length only the file count is adjusted
		if (!manager.getParamBool("Common.UploadMode") && (manager.getParamBool("Common.UploadMode") || !manager.getParam("Download.TotalLength").equals(AppUtils.UNSET) || dataModel.getRoot().getAttributes().get("Download.TotalLength") != null && !((String) dataModel.getRoot().getAttributes().get("Download.TotalLength")).toString().equals("")) ) {
			manager.progressInfo.fileCount--;
		} else {
			// Otherwise totals and counters are recomputed from items, which also resets
			// fileCount, addedCount and skippedCount.
			manager.progressInfo.totalLength = computeTotalLength(false, null);
		}
	}
	
	/** Removes all items from the tree and the item list.
	 *
	 */
	protected final void removeAllItems() {		
	    // Walks the indices from the top down, so the renumbering after each removal never moves
	    // an item still to be visited; the first pass, at index items.size(), is out of range and
	    // returns at once in removeItemAt.
	    for (int i=items.size(); i>=0; i--) {		    
			removeItemAt(i);			
		}			
	}

    /** Removes given node and its parents while they are empty folders.
     * 
     * @param oldNode - parent node that should be removed
     */
    private void removeEmptyParents(CheckTreeNode oldNode) {
		// removes all empty folders
		while (!manager.getParamBool("Common.AllowEmptyFolders") && oldNode.getChildCount() == 0 && !((UploadListItem) (oldNode.getUserObject())).getEntry().getType().equals("download") && !((UploadListItem) (oldNode.getUserObject())).isLengthChecked()) {
			// The loop climbs while the current node is empty, not a download node and not
			// length-checked, and Common.AllowEmptyFolders is false; the root has no parent and is
			// never removed. Example: removing the only file in a\b removes b, then a, and stops
			// at the download node.
			CheckTreeNode parent = (CheckTreeNode) oldNode.getParent();        
	
			if (parent == null) { 
				break;
			}
	
			UploadListItem parentItem = (UploadListItem) oldNode.getUserObject();        
	
			parentItem.getEntry().release();
			treeModel.removeNodeFromParent(oldNode);            
	
			oldNode = parent;
		}
    }
	
	/** Remove node if it is not a parent node.
	 * 
	 * @param oldNode - parent node that should be removed
	 */
	private void removeNodeIfNotRoot(CheckTreeNode oldNode) {
		// Skips nodes with no parent and download-type nodes; otherwise the entry is released, the
		// node is detached and the ancestors left empty are pruned.
		CheckTreeNode parent = (CheckTreeNode) oldNode.getParent(); 
		if (parent == null || ((UploadListItem) (oldNode.getUserObject())).getEntry().getType().equals("download")) { 
			return;
		}

		UploadListItem parentItem = (UploadListItem) oldNode.getUserObject();
		parentItem.getEntry().release();    	    	
		treeModel.removeNodeFromParent(oldNode);

		// remove all parent nodes that is not a root node
		removeEmptyParents(parent);	
	}

	/** Remove all empty folders.
	 * 
	 * @param currentNode is a relative root
	 */
	private void removeEmptyFolders(CheckTreeNode currentNode) {
		// Nothing is pruned when empty folders are allowed, and a null start means the whole tree.
		if (!manager.getParamBool("Common.AllowEmptyFolders")) {
			if (currentNode == null) {
				currentNode = (CheckTreeNode) treeModel.getRoot();
			}
	
			if (currentNode.getChildCount()==0) {
				return;
			} else {
				// Children are visited from the last index down because pruning removes nodes from
				// currentNode. Childless folder nodes are pruned upward through
				// removeEmptyParents, nodes with children are searched recursively, and childless
				// nodes of other types stay.
				for (int i=currentNode.getChildCount()-1; i >= 0; i--) {
					if (currentNode.getChildAt(i).getChildCount() == 0) {
						if (((UploadListItem) ((CheckTreeNode) currentNode.getChildAt(i)).getUserObject()).getEntry().getType().equals("folder")) {
							removeEmptyParents((CheckTreeNode) currentNode.getChildAt(i));
						}
					} else {
						removeEmptyFolders((CheckTreeNode) currentNode.getChildAt(i));
					}				
				}
			}
		}
	}

	/** Finds corresponding tree node to a given UploadListItem.
	 * 
	 * @param parent where to search for current element
	 * @param searched element to search for
	 * @return CheckTreeNode tree node equals to searched node
	 */
	protected final CheckTreeNode findNode(CheckTreeNode parent, UploadListItem searched) {		
		// The start node's own object is checked first. Each child's subtree is then searched
		// before the child itself, depth first, comparing with equals; null means the item is not
		// below parent.
		if (searched.equals(parent.getUserObject())) {
			return(parent);
		}
		
		CheckTreeNode child; 
		CheckTreeNode result; 
		UploadListItem currentChild;
		
		for (int i=0; i < parent.getChildCount(); i++) {
			child = (CheckTreeNode) parent.getChildAt(i);						
			if (child.getChildCount() > 0)	{				
				if ((result = findNode(child, searched)) != null) {					
					return result;
				}				
			}				
			currentChild = (UploadListItem) child.getUserObject();								
			if (currentChild.equals(searched)) {
				return child;
			}			
		}
		
		return null;
	}	

	/** Returns current item view.
	 * @return View string: tree or table
	 */
	protected final String getViewType() {
		// Holds the view string last passed to selectItem or selectNode with a node that was
		// found; it starts as tree.
		return viewType;
	}	
		
	/** Selects the node of the given item.
	 * @param item Upload item to be selected
	 * @param view new selected view string: tree or table
	 */
	protected final void selectItem(UploadListItem item, String view) {				
		// Only items under the download root are found. Setting the selection path notifies the
		// tree's selection listeners, such as TreeSelectionHandler, and because
		// expandsSelectedPaths is on, the parents are expanded.
		CheckTreeNode node = findNode(getDownloadRoot(), item);
		
		if (node != null && node.getPath() != null) {
			viewType = view;			
			tree.setSelectionPath(new TreePath(node.getPath()));			
		}		
	}
	
	/** Selects the given node.
	 * @param node node to be selected
	 * @param view new selected view string: tree or table
	 */
	protected final void selectNode(CheckTreeNode node, String view) {					
		// viewType changes only when the node has a path, so a null node leaves both the view and
		// the selection as they were.
		if (node != null && node.getPath() != null) {
			viewType = view;			
			tree.setSelectionPath(new TreePath(node.getPath()));
		}
	}	
			
	/** Checks whether the folder exists.
	 * @param parent - node to search from
	 * @param name - requested folder name
	 * @return path    : path to the requested folder (node) or node itself
	 */
	private FileNode findFolder(FileNode parent, String name) {

		// Compares folder children by exact name and returns the first match. A download-type
		// child is searched recursively and its result replaces the current one, which lets a
		// search from dataModel find folders inside the download node. With no match the start
		// node, or a download child searched on the way, is returned, and callers use that to
		// detect a missing folder.
		FileNode result = parent;
		List children = parent.getChildren();

		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			FileNode child = (FileNode) iterator.next();
			if (child.getType().equals("folder")) {
				if (child.getName().equals(name)) {
					result = child;
					break;
				}
			} else if (child.getType().equals("download")) {
				result = findFolder(child, name);
			}
		}

		return result;
	}
	
	/** Returns the child tree node wrapping the given file node.
	 * @param parent - tree node to search
	 * @param entry - file node to look for
	 * @return CheckTreeNode or null
	 */
	private CheckTreeNode findChildForEntry(CheckTreeNode parent, FileNode entry) {
		for (int i=0; i<parent.getChildCount(); i++) {
			CheckTreeNode child = (CheckTreeNode) parent.getChildAt(i);
			if (child.getUserObject() instanceof UploadListItem && entry.equals(((UploadListItem) child.getUserObject()).getEntry())) {
				return child;
			}
		}
		return null;
	}

	/** Adjust style of tree nodes
	 * @param parentNode parent node for new style
	 * @param style - new style of given component
	 */
	protected final void applyStyle(CheckTreeNode parentNode, String style) {
		// Does nothing before buildTree, and a null start means the hidden root. Children are
		// styled after their own subtrees: rows with a row component get applyState for COLORS or
		// refresh for PANELUI, and nodeChanged makes the tree repaint every visited node whatever
		// the style.
		if (this.treeModel == null) {
			return;
		}
		
		if (parentNode == null) {        	
			parentNode = (CheckTreeNode) this.treeModel.getRoot();        	
		}

		for(int i = 0; i < parentNode.getChildCount(); i++) {
			CheckTreeNode childNode = (CheckTreeNode) parentNode.getChildAt(i);

			if (childNode.getChildCount() > 0) {
				applyStyle(childNode, style);
			} 

			UploadListItem item = (UploadListItem) childNode.getUserObject();
			if (item != null && item.getRow() != null) { 
				if (style.equals("COLORS")) {
					item.getRow().applyState(item.isReady(), item.isLengthChecked());
				}    

				if (style.equals("PANELUI")) {
					item.getRow().refresh();
				}
			}
			treeModel.nodeChanged(childNode);				
		}
	}    

	/** Checks if the next upload will fit into limit of total size of all files.
	 * 
	 * @param appendSize - additional filesize to be uploaded
	 * @return true if add total filesize is below given limit
	 */
	private boolean checkTotalSize(long appendSize) {
        // -1 means no limit, which a missing or unparsable parameter keeps; any value of 0 or
        // below also disables the check.
        long maxTotalSize = -1;
        
		try {
			maxTotalSize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileTotalSize"));
		} catch (NumberFormatException e) {
			DebugLog.log ( "Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: " + e.getMessage());
		}
		
		// Example: with a limit of 1000, a current total of 900 and a new file of 200 the sum is
		// 1100, so the file is rejected and counted. An empty list carries a total of -1, so a
		// 1000-byte file against a limit of 1000 gives 999 and is accepted.
		if (maxTotalSize > 0 && (manager.progressInfo.totalLength + appendSize) > maxTotalSize) {
			this.totalSizeRejectCount++;
			return false;
		}
		
		return true;
	}

	/** Returns true if one more upload will fit into limit of the number of files.
	 *
	 * @return true when number of files is under given limit
	 */	
	private boolean checkFileCount() {
        // -1, or any value of 0 or below, means no limit.
        int maxFileCount = -1;
        
		try {
			maxFileCount = Integer.parseInt(manager.getParam("Upload.FileFilter.MaxFileCount"));
		} catch (NumberFormatException e) {
			DebugLog.log ( "Can't parse Upload.FileFilter.MaxFileCount parameter: " + e.getMessage());
		}
		
		// Example: with a limit of 3 and 3 files counted, the next one is rejected because 3 + 1 >
		// 3. The counter is progressInfo.fileCount, raised as files are added and recomputed by
		// computeTotalLength.
		if (maxFileCount > 0 && (manager.progressInfo.fileCount + 1) > maxFileCount) {
			this.countRejectCount++;
			return false;
		}
		
		return true;
	}
	
	/** Returns true if the size of the parameter file doesn't exceed the maximal allowable size set in the configurable parameter file.MaxFileSize.
	 * @param length - file size
	 * @return true when the size of the parameter file doesn't exceed the maximal allowable size
	 */
	private boolean checkFileSize(long length) {
		// -1, or any value of 0 or below, means no limit.
		long maxSize = -1;
		try {
			maxSize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
		} catch (NumberFormatException e) {
			DebugLog.log("Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: " + e.getMessage());
		}

		// A file exactly at the limit passes; only a strictly larger length is rejected.
		if (maxSize > 0 && length > maxSize) {
			// rejected too large file 
			this.sizeRejectCount++;                        
			return false;
		}		

		return true;
	}
	
	/** Return true when file extension matches to the given pattern.
	 * @param length - file size
	 * @param currentFile - filename
	 * @return true when the filenme follows given pattern.
	 */
	private boolean acceptFile(long length, File currentFile) {		
		
		// && binds tighter than ||, so when the top panel has no fileFilter the file chooser's
		// current filter decides, and otherwise fileFilter does. Only an accepted type reaches the
		// limit checks, so a file of the wrong type is never counted against the size limits.
		if (manager.getTopPanel().fileFilter == null && manager.getTopPanel().fileChooser.getFileFilter().accept(currentFile) || manager.getTopPanel().fileFilter!=null && manager.getTopPanel().fileFilter.accept(currentFile)) {
			return checkLimits(length);
		} else {
			// rejected due to unsupported file format
			this.typeRejectCount++;                        
			return false;
		}
	}	
		
	/** Return true if file satisfies all basic limits (all files, file, total file size).
	 * @param length - file size
	 * @return true when the filenme follows the limits
	 */
	private boolean checkLimits(long length) {
	    // Short-circuit order matters: the count check runs first, then size, then total size, and
	    // only the first failing check raises its counter, so a file over two limits is counted
	    // once.
	    if (checkFileCount() && checkFileSize(length) && checkTotalSize(length)) {
			return true;
		}
	    return false;
	}


	/** Report user all rejections progress.
	 *
	 */
	private void reportRejections() {
		// Builds one message from whichever counters are non-zero, in the order total size, file
		// size, file count and type; each part has its two tokens filled in and ends with <br>.
		String errorMessage = "";                
		long limit = -1;
		
		if (totalSizeRejectCount > 0) {
		    try {
		        // An unparsable limit is shown as the formatted size of -1.
		        limit  = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileTotalSize"));
		    } catch (NumberFormatException e1) {
		        limit = -1;
		    }
		    
		    errorMessage = AppUtils.replaceTokens(
		            AppUtils.replaceTokens(
		            		manager.getParam("ErrorMessage.TotalFileSizeExceeded"),
		                    "#MAXFILESIZETOTAL#",
		                    AppUtils.formatSize(instanceName, limit)),
		            		"#COUNTINVALIDFILES#",
		            		String.valueOf(totalSizeRejectCount))+"<br>";
		}	                    

        if (sizeRejectCount > 0) {
            try {
                limit  = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
            } catch (NumberFormatException e1) {
                limit = -1;
            }
            
            errorMessage += AppUtils.replaceTokens(
                    AppUtils.replaceTokens(
                    		manager.getParam("ErrorMessage.FileSizeExceeded"),
                            "#MAXFILESIZE#",
                            AppUtils.formatSize(instanceName, limit)),
                            "#COUNTINVALIDFILES#",
                            String.valueOf(sizeRejectCount))+"<br>";                        
        }	          
        
        if (countRejectCount > 0) {	                    
            errorMessage += AppUtils.replaceTokens(
                    AppUtils.replaceTokens(
                    		manager.getParam("ErrorMessage.TotalFileCountExceeded"),
                            "#MAXFILECOUNT#",
                            manager.getParam("Upload.FileFilter.MaxFileCount")),
                            "#COUNTINVALIDFILES#",
                            String.valueOf(countRejectCount))+"<br>";                        
        }	          

        if (typeRejectCount > 0) {	                    
            errorMessage += AppUtils.replaceTokens(
                    AppUtils.replaceTokens(
                    		manager.getParam("ErrorMessage.WrongFileType"),
                            "#FILETYPES#",
                            manager.getParam("Upload.FileFilter.Types")),
                            "#COUNTINVALIDFILES#",
                            String.valueOf(typeRejectCount))+"<br>";                        
        }	                              
        
        // After any rejection the error is shown and folders left empty by rejected content are
        // pruned. The counters are not reset here; the next add resets them.
        if (countRejectCount > 0 || sizeRejectCount > 0 || totalSizeRejectCount > 0 || typeRejectCount > 0) {                    
            manager.showError(errorMessage, -1);          
            // ensure eventually added folders to be removed iff empty
            removeEmptyFolders(null);          
        }        		
	}
}
