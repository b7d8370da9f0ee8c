package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.DropListener;

import java.awt.Point;
import java.io.File;

class FileDropListener
  implements DropListener
{
  final Manager manager;

  FileDropListener(Manager manager)
  {
    this.manager = manager;
  }

  /**
   * Dropped files are added only in upload mode; the drop point is ignored.
   */
  public void onFilesDropped(File[] files, Point dropPoint)
  {
    if (this.manager.getParam("Common.UploadMode").equalsIgnoreCase("true"))
      new FileAddTask(this.manager.instanceId, files, null, true);
  }

  public void onUploadAction()
  {
    // Event 71 for the drop area's upload action and 72 for its clear action.
    Manager.getInstance(this.manager.instanceId).getEventDispatcher().fireEvent(71, new Object[0]);
  }

  public void onClearAction() {
    Manager.getInstance(this.manager.instanceId).getEventDispatcher().fireEvent(72, new Object[0]);
  }
}
