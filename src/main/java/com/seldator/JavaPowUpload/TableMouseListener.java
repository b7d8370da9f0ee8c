/*
 * Handles left-button double-clicks on the details table and acts on the selected row. In item
 * mode, the row maps to an upload list item, which is selected in the file tree. For a file with
 * details-on-double-click enabled, the details tabs also switch to the first tab. In object mode,
 * the row object opens in the tree view when it is a directory or a non-file session entry in
 * upload mode. Only mouseClicked reacts to events.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JTable;

/**
 * Mouse listener for the table view. A double-click selects the clicked session in the tree
 * or opens the clicked directory.
 **/

public class TableMouseListener implements MouseListener {
	
	String managerId;
	JTable table;
	
	protected TableMouseListener(String managerId, JTable table) {
		this.managerId=managerId;
		this.table=table;
	}
	
	public void mouseClicked(MouseEvent event) {
		if(event.getSource().equals(table)) {
			if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() >= 2) {
				if(table.getSelectedRowCount()>0) {
					// double-click on a table row
					try {
						if(!((DetailsTableModel)table.getModel()).objectMode) {
							// getRowIndex maps the selected view row to an item index. An index of
							// -1 stands for the root, whose item then replaces the one fetched
							// here.
							UploadListItem item=Manager.getInstance(managerId).getFileListPanel().getItemAt(((DetailsTableModel)table.getModel()).getRowIndex(table.getSelectedRow()));
							if(((DetailsTableModel)table.getModel()).getRowIndex(table.getSelectedRow())==-1) {
								item=(UploadListItem)Manager.getInstance(managerId).getFileListPanel().getRootNode().getUserObject();
							}
							if(item!=null) {
								// Directories are always selected in the tree; files only when
								// details-on-double-click is enabled.
								if((!item.isFile())||(item.isFile()&&Manager.getInstance(managerId).getParamBool("Common.DetailsArea.DetailView.ShowDetailsOnDoubleClick"))) {
									Manager.getInstance(managerId).getFileListPanel().selectItem(item, "table");
									// Scrolls to the first selected path that selectItem left in
									// the tree.
									Manager.getInstance(managerId).getFileListPanel().getTree().scrollPathToVisible(Manager.getInstance(managerId).getFileListPanel().getTree().getSelectionPaths()[0]);
								}
								if(item.isFile()&&Manager.getInstance(managerId).getParamBool("Common.DetailsArea.DetailView.ShowDetailsOnDoubleClick")) {
									if(Manager.getInstance(managerId).getList()!=null) {
										// switch to list view
										if(Manager.getInstance(managerId).getDetailsTabs()!=null)
											Manager.getInstance(managerId).getDetailsTabs().setSelectedIndex(0);
									}
								}
							}
						} else {
							if(Manager.getInstance(managerId).getTreeView()!=null) {
								// entry view
								Object o=((DetailsTableModel)table.getModel()).getRowObject(table.getSelectedRow());
								// A File that is not a regular file, such as a directory, is
								// opened in the tree view.
								if(o instanceof File && !((File)o).isFile()) {
									// directory
									Manager.getInstance(managerId).getTreeView().openDirectory(o);
								}
								if(o instanceof UploadListItem) {
									// session entry
									if(table.getModel().getRowCount()>=1) {
										if(((UploadListItem)o).getCell().isUploadMode()&&!((UploadListItem)o).isFile()) {
											Manager.getInstance(managerId).getTreeView().openDirectory(new File(((UploadListItem)o).getUrl2()));
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any failure here, including a table model that is not a
						// DetailsTableModel, is logged and the click is ignored.
						Logger.debug("Exception in TableMouseListener:"+e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * The other mouse events are ignored.
	 */
	public void mouseEntered(MouseEvent event) {
		
	}
	
	public void mouseExited(MouseEvent event) {
		
	}

	public void mouseReleased(MouseEvent event) {
		
	}
	public void mousePressed(MouseEvent event) {
		
	}
	
}
