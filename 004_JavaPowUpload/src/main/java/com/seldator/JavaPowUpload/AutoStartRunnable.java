/*
 * When Common.AutoStart is set, presses the start button programmatically, but only if the top
 * panel already holds a selection; otherwise it does nothing.
 */
package com.seldator.JavaPowUpload;

/**
 * AutoStartRunnable
 */
final class AutoStartRunnable implements Runnable {

  private StartupTask owner;

  AutoStartRunnable(StartupTask startupTask) {
    this.owner = startupTask;
  }

  public final void run() {

    if (owner.manager.getParamBool("Common.AutoStart")) {

      if (owner.manager.topPanel.selection == null) {
        return;
      }

      owner.manager.controlPanel.getStartButton().doClick();
    }
  }
}
