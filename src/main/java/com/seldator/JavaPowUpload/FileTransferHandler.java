/*
 * Lets files be dragged out of the tree, list or details table as a Java file list, with copy as
 * the only action. The handler doubles as the Transferable: createTransferable gathers the
 * selected File objects into a new instance, and getTransferData hands that list back. Drops are
 * refused on the manager's own list, details table and bottom table, and an accepted drop is only
 * logged.
 */
package com.seldator.JavaPowUpload;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;

/**
 * TransferHandler that allows dragging files between JTrees/JTables and JLists.
 */
public class FileTransferHandler extends TransferHandler implements Transferable {
	
	private String managerKey;
	private static final long serialVersionUID = -8157999963156012554L;
	
	/**
	 * The Java file list flavor is the only flavor offered or accepted.
	 */
	private static final DataFlavor FLAVORS[] = { DataFlavor.javaFileListFlavor  };
	
	/**
	 * Holds the files carried by a drag; getTransferData returns it as is.
	 */
	private ArrayList transferList;
	
	/**
	 * 
	 * @param list
	 */
	public FileTransferHandler (String managerKey, ArrayList list){  
		super();
		this.managerKey = managerKey;
		transferList = list;
	}
	
	public int getSourceActions(JComponent c){  
		return COPY;  
	}
	
	/**
	 * Selected entries that are not File objects are skipped, so the list may be empty.
	 */
	protected Transferable createTransferable(JComponent c) {  
		Transferable transferable = null;
		ArrayList list = new ArrayList();

		if ( (c instanceof JTree) ) {
			
			for (int i=0; i<((JTree)c).getSelectionPaths().length; i++){
				if (((JTree)c).getSelectionPaths()[i].getLastPathComponent() instanceof File){
					list.add((File)((JTree)c).getSelectionPaths()[i].getLastPathComponent());
				}
			}
		}
		if ( (c instanceof JList) ) {
			
			for (int i=0; i<((JList)c).getSelectedValues().length; i++){
				if (((JList)c).getSelectedValues()[i] instanceof File){
					list.add((File)((JList)c).getSelectedValues()[i]);
				}
			}
		}
		if ( (c instanceof JTable) ) {
			
			
			for (int i=0; i<((JTable)c).getSelectedRows().length; i++){
				// Table rows are resolved through DetailsTableModel.getRowObject, so the model
				// must be of that type.
				if ( ((DetailsTableModel)((JTable)c).getModel()).getRowObject(((JTable)c).getSelectedRows()[i]) instanceof File){
					list.add((File)((DetailsTableModel)((JTable)c).getModel()).getRowObject(((JTable)c).getSelectedRows()[i]));
				}
			}
		}
		transferable = new FileTransferHandler(managerKey, list);
		
		return transferable;
	}
	
	protected void exportDone( JComponent source, Transferable data, int action){
		
	}
	

	/**
	 * Returns the file list for the supported flavor and null for any other flavor.
	 */
	public Object getTransferData(DataFlavor flavor) {  
		if (isDataFlavorSupported(flavor)) {  
			return transferList;
		}  
		return null;  
	}
	
	public DataFlavor[] getTransferDataFlavors(){  
		return FLAVORS;  
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {  
		return (FLAVORS[0].equals(flavor));  
	}
	
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		// Only a JList or JTable that is not one of the manager's own list, details table or
		// bottom table can take a drop.
		if ( !( (c instanceof JList) || (c instanceof JTable)) || (c.equals(Manager.getInstance(managerKey).getList())
				|| c.equals(Manager.getInstance(managerKey).getDetailsTable()) || c.equals(Manager.getInstance(managerKey).getBottomTable()))) return false;
		for (int i = 0, n = flavors.length; i < n; i++) {  
			for (int j = 0, m = FLAVORS.length; j < m; j++) {  
				if (flavors[i].equals(FLAVORS[j])) {  
					return true;  
				}  
			}  
		}	
		return false;  
	}
	
	/**
	 * Accepts the drop without reading the transferred files.
	 */
	public boolean importData(JComponent c, Transferable t) {
		Logger.write("TransferHandler importData");
		return true;
	}
}
