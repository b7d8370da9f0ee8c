/*
 * When the selected list tab changes, refreshes the tree view through AppUtils.updateTreeView: tab
 * 0 uses the list area's root from getRootNode(true), and any other tab uses the file tree's root.
 * Every reference is null-checked first, so a change before the components exist does nothing.
 */
package com.seldator.JavaPowUpload;

// tab change listener
public final class TabChangeListener implements javax.swing.event.ChangeListener
{
    // private variables
    private String instanceKey;

    public TabChangeListener(String instanceKey)
    {
        this.instanceKey = instanceKey;
    }

    /**
     * {@inheritDoc}
     *
     */
    public final void stateChanged(javax.swing.event.ChangeEvent ce)
    {
        // ensure, that correct root node is selected
        Manager localManager = Manager.getInstance(this.instanceKey);

        // Without list tabs there is nothing to update.
        if (localManager.getListTabs() != null)
        {
            if (localManager.getListTabs().getSelectedIndex() == 0)
            {
                // The list area, its tree and its root node must all exist before updating.
                if ((localManager.getListArea() != null) && (localManager.getListArea().getTree() != null) &&
                        (localManager.getListArea().getRootNode(true) != null))
                {
                    AppUtils.updateTreeView(this.instanceKey, localManager.getListArea().getRootNode(true));
                }
            }
            else if ((localManager.getFileTree() != null) &&
                     (localManager.getFileTree().getRootNode() != null))
            {
                AppUtils.updateTreeView(this.instanceKey, localManager.getFileTree().getRootNode());
            }
        }
    }
}
