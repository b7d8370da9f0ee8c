/*
 * A privileged action that opens the owner's file chooser over the manager's parent window, with
 * the approve-button text taken from a parameter, and returns the chooser's result.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

final class BrowseDialogAction implements  PrivilegedAction {
	private FileChooserPanel owner = null;
	BrowseDialogAction(FileChooserPanel owner)
	{
		this.owner = owner;
	}
	public final Object run(){
		return owner.browseDialog.showDialog(owner.manager.whoIsParent(), owner.manager.getParam("Common.TopArea.BrowseDialog.ApproveButton"));
	}
}
