/*
 * Background task that runs ManagerActionRunner under privileges with action 16 and its payload as
 * the only argument, without catching exceptions.
 */
package com.seldator.JavaPowUpload;

import java.security.AccessController;

import com.seldator.JavaPowUpload.common.BackgroundTask;

final class StatusTask extends BackgroundTask {
	private Manager manager;
	
	StatusTask(Manager m){
		this.manager = m;
	}
	
	public final void run(){
		AccessController.doPrivileged(new ManagerActionRunner(this.manager.id, 16, new Object[]{payload} ));
	}
}
