/*
 * Builds and maintains a Swing tree of files and folders for upload or download, backed by an
 * XmlNode document. init parses XML from the page parameters (turned into XML by
 * generateXmlFromParams) or from a URL resolved against the code base, then generateTree mirrors
 * that XML into DownloadTreeNode nodes holding ListItems. di_arr is a flat list of those items in
 * tree order, and each item's index must equal its position there, so it is rebuilt by
 * regenerateDiArr after additions and renumbered by updateIndexes after removals. Adding a file
 * changes the XML, the tree model and the manager's progress counters together, and removing one
 * undoes all three and prunes folders left empty. init must run first, since it sets manager, the
 * model and the tree that every other method uses.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.FileDrop;
import com.seldator.JavaPowUpload.xml.SimpleXmlHandler;
import com.seldator.JavaPowUpload.xml.XmlNode;

import java.awt.Point;
import java.io.File;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree view of the files to upload or download, built from the XML data
 * or from the page parameters, with methods to manipulate it.
 */
@SuppressWarnings("rawtypes")
public class Explorer extends JScrollPane {
	private static final long serialVersionUID = 3258128063895123251L;

	/**
	 * Model behind tree; its root wraps xml_root itself and is hidden, so the visible top level is
	 * that root's children.
	 */
	private DefaultTreeModel treemodel;
	private JTree tree;
	
	/**
	 * Set at the very start of init, so isInited reports true even when loading the data fails
	 * afterwards.
	 */
	private boolean flagInited;
	/**
	 * Holder for the parsed document; the SimpleXmlHandler fills it while parsing, and every
	 * ListItem points back into it, so XML and tree edits have to be made in step.
	 */
	private XmlNode xml_root;
	/**
	 * Flat list of ListItems in depth-first tree order; an item's index is its position here,
	 * which removeFile relies on.
	 */
	private ArrayList di_arr;
	/**
	 * Per-batch counts of rejected files by reason; reset at the start of each addFile call and
	 * reported by displayErrorInvalidFilesFound.
	 */
	private int countInvalidFiles_Size = 0;
	private int countInvalidFiles_TotalSize = 0;
	private int countInvalidFiles_Count = 0;
	private int countInvalidFiles_Type = 0;
	@SuppressWarnings("unused")
	private int addingFilesCount = 0;
	/**
	 * Drop location in tree coordinates, or null when the drop missed every row; getSelectedNode
	 * uses it when asked for the node at the cursor.
	 */
	private Point dndPoint = null;
	/**
	 * Folder resolved for the current drop, cached so that all files of one drop land in the same
	 * folder; cleared before and after each drop batch.
	 */
	private DownloadTreeNode dndNode = null;
	/**
	 * Nodes captured by storeSelection or setSelection; their items carry the selected-in-tree
	 * flag until resetSelection clears it.
	 */
	private DownloadTreeNode[] storedSelection = null;
	/**
	 * Key for this instance's Manager, passed on to every item and helper created here.
	 */
	private String uid;
	private Manager manager;
	
	/**
     * This is called to set the UID of this shell of jPowAS.
     * 
     * @param id The UID for this shell of jPowAS.
     */
    protected Explorer(String id){
    	// Only the id is kept here; manager, model and tree stay null until init runs.
    	uid = id;
    	flagInited = false;
    }
    
    /**
     * Returns DefaultTreeModel object of the tree.
     * 
     * @return DefaultTreeModel of the tree
     * @see DefaultTreeModel
     */
    protected DefaultTreeModel getTreeModel(){
    	// Null until generateTree has run.
    	return treemodel;
    }
    
    /**
     * Returns the tree object of the tree.
     * 
     * @return JTree object of the tree
     * @see JTree
     */
    protected JTree getTree(){
    	return tree;
    }
    
    protected XmlNode getXmlRoot()
    {
    	return xml_root;
    }
	
    /**
     * This method initializes the tree panel
     * The XML/HTML parameter data is loaded and parsed here
     * The tree is built with the {@link #generateTree()} method
     * 
     * @see #generateTree()
     */
    protected void init()
    {
    	// Set before any loading, so a failure below still leaves the explorer marked as
    	// initialised.
    	flagInited = true;	
    	manager = Manager.getInstance(uid);
    	String dataURL = manager.getParam("Download.DataURL");
    	
    	// The code treats a parameter returned as its own name between exclamation marks as
    	// absent; this branch only logs which source will be used.
    	if (manager.getParam ("Folder_0").equals ("!Folder_0!") &&
    			manager.getParam ("File_0").equals ("!File_0!")) {
    		Debug.println("init() loading data from " + dataURL);
    	} else {
    		Debug.println("init() loading data from html page parameters.");
    	}

		try {
			// Parsing is non-validating, with external general and parameter entities and external
			// DTD loading turned off, so the data is read without fetching further resources.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating( false ); 
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			
			// Empty holder node; the handler hangs the parsed elements beneath it.
			xml_root = new XmlNode(null, null, null);
			SimpleXmlHandler docHandler = new SimpleXmlHandler (xml_root);
					
			StringBufferInputStream sb = null;
			
			// In upload mode nothing is loaded here; only the empty download document further down
			// is built.
			if (!manager.getParamBool ("Common.UploadMode")) {
				if (!manager.getParam ("Folder_0").equals ("!Folder_0!")
						|| !manager.getParam ("File_0").equals ("!File_0!")) {

					// Page parameters take precedence over the data URL; when they cannot be
					// turned into XML, sb stays null and the URL is tried instead.
					sb = generateXmlFromParams (false);

					if (sb != null) {
						parser.parse(sb, docHandler);
					} else {
						Debug.println ("Failed load data from html page parameters. Try to load from"
								+ dataURL);
					}
				}
				
				// Reached both when no folder or file parameters exist and when converting them
				// failed.
				if ((manager.getParam("Folder_0").equals("!Folder_0!") && manager.getParam("File_0").equals("!File_0!"))
						|| sb == null)
				{
					try {
						// A null, empty or unset data URL means there is nothing to fetch, and
						// only the configured error text is printed.
						if(null != dataURL && !dataURL.equals("!Download.DataURL!") && !dataURL.equals("")) {
							URL context = manager.getCodeBase ();
							
							// Resolved against the code base, so a relative value such as data.xml
							// is looked up next to the applet's classes.
							URL url = new URL(context, dataURL);
							URLConnection urlconn = url.openConnection();
							// Caching is off so each load fetches the current data from the
							// server.
							urlconn.setUseCaches(false);
							// The stream is closed in the finally block even when parsing throws.
							UnicodeInputStream inStream = new UnicodeInputStream(urlconn.getInputStream(), "UTF-8");
							try {
								Debug.println(inStream.getEncoding());
								parser.parse(inStream, docHandler);
							} finally {
								inStream.close();
							}
						} else {
							System.err.println(manager.getParam("ErrorMessage.NoDataURLSpecified"));
						}
					} catch (Exception e) {
						e.printStackTrace ();
						// The tree is still built afterwards from whatever was parsed before the
						// failure.
						manager.showError("Could not load data from " + dataURL + " file.",-1);
					}
				}
			}
			
			XmlNode downNode;
			downNode = xml_root.getDownloadNode();
			
			// When no download element was produced (upload mode, or loading found none), an empty
			// download document is parsed so the tree always has a download node to add files
			// under.
			if ((downNode == xml_root) && !xml_root.getId().equals("download")) {
				sb = generateXmlFromParams(true);
				if (sb != null) {
					parser.parse(sb, docHandler);
				} else {
					Debug.println("Failed to create emty tree.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even after an exception above, so a tree exists in every case.
		generateTree();
    }
    
    /**
     * This method generated JTree and DefaultTreeModel object which is used in the Tree panel
     */
    private void generateTree()
    {
		// JTree needs a root node; it is not displayed
    	di_arr = new ArrayList();
    	
    	ListItem rootListItem;
    	if (manager.getParamBool("Common.UploadMode")) {
    		rootListItem = new UploadItem(uid, xml_root);
    	} else {
    		rootListItem = new DownloadItem(uid, xml_root);
    	}
    	
    	// The hidden root wraps xml_root; getRoot later looks among its children for the download
    	// node.
    	DownloadTreeNode root = new DownloadTreeNode (rootListItem);
		
    	treemodel = new DefaultTreeModel(root);
    	// The tree is filled first and di_arr rebuilt from the finished tree afterwards, so item
    	// indexes follow tree order rather than parse order.
    	processRoot(root);
		
		di_arr.clear();
		regenerateDiArr(root);

		// totalBytes comes from the Download.TotalLength parameter when given, else from the
		// download node's attribute of that name, else from summing the items; a value that does
		// not parse as a long gives -1.
		if (!manager.getParam("Download.TotalLength").equals("!Download.TotalLength!")
				&& !manager.getParam("Download.TotalLength").equals("")
				|| xml_root.getDownloadNode().getAttributes() != null 
				&& xml_root.getDownloadNode().getAttributes().get("Download.TotalLength") != null) {
			try {
				if (!manager.getParam("Download.TotalLength").equals("!Download.TotalLength!")
						&& !manager.getParam("Download.TotalLength").equals("")
						|| xml_root.getDownloadNode().getAttributes() == null
						&& xml_root.getDownloadNode().getAttributes().get("Download.TotalLength") == null) {

					if (!manager.getParam("Download.TotalLength").equals("!Download.TotalLength!")
							&& !manager.getParam("Download.TotalLength").equals("")) {
						manager.progress.totalBytes = Long.parseLong(manager.getParam("Download.TotalLength"));
					} else {
						manager.progress.totalBytes = -1; // Default value
					}
				} else {
					manager.progress.totalBytes = Long.parseLong(xml_root.getDownloadNode().getAttributes().get("Download.TotalLength").toString());
				}
			} catch (NumberFormatException e) {
				manager.progress.totalBytes = -1;
			}
		} else {
			// No total was supplied, so it is summed from checked downloadable items;
			// calculateTotalLength gives -1 when that sum is 0.
			manager.progress.totalBytes = calculateTotalLength(false);
		}
		
		tree = new JTree(treemodel);
		
		// Drops are acted on only in upload mode; the files are added on a separate thread started
		// through the manager, and dndPoint is kept only when the drop hit a row, so a drop on
		// empty space goes to the download root.
		new FileDrop(tree, BorderFactory.createEmptyBorder(), new FileDrop.Listener() { public void filesDropped( java.io.File[] files, Point coord) {
			if (manager.getParam("Common.UploadMode").equalsIgnoreCase("true")) {
				if (tree.getPathForLocation(coord.x, coord.y) != null) {
					dndPoint = coord;
				} else {
					dndPoint = null;
				}
				manager.setAddFilesThread (new AddFilesInThread (uid, files, dndPoint));
			}
		}});
		
	    tree.setScrollsOnExpand(true);
	   
	    // The hidden root is the XML holder, so only its children are shown.
	    tree.setRootVisible(false);
	    
	    // Needed so that selecting a nested node programmatically opens its ancestors.
	    tree.setExpandsSelectedPaths(true);
	    
	    // multiple selection; see storeSelection/resetSelection and setSelection for keeping it
	    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	    
	    MyTreeCellRenderer myTreeCellRenderer = new MyTreeCellRenderer(uid);
	    tree.setCellRenderer(myTreeCellRenderer);
		
	    // listen for mouseclicks on the cellrenderer of the tree
	    tree.addMouseListener (new NodeSelectionListener(uid, tree));
	    
	    tree.addTreeSelectionListener(new MyTreeSelectionListener(uid));
	    
	    tree.setRowHeight (24);

	   // getRowCount grows as rows open, so this loop expands every level, not only the first.
	   for (int i = 0; i < tree.getRowCount(); i++) {
	      tree.expandRow(i);
	   }
	   
		setViewportView (tree);
    	
    	// Both counts start as the number of checked downloadable files; the recalculation below
    	// may overwrite them.
    	manager.progress.filesCount      = countFilesToDownload(false);
    	manager.progress.selectedFilesCount = manager.progress.filesCount;
		
		// When no total was supplied by parameter or attribute, the sum is taken again, which also
		// resets filesCount and selectedFilesCount from di_arr.
		if ((manager.getParam("Download.TotalLength").equals("!Download.TotalLength!") 
				|| manager.getParam("Download.TotalLength").equals("")) 
				&& (xml_root.getDownloadNode().getAttributes().get("Download.TotalLength") == null 
				|| xml_root.getDownloadNode().getAttributes().get("Download.TotalLength").toString().equals(""))) {			
			manager.progress.totalBytes = calculateTotalLength(false);
		}
    }

	 /**
     * This method processes first level of nodes in the Tree
     * 
     * @param root Root node
     */
    private void processRoot(DownloadTreeNode root)
    {
        // Unlike processChilds, every top-level XML child becomes a node without filtering by
        // element kind, and top-level files are not put into di_arr here; generateTree rebuilds
        // di_arr afterwards.
        XmlNode node;
        
		List nl = xml_root.getChildNodes();		
		
		addingFilesCount = 0;
		
		Iterator iter = nl.iterator();
		while (iter.hasNext()) {
			node = (XmlNode) iter.next();
			ListItem di;
			
			if (manager.getParamBool ("Common.UploadMode"))
				di = new UploadItem(uid, node);
			else
				di = new DownloadItem(uid, node);
			
			// Only file elements are downloadable; this flag decides how selection, counting and
			// removal treat an item.
			if (node.getId().equals("file")) {
				di.setDownloadable(true);
				addingFilesCount++;
			}
			        	
        	DownloadTreeNode treeNode;
        	treeNode = new DownloadTreeNode(di);
        	// Children are walked only when present; a childless element still becomes a leaf
        	// node.
        	if (!node.getChildNodes().isEmpty()) {
				processChilds(node, treeNode);
			}
        	root.add(treeNode);
		}

    }

    /**
     * This method recursively processes the child nodes of a node in the Tree
     * 
     * @param node Parent XmlNode
     * @param treeNode Parent DownloadTreeNode
     */
    private void processChilds(XmlNode node, MutableTreeNode treeNode)
    {
        XmlNode subnode;

        // Insertion position for accepted children; skipped elements do not advance it, so files
        // and folders keep their XML order without gaps.
        int counter = 0;

		List nl = node.getChildNodes();
		Iterator iter = nl.iterator();
		while (iter.hasNext())
		{			
			subnode = (XmlNode) iter.next();

			
			// only folders and files, no "url" tags etc
			if (subnode.getId().equals("file") || subnode.getId().equals("folder"))
			{	
				ListItem di;
		    	if (manager.getParamBool("Common.UploadMode")) {
		    		di = new UploadItem(uid, subnode);
		    	} else {
		    		di = new DownloadItem(uid, subnode);
		    	}
		    	
		    	if (subnode.getId().equals("file")) {
					di.setDownloadable(true);
					addingFilesCount++;
					
					try {
						// Failures while adding are only logged; regenerateDiArr rebuilds the list
						// after the tree is complete anyway.
						di_arr.add(di);
					} catch (Exception ex) {
						Debug.println(ex.toString());
					}
				}
				
				DownloadTreeNode subtreenode = null;
				
	    		subtreenode = new DownloadTreeNode(di);

	    		//this adds the subtreenode (processed child of node) to the treeNode - means the parent
	    		treeNode.insert (subtreenode, counter++);
	    		
	    		if (!subnode.getChildNodes().isEmpty()) {
					processChilds(subnode, subtreenode);
				}
			}
		}
    }
    
    /**
     * This method returns the text of the given node
     * 
     * @param node XmlNode
     * @return Text of the node
     */
    protected String getNodeValue(XmlNode node) {
        return node.getText();
    }
   
    /**
     * Scrolls the viewport of the progress panel at the given node to the visible area
     * 
     * @param node DownloadTreeNode node to be scrolled to
     */
    protected void scrollTo(DownloadTreeNode node)
    {
		// Any exception from building the path or scrolling is ignored and the view stays where it
		// is.
		try {
			tree.scrollPathToVisible(new TreePath (node.getPath ()));
		}
		catch (Exception e)
		{}		
	}
    
    /**
     * This method returns true if the object is already initialized
     * 
     * @return True if the object is already initialized, false otherwise
     */
    protected boolean isInited()
    {
    	return flagInited;
    }
    
    /**
    * This method calculates total downloadable size of the files
    * in the tree
    * 
    * @param process_selected If this flag is true, calculation is done only for the selected files (and folders)
    * @return Long of total downloadable size of the files in the tree, -1 if it is 0
    */
   protected long calculateTotalLength(boolean process_selected)
   {
	   // Walks di_arr once: filesCount gets every downloadable item, while only checked ones (and,
	   // with process_selected, only those selected in the tree) add to the byte sum and
	   // selectedFilesCount. Example: checked files of 100 and 0 bytes give 100 and two selected
	   // files, with flagCorrectTotalSize set false because one length is 0.
	   long totalLength = 0;
	   ListItem di;
	   manager.progress.filesCount = 0;
	   manager.progress.selectedFilesCount = 0;
	   manager.progress.flagCorrectTotalSize = true;
	   
	   for (int i = 0; i < di_arr.size(); i++) {
		   di = (ListItem) di_arr.get(i);
		  
		   if (di.isDownloadable()) {
			   manager.progress.filesCount++;
		   }
		   
		   if (!process_selected || (process_selected && di.getSelectedInTree()))
			{
				if (di.checked && di.isDownloadable()) {
					if (di.getLengthAttr() == 0)
						manager.progress.flagCorrectTotalSize = false;
					totalLength += di.getLengthAttr();
					manager.progress.selectedFilesCount++;
				}
			}
	   }
	   
	   // -1 stands for an unknown total, returned when nothing is checked or every checked file
	   // reports length 0.
	   if (totalLength == 0)
		   return -1;

	   return totalLength;
   }
   
   /**
    * This method returns XML file generated parameters on
    * HTML page in the form of InputStream
    * 
    * @param createEmpty If true, a document is generated even without folder parameters
    * @return InputStream of XML and generated from data on the page
    */
   protected StringBufferInputStream generateXmlFromParams(boolean createEmpty)
   {	   
	   // Stays empty when there are no folder parameters and createEmpty is false, so an empty
	   // stream is returned then, not null.
	   StringWriter fos = new StringWriter();
	   if (!manager.getParam("Folder_0").equals("!Folder_0!") || createEmpty) {
		   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		   DocumentBuilder builder = null;
		   try {
			   builder = factory.newDocumentBuilder();
		   }
		   catch (Exception exp)
		   {
			   Debug.println("Failed to create xml document from parameters (document builder failed)." + exp.getMessage());
			   return null;
		   }
		   DOMImplementation impl = builder.getDOMImplementation();

		   // createDocument already makes a download document element, so the element created just
		   // below is only used when the implementation returns none.
		   Document xmldoc = impl.createDocument(null, "download", null);

		   Element e = null;
		   int i = 0;

		   Element root = xmldoc.createElement("download");
			if (xmldoc.getDocumentElement() != null) {
				root = xmldoc.getDocumentElement();
			}

		   // Folders are read as Folder_0, Folder_1 and so on until the first absent index, so
		   // numbering must have no gaps. The value of Folder_i.parent is itself taken as a
		   // parameter name, and that parameter's value is the parent folder's name; for example
		   // Folder_1.parent=Folder_0 puts Folder_1 inside the folder named by Folder_0. Only
		   // folders already appended can be found, so parents must come first, and an unknown
		   // parent puts the folder at the root.
		   while (!manager.getParam("Folder_" + i).equals("!Folder_" + i + "!")) {
			   e = xmldoc.createElementNS(null, "folder");
			   e.setAttributeNS(null,"name", manager.getParam ("Folder_" + i));
			   getFolderByName(root, manager.getParam(manager.getParam("Folder_" + i + ".parent"))).appendChild(e);
			   i++;
		   }

		   i = 0;

		   // Files are read the same way until the first missing File_i, with the same two-step
		   // parent lookup; each optional File_i.* parameter becomes an attribute only when
		   // present, and the url one becomes a url child element holding the text.
		   while (!manager.getParam("File_" + i).equals("!File_" + i + "!")) {
			   e = xmldoc.createElementNS(null, "file");
			   e.setAttributeNS(null,"name", manager.getParam ("File_" + i));
			   if (!manager.getParam("File_" + i + ".url").equals("!File_" + i + ".url!")) {
				   Node n = xmldoc.createTextNode(manager.getParam ("File_" + i + ".url"));
				   Element url = xmldoc.createElementNS(null, "url");
				   url.appendChild(n);
				   e.appendChild(url);
			   }
			   if (!manager.getParam("File_" + i + ".uncompress").equals("!File_" + i + ".uncompress!")) {
				   e.setAttributeNS(null, "uncompress", manager.getParam ("File_" + i + ".uncompress"));
			   }
			   if (!manager.getParam("File_" + i + ".delete").equals("!File_" + i + ".delete!")) {
				   e.setAttributeNS(null, "delete", manager.getParam ("File_" + i + ".delete"));
			   }
			   if (!manager.getParam("File_" + i + ".id").equals("!File_" + i + ".id!")) {
				   e.setAttributeNS(null, "id", manager.getParam ("File_" + i + ".id"));
			   }
			   if (!manager.getParam("File_" + i + ".length").equals("!File_" + i + ".length!")) {
				   e.setAttributeNS(null, "length", manager.getParam ("File_" + i + ".length"));
			   }
			   if (!manager.getParam("File_" + i + ".forceOverwrite").equals("!File_" + i + ".forceOverwrite!")) {
				   // The attribute is written as forceOverWrite, with a capital W, whatever the
				   // parameter spelling.
				   e.setAttributeNS(null, "forceOverWrite", manager.getParam ("File_" + i + ".forceOverwrite"));
			   }
			   getFolderByName(root, manager.getParam(manager.getParam("File_" + i + ".parent"))).appendChild(e);
			   i++;
		   }
			if (xmldoc.getDocumentElement() == null) {
				xmldoc.appendChild(root);
			}
		
		   try {
			   TransformerFactory xformFactory = TransformerFactory.newInstance();
			   // A transformer without a stylesheet copies the DOM unchanged, serialising it as
			   // text into fos.
			   Transformer idTransform = xformFactory.newTransformer();
			   idTransform.transform(new DOMSource(xmldoc), new StreamResult(fos));
		   }
		   catch (Exception e1)
		   {
			   Debug.println("Failed to create xml document from parameters (transform failed)." + e1.getMessage());
			   return null;
		   }
	   }
	   try {
		   // Each char carries one UTF-8 byte, so the low bytes read back are the UTF-8 encoding.
		   return new StringBufferInputStream(new String(fos.toString().getBytes("UTF-8"), "ISO-8859-1"));
	   } catch (UnsupportedEncodingException e2) {
		   return null;
	   }
   }
   
   /**
    * Searches every folder descendant of root in document order and returns the first whose name
    * attribute matches ignoring case; returns root itself when none matches, including when name
    * is null.
    */
   private Element getFolderByName(Element root, String name) {
	   Element ret = root;

	   NodeList nl = ret.getElementsByTagName("folder");

	   for (int i = 0; i < nl.getLength(); i++)
	   {
		   if (nl.item(i).getAttributes().getNamedItem("name") != null)
			   if (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(name))
			   {
				   ret = (Element) nl.item(i);
				   break;
			   }
	   }

	   return ret;
   }
   
   /**
    * This method returns all children of the specified node
    * 
    * @param dtn Root node
    * @return Object array containing all child nodes
    */
   protected Object[] getItemChilds(DownloadTreeNode dtn)
   {
	   // Only direct children are collected, as their ListItem user objects; a null node gives
	   // null rather than an empty array.
	   if (dtn != null) {
		   Object[] di_list = new Object[dtn.getChildCount()];

		   for (int i = 0; i < dtn.getChildCount(); i++) {
			   DownloadTreeNode element = (DownloadTreeNode) dtn.getChildAt (i);
			   di_list[i] = (ListItem) element.getUserObject();
		   }

		   return di_list;
	   } else
		   return null;
   }

   /**
    * Returns the ListItem object the
    * name of which is the given name parameter
    * 
    * @param name Name of the object to look for
    * @param start_node Not used
    * @return ListItem object with the specified name
    */
   protected ListItem getListItemByName(String name, DownloadTreeNode start_node)
   {
	   // Matches on each item's toString in di_arr order, so with duplicate names the earlier item
	   // wins; folders in di_arr can match too.
	   ListItem di = null;

	   for (int i = 0; i < di_arr.size(); i++) {
		   if (((ListItem) di_arr.get(i)).toString().equals(name)) {
			   return (ListItem) di_arr.get(i);
		   }
	   }
	   return null;
   }

   /**
    * Getter for the ListItem object array
    * 
    * @return ArrayList of the ListItem objects (files)
    * @see ArrayList
    */
   protected ArrayList getFiles()
   {
	   return di_arr;
   }

   /**
    * Returns the index of the given ListItem object
    * 
    * @param di ListItem object which looked for
    * @return Index of the ListItem object
    */
   protected int getIndex(ListItem di)
   {
	   // Linear search by equals; an item that is not found gives 0.
	   for (int i = 0; i < di_arr.size(); i++) {
		   ListItem di_i = (ListItem) di_arr.get (i);

		   if (di_i.equals (di)) {
			   return i;
		   }
	   }

	   return 0;
   }

   /**
    * Returns the ListItem object with the path name specified
    * 
    * @param name ListItem object path name to be looked for
    * @return ListItem object with the path name specified
    */
   protected ListItem getItemByPath(String name)
   {
	   // The compared path is getParents() followed directly by getFilename(), so name must be
	   // given in that same joined form.
	   String path = "";
	   ListItem di = null;
	   for (int i = 0; i < di_arr.size(); i++) {
		   di = (ListItem) di_arr.get (i);
		   path = di.getParents () + di.getFilename ();
		   if (path.equals (name)) {
			   return (ListItem) di_arr.get (i);
		   }
	   }
	   return null;
   }

   /**
    * Returns the ListItem object with specific index
    * 
    * @param index Index of the ListItem object to be looked for
    * @return ListItem object with the specified index
    */
   protected ListItem getItemByIndex(int index)
   {
	   // Compares the stored index of each item, not its list position; the two agree after
	   // regenerateDiArr or updateIndexes.
	   ListItem di = null;
	   for (int i = 0; i < di_arr.size(); i++) {
		   if (((ListItem) di_arr.get(i)).getIndex () == index) {
			   return (ListItem) di_arr.get(i);
		   }
	   }
	   return null;
   }

   /**
    * Returns the count of checked files in the tree
    * 
    * @return Number of checked downloadable files in the tree
    */
   protected int countFilesToDownload(boolean process_selected)
   {
	   // Counts checked downloadable items, optionally only those flagged as selected in the tree;
	   // unlike calculateTotalLength it changes no progress counters.
	   int count = 0;

	   ListItem di;
	   for (int i = 0; i < di_arr.size(); i++) {
		   di = (ListItem) di_arr.get(i);
		   if ((!process_selected || (process_selected && di.getSelectedInTree()))
				   && di.isDownloadable() && di.checked) {
			   count++;
		   }
	   }
	   return count;
   }

   protected DownloadTreeNode getSelectedNode(boolean getFile)
   {
	   return getSelectedNode(getFile, false);
   }

   /**
    * With atCursor and a drop point, the row under the point is the target and is cached in
    * dndNode so later files of the same drop reuse it; otherwise the last selected row is used.
    * When nothing is found, the download root from getRoot is returned instead of null.
    */
   protected DownloadTreeNode getSelectedNode(boolean getFile, boolean atCursor) {
	   DownloadTreeNode treenode = null;

	   if (atCursor && dndPoint != null) {
		   if (dndNode != null) {
			   return dndNode;
		   }
		   if (tree.getPathForLocation(dndPoint.x, dndPoint.y) != null && (tree.getPathForLocation(dndPoint.x, dndPoint.y).getLastPathComponent() instanceof DownloadTreeNode)) {
			   treenode = (DownloadTreeNode) tree.getPathForLocation(dndPoint.x, dndPoint.y).getLastPathComponent();
			   // A node whose id is empty is not a drop target.
			   if ("".equals(((ListItem) treenode.getUserObject()).getNode().getId())) {
				   treenode = null;
			   }
			   dndNode = treenode;
		   }
	   } else {
		   if(tree.getLastSelectedPathComponent() != null){
			   treenode = (DownloadTreeNode) tree.getLastSelectedPathComponent();
		   	}
	   }

	   if(treenode != null){
		   // Asking for a folder while a file is selected moves up to the file's parent, so new
		   // files are placed beside the selected one; that parent is cached as the drop target
		   // too.
		   if (!getFile && treenode.getUserObject() instanceof ListItem
				   && ((ListItem) treenode.getUserObject()).isDownloadable()) {
			   treenode = (DownloadTreeNode) treenode.getParent();
			   dndNode = treenode;
		   }
	   }
	   else{
		   treenode = getRoot();
	   }

	   return treenode;
   }

   protected DownloadTreeNode getRoot() {
	   DownloadTreeNode treenode;
	   // Starts at the hidden model root and returns the last direct child whose XML id is
	   // download, or the hidden root itself when there is none.
	   treenode = (DownloadTreeNode) treemodel.getRoot();


	   for (int i = 0; i < treenode.getChildCount(); i++) {
		   if (treenode.getChildAt(i) instanceof DownloadTreeNode) {
			   if (((DownloadTreeNode) treenode.getChildAt(i)).getUserObject() instanceof ListItem) {
				   if (((ListItem) ((DownloadTreeNode) treenode.getChildAt(i)).getUserObject()).getNode().getId().equals("download")) {
					   treenode = (DownloadTreeNode) treenode.getChildAt(i);
				   }
			   }
		   }
	   }	   

	   return treenode;
   }

   protected void addFile(File[] selection, Point pnt) {
	   // Stored before adding, so getSelectedNode with atCursor resolves the target folder against
	   // this point.
	   dndPoint = pnt;
	   addFile(selection, true);
   }

   protected void addFile(File[] selection) {
	   addFile(selection, false);
   }

   protected void addFile(File[] selection, boolean fromDnd) {
	   // Counters are per selection, so the error message lists only this batch's rejections.
	   countInvalidFiles_Count = 0;
	   countInvalidFiles_Size = 0;
	   countInvalidFiles_TotalSize = 0;
	   countInvalidFiles_Type = 0;
	   
	   // Cleared so a folder cached by an earlier drop is not reused for this batch.
	   dndNode = null;

	   for(int i = 0; i < selection.length; i++){
		   // Each file property is read through AccessController.doPrivileged with a
		   // CustomPrivilegedAction, and each result is cast to the type its variable holds.
		   long length = (Long) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 9, new Object[]{selection[i]}));
		   boolean isFile = (Boolean) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 7, new Object[]{selection[i]}));
		   boolean isDir = (Boolean) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 6, new Object[]{selection[i]}));
		   String name = (String) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 10, new Object[]{selection[i]}));
		   String path = (String) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 11, new Object[]{selection[i]}));

		   // A plain file is added only when it passes the type filter and the count and size
		   // limits; otherwise one of the rejection counters goes up instead.
		   if (isFile &&
				   checkFile(length, selection[i])) {
			   // The path becomes the item's url; empty id, uncompress and delete are passed, and
			   // isFromManager false makes backslashes in the name be escaped on non-Windows
			   // systems so they are not read as folder separators.
			   addFile(name, String.valueOf(length), path,	"", "", "", getSelectedNode (false, fromDnd), false);
		   }
		   if(isDir){
			   addDirectory (selection[i], fromDnd);
		   }
	   }

	   if (fromDnd) {
		   dndNode = null;
	   }

	   // One combined message is shown after the whole batch rather than one per rejected file.
	   displayErrorInvalidFilesFound();
   }

   /**
    * Adds the directory under the selected or dropped-on folder, then expands all rows and shows
    * the progress bar once totalBytes is not negative.
    */
   private void addDirectory(File dir, boolean atCursor) {
	   addDirectory(dir, getSelectedNode (false, atCursor), null);
	   for (int i = 0; i < tree.getRowCount(); i++) {
		   tree.expandRow(i);
	   }
		if (!manager.getProgressBar().isVisible() && manager.progress.totalBytes >= 0) {
			manager.getProgressBar().setVisible(true);
		}
   }

   /**
    * Returns true when the directory was added or a folder of that name was already there, and
    * false when it could not be listed, had no entries, or held only subdirectories that were
    * themselves empty.
    */
   private boolean addDirectory(File dir, DownloadTreeNode tnode, XmlNode xnode) {
	   long empty_count = 0;
	   DownloadTreeNode treenode;
	   // Without an explicit tree node the selected folder is used, and without an XML node the
	   // one behind that tree node, so the top-level call needs only the directory.
	   if (tnode == null) {
		   treenode = getSelectedNode(false);
	   } else {
		   treenode = tnode;
	   }
	   XmlNode xmlNode;
	   if (xnode == null) {
		   xmlNode = ((ListItem) treenode.getUserObject()).getNode();
	   } else {
		   xmlNode = xnode;
	   }

	   File[] content = (File[]) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 5, new Object[]{dir}));
	   if (content != null) {
           if (content.length > 0) {
		   String name = (String) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 10, new Object[]{dir}));
       	XmlNode retNode = null;

       	// addXmlNodeFolder hands back the parent unchanged when a folder of that name is found or
       	// adding fails, and then nothing more is added for this directory.
       	retNode = addXmlNodeFolder(xmlNode, name);
       	if (retNode.equals(xmlNode)) {
       		return true;
       	}
       	xmlNode = retNode;
       	
    		treenode = addXmlNodeToTree(treenode, xmlNode);

           // Subdirectories are handled before files so that the count of empty ones is known
           // before deciding whether to keep this folder.
           for (int i = 0; i < content.length; i++) {
        	   boolean isdir = (Boolean) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 6, new Object[]{content[i]}));
        	   if (isdir) {
        		   if (!addDirectory(content[i], treenode, xmlNode)) {
        			   empty_count++;
        		   }
        	   }
           }

           // Only true when every entry was an empty subdirectory, so a directory with any file in
           // it is kept; the new folder is then removed from the XML and from the tree.
           if (content.length == empty_count) {
        	   ((ListItem) treenode.getUserObject ()).getNode ().remove ();
           	treemodel.removeNodeFromParent(treenode);
           	return false;
           }

           for (int i = 0; i < content.length; i++) {
        	   long length = (Long) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 9, new Object[]{content[i]}));
        	   boolean isFile = (Boolean) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 7, new Object[]{content[i]}));
        	   if (isFile &&
        			   checkFile(length, content[i])) {
        		   String name1 = (String) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 10, new Object[]{content[i]}));
        		   String path = (String) AccessController.doPrivileged(new CustomPrivilegedAction(uid, 11, new Object[]{content[i]}));

        		   Hashtable attr = new Hashtable();
        		   // On non-Windows systems a backslash inside a file name is stored as %5C.
        		   if (!Common.isWin ()) {
        			   name1 = name1.replace("\\", "%5C");
        		   }
                   attr.put("name", name1);
                   attr.put("length", String.valueOf(length));
         		   attr.put("id", "");
         		   attr.put("uncompress", "");
         		   attr.put("delete", "");

         		   XmlNode fileNode = addXmlNodeFile (xmlNode, path, attr);
         		   // addXmlNodeFile returns the parent for a duplicate name or on failure, and
         		   // such files are skipped without touching the counters.
         		   if (!xmlNode.equals (fileNode)) {
	            	   ListItem di;
	           		if (manager.getParamBool ("Common.UploadMode"))
	           			di = new UploadItem(uid, fileNode);
	           		else
	           			di = new DownloadItem(uid, fileNode);

	           		di.setDownloadable(true);

	           		// In upload mode with thumbnail upload on and an image path, a thumbnail is
	           		// saved and the item's length becomes thumbnail plus original size, or the
	           		// thumbnail size alone.
	           		if (manager.getParamBool("Common.UploadMode")
	           				&& manager.getParamBool("Upload.Thumbnails.Upload")
	           				&& Common.isValidImageFile(path)) {
	           			di.setUploadThumbnail(Common.saveThumbnailToFile(uid, path));
	           			if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
	           				di.setLength(length + new File(di.getUploadThumbnail()).length());
	           			} else {
	           				di.setLength(new File(di.getUploadThumbnail()).length());
	           			}
	           		}

	           		DownloadTreeNode newnode = new DownloadTreeNode(di);

	           		treemodel.insertNodeInto(newnode, treenode , treenode.getChildCount());

	           		// Uses the item's length, which in thumbnail mode already includes or replaces
	           		// the original size, so the running total matches calculateTotalLength.
	           		manager.progress.totalBytes += di.getLengthAttr();
	           		manager.progress.filesCount++;
	           		manager.progress.selectedFilesCount++;

	           		// di_arr is rebuilt after each file so the new item has its index before the
	           		// event below may remove it by that index.
	           		try {
	           			di_arr.clear();
	           			regenerateDiArr((DownloadTreeNode) treemodel.getRoot());
	           		} catch (Exception e) {
	           			Debug.println(e.toString());
	           		}

	           		// The dispatcher's reply decides whether the file stays: a Boolean false
	           		// removes it again, while null or an exception while checking keeps it.
	           		Object ret = manager.getEventDispatcher().fireEvent(6, new Object[] {di});

	           		try{
	           			if (ret != null && !((Boolean) ret)) {
	           				removeFile(di.getIndex());
	           			}
	           		} catch (Exception e) {}
         		}
        	   }
           }

           return true;
           } else {
        	   return false;
           }
       } else {
    	   return false;
       }
   }

   /**
    * In upload mode only the count and size limits are checked, with no type filter, and length
    * must parse as a long; outside upload mode every file is added. The null target node makes the
    * file go under the download root.
    */
   protected void addFile(String filePath, String length, String url, String id, String uncompress, String delete, boolean isFromManager)
   {
	   countInvalidFiles_Count = 0;
	   countInvalidFiles_Type = 0;
	   countInvalidFiles_Size = 0;
	   countInvalidFiles_TotalSize = 0;
	   
	   if (!manager.getParam("Common.UploadMode").equalsIgnoreCase("true")
			   || (manager.getParam("Common.UploadMode").equalsIgnoreCase("true")
					   && checkFile(Long.parseLong(length)))) {
		   addFile(filePath, length, url, id, uncompress, delete, null, isFromManager);
	   }

	   displayErrorInvalidFilesFound();
   }

   /**
    * Backslashes are escaped before the duplicate check, so the name compared is the stored form.
    * Callers compare the result with parent to tell whether a new folder was made.
    */
   private XmlNode addXmlNodeFolder(XmlNode parent, String name) {
   	Hashtable attr = new Hashtable();

   	if (!Common.isWin())
  		 name = name.replace("\\","%5C");

       attr.put("name", name);
       
    	try{
       	XmlNode retNode = getNodeByName(parent, name);
       	if (!parent.equals (retNode)) {
       		return parent;
       	}

       	XmlNode newNode = new XmlNode(parent, "folder", attr);
       	parent.addNode(newNode);

       	return newNode;
    	} catch (Exception e) {
       	return parent;
       }
   }

   /**
    * Only direct children of parent are checked for a file with the same label; on a match or any
    * exception parent is returned and nothing is added. A new file node gets a url child holding
    * the given url text.
    */
   private XmlNode addXmlNodeFile(XmlNode parent, String url, Hashtable attr) {
   	try{
							
       		manager.setStatus(
           			Common.strReplace(manager.getParam("Common.ProgressArea.StatusMessage.AddingFile"),
           					"#FILENAME#", Common.strReplace(url, "\\$", "\\\\\\$")));

       		String name = (String) attr.get("name"); 
       		
   		List nl = parent.getChildNodes();		

   		Iterator iter = nl.iterator();
   		while (iter.hasNext()) {
   			XmlNode subnode;
   			
   			subnode = (XmlNode) iter.next();

               if (subnode.getId().equals("file") && subnode.getLabel().equals(name)) {
               	return parent;
                   }
                }

		XmlNode newNode = new XmlNode(parent, "file", attr);
		parent.addNode(newNode);
		
		XmlNode urlNode = new XmlNode(newNode, "url", null);
		urlNode.setText(url);
		newNode.addNode(urlNode);       
       
       return newNode;
		} catch (Exception e) {
			return parent;
		}
   }

   /**
    * Children are matched by toString, so an existing node with the same display text is returned
    * instead of inserting a second one; insertNodeInto notifies the model's listeners so the JTree
    * updates.
    */
   private DownloadTreeNode addTreeNodeTo(DownloadTreeNode parent, DownloadTreeNode child) {
   	try{
   		for (int i = 0; i < parent.getChildCount(); i++) {
   			if (parent.getChildAt(i).toString().equals(child.toString())) {
   				return (DownloadTreeNode) parent.getChildAt (i);
   			}
   		}
       		treemodel.insertNodeInto (child, parent, parent.getChildCount ());
	} catch (Exception e) {
           return parent;
       }
       
       return child;
   }

   /**
    * Wraps the XML node in an upload or download item to match the mode; any exception leaves the
    * tree unchanged and returns the parent.
    */
   private DownloadTreeNode addXmlNodeToTree(DownloadTreeNode parent, XmlNode child) {
       try{
		    	ListItem di;
		    	if (manager.getParamBool("Common.UploadMode")) {
		    		di = new UploadItem(uid, child);
		    	} else {
		    		di = new DownloadItem(uid, child);
		    	}

		    	return addTreeNodeTo(parent, new DownloadTreeNode(di));
       } catch (Exception e) {
       	return parent;
       }
   }

   protected void addFile(String filePath, String length, String url, String id,
           String uncompress, String delete, DownloadTreeNode node, boolean isFromManager)
   {
       // With a null name no folder matches, so this yields the download node found under
       // xml_root, or xml_root itself when there is none, matching the tree node getRoot returns.
       XmlNode curNode = getNodeByName(xml_root, null);
       XmlNode retNode = null;

       if (!Common.isWin() && !isFromManager) {
      	filePath = filePath.replace("\\", "%5C");
       }

       TreePath path = tree.getNextMatch("download", 0, Position.Bias.Forward);
       
       DownloadTreeNode treenode;
       if (node == null) {
    	   treenode = getRoot();
       } else {
    	   treenode = (DownloadTreeNode) node;
    	   curNode = ((ListItem) treenode.getUserObject()).getNode();
       }
       
       // filePath is split on backslashes: each leading segment is a folder, created in XML and
       // tree when missing or followed when present, until only the file name is left. For example
       // docs\img\a.txt walks docs, then img, and stores a.txt there.
       while (filePath.indexOf("\\") >= 0) {
           String folder = filePath.substring(0, filePath.indexOf("\\"));
           retNode = getNodeByName(curNode, folder);
           if (curNode.equals(retNode)) {
               curNode = addXmlNodeFolder(curNode, folder);
               treenode = addXmlNodeToTree(treenode, curNode);
           } else {
               curNode = retNode;
               // If no child holds the folder's XML node, treenode stays at the current level and
               // the file is inserted there.
               try{
               	// The tree node for an existing folder is the child of the current tree node that
               	// holds the same XML node, so the tree and the XML stay in step.
               	for (int k = 0; k < treenode.getChildCount(); k++) {
               		if (((ListItem) ((DownloadTreeNode) treenode.getChildAt(k)).getUserObject()).getNode().equals(curNode)) {
               			treenode = (DownloadTreeNode) treenode.getChildAt(k);
               			break;
               		}
               	}
               } catch (Exception e) {}
           }
           filePath = filePath.substring(filePath.indexOf("\\") + 1);
       }

       Hashtable attr = new Hashtable();
       // Only the final segment, trimmed, becomes the file's name attribute.
       attr.put("name", filePath.trim());
       attr.put("length", length);
       attr.put("id", id);
       attr.put("uncompress", uncompress);
       attr.put("delete", delete);

       XmlNode fileNode = addXmlNodeFile(curNode, url, attr);
       if (!curNode.equals(fileNode)) {
    	   ListItem di;
    	   if (manager.getParamBool ("Common.UploadMode"))
    		   di = new UploadItem(uid, fileNode);
    	   else
    		   di = new DownloadItem(uid, fileNode);

    	   di.setDownloadable (true);

    	   if (manager.getParamBool("Common.UploadMode")
    			   && manager.getParamBool("Upload.Thumbnails.Upload")
    			   && Common.isValidImageFile(url)) {
    		   di.setUploadThumbnail(Common.saveThumbnailToFile (uid, url));
    		   if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")) {
    			   di.setLength(Long.parseLong(length) + new File(di.getUploadThumbnail()).length());
    		   } else {
    			   di.setLength(new File(di.getUploadThumbnail()).length());
    		   }
    	   }

    	   DownloadTreeNode newnode = new DownloadTreeNode(di);


    	   treemodel.insertNodeInto(newnode, treenode , treenode.getChildCount());

    	   // Counters are increased for this one item rather than recomputed from di_arr.
    	   manager.progress.totalBytes += di.getLengthAttr();
    	   manager.progress.filesCount++;
    	   manager.progress.selectedFilesCount++;

    	   try {
    		   di_arr.clear();
    		   regenerateDiArr((DownloadTreeNode) treemodel.getRoot());
    	   } catch (Exception e) {
    		   Debug.println(e.toString());
    	   }

    	   Object ret = manager.getEventDispatcher().fireEvent(6, new Object[] {di});

    	   try{
    		   if (ret != null && !((Boolean) ret)) {
    			   removeFile(di.getIndex());
    		   }
    	   } catch (Exception e) {}
    	   

    	   // Every row is expanded so the new file is visible however deep its folder is.
    	   for (int i = 0; i < tree.getRowCount(); i++) {			
    		   tree.expandRow(i);
    	   }
    	   
			if (!manager.getProgressBar().isVisible() && manager.progress.totalBytes >= 0) {
				manager.getProgressBar().setVisible(true);
			}
       }

   }

   /**
    * Depth-first walk that appends items and sets each one's index to its position. Files are
    * always appended; other items only when not yet in the list and not the download root node, so
    * di_arr holds files and folders in tree order. Callers clear di_arr first.
    */
   private void regenerateDiArr(DownloadTreeNode t_root) {
    	for (int i = 0; i < t_root.getChildCount(); i++) {
    		DownloadTreeNode element = (DownloadTreeNode) t_root.getChildAt(i);
    		ListItem di = (ListItem) element.getUserObject();
    		
    		if (di.isDownloadable()){
    			di_arr.add(di);
    			di.setIndex(di_arr.indexOf(di));
    		} else if(!(di_arr.contains(di)) && !element.equals(getRoot())){
    			di_arr.add(di);
    			di.setIndex(di_arr.indexOf(di));
    		}
    		
    		if (element.getChildCount() > 0) {
    			regenerateDiArr(element);
    		}
    	}
    }
   
   protected boolean nodeInSelection(DownloadTreeNode dtn)
   {
   	// Compares each stored node with equals; an empty or missing stored selection gives false.
   	if (storedSelection == null || storedSelection.length < 1)
   		return false;
   	
       for (int i = storedSelection.length - 1; i >= 0; i--)
           if (storedSelection.length >= i && storedSelection [i] != null && storedSelection [i].equals(dtn))
               return true;
       return false;
   }
   
   /**
    * sets tree selection to the user given path
    */
   protected void setSelection(DownloadTreeNode[] dtn_arr)
   {   	
   	// Replaces the stored selection without clearing the flags set for the previous one.
   	storedSelection = dtn_arr;
   	setSelectionInTree(true);
   }
   
   /**
    * stores current user selection from tree
    */
   protected void storeSelection()
   {
   	// The last component of each selected path is copied into storedSelection at the same
   	// position, and those items are flagged right away.
   	storedSelection = tree.getSelectionPaths() != null ? new DownloadTreeNode[tree.getSelectionPaths ().length] : null;
   	if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length >= 1)
           for (int i = tree.getSelectionPaths().length - 1; i >= 0; i--)
               if (tree.getSelectionPaths().length >= i && tree.getSelectionPaths()[i] != null)
                   if (tree.getSelectionPaths()[i].getLastPathComponent() != null)
                       storedSelection[i] = (DownloadTreeNode) tree.getSelectionPaths()[i].getLastPathComponent();
   	
   	setSelectionInTree(true);
   }
   
   protected void toggleSelected(boolean val)
   {
   	// Each selected node's toggle gets val; what happens to its children is decided by
   	// DownloadTreeNode.
   	if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length >= 1)
           for (int i = tree.getSelectionPaths().length - 1; i >= 0; i--)
               if (tree.getSelectionPaths().length >= i && tree.getSelectionPaths()[i] != null)
                   if (tree.getSelectionPaths()[i].getLastPathComponent() != null)
                       ((DownloadTreeNode) tree.getSelectionPaths()[i].getLastPathComponent()).toggle(uid, val, true);
   }
   
   /**
    * applies the given selection flag to the items of the stored selection
    */
   private void setSelectionInTree(boolean val)
   {
       // A file node gets the flag directly; any other node passes it on to every leaf below it.
       if (storedSelection != null && storedSelection.length >= 1)
           for (int i = storedSelection.length - 1; i >= 0; i--)
               if (storedSelection.length >= i && storedSelection [i] != null)
                   if (storedSelection [i] != null){
                   	
                       if (((ListItem) storedSelection [i].getUserObject()).isDownloadable()) {
                       	((ListItem) storedSelection [i].getUserObject()).setSelectedInTree(val);
                       } else {
                       	setRecursiveSelectionInTree(storedSelection [i], val);
                       }
                   }
   }
   
   /**
    * recursively sets the selection flag on all leaf nodes below the given node
    */
   protected void setRecursiveSelectionInTree(DownloadTreeNode dtn, boolean val)
   {
       // Only leaves are flagged, so an empty folder below counts as a leaf and gets the flag too.
       for (int i = 0; i < dtn.getChildCount(); i++) {
       	DownloadTreeNode element = (DownloadTreeNode) dtn.getChildAt(i);
           if (element.getChildCount() > 0) {
           	setRecursiveSelectionInTree(element, val);
           } else {
               ((ListItem) element.getUserObject()).setSelectedInTree(val);
           }
       }
   }

   protected void resetSelection()
   {
   	// Flags are cleared before the stored nodes are dropped, as clearing needs them.
   	setSelectionInTree(false);
   	storedSelection = null;
   }
    
   protected void removeSelectedNodes (boolean generateList)
   {
   	// With two or more paths selected, each selected node still in the tree is removed and the
   	// list is rebuilt once at the end. With one path or none, the removal goes through
   	// getSelectedNode(true).
   	TreePath[] paths = tree.getSelectionPaths();
   	if (paths != null && paths.length > 1) {
           for (int i = paths.length - 1; i >= 0; i--) {
               // Nodes whose parent is already null were detached when an ancestor in the same
               // selection was removed, and are skipped.
               if (paths[i] != null && paths[i].getLastPathComponent() != null
                       && ((DownloadTreeNode) paths[i].getLastPathComponent()).getParent() != null)
                   removeNode((DownloadTreeNode) paths[i].getLastPathComponent(), false);
           }
           if (generateList) {
           	Common.generateList(uid, null);
           }
   	} else {
           removeNode(null, generateList);
       }
   }

   protected void removeNode(DownloadTreeNode node, boolean generateList)
   {
   		// getSelectedNode(true) returns the download root when nothing is selected, so a null node
   		// with no selection empties the whole download node.
   		if (node == null)
   			node = getSelectedNode(true);
   		
       // Children are removed from the last one down so the remaining child indexes stay valid;
       // only downloadable leaves are removed directly, and folders go when removeFile prunes them
       // as empty.
       if (node.getChildCount() > 0){

           for (int i = node.getChildCount() - 1; i >= 0; i--)
               removeNode((DownloadTreeNode) node.getChildAt (i), false);

       }else if (node.getUserObject() instanceof ListItem &&
       		((ListItem) node.getUserObject()).isDownloadable()){

               removeFile(node);
           }

		   if (generateList) {
		      	Common.generateList(uid, null);
		   }
	   }
   
   protected void clear()
   {
   	// Removes everything below the hidden root, then, when a list view exists, regenerates it from
   	// the node getSelectedNode now returns.
   	removeNode((DownloadTreeNode) treemodel.getRoot(), false);
   	
   	DownloadTreeNode dtn = getSelectedNode(true);

       if (dtn != null && dtn.getUserObject() instanceof ListItem &&
       		manager.getList() != null)
       	Common.generateList(uid, dtn);
   }
    
   protected void removeFile(int index){
	   // An index past the end of di_arr is ignored, and nothing happens when the item is no
	   // longer in the tree.
	   if(di_arr.size() > index && di_arr.get(index) != null){
		   DownloadTreeNode node = null;

		   node =  getNodeByItem((DownloadTreeNode) treemodel.getRoot(), (ListItem) di_arr.get(index));

		   if (node != null) {
			   removeFile(node);
		   }
	   }
   }
   
   protected void removeFile(String path) {
   	ListItem di = getItemByPath(path);
   	if (di != null) {
   		removeFile(di.getIndex());
   	}
   }
   
   /**
    * After a removal at position start every later item shifts down one place; for example,
    * removing index 2 of 5 renumbers the old 3 and 4 as 2 and 3.
    */
   private void updateIndexes(int start) {
   	for (int i = start; i < di_arr.size(); i++) {
   		((ListItem) di_arr.get(i)).setIndex(i);
   	}
   }
   
   protected void removeFile(DownloadTreeNode node){
	   if(node != null){
		   ListItem di = (ListItem) node.getUserObject();
		   // Read before anything changes, since the list removal and the renumbering below both
		   // use it.
		   int index = di.getIndex();

		   // The item is disposed and the event fired while it is still in the list, the XML and
		   // the tree.
		   di.dispose();
		   manager.getEventDispatcher().fireEvent(7, new Object[] {di});

		   //remove listitem from array
		   di_arr.remove (index);
		   

		   //remove listitem from xml
		   di.getNode().remove();

	   	//remove listitem from tree
	   	DownloadTreeNode parentNode = (DownloadTreeNode) node.getParent();
	       treemodel.removeNodeFromParent(node);

	       // Folders emptied by this removal are removed upward from the file's former parent.
	       removeEmptyFolders(parentNode);

	       updateIndexes(index);

			// In upload mode, or in download mode without a supplied total, totals and both counts
			// are recomputed; with a supplied total only filesCount goes down and totalBytes stays
			// as given.
			if (manager.getParamBool("Common.UploadMode")
					|| (!manager.getParamBool("Common.UploadMode")
					&& manager.getParam("Download.TotalLength").equals("!Download.TotalLength!")
					&& (xml_root.getDownloadNode().getAttributes().get("Download.TotalLength") == null
					|| xml_root.getDownloadNode().getAttributes().get("Download.TotalLength").toString ().equals("")))) {
				manager.progress.totalBytes = calculateTotalLength(false);
			} else {
				manager.progress.filesCount--;
			}
		}
	}

	protected void clearTree()
	{
		// Runs from the end so each removal leaves lower indexes in place; the first call, at
		// di_arr.size(), is outside the list and ignored.
		for (int i = di_arr.size(); i >= 0;  i--)
			removeFile(i);
	}

	/**
	 * Climbs from node toward the root, removing each node that has become childless and is
	 * neither the download node nor a file, and stops at the first node that still has children or
	 * at the parentless root.
	 */
	private void removeEmptyFolders(DownloadTreeNode node) {
		if (node.getChildCount() == 0 
				&& !((ListItem) node.getUserObject()).getNode().getId().equals("download")
				&& !(((ListItem) node.getUserObject()).isDownloadable()))
		{
	   	DownloadTreeNode parentNode = (DownloadTreeNode) node.getParent();
	       if (parentNode != null) {
               ((ListItem) node.getUserObject()).getNode().remove();
               treemodel.removeNodeFromParent(node);
               removeEmptyFolders(parentNode);
           }
       }
   }
	
	/**
	 * Walks the whole tree from the last child down; each childless folder starts an upward
	 * removal, which can also take out parents emptied by it.
	 */
	private void removeAllEmptyFolders(DownloadTreeNode node) {
		if (node == null) {
			node = (DownloadTreeNode) treemodel.getRoot();
		}
		
		if (node.getChildCount() != 0) {
			for (int i = node.getChildCount() - 1; i >= 0; i--) {
		       if (node.getChildAt(i).getChildCount() != 0) {
		    	   removeAllEmptyFolders((DownloadTreeNode) node.getChildAt(i));
		       } else if (((ListItem) ((DownloadTreeNode) node.getChildAt(i)).getUserObject())
		    		   .getNode().getId().equals("folder")) {
		    	   	removeEmptyFolders((DownloadTreeNode) node.getChildAt(i));
		       }
	       }
		}
	}
	
	/**
	 * Depth-first search that checks a node's children before the node itself and matches by
	 * equals; the starting node is never compared, and null means no match.
	 */
	protected DownloadTreeNode getNodeByItem(DownloadTreeNode t_root, ListItem item) {
		for (int i = 0; i < t_root.getChildCount(); i++) {
			DownloadTreeNode element = (DownloadTreeNode) t_root.getChildAt(i);
			
			if (element.getChildCount() > 0) {
				DownloadTreeNode ret = null;
				ret = getNodeByItem(element, item);
				if (ret != null) {
					return ret;
				}
			}
			
			ListItem di = (ListItem) element.getUserObject();

			if (di.equals(item)) {
				return element;
			}
		}
		
		return null;
	}
    
    protected void selectPathByItem(ListItem item)
    {
       // Only nodes below the download root are searched.
       DownloadTreeNode dtn = getNodeByItem (getRoot(), item);
   	if (dtn != null && dtn.getPath() != null)
   		tree.setSelectionPath(new TreePath(dtn.getPath ()));
   }
    
   protected void selectPathByNode(DownloadTreeNode dtn)
   {
   	if (dtn != null && dtn.getPath() != null)
   		tree.setSelectionPath(new TreePath(dtn.getPath()));
   }
   
   /**
    * Returns the first direct child folder whose label equals name. A download child is searched
    * recursively and its result replaces node, so a folder found inside it is returned after the
    * loop, and with no match the download node, or node itself, comes back.
    */
   private XmlNode getNodeByName(XmlNode node, String name)
   {
		XmlNode subnode;
		
		List nl = node.getChildNodes();
		
		Iterator iter = nl.iterator();
		while (iter.hasNext()) {
			subnode = (XmlNode) iter.next();

           if (!subnode.getId().equals("folder")) {
        	   if (subnode.getId().equals("download")) {
        		   node = getNodeByName(subnode, name);
        	   }
           } else {
        	   if (subnode.getLabel().equals(name)) {
        		   return subnode;
        	   }
           }
		}
		   
		return node;
	}

   // redraw all nodes even the ones which are out of the scope
   protected void redrawAllNodes(DownloadTreeNode root, String mode) {
       // Does nothing before generateTree has built the model. Children are handled before their
       // parent item; COLORS refreshes colours from the selected and downloadable state, PANELUI
       // refreshes the panel look, and every node gets nodeChanged so the JTree re-renders it,
       // visible or not.
       if (treemodel != null) {
            if (root == null)
                root = (DownloadTreeNode) treemodel.getRoot ();

		 	for (int i = 0; i < root.getChildCount(); i++) {
		 		DownloadTreeNode element = (DownloadTreeNode) root.getChildAt(i);
		 		
                if (element.getChildCount() > 0) {
                    redrawAllNodes(element, mode);
                }
                
		 		ListItem di = (ListItem) element.getUserObject();
		 		
		 		if (di != null && di.getCellComponent() != null) {
			 		if (mode.equals("COLORS"))
			 		   di.getCellComponent().setColors(di.isSelected(), di.isDownloadable());
			 		if (mode.equals("PANELUI"))
			 			di.getCellComponent().updatePanelUI();
		 		}

		 		treemodel.nodeChanged(element);
 			}
   	  }
   }
   
   private boolean checkTotalFileSize(long length) {
	   // A missing or unparsable limit leaves -1, and any limit of 0 or below means no limit.
	   // Example: limit 1000, totalBytes 900 and a 200-byte file give 1100, which is over, so the
	   // file is rejected.
	   long totalLimit = -1;
	   try{
		   totalLimit = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileTotalSize"));
	   } catch (NumberFormatException e) {
		   Debug.println("Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: " + e.getMessage());
	   }
	   
	   if (totalLimit > 0 && manager.progress.totalBytes + length > totalLimit) {
		   countInvalidFiles_TotalSize++;
		   return false;
	   }

	   return true;
   }
   
   private boolean checkTotalFileCount() {
	   int filesCount = -1;
	   
	   try {
		   filesCount = Integer.parseInt(manager.getParam("Upload.FileFilter.MaxFileCount"));
	   } catch (NumberFormatException e) {
		   Debug.println("Can't parse Upload.FileFilter.MaxFileCount parameter: " + e.getMessage());
	   }
	   
	   // Compares against the current count plus the file being added; with MaxFileCount 3 and
	   // three files present, the next one is rejected.
	   if (filesCount > 0 && manager.progress.filesCount + 1 > filesCount) {
		   countInvalidFiles_Count++;
		   return false;
	   }
	   
	   return true;
   }

   private boolean checkFileSize(long length) {
	   long fileLimit = -1;
	   
	   try{
		   fileLimit = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
	   } catch (NumberFormatException e) {
		   Debug.println("Can't parse Upload.FileFilter.MaxFileTotalSize= parameter: " + e.getMessage());
	   }
	   
	   // A file exactly at the limit passes; only a larger one is counted and rejected.
	   if (fileLimit > 0 && length > fileLimit) {
		   countInvalidFiles_Size++;
		   return false;
	   }
	   
	   return true;
   }
   
   private boolean checkFile(long length, File f) {
	   // The type check uses the header panel's current filter when one is set, else the file
	   // chooser's active filter; count and size limits are checked only after it passes.
	   if ((manager.getHeaderPanel().currentFilter == null
				&& manager.getHeaderPanel().jfc.getFileFilter().accept(f))
				|| (manager.getHeaderPanel().currentFilter != null
						&& manager.getHeaderPanel().currentFilter.accept(f))) {
		   return checkFile(length);
	   }
	   
	   countInvalidFiles_Type++;
	   return false;
   }
   
   private boolean checkFile(long length) {
	   // Checks run in the order count, size, total size and stop at the first failure, so a
	   // rejected file is counted under only one limit.
	   if (checkTotalFileCount()
				&& checkFileSize(length)
				&& checkTotalFileSize(length)) {
		   return true;
	   }
	   
	   return false;
   }
   
   private void displayErrorInvalidFilesFound() {
	   // Builds one message with a line per kind of rejection, each from its configured template
	   // with the limit and the count substituted and joined by <br>; an unparsable limit is
	   // formatted as -1.
	   String message = "";
	   
	   if (countInvalidFiles_TotalSize > 0) {
		   long totalsize = -1;
			try{
				totalsize = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileTotalSize"));
			}catch (NumberFormatException e) { 
				totalsize = -1;
			}

			message = Common.strReplace(
						Common.strReplace(
								manager.getParam("ErrorMessage.TotalFileSizeExceeded"), "#MAXFILESIZETOTAL#", Common.formatBytes(uid, totalsize)),
								"#COUNTINVALIDFILES#", String.valueOf(countInvalidFiles_TotalSize))
								+ "<br>";
	   }
	   
	   if (countInvalidFiles_Size > 0) {
		   long size = -1;
			try{
				size = Long.parseLong(manager.getParam("Upload.FileFilter.MaxFileSize"));
			}catch (NumberFormatException e) { 
				size = -1;
			}

			message = message + Common.strReplace(
						Common.strReplace(
								manager.getParam("ErrorMessage.FileSizeExceeded"), "#MAXFILESIZE#", Common.formatBytes(uid, size)),
								"#COUNTINVALIDFILES#", String.valueOf(countInvalidFiles_Size))
								+ "<br>";
	   }
	   
	   if (countInvalidFiles_Count > 0) {
		   message = message + Common.strReplace(
						Common.strReplace(
								manager.getParam("ErrorMessage.TotalFileCountExceeded"), "#MAXFILECOUNT#", manager.getParam("Upload.FileFilter.MaxFileCount")),
								"#COUNTINVALIDFILES#", String.valueOf(countInvalidFiles_Count))
								+ "<br>";
	   }
	   
	   if (countInvalidFiles_Type > 0) {
		   message = message + Common.strReplace(
						Common.strReplace(
								manager.getParam("ErrorMessage.WrongFileType"), "#FILETYPES#", manager.getParam("Upload.FileFilter.Types")),
								"#COUNTINVALIDFILES#", String.valueOf(countInvalidFiles_Type))
								+ "<br>";
	   }
		
	   if (countInvalidFiles_Count > 0
				|| countInvalidFiles_Size > 0
				|| countInvalidFiles_TotalSize > 0
				|| countInvalidFiles_Type > 0) {
		   manager.showError(message,-1);
		   // Folders that stayed empty because their files were rejected are removed once the
		   // message is shown.
		   removeAllEmptyFolders(null);
	   }
   }
}
