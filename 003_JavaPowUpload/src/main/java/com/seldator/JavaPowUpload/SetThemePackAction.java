/*
 * Privileged action that stores the given theme pack URL in the Common.SkinLF.ThemepackURL
 * parameter and returns null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class SetThemePackAction implements PrivilegedAction {
    final Manager manager;
    private final String themePackUrl;


	SetThemePackAction(Manager manager, String themePackUrl) {
		super();
		this.manager = manager;
		this.themePackUrl = themePackUrl;
	}


	public Object run () {
		manager.setParam("Common.SkinLF.ThemepackURL", themePackUrl);
		return null;
	}
}
