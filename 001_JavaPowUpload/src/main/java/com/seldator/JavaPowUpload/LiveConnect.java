/*
 * Bridges uploader events to JavaScript functions on the hosting page through the browser's
 * JSObject window, and reads page data back from that page. The constructor calls initialize,
 * which obtains the window and registers this object with the Manager's event dispatcher for the
 * given uid, but only when the Common.UseLiveConnect parameter is "true". After that, the
 * dispatcher calls receiveEvent, which looks up a handler named by the configured prefix plus an
 * event name and stores its return value for getLastResult. Form values and document.cookie are
 * read through the same window object, which stays null when setup is skipped or fails.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;

import netscape.javascript.JSObject;

/**
 *  LiveConnect system that dispatches JavaPowUpload events to JavaScript
 */

public class LiveConnect implements IEventListener{
	/**
	 * Window of the hosting page; every JavaScript access first checks it for null, so a null here
	 * turns all calls into no-ops or empty results.
	 */
	private JSObject jsWin = null;
	/**
	 * Per-event-id switch, indexed by the event number; an entry is set to false after a handler
	 * call for that id throws, so that event is not forwarded again.
	 */
	private boolean[] valid = new boolean[40];
	/**
	 * Starts as a plain placeholder object rather than null, so a read before any event returns
	 * that object.
	 */
	private Object lastReturn = new Object();
	private String uid;

  /* Constructor */
	protected LiveConnect(String id){
		uid = id;
		initialize();
		// Every event id from 0 to 39 starts enabled.
		for(int i=0; i<40; i++){valid[i] = true;}
	}


  /* Gets the previous return value received from javascript */
	protected Object getLastResult(){
		Object ret = lastReturn;
		lastReturn = null;
		return ret;
	}
	
	// Processes a javascript request for the form values as name/value pairs
	protected ArrayList getFormValues(String formName ){
		ArrayList pairs = null;
		try{
		//	 get the document object
			if(jsWin != null){
				JSObject doc =(JSObject) jsWin.getMember("document");
				JSObject form = (JSObject) doc.call("getElementById",formName);
				JSObject formElements = (JSObject) form.getMember("elements");
				pairs = new ArrayList(2);
				// The JavaScript length comes back as a generic object, so it is turned into text
				// and parsed as a double before being used as an int bound.
				for(int i = 0;i < Double.valueOf(formElements.getMember("length") + "").intValue();i++){
					String pair[] = { ((JSObject) formElements.getSlot(i)).getMember("name").toString(),
							((JSObject) formElements.getSlot(i)).getMember("value").toString() };
					pairs.add(i,pair);

					Debug.println(formElements.getSlot(i).toString());
				}
			}else{
				Debug.println("getFormValues: LiveConnect not initialized. Can't get form values.");		
			}
		}
		catch(Exception e){
			Debug.println("Exception while getting form values: " + e.getMessage());
		}

		 return pairs; 
	}
  /* Initializes LiveConnect system */
	protected void initialize(){
		
		try{
			// Setup happens only when the parameter is "true" in any letter case; otherwise jsWin
			// stays null and receiveEvent forwards nothing.
			if (Manager.getInstance(uid).getParam("Common.UseLiveConnect").equalsIgnoreCase("true")){
				Manager manager = Manager.getInstance(uid);
				// The Manager instance serves as the component whose page window is fetched.
				jsWin = JSObject.getWindow(manager);
				Debug.println("jsWin is " + jsWin);
				Manager.getInstance(uid).getEventDispatcher().addListener(this);
			}
		}
		catch(Exception e){
			Debug.println("Exception while initializing JavaScript LiveConnect: " + e.getMessage());
			e.printStackTrace();			
		}		
		catch(Error e){
			Debug.println("Error initializing JavaScript LiveConnect");
			e.printStackTrace();			
		}
	}

  /* Terminates LiveConnect system */
	protected void terminate(){

		// Only unregisters from the dispatcher; jsWin is kept, so getFormValues and
		// getDocumentCookie still work afterwards.
		Manager.getInstance(uid).getEventDispatcher().removeListener(this);
	}

  /* Receives events from JavaPowUpload and dispatches them to registered
   *  javaScript handler functions */
	public void receiveEvent(int t_Event, Object[] t_arrObj){
		try{
			if(jsWin != null){
				// The parameter is checked again on every event, so switching it away from "true"
				// stops forwarding even while the listener is still registered.
				if(Manager.getInstance(uid).getParam("Common.UseLiveConnect").equalsIgnoreCase("true")){
					Object[] arguments = t_arrObj;
					Object rc = null;
					String prefix = Manager.getInstance(uid).getParam("Common.JavaScriptEventsPrefix");
					if(valid[t_Event]){
						switch(t_Event){
							case 0:
								// A handler that is not defined on the page reads back as
								// "undefined", so the call is skipped and rc stays null instead of
								// raising an error.
								if(!jsWin.getMember(prefix + "onEventListenerRemoved").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onEventListenerRemoved", arguments);
								}
								break;
						
							case 1:
								if(!jsWin.getMember(prefix + "onEventListenerInitialized").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onEventListenerInitialized", arguments);
								}
								break;
							case 2:
								if(!jsWin.getMember(prefix + "onAppletInit").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onAppletInit", arguments);
								}
								break;
							case 4:
								if(!jsWin.getMember(prefix + "onCheckedChanged").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onCheckedChanged", arguments);
								}
								break;
							case 5:
								if(!jsWin.getMember(prefix + "onTargetPathChanged").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onTargetPathChanged", arguments);
								}
								break;
	
							case 6:
								if(!jsWin.getMember(prefix + "onAddFile").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onAddFile", arguments);
								}
								break;
						
							case 7:
								if(!jsWin.getMember(prefix + "onRemoveFile").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onRemoveFile", arguments);
								}
								break;
	
							case 8:
								if(!jsWin.getMember(prefix + "onOldJreVersion").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onOldJreVersion", arguments);
								}
								break;
	
							case 10:
								if(!jsWin.getMember(prefix + "onDownloadStart").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onDownloadStart", arguments);
								}
								break;
	
							case 12:
								if(!jsWin.getMember(prefix + "onDownloadFinish").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onDownloadFinish", arguments);
								}
								break;
						
							case 13:
								if(!jsWin.getMember(prefix + "onDownloadStopped").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onDownloadStopped", arguments);
								}
								break;
	
							case 14:
								if(!jsWin.getMember(prefix + "onUploadStart").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onUploadStart", arguments);
								}
								break;
						
							case 16:
								if(!jsWin.getMember(prefix + "onUploadFinish").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onUploadFinish", arguments);
								}
								break;
	
							case 17:
								if(!jsWin.getMember(prefix + "onUploadStopped").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onUploadStopped", arguments);
								}
								break;
								
							case 18:
								if(!jsWin.getMember(prefix + "onServerResponse").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onServerResponse", arguments);
								}
								break;
	
							case 20:
								if(!jsWin.getMember(prefix + "onFileStart").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileStart", arguments);
								}
								break;
	
							case 21:
								if(!jsWin.getMember(prefix + "onFileProgress").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileProgress", arguments);
								}
	
								break;
	
							case 22:
								if(!jsWin.getMember(prefix + "onFileFinished").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileFinished", arguments);
								}
	
								break;
	
							case 23:
								if(!jsWin.getMember(prefix + "onFileStopped").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileStopped", arguments);
								}
								break;

							case 30:
								if(!jsWin.getMember(prefix + "onFileUncompressStart").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileUncompressStart", arguments);
								}
								break;

							case 31:
								if(!jsWin.getMember(prefix + "onFileUncompressProgress").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileUncompressProgress", arguments);
								}
								break;

							case 32:
								if(!jsWin.getMember(prefix + "onFileUncompressFinished").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileUncompressFinished", arguments);
								}
								break;

							case 33:
								if(!jsWin.getMember(prefix + "onFileUncompressStopped").toString().equalsIgnoreCase("undefined")){
									rc = jsWin.call(prefix + "onFileUncompressStopped", arguments);
								}
								break;
						}
					}
	
					// Overwritten on every forwarded event, including with null, so getLastResult
					// reflects only the most recent event.
					lastReturn = rc;
	
					if(rc != null)
						Debug.println("Received from JavaScript: [" + rc + "]");
	
				}
			}
		}
		catch(Exception e)
		{
			// Disables only the id that failed; other events keep being forwarded.
			valid[t_Event] = false;
			lastReturn = null;
			Debug.println("LiveConnect receiveEvent Exception:" + e.getMessage());
		}

	}
	
  /* Gets the document cookie via the JavaScript LiveConnect system.
   * 	@return String with the document.cookie value	 */	
	protected String getDocumentCookie(){
		if(jsWin == null)
			return "";
		// Evaluated as script in the page; the result is converted to text. An empty string is
		// returned only when there is no window.
		String r_strCookieString = jsWin.eval("document.cookie").toString();
		return r_strCookieString;
	}
}
