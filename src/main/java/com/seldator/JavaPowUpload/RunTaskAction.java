/*
 * Runs an OpenXmlDialogTask on the calling thread and waits for it, then returns the task's
 * result field.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

import com.seldator.JavaPowUpload.utils.ResultTask;

/**
 * Privileged action that runs a task and returns its result.
 */
final class RunTaskAction implements PrivilegedAction {

  final Manager manager;

  RunTaskAction(Manager manager) {
    this.manager = manager;
  }

  public final Object run() {
    ResultTask task = new OpenXmlDialogTask(this);
    // Exceptions are printed and swallowed, so the returned value is whatever result the task had
    // set before it failed.
    try {
      task.run();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return task.result;
  }

}
