/*
 * Accepts files dropped on the owner's tree and, only in upload mode, hands them with the drop
 * position to a new AddFilesThread.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.FileDropTarget.FileDropListener;

import java.awt.Point;
import java.io.File;

final class DropHandler implements FileDropListener {
	private FileTreePanel owner;
	
	DropHandler(FileTreePanel owner) {
		this.owner = owner;
	}
	
	public final void onFilesDropped(File[] filesT, Point point) {
		// Any value other than "true", ignoring case, makes the drop do nothing.
		if(owner.manager.getParam("Common.UploadMode").equalsIgnoreCase("true")){
			// owner.dropPoint keeps the point only when it lies on a tree row; elsewhere it is
			// cleared to null.
			if(owner.tree.getPathForLocation(point.x, point.y) != null){
				owner.dropPoint = point;
			}
			else {
				owner.dropPoint = null;
			}				
			new AddFilesThread(owner.instanceName, filesT, owner.dropPoint, true);
		}
	}
}
