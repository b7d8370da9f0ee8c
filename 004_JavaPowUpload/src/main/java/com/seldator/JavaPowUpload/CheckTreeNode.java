/*
 * A tree node whose check state is kept in step with an UploadListItem: the item's checked flag,
 * its row checkbox and its thumbnail cell. updateCheck is the entry point. It sets this node, lets
 * ancestors follow when all their children agree, recurses into the descendants, then syncs the
 * item and fires a check event. Items with status 1 are left untouched, and the whole update is
 * skipped unless upload mode is on or download checking is allowed.
 */
package com.seldator.JavaPowUpload;

import javax.swing.tree.DefaultMutableTreeNode;

final class CheckTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 3257001060081349937L;

	private boolean checked, expanded = false;
	
	/**
	 * A node wrapping an UploadListItem starts checked, and so does the item; any other user
	 * object leaves the node unchecked.
	 */
	protected CheckTreeNode(Object o) {
		super(o);
		if (o instanceof UploadListItem)
		{
			UploadListItem i = (UploadListItem) o;
			i.checked = checked = true;
		}
	}
	
	public final boolean getChecked()
	{
		return checked;
	}
	
	protected final boolean getExpanded()
	{
		return expanded;
	}
	
	protected final void setExpanded(boolean e)
	{
		expanded = e;
	}
	
	/**
	 * Walks upward starting at this node. At each level, if every child has the same state, that
	 * state is applied to the node and mirrored to its item. The walk stops at the first level
	 * with mixed states or at the root. For example, unchecking the last checked child of a folder
	 * unchecks the folder, and then its parent if all of that parent's children are now unchecked.
	 */
	private void propagateCheck(String sessionId) {
		CheckTreeNode parent = this;
		while (parent.getChildCount() > 0) {
			// Check child
			CheckTreeNode c1 = (CheckTreeNode) parent.getChildAt(0);
			boolean consistent = true;
			boolean checked = c1.checked;
			for (int i = 0; i < parent.getChildCount(); i++) {
				c1 = (CheckTreeNode) parent.getChildAt(i);
				if (checked != c1.checked) {
					consistent = false;
					break;
				}
			}
			if (!consistent)
				return;
			parent.applyCheck(sessionId, checked);
			if (parent.userObject instanceof UploadListItem)
			{
				if (((UploadListItem)parent.userObject).getStatus() != 1) {
					((UploadListItem)parent.userObject).checked = parent.checked;
					if (((UploadListItem)parent.userObject).cell!=null)
					{
						if (!((UploadListItem)parent.getUserObject()).cell.highlighted)
						{
							((UploadListItem)parent.userObject).cell.setChecked(parent.checked);
						}
					}
				}
			}
			if (parent.parent == null)
				return;
			parent = (CheckTreeNode) parent.parent;
		}
	}
	
	private void applyCheck(String sessionId, boolean mark) {
		// Leaves the state unchanged for items with status 1, or when the file checkbox parameter
		// is off. The user object must be an UploadListItem, or the cast fails.
		if (!(((UploadListItem)userObject).getStatus() != 1 && Manager.getInstance(sessionId).getParamBool("Common.ListArea.Row.File.CheckBox.Visible")))
			return;
		checked = mark;
		if (getUserObject() != null && getUserObject() instanceof UploadListItem && ((UploadListItem) getUserObject()).getRow() != null && ((UploadListItem) getUserObject()).getRow().getCheckBox().isVisible()) {
			((UploadListItem) getUserObject()).getRow().getCheckBox().setSelected(mark);
			((UploadListItem) getUserObject()).getRow().getCheckBox().repaint();
		}
	}
	
	protected final void updateCheck(String sessionId, boolean mark, boolean repaint) {
		// Continues only in upload mode or when download checking is allowed.
		if (!Manager.getInstance(sessionId).getParamBool("Common.UploadMode") && (Manager.getInstance(sessionId).getParamBool("Common.UploadMode") || !Manager.getInstance(sessionId).getParamBool("Download.AllowCheckFiles")))
			return;
		applyCheck(sessionId, mark);
		if (parent != null)
			((CheckTreeNode) parent).propagateCheck(sessionId);
		// Children are set after the ancestors were updated. Each child repeats the upward walk,
		// so the ancestors settle on the final state.
		if (this.getChildCount() > 0) {
			for (int i = 0; i < this.getChildCount(); i++) {
				((CheckTreeNode) this.getChildAt(i)).updateCheck(sessionId, mark, repaint);
			}
		}
		
		if (userObject instanceof UploadListItem)
		{
			if (((UploadListItem)userObject).getStatus() != 1) {
				((UploadListItem)userObject).checked = checked;
				if (((UploadListItem)userObject).cell!=null)
				{
					// A highlighted cell keeps its current checkbox state.
					if (!((UploadListItem)getUserObject()).cell.highlighted)
					{
						((UploadListItem)userObject).cell.setChecked(checked);
					}
				}
				// The total size is recalculated only while the uploader is stopped.
				if (Manager.getInstance(sessionId).getControlPanel().getUploader().stopped)
				{
					Manager.getInstance(sessionId).progressInfo.totalSize = Manager.getInstance(sessionId).getListArea().calculateTotalSize(false, null);
				}
				if (repaint)
				{
					Manager.getInstance(sessionId).getListArea().getTreeModel().nodeChanged(this);
				}	
				// Notify listeners of the new check state
				Manager.getInstance(sessionId).getEventSource().fireEvent(4, new Object[] { userObject, new Boolean(checked) });
			}
		}
	}
}
