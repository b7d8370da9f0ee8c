/*
 * Clicks the download button on the Swing event thread when the Common.AutoStart parameter is on
 * and a header download button exists.
 */
package com.seldator.JavaPowUpload;

class AutoStartRunnable
  implements Runnable
{
  final DataLoaderThread loader;

  AutoStartRunnable(DataLoaderThread loader)
  {
    this.loader = loader;
  }

  public void run() {
    if ((this.loader.manager.getParamBool("Common.AutoStart")) && 
      (this.loader.manager.getHeaderPanel().downloadButton != null))
      this.loader.manager.getControlPanel().getDownloadButton().doClick();
  }
}
