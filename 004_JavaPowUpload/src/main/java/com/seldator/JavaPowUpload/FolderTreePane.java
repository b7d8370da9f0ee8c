/*
 * Scrollable tree of the local file system for choosing folders to upload. The constructor wires
 * the model, renderer, a selection listener that records the last path, and a popup menu. The
 * menu's single item sends every selected node to AddFilesThread in one call. restoreLastPath
 * reopens the folder stored as the LastPath message, or the configured default browse path in
 * upload mode, by selecting and scrolling to it.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class FolderTreePane extends JScrollPane implements ActionListener {
  private FileSystemTreeModel treeModel;

  JTree tree;

  private String instanceId;

  JPopupMenu popupMenu;

  TreePath lastPath;

  public FolderTreePane(String instanceId) {
    super();
    this.instanceId = instanceId;
    File[] rootFiles = File.listRoots();
    DebugLog.log("Roots count: " + rootFiles.length);
    File.listRoots();
    treeModel = new FileSystemTreeModel(this.instanceId);
    tree = new JTree(treeModel);
    tree.setEditable(false);
    tree.setCellRenderer(new FileTreeCellRenderer());
    tree.addTreeSelectionListener(new LastPathSelectionListener(this.instanceId));
    tree.setScrollsOnExpand(true);
    tree.setExpandsSelectedPaths(true);
    // Discontiguous selection lets the add action queue several folders at once.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    super.setViewportView(tree);
    popupMenu = new JPopupMenu();
    // The menu label comes from an instance parameter, and this pane handles its action.
    JMenuItem addFolders = new JMenuItem(Manager.getInstance(instanceId).getParam("Common.PopupMenu.AddFolder"));
    addFolders.addActionListener(this);
    addFolders.setEnabled(true);
    popupMenu.add(addFolders);
    tree.addMouseListener(new TreePopupListener(this));
  }

  /**
   * Select Last File Path folder in browse dialog
   */
  protected final void restoreLastPath() {
    File curDir = null;
    // Nothing is restored when no LastPath is stored. The default path is checked only inside this
    // branch, so it is ignored without a last path.
    if (Manager.getInstance(instanceId).getMessages().getValue("LastPath") != null) {
      curDir = new File(Manager.getInstance(instanceId).getMessages().getValue("LastPath"));
      // A stored file path is reduced to its folder, so "/data/a.txt" becomes "/data".
      if (curDir.isFile()) {
        curDir = curDir.getParentFile();
      }
      // in upload mode a configured default path takes precedence
      if (Manager.getInstance(instanceId).getParamBool("Common.UploadMode")
          && Manager.getInstance(instanceId).getParam("Upload.BrowseDialog.DefaultPath") != AppUtils.NOT_SET
          && Manager.getInstance(instanceId).getParam("Upload.BrowseDialog.DefaultPath") != null
          && !Manager.getInstance(instanceId).getParam("Upload.BrowseDialog.DefaultPath")
              .equalsIgnoreCase("")) {
        // The configured default goes through AppUtils.resolvePath before use.
        curDir = new File(AppUtils.resolvePath(Manager.getInstance(instanceId)
            .getParam("Upload.BrowseDialog.DefaultPath")));
      }
      if (curDir != null) {
        DebugLog.log("Set patrh to" + curDir.getAbsolutePath());
        selectNode(curDir);
      }
    }
  }

  protected final File getSelectedFolder() {
    // Returns null when nothing is selected or the selected node is not a File.
    if (tree.getLastSelectedPathComponent() != null
        && tree.getLastSelectedPathComponent() instanceof File) {
      return (File) tree.getLastSelectedPathComponent();
    }
    return null;
  }

  protected final void selectNode(Object file) {
    // The model turns the file into a tree path. The view then scrolls to the first selected path
    // so it is visible.
    tree.setSelectionPath(treeModel.getTreePath(file));
    tree.scrollPathToVisible(tree.getSelectionPaths()[0]);
  }

  public final void actionPerformed(ActionEvent a) {
    if (tree.getSelectionPaths() != null) {
      java.util.List<File> list = new java.util.ArrayList<File>();
      for (int i = 0; i < tree.getSelectionPaths().length; i++) {
        // Only selected nodes that are files are queued for adding.
        Object node = tree.getSelectionPaths()[i].getLastPathComponent();
        if (node instanceof File) list.add((File) node);
      }
      if (!list.isEmpty()) new AddFilesThread(instanceId, list.toArray(new File[list.size()]), null, false);
    }
  }
}
