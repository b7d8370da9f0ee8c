/*
 * Scrollable file-system tree for one manager, with multi-selection, dragging through
 * FileTransferHandler, and a popup menu that adds the selected files. The constructor picks the
 * roots: all file-system roots, or on macOS the home folder followed by each entry in /Volumes.
 * Selection changes go to a LastPathSelectionListener. restoreLastPath reselects a stored or
 * configured folder through selectNode, which asks the model for the node path. PopupMouseListener
 * sets lastPopupPath and shows popupMenu, whose item calls actionPerformed.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FileTreePane extends JScrollPane implements ActionListener {
 private FileSystemTreeModel model;
 JTree tree;           
 private String key;
 JPopupMenu popupMenu;
 TreePath lastPopupPath;
 private Manager manager;
 
 public FileTreePane(String managerKey) {    
   key=managerKey;   
   
   manager=Manager.getInstance(key);
   
   Logger.log("Roots count: "+File.listRoots().length);
   if(!AppUtils.isMacOS()) {
     model=new FileSystemTreeModel(key,File.listRoots()[0]);
       
   }else {     
     try {
       DirectoryFilter filter=new DirectoryFilter();
       // If /Volumes cannot be listed, volumes is null and the length access throws, so the catch
       // falls back to the plain roots.
       File[] volumes=new File("/Volumes").listFiles(filter);
       File[] roots=new File[volumes.length+1];
       // Home goes first, so on macOS the tree's first child is the user's home folder.
       roots[0]=new File(System.getProperty("user.home"));
       for(int i=0;i<volumes.length;i++)roots[i+1]=volumes[i];
       model=new FileSystemTreeModel(key,roots);
     }catch(Exception e) {
       
       model=new FileSystemTreeModel(key,File.listRoots()[0]);
     }
   }
           
   tree=new JTree(model);
   tree.setEditable(false);
   tree.setCellRenderer(new FileTreeCellRenderer());
   tree.addTreeSelectionListener(new LastPathSelectionListener(key));   
   tree.setScrollsOnExpand(true);
   tree.setExpandsSelectedPaths(true);
   // Discontiguous selection lets several folders be added at once.
   tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
   this.setViewportView(tree); 
   
   popupMenu=new JPopupMenu();
   JMenuItem addMenuItem=new JMenuItem(Manager.getInstance(managerKey).getParam("Common.PopupMenu.AddFolder"),Manager.getInstance(managerKey).getIconParam("Common.PopupMenu.AddFolder.Icon"));
   addMenuItem.addActionListener(this);
   addMenuItem.setEnabled(true); 
   popupMenu.add(addMenuItem);
   
   tree.setDragEnabled(true);
   tree.setTransferHandler(new FileTransferHandler(key,null));
   
   tree.addMouseListener(new PopupMouseListener(this));  
 }
 
 protected void restoreLastPath() {
   // A missing key reads as the marker text, which must not be selected (and so saved) as a path.
   if(manager.getMessages().getStored("LastPath")!=null && !manager.getMessages().getStored("LastPath").equals(AppUtils.DEFAULT_TEXT)) {
     File fLastPath=new File(manager.getMessages().getStored("LastPath"));         
     // A stored file is replaced by its parent folder before it is selected.
     if(fLastPath.isFile())fLastPath=fLastPath.getParentFile();   
     
     // use default upload path
     if(manager.getParamBool("Common.UploadMode") && manager.getParam("Upload.BrowseDialog.DefaultPath")!=AppUtils.NONE && manager.getParam("Upload.BrowseDialog.DefaultPath")!=null && !manager.getParam("Upload.BrowseDialog.DefaultPath").equalsIgnoreCase(""))     
     	fLastPath=new File(AppUtils.expandPath(manager.getParam("Upload.BrowseDialog.DefaultPath")));
     
     if(fLastPath!=null) {
       Logger.log("Set patrh to"+fLastPath.getAbsolutePath());
       selectNode(fLastPath);
     }
   }
 }
 protected File getSelectedDirectory() {    
   if(tree.getLastSelectedPathComponent()!=null && tree.getLastSelectedPathComponent() instanceof File) {
     return (File)tree.getLastSelectedPathComponent();
   }
   return null;
 }
 
 protected void selectNode(Object obj) {
   
   // The model builds new node objects, so the tree matches them by equals.
   // setExpandsSelectedPaths(true) from the constructor opens each parent so the selection can be
   // scrolled into view.
   tree.setSelectionPath(model.getTreePath(obj));   
   tree.scrollPathToVisible(tree.getSelectionPaths()[0]);   
 }
 
 /**
  * Opens the folder dir: it is selected in the tree and its files are shown in the details area.
  */
 protected void openDirectory(Object dir) {
   selectNode(dir);
   AppUtils.registerDropTarget(key, dir);
 }
 
 /**
  * The folder that the file-system tab shows in the details area: the selected one, or null.
  */
 protected File getDropComponent() {
   return getSelectedDirectory();
 }
 
 /**
  * A folder opened from the thumbnail list is opened in the tree.
  */
 protected void handleFile(Object file) {
   openDirectory(file);
 }
 
 public void actionPerformed(ActionEvent actionEvent) {
   // add
   if(tree.getSelectionPaths()!=null) {
     List<File> selected=new ArrayList<File>();
     // Only selected nodes that are files are added; the root name string is skipped.
     for(int i=0;i<tree.getSelectionPaths().length;i++) {
       Object node=tree.getSelectionPaths()[i].getLastPathComponent();
       if(node instanceof File)selected.add((File)node);
     }
     File[] files=selected.toArray(new File[selected.size()]);
    
     // Nothing starts when no selected node is a File; no drop point is passed for a menu add.
     if(files.length>0)new AddFilesThread(key,files,null,false);
   }
 }
}
