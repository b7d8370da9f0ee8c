/*
 * Keeps LiveConnectListener objects in registration order and passes each event code and params
 * array to every one of them. A listener receives event 1 with null params as soon as it is added.
 * After notifying a LiveConnect listener, the dispatcher takes a result from the manager's
 * liveConnect. fireEvent returns the result of the last LiveConnect listener, or null if there is
 * none.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher
{
	private List listeners;
	private String managerId;
	
	protected EventDispatcher(String mId)
	{
		this.managerId = mId;
		this.listeners = new ArrayList();
	}
	
	protected synchronized void addListener(LiveConnectListener listener)
	{
		this.listeners.add(listener);
		notifyListener(listener, 1, null);
	}
	
	protected Object fireEvent(int code, Object[] params)
	{
		Object returnValue = null;
		for (LiveConnectListener lcl:(List<LiveConnectListener>)this.listeners)
		{
			if (lcl instanceof LiveConnect)
			{
				returnValue = notifyListener(lcl, code, params);
			}
			else
				notifyListener(lcl, code, params);
		}
		return returnValue;
	}
	
	protected Object notifyListener(LiveConnectListener listener, int code, Object[] params)
	{
		listener.receiveEvent(code, params);
		if (listener instanceof LiveConnect)
		{
			Object retval = null;
			if (Manager.getInstance(this.managerId).liveConnect != null)
				retval = Manager.getInstance(this.managerId).liveConnect.takeResult();
			if (retval != null)
				Logger.log("Fire event return: " + retval.toString());
			return retval;
		}
		else
			return null;
	}
}
