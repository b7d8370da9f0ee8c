/*
 * Privileged action that stores the given skin URL under the Common.SkinLF.ThemepackURL parameter
 * and returns null.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

class SetSkinUrlAction implements PrivilegedAction
{
	final Manager manager;
	private final String skinUrl;

	SetSkinUrlAction(Manager manager, String skinUrl)
	{
		this.manager = manager;
		this.skinUrl = skinUrl;
	}

	public Object run()
	{
		this.manager.setParam("Common.SkinLF.ThemepackURL", this.skinUrl);
		return null;
	}

}
