/*
 * Lets Swing tree, list and table components export their selected File objects as a Java file
 * list for drag and drop or the clipboard, and decides which components accept a drop. The same
 * class acts as both handler and transferable: createTransferable collects the selection and wraps
 * it in a new instance, and getTransferData on that instance returns the collected list. The id is
 * passed to each new instance so that canImport can look up the Manager that owns the views.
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

public class FileTransferHandler extends TransferHandler implements Transferable {

	/**
	 * The one flavor offered. isDataFlavorSupported compares only against its first element.
	 */
	private static final DataFlavor[] FLAVORS = { DataFlavor.javaFileListFlavor };

	/**
	 * List returned by getTransferData. For an exported transferable this is the selection
	 * gathered by createTransferable.
	 */
	private ArrayList files;

	private String id;

	private static final long serialVersionUID = -8157999963156012554L;

	public FileTransferHandler(String inst, ArrayList fl) {
		id = inst;
		files = fl;
	}

	/**
	 * Only copying is offered, so a drop never asks the source to remove its rows.
	 */
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	/**
	 * Each component kind is checked in turn, and selected values that are not File objects are
	 * skipped. An empty selection gives an empty list, not null. Example: a list with two File
	 * entries and one String selected yields two files.
	 */
	protected Transferable createTransferable(JComponent c) {
		Object obj = null;
		ArrayList flist = new ArrayList();

		if (c instanceof JTree) {
			int i = 0;
			while (i < ((JTree) c).getSelectionPaths().length) {
				if (((JTree) c).getSelectionPaths()[i].getLastPathComponent() instanceof File) {
					flist.add((File) ((JTree) c).getSelectionPaths()[i]
							.getLastPathComponent());
				}

				i++;
			}
		}

		if (c instanceof JList) {
			int i = 0;
			while (i < ((JList) c).getSelectedValues().length) {
				if (((JList) c).getSelectedValues()[i] instanceof File) {
					flist.add((File) ((JList) c).getSelectedValues()[i]);
				}
				i++;
			}
		}

		if (c instanceof JTable) {
			int i = 0;

			while (i < ((JTable) c).getSelectedRows().length) {
				// Rows are resolved through FileTableModel.getRowValue using the selected view row
				// index, so the table's model must be a FileTableModel.
				if ((((FileTableModel) ((JTable) c)
						.getModel()).getRowValue(((JTable) c).getSelectedRows()[i])) instanceof File) {
					flist.add((File) (((FileTableModel) ((JTable) c)
							.getModel()).getRowValue(((JTable) c).getSelectedRows()[i])));
				}
				i++;
			}
		}

		return new FileTransferHandler(id, flist);
	}

	protected void exportDone(JComponent source, Transferable data, int action) {
		return;
	}

	// Transferable
	public Object getTransferData(DataFlavor flavor) {
		// Returns the list for the file-list flavor and null for any other flavor.
		if (isDataFlavorSupported(flavor))
			return files;
		return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVORS[0].equals(flavor);
	}

	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {

		// Trees and all other component types reject drops. Lists and tables accept one only when
		// they are not the Manager's own views and at least one offered flavor matches.
		if (comp instanceof JList || comp instanceof JTable) {
			// that simply prohibit moving rows around in filelist
			if (comp.equals(Manager.getInstance(id).getList())
					|| comp.equals(Manager.getInstance(id).getTableView())
					|| comp.equals(Manager.getInstance(id).getTreeView())) {
				return false;
			}

			// Any single matching pair of flavors is enough to accept.
			for (int i = transferFlavors.length - 1; i >= 0; i--) {
				for (int j = FLAVORS.length - 1; j >= 0; j--) {
					if (transferFlavors[i].equals(FLAVORS[j]))
						return true;
				}
			}

			return false;
		}
		return false;
	}

	public boolean importData(JComponent comp, Transferable t) {
		Logger.log("TransferHandler importData");

		return true;
	}

}
