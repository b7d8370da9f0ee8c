/*
 * Runs a SaveTranslationAction, built with this runner, inside PrivilegedAction.run and returns
 * that task's result field. A failure while running is only printed, and the result field is
 * returned whatever it holds at that point.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Inner class to use with priveledged actions
 */

final class PrivilegedRunner implements PrivilegedAction
{
	final Manager manager;
	
	PrivilegedRunner(Manager mngr)
	{
		manager = mngr;
	}
	

	
	/**
	 * runs the wrapped task in secure context
	 * 
	 * @return the task's result
	 */
	
	public final Object run()
	{
		com.seldator.JavaPowUpload.tasks.BackgroundTask runner = new SaveTranslationAction(PrivilegedRunner.this);
		
        
		try {
					runner.run();
				
 	    } catch (Exception x) {    	    	
 	      
    	  x.printStackTrace();
        }            
        
        return runner.result;        
	}
	
}
