/*
 * Deletes the selected upload items when the Delete key is pressed in the manager's tree, list or
 * details table. The manager is looked up by the key given at construction on every key press. The
 * list and table branches act only while the first tab is active, and remove each item's node
 * found under the current drop target folder. Key releases and typed keys are ignored.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

public class DeleteKeyListener implements KeyListener {

	private String managerKey = null;
	
	
	public DeleteKeyListener(String managerKey){
		this.managerKey = managerKey;
	}
	
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE){
			Manager man = Manager.getInstance(managerKey);
				
				if (e.getSource() instanceof JTree) {
					man.getFileListPanel().removeSelected(true);
				}
		
				if ((e.getSource() instanceof JList) && (man.getActiveTabIndex() == 0)){
					boolean doFullRefresh = false;
					// The loop counts down so that i reaches 0 last, and only that final removal
					// passes true; one full refresh then follows the whole batch.
					for (int i = man.getList().getSelectedIndices().length - 1; i >= 0; i--){
						if ( i == 0 ) doFullRefresh = true;
						man.getFileListPanel().removeNode(man.getFileListPanel().findNodeByItem(man.getFileListPanel().getDropTarget(true), (UploadListItem) man.getList().getModel().getElementAt(man.getList().getSelectedIndices()[i])), doFullRefresh);
					}
				}
		
				if ((e.getSource() instanceof JTable) && (man.getActiveTabIndex() == 0)){
					boolean doFullRefresh = false;
					JTable table = man.getDetailsTable();
					if (table != null && table.getSelectedRowCount() > 0){
						// Collect the selected rows, skipping the entry of the current folder's parent
						ArrayList<Integer> rows = new ArrayList<Integer>(); 
						for (int i = 0; i < table.getSelectedRows().length; i++){
							// View rows are mapped through the table model to item indices, and
							// negative results are skipped.
							int rowIndex = ((DetailsTableModel)table.getModel()).getRowIndex(table.getSelectedRows()[i]);
							if(rowIndex >= 0){
								// The row whose item is the user object of the drop target's
								// parent node is left out; if there is no drop target or it has no
								// parent, every valid row is kept.
								if(man.getFileListPanel().getDropTarget(true) == null || man.getFileListPanel().getDropTarget(true).getParent() == null || !man.getFileListPanel().getItemAt(rowIndex).equals((UploadListItem)((FileTreeNode)man.getFileListPanel().getDropTarget(true).getParent()).getUserObject())){
									rows.add(rowIndex);
								}
							}
						}
						
						// Removal runs from the last collected row to the first, again requesting
						// the full refresh only on the final one.
						for (int i = rows.size() - 1; i >= 0; i--){
							if ( i == 0 ) doFullRefresh = true;
							man.getFileListPanel().removeNode(man.getFileListPanel().findNodeByItem(man.getFileListPanel().getDropTarget(true), man.getFileListPanel().getItemAt(rows.get(i))), doFullRefresh);
						}
						table.clearSelection();
					}
				}
		}
	}
	
	public void keyReleased(KeyEvent e){
	}
	
	public void keyTyped(KeyEvent e){
	}
}
