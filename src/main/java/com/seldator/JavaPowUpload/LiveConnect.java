/*
 * Bridges the uploader's numbered internal events to JavaScript handler functions on the hosting
 * page through the netscape JSObject API, and reads page data such as cookies, form fields and the
 * user agent. The constructor enables every event slot and calls initContext. initContext resolves
 * the browser window, can evaluate a scope expression as the event target, and registers this
 * object with the manager's event dispatcher. receiveEvent maps an event ID to a handler name
 * built from a configured prefix and dispatches it. It stores the handler's return value in
 * receivedResult, which takeResult hands out once. The dispatching flag and pendingEvents queue
 * hold back events raised while a handler is still running and replay them oldest first.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;

import netscape.javascript.JSObject;

/**
 * This class implement connectivity with javascript that running on browser
 */
public class LiveConnect implements LiveConnectListener
{
	/**
	 * Browser window from JSObject.getWindow; stays null if initialisation failed, which makes
	 * getCookies, getFormValues, getUserAgent and receiveEvent return early.
	 */
	private netscape.javascript.JSObject jsWindow = null;
	/**
	 * Object on which handlers are called; equals jsWindow unless a scope expression was evaluated
	 * successfully in initContext.
	 */
	private netscape.javascript.JSObject eventContext = null;
	/**
	 * One flag per event ID, valid for IDs 0 to 79; a flag is cleared when calling that event's
	 * handler fails with a "No such method" message.
	 */
	private boolean[] listenerEnabled=new boolean[80]; 
	/**
	 * Return value of the last dispatched handler, written by receiveEvent on each dispatched
	 * event and read and cleared by takeResult.
	 */
	private Object receivedResult=null;
	/**
	 * FIFO queue of two-element arrays {handler name, params} for events raised during a dispatch;
	 * index 0 is the oldest.
	 */
	private ArrayList pendingEvents=new ArrayList();
	private String managerName;
	/**
	 * True while eventContext.call is running; flushPendingEvents clears it.
	 */
	private boolean dispatching=false;
	/**
	 * Scope expression text, kept only when it evaluated successfully; prefixes the handler name
	 * in the eval fallback script.
	 */
	private String eventScope=null;

	/**
	 * Create instace of LiveConnect.
	 * 
	 * @param manager - Manager instance name.
	 * @param scope - JavaScript scope for events call.
	 */
	protected LiveConnect (String manager,String scope)
    {
		managerName=manager;
		Logger.write("LiveConnect try init  with context: "+scope);
		// Every slot is enabled before initContext registers the listener, so the first event of
		// each ID is always attempted.
		for (int i=0; i<80; i++) listenerEnabled[i]=true;		
		initContext(scope);
    }
	
	/**
	 * Returns the handler result once and clears it, so a second call returns null until another
	 * event is dispatched; for example, if a handler returned "ok", the first call yields "ok" and
	 * the next yields null.
	 */
	protected Object takeResult()
	{
		Object result=receivedResult;
		receivedResult=null;
		return result;
	}

     /**
     * Obtain all cookies for this page.
     * @return cookies for this document.
     */
	protected String getCookies()
    {
        try
        {
            // Returns document.cookie as the page sees it, or null when there is no window or any
            // JavaScript access fails.
            if (jsWindow==null) return null;
            netscape.javascript.JSObject document = (netscape.javascript.JSObject)jsWindow.getMember("document");
            return (String)document.getMember("cookie");
        }
        catch (Exception e)
        {
        	 Logger.write("Exception while getting cookies using JS: "+e.getMessage());
            return null;
        }
    }
    /**
     * Get all form values from the document. These form must have some ID.
     * @param formID - the HTML ID element.
     * @return A list of name/value string pairs, or null if LiveConnect is not initialized.
     */
	protected ArrayList getFormValues(String formID)
    {
        ArrayList ret=null;
    	try
        {
            // Returns null rather than an empty list when LiveConnect is not available, so callers
            // must check for null.
            if (jsWindow == null || formID==AppUtils.NOT_SET)
            {
            	Logger.write("getFormValues: LiveConnect not initialized. Can't get form values.");
            	return ret;
            }
                
            // The ID is escaped because it is embedded in a single-quoted JavaScript literal; a
            // quote or backslash in it would otherwise end the literal early.
            String jsFormID = escapeJs(String.valueOf(formID));

            JSObject form = (JSObject) jsWindow.eval("document.getElementById('" + jsFormID + "')");
            if (form != null)
            {
            	Logger.write(" getelementById:"+form+" - "+form.getClass());
            }
            else
            {
            	Logger.write(" form IS NULLLLL");
            }
            // Fallback count when the length lookup fails: indices 0 to 99 are then read, and any
            // index with no element makes the name lookup throw, so that index is skipped.
            int len=100;
            try 
            {
            	// The length comes back as a JavaScript number whose Java type can vary, so it
            	// goes through its string form; "3.0" becomes 3.
            	len=Double.valueOf(String.valueOf(jsWindow.eval("document.getElementById('" + jsFormID + "').elements.length"))).intValue();
            }
            catch( Exception ex2 ) 
            {
            	Logger.write("Exception while trying get form length"+ex2.getMessage());
            	Logger.write("Set form length to 100 and get form field until exception");
            }

        	ret=new ArrayList(len);
        	String name="",value="",type="",chk="";
        	for (int i=0;i<len;i++)  
        	{
        	try 
        	{
        		String[] pair = new String[2];
                // Each property is read in its own try block so that one failing lookup leaves the
                // other properties of the same element usable.
                try
                {
                	name=String.valueOf(jsWindow.eval("document.getElementById('" + jsFormID + "').elements[" + i + "].name"));
                	name=name.trim();
                }
                catch (Exception ex)
                {
                	name=null;                	
                }
                try
                {
                	Object jsValue=jsWindow.eval("document.getElementById('" + jsFormID + "').elements[" + i + "].value");
                	value=jsValue==null?null:String.valueOf(jsValue).trim();
                }
                catch (Exception ex)
                {
                	value=null;
                }
                try
                {
                	type=String.valueOf(jsWindow.eval("document.getElementById('" + jsFormID + "').elements[" + i + "].type"));
                	type=type.trim();                        	
                }
                catch (Exception ex)
                {
                	type=null;
                }
                try
                {
                	chk=String.valueOf(jsWindow.eval("document.getElementById('" + jsFormID + "').elements[" + i + "].checked"));
                	chk=chk.trim();
                }
                catch (Exception ex)
                {
                	chk=null;
                }                                            
                
                // An empty name counts as missing, and entries without a name are never added, so
                // unnamed controls are left out.
                pair[0]=(name!=null && name.length()==0)?null:name;
                // A missing value becomes an empty string, so pair[1] is never null.
                if (value!=null) pair[1]=value; else pair[1]="";
                // Unchecked checkboxes and radio buttons are dropped, as a browser form submit
                // would; a checked radio named "size" with value "L" gives {"size","L"}.
                if (type!=null && type.equals("checkbox"))
                {
                	if (chk!=null && chk.equalsIgnoreCase("false")) pair=null;
                }
                if (type!=null && type.equals("radio"))
                {
                	if (chk!=null && chk.equalsIgnoreCase("false")) pair=null;
                }
                if (pair!=null && pair[0]!=null) 
                {
                	ret.add(pair);
                }
                
                value=null;
                name=null;
                type=null;
                chk=null;
                pair=null;
            } 
        	catch (Exception ex1) 
        	{
        		Logger.write("Exception while getting form values: " + ex1.getMessage()+" - "+java.util.Arrays.toString(ex1.getStackTrace()));
        		ex1.printStackTrace();
        	}    
        }

            
        }
        catch (Exception ex)
        {
        	Logger.write("Exception in getFormValues method: " + ex.getMessage()+" - "+java.util.Arrays.toString(ex.getStackTrace()));
        	ex.printStackTrace();
        }
        return ret;
    }

	protected void initContext(String js_scope)
	{
		try
		{
			// The window belongs to the applet instance registered in Manager under managerName.
			jsWindow = netscape.javascript.JSObject.getWindow(Manager.getInstance(managerName));
			Logger.write("jsWin is "+jsWindow);
			Logger.write("scope is : "+(js_scope==null?"null":js_scope));
			// The window is the default target; it is replaced only when the scope expression
			// evaluates without error.
			eventContext=jsWindow;
			try
			{
				if (js_scope!=AppUtils.NOT_SET)
				{
					Logger.write("LiveConnect try set eventContext to "+js_scope);
					if (js_scope!=null && !js_scope.equals(AppUtils.NOT_SET))
					{
						// The scope string is evaluated as JavaScript; for example "uploaderApi"
						// makes handlers be called on that page object instead of on window.
						eventContext = (netscape.javascript.JSObject) jsWindow.eval(js_scope);
						eventScope=js_scope;
					}
				}
			}
			catch (Exception ex)
			{
				eventContext=jsWindow;
				Logger.write("Exception while initializing JavaScript events context: "+ex.getMessage());
			}
			// Registration happens only after getWindow succeeded, so if the window cannot be
			// obtained this object never receives events.
			Manager.getInstance(managerName).getEventDispatcher().addListener(this);
		}
		catch (Exception ex)
		{
			Logger.write("Exception while initializing JavaScript LiveConnect: "+ex.getMessage());
			ex.printStackTrace();			
		}
		catch (Error er)
		{
			Logger.write("Error initializing JavaScript LiveConnect");
			er.printStackTrace();
		}
	}
	
	public void receiveEvent(int eventID, Object[] params)
	{
		try
		{
		Logger.write("Live connect event "+eventID);
        // On this early return receivedResult is left as it was, so takeResult may still return
        // the result of an earlier event.
        if (jsWindow==null || !Manager.getInstance(managerName).getParamBool("Common.UseLiveConnect")) return;
        Object[] realParams=params;
        // The manager is put first; params {item, 5} become {manager, item, 5}, and null params
        // become {manager}.
        if (Manager.getInstance(managerName).getParamBool("Common.LiveConnect.AddSenderToEvents"))
        {
        	realParams=new Object[(params==null?0:params.length)+1];
        	realParams[0]=Manager.getInstance(managerName);
            if (params!=null)
            {
	        	for (int i=0; i<params.length; i++)
	        	{
	        		realParams[i+1]=params[i];
	        	}
            }
        }
        if (realParams!=null)
        {
        	for (int i=0; i<realParams.length; i++)
        	{
        		// Upload list items are replaced by their cloneToJavaScript form before being
        		// passed to the page.
        		if (realParams[i] instanceof UploadListItem)
        		{
        			realParams[i]=((UploadListItem)realParams[i]).cloneToJavaScript();
        		}
        	}
        }

        
		Object res=null;
		// Handler names are the prefix plus a fixed name; with prefix "up_", event 14 calls
		// "up_onUploadStart". IDs without a case, such as 3, dispatch nothing and leave res null.
		String prefix= Manager.getInstance(managerName).getParam("Common.JavaScriptEventsPrefix");
		// Handlers that the page lacks are disabled after their first failure, see the catch block
		// below. An eventID outside 0..79 throws here and lands in that catch, which clears the result
		// and logs it.
		if (listenerEnabled[eventID])
        switch (eventID)
        {
	        case 50:
	        {
	        	res = dispatchEvent(prefix + "onSelectionChanged",realParams);
	        	break;
	        }        
	        case 4:
	        {
	        	res = dispatchEvent(prefix + "onCheckedChanged",realParams);
	        	break;
	        }
	        case 12:
	        {
	        	res = dispatchEvent(prefix + "onDownloadFinish",realParams);
	        	break;
	        }
	        case 10:
	        {
	        	res = dispatchEvent(prefix + "onDownloadStart",realParams);
	        	break;
	        }
	        case 13:
	        {
	        	res = dispatchEvent(prefix + "onDownloadStopped",realParams);
	        	break;
	        }
	        case 17:
	        {
	        	res = dispatchEvent(prefix + "onUploadStopped",realParams);
	        	break;
	        }
	        case 14:
	        {
	        	res = dispatchEvent(prefix + "onUploadStart",realParams);
	        	break;
	        }
	        case 16:
	        {
	        	res = dispatchEvent(prefix + "onUploadFinish",realParams);
	        	break;
	        }
			case 5:
	        {
	        	res = dispatchEvent(prefix + "onTargetPathChanged",realParams);
	        	break;
	        }
	        case 6:
	        {
	        	res = dispatchEvent(prefix + "onAddFile",realParams);
	        	break;
	        }
	        case 7:
	        {
	        	res = dispatchEvent(prefix + "onRemoveFile",realParams);
	        	break;
	        }
	        case 8:
	        {
	        	res = dispatchEvent(prefix + "onOldJreVersion",realParams);
	        	break;
	        }
	      	case 9:
	    	{
	    		res = dispatchEvent(prefix + "onFileListLoaded",realParams);
	    		break;
	    	}
	        case 18:
	        {
	        	res = dispatchEvent(prefix + "onServerResponse",realParams);
	        	break;
	        }
	        case 20:
	        {
	        	res = dispatchEvent(prefix +"onFileStart",realParams);
	        	break;
	        }
	        case 21:
	        {
	        	res = dispatchEvent(prefix + "onFileProgress",realParams);
	        	break;
	        }

	        case 22:
	        {
	        	res = dispatchEvent(prefix + "onFileFinished",realParams);
	        	break;
	        }
	        case 23:
	        {
	        	res = dispatchEvent(prefix + "onFileStopped",realParams);
	        	break;
	        }
	        case 30:
	        {
	        	res = dispatchEvent(prefix +"onFileUncompressStart",realParams);
	        	break;
	        }
	        case 31:
	        {
	        	res = dispatchEvent(prefix + "onFileUncompressProgress",realParams);
	        	break;
	        }

	        case 32:
	        {
	        	res = dispatchEvent(prefix + "onFileUncompressFinished",realParams);
	        	break;
	        }
	        case 33:
	        {
	        	res = dispatchEvent(prefix + "onFileUncompressStopped",realParams);
	        	break;
	        }
	        case 40:
	        {
	        	res = dispatchEvent(prefix + "onError",realParams);
	        	break;
	        }
	        case 2:
	        {
	        	res = dispatchEvent(prefix + "onAppletInit",realParams);
	        	break;
	        }
	        case 24:
	        {
	        	res = dispatchEvent(prefix + "onPrepareRequest",realParams);
	        	break;
	        }
	        case 25:
	        {
	        	res = dispatchEvent(prefix + "onBeforeAddToRequest",realParams);
	        	break;
	        }
            case 1:
            {
	        	res = dispatchEvent(prefix +"onEventListenerInitialized",realParams);
	        	break;
            }
            case 0:
            {
	        	res = dispatchEvent(prefix + "onEventListenerRemoved",realParams);
	        	break;
            }
            case 38:
            {
	        	res = dispatchEvent(prefix + "onButtonClick",realParams);
	        	break;
            }
            case 36:
            {
	        	res = dispatchEvent(prefix +"onDuplicateFile",realParams);
	        	break;
            }
            case 34: 
            {
	        	res = dispatchEvent(prefix + "onBrowseDialogCancel",realParams);
	        	break;
            }
            case 35: 
            {
	        	res = dispatchEvent(prefix + "onBrowseDialogComplete",realParams);
	        	break;
            }
            case 37: 
            {
	        	res = dispatchEvent(prefix +"onAddFiles",realParams);
	        	break;
            }
            case 63:
            {
            	res = dispatchEvent(prefix + "onImageLoaded",realParams);
	        	break;
            }
            case 60:
            {
            	res = dispatchEvent(prefix + "onThumbnailGenerateStart",realParams);
            	break;
            }
            case 61:
            {
            	res = dispatchEvent(prefix + "onThumbnailGenerateProgress",realParams);
            	break;
            }
            case 62:
            {
            	res = dispatchEvent(prefix + "onThumbnailGenerateComplete",realParams);
            	break;
            }
            case 70:
            {
            	res = dispatchEvent(prefix + "onSafari7WrongPermissions",realParams);
            	break;
            }
            case 71:
            {
            	res = dispatchEvent(prefix + "onDragEnter",realParams);
            	break;
            }
            case 72:
            {
            	res = dispatchEvent(prefix + "onDragLeave",realParams);
            	break;
            }            	
	        }
        // The result is overwritten on every dispatched event, including with null when no handler
        // ran.
        receivedResult = res;
        if (res != null)
        {

        	Logger.write("Received from JavaScript: " + "[" + res + "]");

        }
        else 
        {
        	Logger.write("java script return null.");
        }
		}
		catch (Exception ex)
		{
			// Cleared so takeResult does not return the value of an earlier event after a failed
			// call.
			receivedResult=null;
 			Logger.write("LiveConnect receiveEvent ("+eventID+") Exception:");
 			ex.printStackTrace();

			if (ex.getMessage()!=null)		
			{
				// the page does not define a handler for this event; stop calling it
	 			if (ex.getMessage().contains("No such method"))
	 			{
	 				listenerEnabled[eventID]=false;
	 			}
	 			Logger.write(ex.getMessage());
			}
		}
	}

	/**
	 * Makes text usable inside a single- or double-quoted JavaScript literal; a'b followed by a
	 * newline becomes a\'b\n.
	 */
	private static String escapeJs(String s)
	{
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				// Angle brackets become hex escapes, so the output never contains a literal "<" or
				// ">".
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				// The Unicode line and paragraph separators are escaped because they end a string
				// literal in older JavaScript engines.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20)
					{
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						for (int p = hex.length(); p < 4; p++) sb.append('0');
						sb.append(hex);
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Entry point used by receiveEvent; replayed events enter dispatchEventInternal through
	 * flushPendingEvents instead.
	 */
	private Object dispatchEvent(String funcname, Object[] args)
	{
		return dispatchEventInternal(funcname, args, false);
	}
	private Object dispatchEventInternal(String method, Object[] params,boolean fromList)
	{
		Object ret = null;
		
		// The handler name with the prefix removed is matched case-insensitively as a substring of
		// this list; a list containing "onAddFiles" also suppresses "onAddFile".
		String ignoredEvents=Manager.getInstance(managerName).getParam("Common.JavaScriptIgnoreEvents");

		String jsevents_prefix=Manager.getInstance(managerName).getParam("Common.JavaScriptEventsPrefix");

		 boolean ignoreMe=false;
		  
		// If either parameter is missing, replace or toLowerCase throws, ignoreMe stays false and
		// the event is dispatched.
		try
		{  
		  if(ignoredEvents.toLowerCase().contains(method.replace(jsevents_prefix,"")
				  .toLowerCase()))
		  {
				 ignoreMe=true;
		  }
		}  
		catch(Exception ex1)
		{
            
		} 
		
		
		
		if (!ignoreMe)
		{
			// A queued event returns null to its caller, and its later result is not stored in
			// receivedResult.
			if (dispatching)
			{
				// an event is already being dispatched; queue this one
				Logger.write("Add event to ArrayList"+method);
				pendingEvents.add(new Object[]{method,params});
			}
			else
			{
		        Logger.write("Start Execute "+method+" on "+eventContext);
				// The fallback script passes every argument as a quoted string; scope "obj",
				// handler "up_onError" and params {5, null} give try{ obj.up_onError('5','null');}
				// catch(e){}, so errors inside the handler stay in the page.
				String script= "try{ " + (eventScope!=null? (eventScope+"."):"") + method + "(";
				String prepared_param = null;
			    if (params != null)
			    {
			        for (int i = 0; i < params.length; i++)
			        {
			            if (params[i]!=null)
						{
			                String tmp=params[i].toString();

			                if (tmp!=null)
			                {
			                   tmp=escapeJs(tmp);
			                   script = script + "\'" + tmp + "\'";
			                }
			                else
			                {
			                   script = script + "\'null\'"; 
			                }
						}
						else script = script + "\'null\'";
						if (i!=params.length-1)
			            {
							script = script + ",";
			            }
			        }
			    }
			    script = script + ");";
			    script = script + "} catch(e){}";
		        try
		        {
		        	dispatching=true;
		        	Logger.write("Trying  call");
		            // The direct call passes the raw Java arguments; only if it throws and the
		            // scope differs from the window is the escaped script evaluated on the window.
		            // When the scope is the window itself, the call's exception is rethrown.
		            ret = eventContext.call(method, params);
		            // Clears the flag and dispatches the oldest queued event, if there is one.
		            flushPendingEvents();
		        }
		        catch(Exception ex)
		        {
		        	try
		        	{
		        		// Falling back to eval helps only when handlers live on a separate scope
		        		// object, because the script names that scope explicitly.
		        		if (!eventContext.equals(jsWindow))
		        		{
			        		Logger.write("Exception call method using call:"+ex);
				        	Logger.write("Trying eval now "+script);
			        		ret = jsWindow.eval(script);
		        		}
		        		else throw ex;
			        	// Reached only after the eval succeeded, because the else branch throws
			        	// first.
			        	flushPendingEvents();
		        	}
		        	catch (Exception ex2)
		        	{
		        		Logger.write("Exception call method "+method+" using eval. Nothing to do.");
			        	flushPendingEvents();
		        		// The original call exception is rethrown after the queue is serviced, so
		        		// receiveEvent can see its "No such method" text and disable that event
		        		// ID.
		        		throw ex;
		        	}
		        }
			}
		} else {
			  Logger.write("Add "+method+" ignored");          
		}
		
		return ret;
	}
	/**
	 * Only the oldest queued event is dispatched here; that dispatch calls this method again when
	 * it completes, so the queue drains in order one event at a time.
	 */
	private void flushPendingEvents()
	{
		dispatching=false;
		if (pendingEvents.size()>0)
		{
			String method=(String) ((Object[])pendingEvents.get(0))[0];
			Object[] params=(Object[]) ((Object[])pendingEvents.get(0))[1];
			pendingEvents.remove(0);
			try
			{
				// Exceptions from a replayed event are discarded, and its return value is dropped.
				dispatchEventInternal(method, params,true);
			}
			catch (Exception ex)
			{}

		}
	}
    protected String getUserAgent()
    {
    	// An empty string, not null, is returned when there is no window.
    	if (jsWindow==null) return "";
        return jsWindow.eval("navigator.userAgent").toString();
    }
}
