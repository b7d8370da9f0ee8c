/*
 * Privileged action that saves the last selected path for the listener's managerKey through
 * AppUtils.saveLastPath. Any exception is logged instead of thrown, and run returns null either
 * way.
 */
package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Inner class to use with priveledged actions
 */

final class SavePathAction implements PrivilegedAction
{
	private LastPathSelectionListener holder = null;
	
	SavePathAction(LastPathSelectionListener holder_)
	{
		holder = holder_;
	}
	

	
	/**
	 * saves the last selected path to local file in secure context
	 * 
	 * @return always null
	 */
	
	public final Object run()
	{
		try
		{
			AppUtils.saveLastPath(holder.managerKey);
		}
		catch (Exception x) 
		{    	    	
 	      DebugLog.log("Could not save last selected path to local file (inside priveledged action).");   	    	
        }
        return null; 
	}
	
}
