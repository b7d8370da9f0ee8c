/*
 * Forwards each table cell render request to a wrapped renderer, passing false for the focus flag
 * so the delegate always renders the cell as unfocused.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class DelegatingCellRenderer extends DefaultTableCellRenderer{
	TableCellRenderer delegate;

	public DelegatingCellRenderer(TableCellRenderer delegate) { 
		this.delegate = delegate; 
	} 

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, 
		boolean isSelected, boolean hasFocus, int row, int column) {
			// Only hasFocus is replaced, and the delegate's component is returned, not this
			// renderer's own label.
			return delegate.getTableCellRendererComponent(table, value, isSelected, 
				false, row, column); 
	}
}
