/*
 * Table cell renderer that wraps another renderer and forwards every call with hasFocus forced to
 * false, so the wrapped renderer always draws cells as unfocused; its own inherited rendering is
 * never used.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public final class NoFocusTableCellRenderer extends DefaultTableCellRenderer {
	private TableCellRenderer delegate;
	
	public NoFocusTableCellRenderer(TableCellRenderer dt){
		delegate = dt;
	}
	
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		return delegate.getTableCellRendererComponent(table, value,isSelected,false,row, column);
	}
}
