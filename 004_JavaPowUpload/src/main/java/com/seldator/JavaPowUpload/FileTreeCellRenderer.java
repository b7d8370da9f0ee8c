/*
 * Renders tree rows with file-type icons. File values get the icon from AppUtils.getFileIcon,
 * String values get the look-and-feel folder icon, and any other value keeps the default icon.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class FileTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -8630778691874111587L;

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// Focus is always passed as false, so rows are drawn as unfocused.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
		if (value instanceof File) {
			setIcon(AppUtils.getFileIcon((File) value));
		}
		if (value instanceof String) {
			setIcon(UIManager.getIcon("FileView.directoryIcon"));
		}
		return this;
	}
}
