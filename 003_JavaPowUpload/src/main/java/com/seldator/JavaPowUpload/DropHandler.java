/*
 * Handles dropped files: when the session's Common.UploadMode parameter reads "true" in any case,
 * it starts an AddFilesThread with them; otherwise the drop is ignored.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.drop.DropListener;

import java.awt.Point;
import java.io.File;

class DropHandler implements DropListener{
	private final String sessionKey;
	DropHandler(String sessionKey){ 
		this.sessionKey = sessionKey;
	}
	
	public void onDrop(File[] f, Point p) {			
		if(Manager.getInstance(sessionKey).getParam("Common.UploadMode").equalsIgnoreCase("true")){						
			new AddFilesThread(sessionKey, f, null, true);
		}
	}
}
