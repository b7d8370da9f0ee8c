/*
 * Stores the given URL as the Common.SkinLF.ThemepackURL parameter inside a PrivilegedAction, so
 * the write can run under doPrivileged; it always returns null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Privileged action that sets the skin theme pack URL.
 */
final class SetSkinUrlAction implements PrivilegedAction {

  private final String skinUrl;
  private Manager manager;

  SetSkinUrlAction(Manager myManager, String skinUrl) {
    this.manager = myManager;
    this.skinUrl = skinUrl;
  }

  public final Object run() {
    manager.setParam("Common.SkinLF.ThemepackURL", skinUrl);
    return null;
  }
}
