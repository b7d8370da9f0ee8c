/*
 * Connects drag-and-drop to the manager. Dropped files are added on a new AddFilesThread only when
 * Common.UploadMode is "true", and enter/exit notifications are forwarded to the event dispatcher.
 */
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

  public void onFilesDropped(File[] files, Point dropPoint)
  {
    // The comparison ignores case, and any other value ignores the drop.
    if (this.manager.getParam("Common.UploadMode").equalsIgnoreCase("true"))
      new AddFilesThread(this.manager.id, files, null, true);
  }

  public void dragEntered()
  {
    // Event 71 when a drag enters the drop area and 72 when it leaves it.
    Manager.getInstance(this.manager.id).getEventDispatcher().fireEvent(71, new Object[0]);
  }

  public void dragExited() {
    Manager.getInstance(this.manager.id).getEventDispatcher().fireEvent(72, new Object[0]);
  }
}
