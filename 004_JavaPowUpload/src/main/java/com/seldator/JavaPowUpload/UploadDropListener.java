/*
 * Hands dropped files to a new AddFilesThread for this instance, but only when the
 * Common.UploadMode parameter equals "true" in any letter case; other drops are ignored.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.FileDropTarget.FileDropListener;

import java.awt.Point;
import java.io.File;

final class UploadDropListener implements FileDropListener{
	private final String instanceId;
	
	UploadDropListener(String id){
		this.instanceId = id;
	}
	
    public final void onFilesDropped(File[] dropped, Point dropPoint) {
        if(Manager.getInstance(this.instanceId).getParam("Common.UploadMode").equalsIgnoreCase("true")){
            new AddFilesThread(this.instanceId, dropped, null, true);
        }
    }
}
