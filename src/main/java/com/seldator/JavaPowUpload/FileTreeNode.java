/*
 * Keeps the check marks of a file tree consistent. applyCheckStateRecursive sets a node, lets its
 * parent re-derive its mark, then walks down to every child. propagateCheckState climbs upward
 * only while all children of a node agree. Each change is mirrored onto the wrapped item's active
 * flag, its cell and its panel check box. For items whose status is not 1,
 * applyCheckStateRecursive also fires event 4 with the item and its new mark.
 */
package com.seldator.JavaPowUpload;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with a check state that is kept in sync with its children, its
 * parent and the upload item it holds.
 */
class FileTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 3257001060081349937L;

	private boolean checked;

	private boolean modified = false;

	protected FileTreeNode(Object userObject) {
		super(userObject);

		// Any other user object leaves the node unchecked.
		if (userObject instanceof UploadListItem)
			checked = ((UploadListItem) userObject).isEffectivelyChecked();

	}

	public boolean isChecked() {
		return checked;
	}

	protected void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Example: children marked checked, checked, unchecked stop the loop at the third child, so
	 * this node and its ancestors keep their marks. Three checked children check this node and
	 * then ask its parent. A leaf does nothing.
	 */
	public void propagateCheckState(String managerId) {

		if (getChildCount() > 0) {
			boolean allChecked = true;
			boolean firstState = ((FileTreeNode) getChildAt(0)).isChecked();
			for (int i = 0; i < getChildCount(); i++) {
				if (firstState != ((FileTreeNode) getChildAt(i)).isChecked()) {
					allChecked = false;
					break;
				}
			}
			if (allChecked) {

				setCheckedState(managerId, firstState);

				// set item active here
				if (userObject instanceof UploadListItem
						&& ((UploadListItem) userObject).getStatus() != 1) {

					((UploadListItem) userObject).setActive(isChecked());

					if (((UploadListItem) userObject).getCell() != null
							&& !((UploadListItem) getUserObject()).getCell().isUploadMode())
						((UploadListItem) userObject).getCell()
								.setChecked(isChecked());
				}
				if (parent != null)
					((FileTreeNode) parent).propagateCheckState(managerId);
			}
		}
	}

	/**
	 * userObject is cast without a check, so every node that reaches here must hold an
	 * UploadListItem. Items with status 1, or a hidden file check box parameter, keep the old
	 * mark.
	 */
	public void setCheckedState(String managerId, boolean checked) {

		if (((UploadListItem) userObject).getStatus() != 1
				&& Manager.getInstance(managerId).getParamBool(
						"Common.ListArea.Row.File.CheckBox.Visible")) {

			this.checked = checked;

			if (getUserObject() != null
					&& getUserObject() instanceof UploadListItem
					&& ((UploadListItem) getUserObject()).getPanel() != null
					&& ((UploadListItem) getUserObject()).getPanel().getCheckBox()
							.isVisible()) {
				((UploadListItem) getUserObject()).getPanel()
						.getCheckBox().setSelected(checked);
				((UploadListItem) getUserObject()).getPanel()
						.getCheckBox().repaint();
			}
		}
	}

	protected void applyCheckState(String managerId, boolean checkState,
			boolean repaint) {
		applyCheckStateRecursive(managerId, checkState, repaint, true);
	}

	/**
	 * updateStatusArea is true only for the node the caller started from, and children are called
	 * with false. The whole call does nothing unless the current mode's AllowCheckFiles parameter
	 * is set.
	 */
	protected void applyCheckStateRecursive(String managerId,
			boolean checkState, boolean repaint, boolean updateStatusArea) {

		Manager manager = Manager.getInstance(managerId);

		if ((manager.getParamBool("Common.UploadMode") && manager
				.getParamBool("Upload.AllowCheckFiles"))
				|| (!manager.getParamBool("Common.UploadMode") && manager
						.getParamBool("Download.AllowCheckFiles"))) {

			setCheckedState(managerId, checkState);
			// The parent is asked before the children change, and each child's own call asks this
			// node again, so ancestors settle on the final state.
			if (parent != null)
				((FileTreeNode) parent).propagateCheckState(managerId);

			if (getChildCount() > 0) {
				for (int i = 0; i < getChildCount(); i++)
					((FileTreeNode) getChildAt(i)).applyCheckStateRecursive(
							managerId, checkState, repaint, false);
			}

			// set item active as last step, after the children were updated
			if (userObject instanceof UploadListItem
					&& ((UploadListItem) userObject).getStatus() != 1) {

				((UploadListItem) userObject).setActive(isChecked());

				if (((UploadListItem) userObject).getCell() != null
						&& !((UploadListItem) getUserObject()).getCell().isUploadMode())
					((UploadListItem) userObject).getCell().setChecked(
							isChecked());

				// recalculate total bytes only on the node the change started from
				if (manager.getControlPanel().getActionHandler().stopRequested
						&& updateStatusArea) {
					if (isChecked())
						manager.progressInfo
								.setTotalBytes(manager
										.getFileListPanel().calcTotalSize(false,
												null, false));
					else
						manager.progressInfo
								.setTotalBytes(manager
										.getFileListPanel().calcTotalSize(false,
												null, false));
				}

				if (repaint)
					manager.redrawItemView(this);

				// send updated notification
				manager.getEventDispatcher().fireEvent(
						4,
						new Object[] { userObject, new Boolean(isChecked()) });
			}
		}
	}
}
