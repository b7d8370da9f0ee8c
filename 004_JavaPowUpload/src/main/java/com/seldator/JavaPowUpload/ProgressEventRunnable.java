/*
 * Runnable that asks a privileged ManagerActionRunner to perform action 40 with no arguments for
 * its Manager, logging any exception instead of throwing it.
 */
package com.seldator.JavaPowUpload;

import java.security.AccessController;

final class ProgressEventRunnable implements Runnable {
	private Manager manager;
	
	ProgressEventRunnable(Manager m){
		this.manager = m;
	}
	
	public final void run(){
		try{
			AccessController.doPrivileged(new ManagerActionRunner(this.manager.id, 40, new Object[0]));
		} catch(Exception e){
			DebugLog.log(e.getMessage());
		}
	}
}
