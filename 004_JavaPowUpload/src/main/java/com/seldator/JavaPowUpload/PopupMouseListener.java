/*
 * Prepares and shows the shared popup menu of the manager when a popup trigger reaches the details
 * table, the file tree or the thumbnail list. Each trigger first resets the menu to a default
 * state: action items disabled, CheckAll and UncheckAll hidden, Remove and UploadSelected shown.
 * Then the branch for the event's component records its kind in sourceKind, gathers can* flags
 * over the current selection and enables the matching items. Menu items are found by their
 * displayed text, which must equal the configuration value of each key. The menu is shown at the
 * pointer unless the branch or a per-view configuration switch suppresses it.
 */
package com.seldator.JavaPowUpload;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

final class PopupMouseListener extends MouseAdapter {
	/**
	 * handlePopup only ever overwrites this, so a trigger on any other component, or a tree
	 * trigger that is not a button-3 click on a node, keeps the previous value.
	 */
	protected String sourceKind = null;
	/**
	 * Supplies the popup menu, the table, tree, thumbnail list and tabs, and all configuration
	 * values read here.
	 */
	private Manager manager;

	PopupMouseListener(Manager manager) {
		this.manager = manager;
	}
	
	/**
	 * Clicks are ignored; popups come only from press and release events.
	 */
	@Override
	public final void mouseClicked(MouseEvent e) {
	}

	/**
	 * Swing reports the popup trigger on press on some platforms and on release on others, so both
	 * go to handlePopup, whose isPopupTrigger test drops the other event.
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		handlePopup(e);
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		handlePopup(e);
	}

	/**
	 * Every top-level JMenuItem whose text equals name is changed; separators and other components
	 * are skipped, and no match leaves the menu as it was.
	 */
	private void setItemEnabled(String name, boolean enabled) {
		for(int i=0; i<manager.popupMenu.getComponentCount(); i++){
			if(manager.popupMenu.getComponent(i) instanceof JMenuItem){
				if(((JMenuItem)manager.popupMenu.getComponent(i)).getText().equals(name)){
					manager.popupMenu.getComponent(i).setEnabled(enabled);
				}
			}
		}
	}

	/**
	 * Same text lookup as setItemEnabled, but the flag is applied through setVisible.
	 */
	private void setItemVisible(String name, boolean enabled) {
		for(int i=0; i<manager.popupMenu.getComponentCount(); i++){
			if(manager.popupMenu.getComponent(i) instanceof JMenuItem){
				if(((JMenuItem)manager.popupMenu.getComponent(i)).getText().equals(name)){
					manager.popupMenu.getComponent(i).setVisible(enabled);
				}
			}
		}
	}

	private void handlePopup(MouseEvent e) {
		// Each can* flag starts false and is OR-ed over the selection, so one checked item is
		// enough for Uncheck and one unchecked item for Check; canShow starts true and is only
		// ever cleared.
		boolean canDownload = false, canUncheck = false, canCheck = false, canShow = true, canRename = false;
		
		// Events that are not popup triggers leave menu and selection untouched.
		if(e.isPopupTrigger())	{
			Point origin = e.getPoint();
			
			// The reset runs on every trigger so that items enabled for an earlier selection do
			// not stay enabled.
			setItemEnabled(manager.getParam("Common.PopupMenu.Remove"), false);
			
			setItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), false);
			setItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
			
			setItemEnabled(manager.getParam("Common.PopupMenu.Check"), false);
			setItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), false);
			setItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), false);
			setItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), false);
			
			setItemVisible(manager.getParam("Common.PopupMenu.Remove"), true);
			setItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), true);

			setItemEnabled(manager.getParam("Common.PopupMenu.Rename"), false);
			
			int rowIndex = -1;
			int columnIndex = -1;
			
			// JTable, JTree and JList are unrelated Swing classes, so at most one of the three
			// branches runs; any other source shows the reset menu.
			if(e.getSource() instanceof JTable){
				sourceKind = "table";
				
				CheckTreeNode node = null;
				
				// With any tab after the first selected, CheckAll and UncheckAll replace Remove
				// and UploadSelected; the list branch repeats this switch.
				if(manager.getListTabs() != null){
					if(manager.getListTabs().getSelectedIndex() > 0){
						setItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), true);
						setItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), true);
						setItemVisible(manager.getParam("Common.PopupMenu.Remove"), false);
						setItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
					}
				}
				
				// The indexes come from manager.detailTable rather than the event source, and both
				// are -1 when the point lies outside every cell.
				rowIndex = manager.detailTable.rowAtPoint(origin);

				columnIndex = manager.detailTable.columnAtPoint(origin);
				
				// A right click on an unselected row while other rows are selected moves the
				// selection to that row alone; with nothing selected the selection stays empty and
				// no item is enabled below.
				if((columnIndex != -1) && (rowIndex != -1)){
					if((manager.detailTable != null) && (manager.detailTable.getSelectedRowCount() > 0) &&
							!manager.detailTable.isRowSelected(rowIndex) && SwingUtilities.isRightMouseButton(e)){
						manager.detailTable.setRowSelectionInterval(rowIndex, rowIndex);						
					}
				}
				
				if((manager.detailTable != null) && (manager.detailTable.getSelectedRowCount() > 0)) {
					Object obj = null;
					UploadListItem item = null;
					
					int selRows[] = manager.detailTable.getSelectedRows();
					
					for(int i = selRows.length - 1; i >= 0; i--){
						// In the plain mode a view row is mapped to a model index whose tree node
						// holds the checked state; in objectMode the row object itself carries a
						// check box.
						if(!((DetailsTableModel)manager.detailTable.getModel()).objectMode) {
							int modelRowIndex = ((DetailsTableModel)manager.detailTable.getModel()).getRowIndex(manager.detailTable.getSelectedRows()[i]);
							
							item = manager.getListArea().findItemByIndex(modelRowIndex);
							
							// findNode looks for the item's node below the target node; a negative
							// model index skips the search.
							if(modelRowIndex >= 0){
								node = manager.listArea.findNode(manager.listArea.getTargetNode(true), manager.getListArea().findItemByIndex(modelRowIndex));
							}			
							
							if(item != null){
								// Can rename single item
								if(item.isLengthChecked() && (modelRowIndex==rowIndex)){
									canRename = true;
								}
							}
							
							// If at least one item selected is checked we can deselect
							if((node != null) && ((CheckTreeNode)node).getChecked()) {
								canUncheck = true;
								
								// canDownload is raised only together with canUncheck, that is by
								// checked nodes.
								canDownload = true;
							}
							else{
								// if at least one item selected is not checked, we can check
								canCheck = true;
							}
						}						
						else {
							// objectMode rows may hold an UploadListItem or a ThumbFile; any other
							// object adds no flag.
							obj = ((DetailsTableModel)manager.detailTable.getModel()).getRowObject(manager.detailTable.getSelectedRows()[i]);
							if(obj instanceof UploadListItem){
								item = (UploadListItem)obj;
								
								if(item != null){
									// An item without a cell adds nothing; otherwise its check box
									// decides, and rename needs a length-checked item in the very
									// row that was clicked.
									if(item.cell != null) {
										if(((UploadListItem)obj).cell.checkBox.isSelected()){
											canUncheck = true;
										}
										else{
											canCheck = true;
										}
										
										if(((UploadListItem)obj).isLengthChecked() && (manager.detailTable.getSelectedRows()[i]==rowIndex)){
											canRename = true;
										}
									}
								}
							}
							
							// For a ThumbFile its item's check box decides, and any file allows
							// rename whatever the number of selected rows.
							if((obj instanceof ThumbFile) && (((ThumbFile)obj).getItem() != null)){
								if(((ThumbFile)obj).getItem().checkBox.isSelected()){
									canUncheck = true;
								}
								else{
									canCheck = true;
								}
								if(((ThumbFile)obj).isFile()){
									canRename = true;
								}								
							}
						}					
					}
					
					// Remove needs only a non-empty selection.
					setItemEnabled(manager.getParam("Common.PopupMenu.Remove"), true);
						
					if(canRename){
						setItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);
					}

					if(canUncheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
					}
					
					if(canCheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
					}
					
					// canDownload enables both the download and the upload entry, as in the other
					// branches.
					if(canDownload){
						setItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
						setItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
					}
				}
				
				// The switch hides the menu in this view after its items have already been
				// prepared.
				if(manager.getParamBool("Common.PopupMenu.DisableInDetailView")){
					canShow = false;
				}
			}
						
			CheckTreeNode node;
			TreePath path = null;
			if(e.getSource() instanceof JTree){
				// path is null over empty space; then no item is enabled below, yet the menu can
				// still show.
				path = (((JTree)e.getSource())).getPathForLocation(e.getX(), e.getY());
				
				boolean found = false;
							
				if(path != null){
					if(manager.listArea.getTree().getSelectionPaths() != null){
						// Rename needs a length-checked item and exactly one selected path; found
						// records whether the clicked row is already part of the selection.
						for(int i=0; i<manager.listArea.getTree().getSelectionPaths().length; i++){
							node = (CheckTreeNode)manager.listArea.getTree().getSelectionPaths()[i].getLastPathComponent();
							
							UploadListItem it = (UploadListItem)node.getUserObject();
							
							if(it.isLengthChecked()){
								if(manager.listArea.getTree().getSelectionPaths().length==1){
									canRename = true;
								}
							}
							
							if(manager.listArea.getTree().getSelectionPaths()[i].equals(path)){
								found = true;	
							}
							if(((CheckTreeNode)manager.listArea.getTree().getSelectionPaths()[i].getLastPathComponent()).getChecked()){
								canUncheck = true;
								
								canDownload = true;
							}
							else{
								canCheck = true;
							}							
						}				
					}
					
					// A click outside the selection replaces it with the clicked row on any
					// button, and the check, uncheck and download flags are overwritten from that
					// row alone.
					if(!found){
						manager.listArea.getTree().setSelectionPath(path);
						
						if(((CheckTreeNode)path.getLastPathComponent()).getChecked()){
							canUncheck = true;
							canCheck = false;
							
							canDownload = true;
						}
						else{
							canUncheck = false;
							canCheck = true;
							canDownload = false;
						}
					}
				}
					
				// Items are enabled only for a button-3 event over a CheckTreeNode; other triggers
				// keep the reset state.
				if((path != null) && (path.getLastPathComponent() instanceof CheckTreeNode) && (e.getButton() == MouseEvent.BUTTON3)){
					sourceKind = "tree";
					
					setItemEnabled(manager.getParam("Common.PopupMenu.Remove"), true);
						
					if(canRename){
						setItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);
					}

					if(canUncheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
					}
					
					if(canCheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
					}
					
					if(canDownload){
						setItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
						setItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
					}				
				}
				
				if(manager.getParamBool("Common.PopupMenu.DisableInListArea")){
					canShow = false;
				}
			}
				
			// Unlike the other views, the menu shows here only if some selected element is an
			// UploadListItem or a ThumbFile.
			if(e.getSource() instanceof JList)	{
				sourceKind = "list";
				
				int i;
				Object obj;
				
				canShow = false;
				
				int clickedThumbIndex = -1;
				if(manager.getThumbnailList() != null){
					// locationToIndex returns the nearest cell, so -1 means there is no cell at
					// all, as in an empty list.
					clickedThumbIndex = manager.getThumbnailList().locationToIndex(origin);						
				}				
				
				if(clickedThumbIndex != -1) {
					// Only a right click on an unselected thumbnail replaces the selection with
					// it.
					if(!manager.getThumbnailList().isSelectedIndex(clickedThumbIndex)){
						// clicked thumbnail not selected
						if(SwingUtilities.isRightMouseButton(e)){
							// right mouse button -> Change selected thumbnail to the one clicked
							manager.getThumbnailList().setSelectionInterval(clickedThumbIndex, clickedThumbIndex);							
						}
					}
				}
				
				if(manager.getListTabs() != null){
					if(manager.getListTabs().getSelectedIndex() > 0){
						setItemVisible(manager.getParam("Common.PopupMenu.UncheckAll"), true);
						setItemVisible(manager.getParam("Common.PopupMenu.CheckAll"), true);
						setItemVisible(manager.getParam("Common.PopupMenu.Remove"), false);
						setItemVisible(manager.getParam("Upload.PopupMenu.UploadSelected"), false);
					}
				}
				
				for(i=manager.getThumbnailList().getSelectedIndices().length-1; i>=0; i--){
					// Indices come from the thumbnail list but elements from the event source's
					// model, so both must be the same list.
					obj = ((JList<?>)e.getSource()).getModel().getElementAt(manager.getThumbnailList().getSelectedIndices()[i]);
					
					if((obj instanceof UploadListItem) || (obj instanceof ThumbFile)){
						canShow = true;
						
						if(obj instanceof UploadListItem) {
							UploadListItem item = (UploadListItem)obj;
							
							// A file takes its checked state from its tree node under the target
							// node; rename also needs a length-checked item and a single
							// selection.
							if(!item.cell.folder){
								node = manager.listArea.findNode(manager.listArea.getTargetNode(true), (UploadListItem)((JList<?>)e.getSource()).getModel().getElementAt(manager.getThumbnailList().getSelectedIndices()[i]));
								if((node != null) && ((CheckTreeNode)node).getChecked()){
									canUncheck = true;
									
									canDownload = true;
								}
								else{
									canCheck = true;
								}
								
								if(node != null){
									if(((UploadListItem)node.getUserObject()).isLengthChecked()){
										if(manager.getThumbnailList().getSelectedIndices().length==1){
											canRename = true;
										}
									}
								}
							}
							else {
								// Folder
								if(item.cell.folder){
									// Folders skip the tree lookup and use their own check box.
									if(item.cell.checkBox.isSelected()){
										canUncheck = true;										
										canDownload = true;
									}
									else {
										canCheck = true;
									}
								}
							}
						}
						else if(obj instanceof ThumbFile){
							// Same rules as for a ThumbFile row in the table branch.
							if(((ThumbFile)obj).getItem().checkBox.isSelected()){
								canUncheck = true;
							}
							else{
								canCheck = true;
							}
							
							if(((ThumbFile)obj).isFile()){
								canRename = true;
							}	
						}
					}
				}
				
				if(((JList<?>)e.getSource()).getSelectedIndices().length > 0){
					// A lone selection equal to the user object of the target node's parent hides
					// the menu, though the items are still set below.
					if((((JList<?>)e.getSource()).getSelectedIndices().length == 1) &&
						(manager.getListArea().getTargetNode(true).getParent() != null) && 
						manager.getThumbnailList().getModel().getElementAt(manager.getThumbnailList().getSelectedIndices()[0]).equals(((CheckTreeNode)manager.getListArea().getTargetNode(true).getParent()).getUserObject())){
						canShow = false;
					}
					if(canRename){
						setItemEnabled(manager.getParam("Common.PopupMenu.Rename"), true);
					}
					setItemEnabled(manager.getParam("Common.PopupMenu.Remove"), true);
					
					if(canUncheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Uncheck"), true);
					}
					
					if(canCheck){
						setItemEnabled(manager.getParam("Common.PopupMenu.Check"), true);
					}
					
					if(canDownload){ 
						setItemEnabled(manager.getParam("Download.PopupMenu.DownloadSelected"), true);
						setItemEnabled(manager.getParam("Upload.PopupMenu.UploadSelected"), true);
					}
				}
				
				if(manager.getParamBool("Common.PopupMenu.DisableInThumbnailsView")){
					canShow = false;
				}
			}
			
			if(canShow) {
				// The menu opens at the event point on the component that fired it.
				manager.popupMenu.show(e.getComponent(), e.getX(), e.getY());		
			}
		}
	}
}
