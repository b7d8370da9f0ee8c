/*
 * Privileged action that switches the manager to the named international bundle; run returns null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class SetBundleAction
  implements PrivilegedAction
{
  final Manager manager;
  private final String bundleName;

  SetBundleAction(Manager manager, String bundleName)
  {
    this.manager = manager;
    this.bundleName = bundleName;
  }

  public Object run()
  {
    this.manager.setInternationalBundle(this.bundleName);
    return null;
  }
}
