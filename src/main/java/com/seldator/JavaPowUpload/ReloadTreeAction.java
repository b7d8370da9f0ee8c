/*
 * Privileged action that applies a check state to a file tree node under the owning item's
 * instance id. It logs and swallows any failure, does nothing for a null node, and always returns
 * null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class ReloadTreeAction
  implements PrivilegedAction
{
  final UploadListItem owner;
  private final FileTreeNode node;
  private final boolean checked;

  ReloadTreeAction(UploadListItem owner, FileTreeNode node, boolean checked)
  {
    this.owner = owner;
    this.node = node;
    this.checked = checked;
  }

  public Object run()
  {
    try {
      if (this.node != null)
        this.node.applyCheckState(this.owner.instanceId, this.checked, true);
    }
    catch (Exception e) {
      Logger.debug(new StringBuilder("reload tree: ").append(e.getMessage()).toString());
    }
    return null;
  }
}
