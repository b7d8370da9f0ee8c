/*
 * Wraps Manager.setInternationalBundle in a PrivilegedAction so it can run under
 * AccessController.doPrivileged, and always returns null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * SetBundleAction
 */
final class SetBundleAction implements PrivilegedAction {

  private final String bundleName;
  private Manager manager;

  SetBundleAction(Manager myManager, String bundleName) {
    this.manager = myManager;
    this.bundleName = bundleName;
  }

  public final Object run() {
    manager.setInternationalBundle(bundleName);
    return null;
  }
}
