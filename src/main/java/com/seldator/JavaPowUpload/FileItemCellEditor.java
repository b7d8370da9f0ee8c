/*
 * Tree cell editor that lets the user type a file row's description in place. isCellEditable
 * accepts a left-button click on the file list tree with at least the configured number of clicks,
 * on a node whose item is a file, and only while descriptions are visible.
 * getTreeCellEditorComponent returns the item's CheckBoxComponent with the description field
 * focused and selected, and getCellEditorValue hands back that field's text.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

class FileItemCellEditor implements TreeCellEditor
{
	Vector listeners;
	String managerId;
	UploadListItem currentItem;
	Manager manager;

	public FileItemCellEditor(String managerId)
	{
		this.listeners = new Vector();
		this.managerId = null;
		this.managerId = managerId;
		this.manager = Manager.getInstance(this.managerId);
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row)
	{

		Object o = ((FileTreeNode) value).getUserObject();
		if (o instanceof UploadListItem)
		{

			this.currentItem = (UploadListItem) o;
			UploadListItem item = this.currentItem;
			// The row panel is created once per item and reused; download-direction nodes pass
			// isDownload true, which suppresses folder icons.
			if (!item.hasPanel())
			{
				if (item.getNode().getDirection().equals("download"))
				{
					item.setPanel(new CheckBoxComponent(this.managerId, item
							.isFile(), item.asString(), true,
							item.errorMessage, item));
				}
				else
				{
					item.setPanel(new CheckBoxComponent(this.managerId, item
							.isFile(), item.asString(), false,
							item.errorMessage, item));
				}
			}
			CheckBoxComponent panel = item.getPanel();
			panel.getDescriptionField().requestFocus();
			panel.getDescriptionField().requestFocusInWindow();
			// The default text is cleared so typing starts from an empty field; cancelCellEditing
			// puts it back if nothing was entered.
			if (panel
					.getDescriptionField()
					.getText()
					.equals(this.manager
							.getParam("Common.ListArea.Row.File.Description.DefaultText")))
			{
				panel.getDescriptionField().setText("");
			}
			panel.getDescriptionField().selectAll();

			panel.getDescriptionField().updateUI();
			return panel;
		}

		return null;
	}

	public boolean isCellEditable(EventObject event)
	{
		boolean returnValue = false;
		if (event instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent) event;
			// Mouse events from any other component never start editing.
			if (!me.getSource().equals(
					this.manager.getFileListPanel().getTree()))
			{
				return returnValue;
			}
			if (this.manager
					.getParamBool("Common.ListArea.Row.File.Description.Visible"))
			{
				TreePath path;
				path = this.manager.getFileListPanel().getTree()
						.getPathForLocation(me.getX(), me.getY());
				// For example, with ClicksToActivate set to 2, a single click does not start
				// editing but a double click does.
				if (((path != null) && (path.getLastPathComponent() instanceof FileTreeNode))
						&& ((me.getClickCount() >= this.manager
								.getParamLong("Common.ListArea.Row.File.Description.ClicksToActivate")) && (me
								.getButton() == MouseEvent.BUTTON1)))
				{
					UploadListItem item = (UploadListItem) ((FileTreeNode) path
							.getLastPathComponent()).getUserObject();
					// Editing starts only while the item reports isFile.
					if (item.isFile())
					{
						returnValue = true;
					}
				}
			}
		}
		return returnValue;
	}

	public Object getCellEditorValue()
	{
		// Null until an editor component has been requested.
		if (this.currentItem != null)
		{
			return this.currentItem.getPanel().getDescriptionField().getText();
		}
		return null;
	}

	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	public boolean stopCellEditing()
	{
		return true;
	}

	public void cancelCellEditing()
	{
		// Requires currentItem, which is set by an earlier getTreeCellEditorComponent call.
		if (this.currentItem.getPanel().getDescriptionField().getText()
				.equals(""))
			this.currentItem.getPanel().getDescriptionField().setText(
					this.manager
							.getParam("Common.ListArea.Row.File.Description.DefaultText"));
	}

	public void addCellEditorListener(CellEditorListener l)
	{
		this.listeners.addElement(l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		this.listeners.removeElement(l);
	}
}
