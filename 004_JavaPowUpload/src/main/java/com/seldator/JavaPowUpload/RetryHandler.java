/*
 * Retry handler for Commons HttpClient that, before each retry decision, cancels the progress
 * trackers of the file parts in the request payload and resets the Manager's bytes-read total. It
 * then leaves the decision itself to DefaultHttpMethodRetryHandler.
 */
package com.seldator.JavaPowUpload;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethod;

public final class RetryHandler extends DefaultHttpMethodRetryHandler {
	private Object retryPayload;
	private String managerId;
	
	public RetryHandler(String id, Object payload){
		super();
		retryPayload = payload;
		managerId = id;
		DebugLog.log("retry created");
	}
	
	@Override
	public final boolean retryMethod(HttpMethod arg0, IOException arg1, int arg2){
		DebugLog.log("retry"+arg2);
		updateUploadProgress();
		return super.retryMethod(arg0, arg1, arg2);
	}
	
	private void updateUploadProgress(){
		if(retryPayload != null){
			Object fp;
			// The payload must be an array. Only elements whose class is exactly FilePart are
			// handled, reached by reflection through getFilePartProgress, and a failure on one
			// element is logged without stopping the loop.
			for(int i = 0; i < Array.getLength(retryPayload); i++){
				try{
					if(Array.get(retryPayload, i).getClass() == Class.forName("org.apache.commons.httpclient.methods.multipart.FilePart")){
						Class partClass = Class.forName("org.apache.commons.httpclient.methods.multipart.FilePart");
						Method getPart = partClass.getMethod("getFilePartProgress");
						if((fp = getPart.invoke(Array.get(retryPayload, i))) != null){
							((FileUploadTask)fp).cancel();
						}
					}
				} catch(Exception e){
					DebugLog.log("Exception in retry handler");
					e.printStackTrace();
				}
				
			}
			// After the cancellations, bytes read is reset to the list area's sumActiveLength.
			Manager.getInstance(managerId).progress.setBytesRead(Manager.getInstance(managerId).getListArea().sumActiveLength());
		}
	}
}
