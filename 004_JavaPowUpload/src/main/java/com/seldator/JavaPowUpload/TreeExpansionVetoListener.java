/*
 * Vetoes a tree expand or collapse when the affected CheckTreeNode reports getExpanded() as true.
 * The same check clears the flag, so each set flag blocks exactly one event and the next one
 * proceeds. The constructor's JTree argument is not kept.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

public final class TreeExpansionVetoListener implements TreeWillExpandListener {

    public TreeExpansionVetoListener(JTree tree) {
    }

    public final void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
        if (!isExpansionAllowed(evt)) {
            DebugLog.log("Tree collapse cancelled");
            throw new ExpandVetoException(evt);
        }
    }

    public final void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
        if (!isExpansionAllowed(evt)) {
            DebugLog.log("Tree collapse cancelled");
            throw new ExpandVetoException(evt);
        }
    }

    private static boolean isExpansionAllowed(TreeExpansionEvent evt) {
        CheckTreeNode node = null;
        // A null path leaves node null, which allows the change.
        if (evt.getPath() != null) node = (CheckTreeNode) evt.getPath().getLastPathComponent();
        if (node != null && node.getExpanded() == true) {
            if (node != null) {
                node.setExpanded(false);
            }
            return false;
        }
        return true;
    }

}
