/*
 * Forwards numbered applet events to JavaScript functions of the host page through LiveConnect,
 * and also reads the page's cookies and form fields. The constructor gets the window object and
 * registers with the event manager only when Common.UseLiveConnect is on. While window is null,
 * the other methods return early or give null. dispatch maps an event number to a handler name,
 * callScript runs handlers one at a time and queues calls that arrive mid-call, and
 * dispatchPending drains that queue. A handler's return value is kept until takeResult collects
 * it.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;

import netscape.javascript.JSObject;

/** The <code>LiveConnectBridge</code> class forwards applet events to
 * JavaScript handler functions of the host page through LiveConnect.<br/>
 *
 */
public final class LiveConnectBridge implements ActionDispatcher {
	/** JavaScript window instance. */
	private JSObject window = null;
	/** Whether the JavaScript handler of each event is still called. */
	private boolean[] eventEnabled = new boolean[60];
	/** The result of the last JavaScript callback. */
	private Object pendingResult = new Object();
	/** List of JavaScript calls awaiting dispatch after the running call finishes. */
	private ArrayList pendingEvents = new ArrayList();
	/** Key of the Manager instance. */
	private String managerId;
	/** Prevents re-entrant dispatch. */
	private boolean dispatching = false;
	
	/** Connects to the browser window if LiveConnect is enabled. */
	protected LiveConnectBridge(String managerId1) {
		managerId = managerId1; 
		try {
			// The parameter must read true in any letter case. Otherwise window stays null and the
			// bridge is never registered, so dispatch, getCookies and getFormValues do nothing
			// useful.
			if (Manager.getInstance(managerId).getParam("Common.UseLiveConnect").equalsIgnoreCase("true"))
			{
				window = JSObject.getWindow(Manager.getInstance(managerId));
				DebugLog.log("jsWin is " + window);
				Manager.getInstance(managerId).getEventManager().register(this);
			}
		} catch (Exception e) {
			DebugLog.log("Exception while initializing JavaScript LiveConnect: " + e.getMessage());
			e.printStackTrace();
		} 
		catch(Error e) {
			// Errors are caught along with exceptions, so construction always completes and the
			// event switches below are still set.
			DebugLog.log("Error initializing JavaScript LiveConnect");
			e.printStackTrace();
		}
		// Every event starts enabled; dispatch turns one off for good once its handler turns out
		// not to exist.
		for (int i = 0; i < 60; i++)	{
			eventEnabled[i] = true;
		}
	}

	/**
	 * Collects the latest value i.e. return value from an event.
	 * 
	 * @return the last reported value from the JavaScript event.
	 */
	protected final Object takeResult() {
		// The result is handed over only once, so a second call with no dispatch in between
		// returns null. Before any dispatch it returns the placeholder object set at construction,
		// not null.
		Object r = pendingResult;
		pendingResult = null;
		return r;
	}
	
	/** Retrieves the JavaScript generated cookies.
	 *  
	 * @return the cookie string for the associated JavaScript enabled document.
	 */
	protected final String getCookies() {
		try {
			if (window == null)
				return null;
			// Reads document.cookie of the host page; any failure is logged and gives null.
			JSObject document = (JSObject) window
					.getMember("document");
			String cookies = (String) (document).getMember("cookie");
			return cookies;
		} catch (Exception e) {
			DebugLog.log("Exception while getting cookies using JS: " + e.getMessage());
			return null;
		}
	}

	/** Queries the JavaScript form with id <code>formId</code> and returns
	 * the names and values of its form elements. 
	 * 
	 * @param formId the <em>id</em> of the form to read
	 * @return list of {name, value} pairs, leaving out unchecked check boxes and
	 *         radio buttons, or <code>null</code> if LiveConnect is not available.
	 */
	@SuppressWarnings("unchecked")
	protected final ArrayList getFormValues(String formId) {
		ArrayList vec = null;
		try {
		if (window == null || formId == AppUtils.EMPTY) {
			DebugLog.log("getFormValues: LiveConnect not initialized. Can't get form values.");
			return vec;
		}
		JSObject form = (JSObject) window.eval("document.getElementById('" + formId + "')");
		if (form != null)
			DebugLog.log(" getelementById:" + form + " - "
					+ form.getClass());
		else
			DebugLog.log(" form IS NULLLLL");
		// If the element count cannot be read, 100 indices are tried. The inner catch logs and
		// skips each index that fails instead of ending the loop.
		int elementsLendth = 100;
		try {
			Object objLength = window.eval("document.getElementById('" + formId
					+ "').elements.length");
			// The count arrives as a JavaScript number, so it goes through its string form into a
			// double; for example, 5.0 becomes 5.
			elementsLendth = new Double(String.valueOf(objLength)).intValue();
		} catch (Exception e) {
			DebugLog.log("Exception while trying get form length" + e.getMessage());
			DebugLog.log("Set form length to 100 and get form field until exception");
		}
		vec = new ArrayList(elementsLendth);
		for (int i = 0; i < elementsLendth; i++) {
			try {
				String[] element = new String[2];
				String name = String.valueOf(window.eval("document.getElementById('"
						+ formId + "').elements[" + i + "].name"));
				Object rawValue = window.eval("document.getElementById('"
						+ formId + "').elements[" + i + "].value");
				String value = rawValue == null ? null : String.valueOf(rawValue);
				String type = String.valueOf(window.eval("document.getElementById('"
						+ formId + "').elements[" + i + "].type"));
				String checked = String.valueOf(window.eval("document.getElementById('"
						+ formId + "').elements[" + i + "].checked"));
				element[0] = name;
				if (value != null)
					element[1] = value;
				else
					element[1] = "";
				// Unchecked check boxes and radio buttons are dropped, so a radio group adds only
				// its checked option. Each kept entry is a String[2] of {name, value}.
				if (type != null && type.equals("checkbox"))
					if (checked != null && checked.equalsIgnoreCase("false"))
						element = null;
				if (type != null && type.equals("radio"))
					if (checked != null && checked.equalsIgnoreCase("false"))
						element = null;

				if (element != null && element[0] != null)
					vec.add(element);
			} catch (Exception e) {
				DebugLog.log("Exception while getting form values: " + e.getMessage() + " - " + e.getStackTrace());
				e.printStackTrace();
			}
		}
		}catch(Exception ex){
			// An unexpected failure returns whatever list was built so far, or null if none was
			// built.
			DebugLog.log("Exception in getFormValues method: " + ex.getMessage() + " - " + ex.getStackTrace());
			ex.printStackTrace();
		}
		return vec;
	}

	
	/**
	 * Calls the JavaScript handler of the given event and keeps its return value.
	 * 
	 * @param eventId number of the event
	 * @param eventParams arguments passed to the handler
	 */
	public final void dispatch(int eventId, Object[] eventParams) {
		Object returnValue = null;
		try {
			DebugLog.log("Live connect event " + eventId);
			// Returns without touching the kept result when LiveConnect is off, so takeResult
			// still yields the earlier value.
			if (window == null
					|| !Manager
							.getInstance(managerId)
							.getParam("Common.UseLiveConnect")
							.equalsIgnoreCase(
									"true"))
				return;
			// event eventParams is an Array
			Object[] params = eventParams;
			String scriptPrefix = Manager.getInstance(managerId)
					.getParam("Common.JavaScriptEventsPrefix");
			// A disabled event, like a number with no case, leaves returnValue null, and that null
			// still overwrites the kept result. An event number of 60 or more fails on
			// eventEnabled and ends in the catch with a null result.
			if (eventEnabled[eventId]) {
			// Each case calls the configured prefix followed by a fixed handler name; for example,
			// event 6 calls the prefix plus onAddFile. Numbers without a case, such as 3 or 11,
			// call nothing.
			switch (eventId) {
			case 0:
				returnValue = callScript(scriptPrefix + "onEventListenerRemoved", params);
				break;
			case 1:
				returnValue = callScript(scriptPrefix + "onEventListenerInitialized", params);
				break;
			case 2:
				returnValue = callScript(scriptPrefix + "onAppletInit", params);
				break;
			case 4:
				returnValue = callScript(scriptPrefix + "onCheckedChanged",
						params);
				break;
			case 5:
				returnValue = callScript(scriptPrefix + "onTargetPathChanged", params);
				break;
			case 6:
				returnValue = callScript(scriptPrefix + "onAddFile", params);
				break;
			case 7:
				returnValue = callScript(scriptPrefix + "onRemoveFile", params);
				break;
			case 8:
				returnValue = callScript(scriptPrefix + "onOldJreVersion", params);
				break;
			case 9:
				returnValue = callScript(scriptPrefix + "onFileListLoaded", params);
				break;
			case 10:
				returnValue = callScript(scriptPrefix + "onDownloadStart", params);
				break;
			case 12:
				returnValue = callScript(scriptPrefix + "onDownloadFinish", params);
				break;
			case 13:
				returnValue = callScript(scriptPrefix + "onDownloadStopped", params);
				break;
			case 14:
				returnValue = callScript(scriptPrefix + "onUploadStart",
						params);
				break;
			case 16:
				returnValue = callScript(scriptPrefix + "onUploadFinish", params);
				break;
			case 17:
				returnValue = callScript(scriptPrefix + "onUploadStopped", params);
				break;
			case 18:
				returnValue = callScript(scriptPrefix + "onServerResponse", params);
				break;
			case 20:
				returnValue = callScript(scriptPrefix + "onFileStart", params);
				break;
			case 21:
				returnValue = callScript(scriptPrefix + "onFileProgress", params);
				break;
			case 22:
				returnValue = callScript(scriptPrefix + "onFileFinished", params);
				break;
			case 23:
				returnValue = callScript(scriptPrefix + "onFileStopped", params);
				break;
			case 24:
				returnValue = callScript(scriptPrefix + "onPrepareRequest",
						params);
				break;
			case 25:
				returnValue = callScript(scriptPrefix + "onBeforeAddToRequest", params);
				break;
			case 30:
				returnValue = callScript(scriptPrefix + "onFileUncompressStart", params);
				break;
			case 31:
				returnValue = callScript(scriptPrefix + "onFileUncompressProgress", params);
				break;
			case 32:
				returnValue = callScript(scriptPrefix + "onFileUncompressFinished", params);
				break;
			case 33:
				returnValue = callScript(scriptPrefix + "onFileUncompressStopped", params);
				break;
			case 40:
				returnValue = callScript(scriptPrefix + "onError", params);
				break;
			case 50:
				returnValue = callScript(scriptPrefix + "onSelectionChanged", params);
				break;
			default:
				break;
			} // switch
			}
			// A call that callScript queued returns null, so the kept result is null whenever the
			// handler was deferred behind a running call.
			pendingResult = returnValue;
			if (returnValue != null) {
				DebugLog.log("Received from JavaScript: [" + returnValue + "]");
			}
			else
				DebugLog.log("java script return null.");
		} catch (Exception ex) {
			// assume failure
			pendingResult = null;
			DebugLog.log("LiveConnect receiveEvent (" + eventId + ") Exception:");
			if (ex.getMessage() != null) {
				// A missing handler is detected from the message text, and from then on this
				// bridge never forwards that event again.
				if (ex.getMessage().contains("No such method")) {
					eventEnabled[eventId] = false;
				}
				DebugLog.log(ex.getMessage());
			}
		}
	}

	/** Calls the given JavaScript function, or queues the call while another
	 * call is running. 
	 * 
	 * @param functionName the JavaScript function name to call
	 * @param allParams array of parameters to call against
	 * @return the value returned by the function, or <code>null</code> if the call was queued. 
	 */
	private Object callScript(String functionName, Object[] allParams) {
		Object returnValue = null;
		// A call that arrives while dispatching is true is queued with its arguments instead of
		// running, and null goes back to the caller.
		if (dispatching) {
			DebugLog.log("Add event to ArrayList" + functionName);
			pendingEvents.add(new Object[] { functionName, allParams });
		} else {
			try {
				dispatching = true;
				returnValue = window.call(functionName, allParams);
				// The return value is captured first, then the queue is drained, so queued calls
				// run in arrival order before this call returns.
				dispatchPending();
			} catch (Exception e) {
				// On failure the queue is still drained before the exception passes on to
				// dispatch, so one failing handler does not strand later calls.
				dispatchPending();
				throw e;
			}
		}
		return returnValue;
	}

	/** Runs the next queued JavaScript call, if any. */
	private void dispatchPending() {
		// Clearing the flag first lets the queued call run instead of being queued again.
		dispatching = false;
		if (pendingEvents.size() > 0) {
			// Takes and removes the oldest entry, an Object[] of {name, arguments}. Running it
			// calls dispatchPending again, so the queue empties one call at a time, and each
			// queued call's return value and exceptions are dropped.
			String name = (String) ((Object[]) pendingEvents.get(0))[0];
			Object[] params = (Object[]) ((Object[]) pendingEvents.get(0))[1];
			pendingEvents.remove(0);
			try {
				callScript(name, params);
			} catch (Exception ex) {
			}
		}
	}
}
