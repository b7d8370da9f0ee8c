/*
 * Tree node that carries a checkbox selection flag for its user object and keeps parents, children
 * and the underlying FileItem in step. propagateSelectionDown sets this node, asks the parent
 * chain to recompute through updateAncestors, and then recurses into the children. updateAncestors
 * gives a parent its children's state only when all children agree, and then climbs further. Both
 * write the new state to FileItem.checked and to an unlocked linked item, leaving items with
 * status 1 untouched.
 */
package com.seldator.JavaPowUpload;

import javax.swing.tree.DefaultMutableTreeNode;

class TreeItemNode extends DefaultMutableTreeNode 
{       
	private static final long serialVersionUID = 3257001060081349937L;
	private boolean selected;
	private boolean pendingSelection=false;
	
	protected TreeItemNode(Object itm)
	{
		super(itm);
		// Other user objects start unselected, because the field defaults to false.
		if (itm instanceof FileItem)
			this.selected = ((FileItem) itm).checked;
	}
	
	public boolean getSelected()
	{
		return selected;
	}
	
	protected void setPendingSelection(boolean pendingSelection)
	{
		this.pendingSelection = pendingSelection;
	}
	// set selection if all descendants are the same
	// look at all descendants on same level and only then make change
	public void updateAncestors(String managerId)
	{
		if (this.getChildCount() > 0)
		{	
			boolean isSomeDifferent=false;
			// Children [true, true, false] differ, so the parent is left as it is and the climb
			// stops. Children [true, true] set the parent to true, and then the grandparent is
			// checked.
			boolean firstChildSelected = ((TreeItemNode)this.getChildAt(0)).getSelected();
			for (int i=0; i<this.getChildCount(); i++)
			{
				if (firstChildSelected != ((TreeItemNode)this.getChildAt(i)).getSelected())
				{
					isSomeDifferent=true;
					break;
				}
			}
			if (!isSomeDifferent)
			{
				this.applySelection(managerId, firstChildSelected);
				if ((this.getUserObject() instanceof FileItem) && (((FileItem)this.getUserObject()).getStatus() != 1))
				{
					((FileItem)this.getUserObject()).checked = this.getSelected();
					if ((((FileItem)this.getUserObject()).getLinkedItem() != null) && (!((FileItem)this.getUserObject()).getLinkedItem().isLocked()))
						((FileItem)this.getUserObject()).getLinkedItem().setChecked(this.getSelected());
				}
				if (this.parent != null)
					((TreeItemNode)this.parent).updateAncestors(managerId);
			}
		}
	}
	
	/**
	 * This method requires a FileItem user object, because the status check casts it before any
	 * instanceof test. Status 1 items, or a configuration with hidden checkboxes, keep their old
	 * flag.
	 */
	public void applySelection(String managerId, boolean checked)
	{
		// skip items with status 1 and hidden checkboxes
		if ((((FileItem)this.getUserObject()).getStatus() != 1) && Manager.getInstance(managerId).getParamBool("Common.ListArea.Row.File.CheckBox.Visible"))
		{
			this.selected = checked;
			if ((this.getUserObject() != null) && (this.getUserObject() instanceof FileItem) && (((FileItem)this.getUserObject()).getRowView() != null) && ((FileItem)this.getUserObject()).getRowView().getCheckBox().isVisible())
			{
				((FileItem)this.getUserObject()).getRowView().getCheckBox().setSelected(checked);
				((FileItem)this.getUserObject()).getRowView().getCheckBox().repaint();
			}
		}
	}
	
	// select / deselect all files under this node, leaving files with status 1 unchanged.
	protected void propagateSelection(String managerId, boolean selectAll, boolean redrawItemView)
	{
		this.propagateSelectionDown(managerId, selectAll, redrawItemView, true);
	}
	
	/**
	 * Only the first call passes checkTotalBytes true; the recursion passes false. Because the
	 * recalculation comes after the loop over children, the total is computed once, after the
	 * whole subtree has changed.
	 */
	protected void propagateSelectionDown(String managerId, boolean selectAll, boolean redrawItemView, boolean checkTotalBytes)
	{
		Manager manager = Manager.getInstance(managerId);
		// Nothing changes unless checking files is allowed for the current mode, which is upload
		// or download.
		if ((manager.getParamBool("Common.UploadMode") && (manager.getParamBool("Upload.AllowCheckFiles"))) || 
				(!manager.getParamBool("Common.UploadMode") && (manager.getParamBool("Download.AllowCheckFiles"))))
		{
			this.applySelection(managerId, selectAll);
			// The ancestors are recomputed from the children's flags, and this node's new flag is
			// already among them.
			if (this.parent != null)
				((TreeItemNode)this.parent).updateAncestors(managerId);
			if (this.getChildCount() > 0)
			{
				for (int i=0; i<this.getChildCount(); i++)
				{
					((TreeItemNode)this.getChildAt(i)).propagateSelectionDown(managerId, selectAll, redrawItemView, false);
				}
			}
			if ((this.getUserObject() instanceof FileItem) && (((FileItem)this.getUserObject()).getStatus() != 1))
			{
				((FileItem)this.getUserObject()).checked = this.getSelected();
				if ((((FileItem)this.getUserObject()).getLinkedItem() != null)
						&& (!((FileItem)this.getUserObject()).getLinkedItem().isLocked()))
					((FileItem)this.getUserObject()).getLinkedItem().setChecked(this.getSelected());
				// update totalbytes so that <total size> can be updated.
				if (manager.getControlPanel().getOptions().showTotalSize && checkTotalBytes)
				{
					if (getSelected())
					{
						manager.uploadState.setTotalBytes(manager.getListArea().calculateTotalBytes(false, null, false));
					}
					else
					{
						manager.uploadState.setTotalBytes(manager.getListArea().calculateTotalBytes(false, null, false));
					}
				}
				if (redrawItemView)
					manager.redrawItemView(this);
				// Event 4 is fired for every FileItem node in the subtree. UploadEventHandler
				// answers it by re-evaluating whether the action button is enabled.
				manager.getEventDispatcher().fireEvent(4, new Object[] {this.getUserObject(), new Boolean(this.getSelected())});
			}
		}
	}
}
