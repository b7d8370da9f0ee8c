/*
 * Renders list entries. UploadListItem and CachedFile values each get a ThumbnailCell that is
 * built on first use, stored on the item and recoloured for selection on every render. Component
 * values are returned as they are, and anything else becomes a plain label.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class FileListCellRenderer implements ListCellRenderer {
	private String appKey;
	FileListCellRenderer(String _appKey) {
		appKey = _appKey;
	}
	public Component getListCellRendererComponent(
	    JList list,
	    Object value,            // value to display
	    int index,               // cell index
	    boolean isSelected,      // is the cell selected
	    boolean cellHasFocus)    // does the cell have focus
	{
		if (value instanceof UploadListItem) {
		    Manager m = Manager.getInstance(appKey);
			// Upload mode reads Upload.AllowCheckFiles and download mode reads
			// Download.AllowCheckFiles; e.g. UploadMode false with Download.AllowCheckFiles true
			// gives true.
			boolean allowCheck = ((m.getParamBool("Common.UploadMode")&&
			  		m.getParamBool("Upload.AllowCheckFiles"))||
		  			(!m.getParamBool("Common.UploadMode")&&
			  				m.getParamBool("Download.AllowCheckFiles")));
			UploadListItem listItem = (UploadListItem) value;
			ThumbnailCell cell = listItem.getCell();
			// allowCheck only reaches the cell when it is first created, so a later parameter
			// change does not alter an existing cell.
			if (cell == null) {
				cell = new ThumbnailCell(appKey,null,listItem.asString(),listItem.checked,allowCheck,true);
				listItem.setCell(cell);
			}
			updateCellState(appKey,isSelected, cell);
			// In a vertical list the cell sits in a horizontal BoxLayout panel painted with the
			// list background.
			if (list.getLayoutOrientation() == JList.VERTICAL) {
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
				panel.add(cell);
				panel.add(Box.createVerticalGlue());
				panel.setBackground(list.getBackground());
				return panel;
			}
			return cell;
		} else if (value instanceof CachedFile) {
		    CachedFile listItem = (CachedFile) value;
		    ThumbnailCell cell = listItem.getCell();
			if (cell == null) {
				cell = new ThumbnailCell(appKey,null,listItem.toString(),listItem.checked,true,false);
				listItem.setCell(cell);
			}
			updateCellState(appKey,isSelected, cell);
			return cell;
		} else if (value instanceof Component) {
		    return (Component) value;
		} else {
			return new JLabel(value.toString());
		}
	}
	private void updateCellState(String appKey,boolean isSelected, ThumbnailCell cell) {
		// Selection colours are applied first, then updateUI refreshes the reused cell.
		cell.applyColors(appKey,isSelected);
		cell.updateUI();
	}
	}
