package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Applies a check-state change to the item's tree node, run under AccessController.doPrivileged;
 * errors are logged, not rethrown.
 */
class ReloadTreeAction
  implements PrivilegedAction
{
  final UploadListItem owner;
  private final FileTreeNode tree;
  private final boolean reload;

  ReloadTreeAction(UploadListItem owner, FileTreeNode node, boolean reload)
  {
    this.owner = owner;
    this.tree = node;
    this.reload = reload;
  }

  public Object run()
  {
    try {
      // A null tree node, i.e. the item was not found in the tree, makes this a no-op.
      if (this.tree != null)
        this.tree.applyCheckState(this.owner.instanceId, this.reload, true);
    }
    catch (Exception e) {
      Logger.debug(new StringBuilder("reload tree: ").append(e.getMessage()).toString());
    }
    return null;
  }
}
