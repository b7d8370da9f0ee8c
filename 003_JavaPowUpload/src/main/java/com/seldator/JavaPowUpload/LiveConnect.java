/*
 * Forwards applet events to JavaScript functions on the hosting page through the netscape JSObject
 * bridge, and reads page data back. The constructor runs initialize, which takes the browser
 * window, optionally resolves a separate event context object by evaluating a script expression,
 * and registers this object with the Manager's listener registry. receiveEvent maps an event
 * number to a prefixed callback name and hands it to dispatchCall. dispatchCall runs one
 * JavaScript call at a time, queues calls that arrive meanwhile and drains them afterwards. The
 * callback's return value is kept in lastResult until takeLastResult reads and clears it, while
 * getCookies, getFormValues and getUserAgent query the page directly.
 */
package com.seldator.JavaPowUpload;

import java.util.ArrayList;

import netscape.javascript.JSObject;

public class LiveConnect implements LiveConnectListener {

    /**
     * Browser window obtained by initialize; it stays null if that failed, and getCookies,
     * getFormValues, getUserAgent and receiveEvent then return early.
     */
    private JSObject window = null;
    /**
     * Object whose methods receive the callbacks; it is the window itself unless initialize could
     * evaluate a non-empty event scope.
     */
    private JSObject eventContext = null;
    /**
     * Per-event switch indexed by event number, so valid numbers run from 0 to 69 (the switch uses
     * up to 63); a slot is turned off for good once JavaScript reports the callback missing.
     */
    private boolean listenerEnabled[] = new boolean[70];
    private String managerId;
    /**
     * Starts as a non-null placeholder, so takeLastResult before any event returns that object
     * rather than null.
     */
    private Object lastResult = new Object();
    /**
     * True while a JavaScript call is in flight; calls arriving during it are queued in
     * pendingEvents instead of running nested.
     */
    private boolean dispatching = false;
    //Events queued while another event is being dispatched
    private ArrayList pendingEvents = new ArrayList();
    /**
     * Script text of the event scope, set only after its eval succeeded; it prefixes the function
     * name in the fallback eval string.
     */
    private String eventContextName = null;

    protected LiveConnect(String instanceId, String jsEventScope) {
        managerId = instanceId;

        Logger.log("LiveConnect try init  with context: " + jsEventScope);
        // initialize reads managerId to find the Manager and registers this object for events, so
        // it must run after managerId is set.
        initialize(jsEventScope);

        //Enable all events
        for (int a = 0; a < 70; a++) {
            // All slots start enabled; only a missing-callback failure in receiveEvent clears one.
            listenerEnabled[a] = true;
        }
    }

    /**
     * Hands back the value from the last receiveEvent and clears it, so a second call returns null
     * until another event is processed; a disabled, unmapped, ignored, queued or failed event also
     * leaves null.
     */
    protected Object takeLastResult() {
        Object result = lastResult;
        lastResult = null;
        return result;
    }

    /**
     * Returns document.cookie as one string, or null when there is no window or the JavaScript
     * access throws.
     */
    protected String getCookies() {
        try {
            if (window == null) {
                return null;
            }
            JSObject document = (JSObject) window.getMember("document");
            return (String) document.getMember("cookie");
        } catch (Exception e) {
            Logger.log("Exception while getting cookies using JS: " + e.getMessage());
            return null;
        }
    }

    /**
     * Collects name/value pairs of a form's elements as String[2] rows, evaluating one script per
     * property; returns null without a window, for the AppUtils.EMPTY id, or if something fails
     * before the list is created, and otherwise a list that may be partial.
     */
    protected ArrayList getFormValues(String formDomId) {
        ArrayList formValues = null;
        try {
            if (window == null || formDomId == AppUtils.EMPTY) {
                Logger.log("getFormValues: LiveConnect not initialized. Can't get form values.");
                return null;
            }
            // formEl is only logged; the id is spliced into every script inside single quotes, so
            // each property read repeats getElementById.
            JSObject formEl = (JSObject) window.eval("document.getElementById('" + formDomId + "')");
            if (formEl != null) {
                Logger.log(" getelementById:" + formEl + " - " + formEl.getClass());
            } else {
                Logger.log(" form IS NULLLLL");
            }
            // Fallback count: if the length script fails, 100 indices are probed, and indices past
            // the end produce null names and are skipped.
            int formLength = 100;
            try {
                formLength = Double.valueOf(String.valueOf(window.eval("document.getElementById('" + formDomId + "').elements.length"))).intValue();
            } catch (Exception e) {
                Logger.log("Exception while trying get form length" + e.getMessage());
                Logger.log("Set form length to 100 and get form field until exception");
            }
            formValues = new ArrayList(formLength);
            String elementName = "";
            String elementValue = "";
            String typeChecked = "";
            String type = "";
            for (int a = 0; a < formLength; a++) {
                try {
                    String[] row = new String[2];
                    try {
                        // Each property is read in its own try, so one failing read nulls only
                        // that field; String.valueOf turns a JavaScript null into the text "null".
                        elementName = String.valueOf(window.eval("document.getElementById('" + formDomId + "')" + ".elements[" + a + "].name")).trim();
                    } catch (Exception e) {
                        elementName = null;
                    }
                    try {
                        Object jsValue = window.eval("document.getElementById('" + formDomId + "')" + ".elements[" + a + "].value");
                        elementValue = jsValue == null ? null : String.valueOf(jsValue).trim();
                    } catch (Exception e) {
                        elementValue = null;
                    }
                    try {
                        type = String.valueOf(window.eval("document.getElementById('" + formDomId + "')" + ".elements[" + a + "].type")).trim();
                    } catch (Exception e) {
                        type = null;
                    }
                    try {
                        typeChecked = String.valueOf(window.eval("document.getElementById('" + formDomId + "')" + ".elements[" + a + "].checked")).trim();
                    } catch (Exception e) {
                        typeChecked = null;
                    }
                    // An empty name becomes null so the row is dropped below; for example, an
                    // unnamed element whose name reads "" is not collected.
                    row[0] = (elementName != null && elementName.length() == 0) ? null : elementName;
                    // A null value is sent as an empty string rather than dropping the row.
                    if (elementValue != null) {
                        row[1] = elementValue;
                    } else {
                        row[1] = "";
                    }
                    // Unchecked checkboxes and radio buttons are dropped, as a browser would not
                    // submit them; checked is compared as text because it arrives through
                    // String.valueOf.
                    if (type != null && type.equals("checkbox") && typeChecked != null && typeChecked.equalsIgnoreCase("false")) {
                        row = null;
                    }
                    if (type != null && type.equals("radio") && typeChecked != null && typeChecked.equalsIgnoreCase("false")) {
                        row = null;
                    }
                    // Only rows with a name survive; several checked boxes sharing one name are
                    // all kept, in element order.
                    if (row != null && row[0] != null) {
                        formValues.add(row);
                    }
                } catch (Exception e) {
                    Logger.log("Exception while getting form values: " + e.getMessage() + " - " + e.getStackTrace());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.log("Exception in getFormValues method: " + e.getMessage() + " - " + e.getStackTrace());
            e.printStackTrace();
        }
        return formValues;
    }

    /**
     * The window comes from the Manager instance for managerId, and eventContext defaults to it
     * before any scope is tried.
     */
    protected void initialize(String jsEventScope) {
        try {
            //Initialize Java script connect
            window = JSObject.getWindow(Manager.getInstance(managerId));
            Logger.log("jsWin is " + window);
            Logger.log("scope is : " + (jsEventScope == null ? "null" : jsEventScope));
            eventContext = window;
            try {
                // Only a non-null, non-empty scope is evaluated; its result becomes the call
                // target and its text is kept for the fallback eval.
                if (jsEventScope != AppUtils.EMPTY) {
                    Logger.log("LiveConnect try set eventContext to " + jsEventScope);
                    if (jsEventScope != null && !jsEventScope.equals(AppUtils.EMPTY)) {
                        eventContext = (JSObject) window.eval(jsEventScope);
                        eventContextName = jsEventScope;
                    }
                }
            } catch (Exception e) {
                eventContext = window;
                Logger.log("Exception while initializing JavaScript events context: " + e.getMessage());
            }
            //Register livconnect-listener to get events
            Manager.getInstance(managerId).getListenerRegistry().register(this);
        } catch (Exception e) {
            Logger.log("Exception while initializing JavaScript LiveConnect: " + e.getMessage());
            e.printStackTrace();
        } catch (Error e) {
            Logger.log("Error initializing JavaScript LiveConnect");
            e.printStackTrace();
        }

    }

    /**
     * Translates an event number into a callback name and calls it, storing the return value in
     * lastResult; with no window or Common.UseLiveConnect false it returns at once and lastResult
     * keeps its old value.
     */
    public void receiveEvent(int event, Object[] args) {
        Object result = null;
        try {
            Logger.log("Live connect event " + event);
            if (window == null || !Manager.getInstance(managerId).getParamBool("Common.UseLiveConnect")) {
                return;
            }
            //Check if add applet to java script on events
            Object[] applArgs = args;
            // With Common.LiveConnect.AddSenderToEvents on, the Manager instance is prepended:
            // args {file} become {manager, file} and null args become {manager}. Otherwise
            // applArgs is the caller's own array, so the FileItem replacement below writes into
            // it.
            if (Manager.getInstance(managerId).getParamBool("Common.LiveConnect.AddSenderToEvents")) {
                applArgs = new Object[(args == null ? 0 : args.length) + 1];
                applArgs[0] = Manager.getInstance(managerId);
                if (args != null) {
                    for (int a = 0; a < args.length; a++) {
                        applArgs[a + 1] = args[a];
                    }
                }
            }
            if (applArgs != null) {
                for (int q = 0; q < applArgs.length; q++) {
                    // FileItem arguments are swapped for their cloneToJavaScript result before
                    // reaching the page.
                    if (applArgs[q] instanceof FileItem) {
                        applArgs[q] = ((FileItem) applArgs[q]).cloneToJavaScript();
                    }
                }
            }
            // With prefix "X", event 16 calls "XonUploadFinish".
            String jsEventsPreffix = Manager.getInstance(managerId).getParam("Common.JavaScriptEventsPrefix");
            // Disabled events and numbers without a case, such as 3 or 11, call nothing and leave
            // result null.
            if (listenerEnabled[event]) switch (event) {
                case 12:
                    result = callJsFunction(jsEventsPreffix + "onDownloadFinish", applArgs);
                    break;
                case 10:
                    result = callJsFunction(jsEventsPreffix + "onDownloadStart", applArgs);
                    break;
                case 13:
                    result = callJsFunction(jsEventsPreffix + "onDownloadStopped", applArgs);
                    break;
                case 16:
                    result = callJsFunction(jsEventsPreffix + "onUploadFinish", applArgs);
                    break;
                case 14:
                    result = callJsFunction(jsEventsPreffix + "onUploadStart", applArgs);
                    break;
                case 17:
                    result = callJsFunction(jsEventsPreffix + "onUploadStopped", applArgs);
                    break;
                case 18:
                    result = callJsFunction(jsEventsPreffix + "onServerResponse", applArgs);
                    break;
                case 22:
                    result = callJsFunction(jsEventsPreffix + "onFileFinished", applArgs);
                    break;
                case 20:
                    result = callJsFunction(jsEventsPreffix + "onFileStart", applArgs);
                    break;
                case 23:
                    result = callJsFunction(jsEventsPreffix + "onFileStopped", applArgs);
                    break;
                case 21:
                    result = callJsFunction(jsEventsPreffix + "onFileProgress", applArgs);
                    break;
                case 32:
                    result = callJsFunction(jsEventsPreffix + "onFileUncompressFinished", applArgs);
                    break;
                case 33:
                    result = callJsFunction(jsEventsPreffix + "onFileUncompressStopped", applArgs);
                    break;
                case 31:
                    result = callJsFunction(jsEventsPreffix + "onFileUncompressProgress", applArgs);
                    break;
                case 30:
                    result = callJsFunction(jsEventsPreffix + "onFileUncompressStart", applArgs);
                    break;
                case 37:
                    result = callJsFunction(jsEventsPreffix + "onAddFiles", applArgs);
                    break;
                case 1:
                    result = callJsFunction(jsEventsPreffix + "onEventListenerInitialized", applArgs);
                    break;
                case 0:
                    result = callJsFunction(jsEventsPreffix + "onEventListenerRemoved", applArgs);
                    break;
                case 2:
                    result = callJsFunction(jsEventsPreffix + "onAppletInit", applArgs);
                    break;
                case 9:
                    result = callJsFunction(jsEventsPreffix + "onFileListLoaded", applArgs);
                    break;
                case 6:
                    result = callJsFunction(jsEventsPreffix + "onAddFile", applArgs);
                    break;
                case 7:
                    result = callJsFunction(jsEventsPreffix + "onRemoveFile", applArgs);
                    break;
                case 24:
                    result = callJsFunction(jsEventsPreffix + "onPrepareRequest", applArgs);
                    break;
                case 40:
                    result = callJsFunction(jsEventsPreffix + "onError", applArgs);
                    break;
                case 25:
                    result = callJsFunction(jsEventsPreffix + "onBeforeAddToRequest", applArgs);
                    break;
                case 36:
                    result = callJsFunction(jsEventsPreffix + "onDuplicateFile", applArgs);
                    break;
                case 38:
                    result = callJsFunction(jsEventsPreffix + "onButtonClick", applArgs);
                    break;
                case 8:
                    result = callJsFunction(jsEventsPreffix + "onOldJreVersion", applArgs);
                    break;
                case 34:
                    result = callJsFunction(jsEventsPreffix + "onBrowseDialogCancel", applArgs);
                    break;
                case 35:
                    result = callJsFunction(jsEventsPreffix + "onBrowseDialogComplete", applArgs);
                    break;
                case 5:
                    result = callJsFunction(jsEventsPreffix + "onTargetPathChanged", applArgs);
                    break;
                case 4:
                    result = callJsFunction(jsEventsPreffix + "onCheckedChanged", applArgs);
                    break;
                case 50:
                    result = callJsFunction(jsEventsPreffix + "onSelectionChanged", applArgs);
                    break;
                case 60:
                    result = callJsFunction(jsEventsPreffix + "onThumbnailGenerateStart", applArgs);
                    break;
                case 61:
                    result = callJsFunction(jsEventsPreffix + "onThumbnailGenerateProgress", applArgs);
                    break;
                case 62:
                    result = callJsFunction(jsEventsPreffix + "onThumbnailGenerateComplete", applArgs);
                    break;
                case 63:
                    result = callJsFunction(jsEventsPreffix + "onImageLoaded", applArgs);
                    break;
            }
            lastResult = result;
            if (result != null) {
                Logger.log("Received from JavaScript: [" + result + "]");
            } else {
                Logger.log("java script return null.");
            }
        } catch (Exception e) {
            lastResult = null;
            Logger.log("LiveConnect receiveEvent (" + event + ") Exception:");
            e.printStackTrace();
            if (e.getMessage() != null) {
                // A "No such method" message switches this event off for the rest of this object's
                // life; other failures leave it enabled and only null lastResult.
                if (e.getMessage().contains("No such method")) {
                    listenerEnabled[event] = false;
                }
                Logger.log(e.getMessage()) ;
            }
        }
    }

    /**
     * Single entry point used by receiveEvent; the false flag marks a direct call, not one taken
     * from the queue.
     */
    private Object callJsFunction(String function, Object[] params) {
        return dispatchCall(function, params, false);
    }

    /**
     * Skips ignored names, queues the call while another is in flight, otherwise tries
     * JSObject.call on eventContext, falls back to evaluating a built script on the window, and
     * then starts the next queued call.
     */
    private Object dispatchCall(String function, Object[] params, boolean fromList) {
        Object result = null;
        String ignoredEvents = Manager.getInstance(managerId).getParam("Common.JavaScriptIgnoreEvents");
        String jsEventsPreffix = Manager.getInstance(managerId).getParam("Common.JavaScriptEventsPrefix");
        boolean ignore = false;
        try {
            // Case-insensitive substring test of the bare name against the ignore list, with every
            // occurrence of the prefix removed: with list "onAddFiles", "XonAddFile" is ignored
            // too, because "onaddfile" occurs inside it.
            if (ignoredEvents.toLowerCase().contains(function.replace(jsEventsPreffix, "").toLowerCase())) {
                ignore = true;
            }
        } catch (Exception e) {

        }
        if (!ignore) {
            //if event already dispatch try again when finished.
            if (dispatching) {
                Logger.log("Add event to ArrayList" + function);
                this.pendingEvents.add(new Object[]{function, params});
            } else {
                dispatching = true;
                Logger.log("Start Execute " + function + " on " + this.eventContext);
                //Fallback script for eval on window, prefixed with the event context name if one is set
                String eval = "try{ " + (this.eventContextName == null ? "" : this.eventContextName + ".") + function + "(";
                String param = null;
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        if (params[i] != null) {
                            param = params[i].toString();
                            if (param != null) {
                                param = param.replace("\\", "\\\\").replace("'", "\\'");
                                eval += "'" + param + "'";
                            } else {
                                eval += "'null'";
                            }
                        } else {
                            eval += "'null'";
                        }
                        if (i != params.length - 1) {
                            eval += ",";
                        }
                    }
                }

                eval += ");";
                eval += "} catch(e){}";
                try {
                    Logger.log("Trying  call");
                    // The primary path passes the Java objects themselves; the drain that follows
                    // also clears dispatching.
                    result = eventContext.call(function, params);
                    drainPendingEvents();
                } catch (Exception e) {
                    try {
                        //If the context is not the window, try eval on the window instead.
                        if (!eventContext.equals(window)) {
                            Logger.log("Exception call method using call:" + e);
                            Logger.log("Trying eval now " + eval);
                            result = window.eval(eval);

                        } else {
                            throw e;
                        }
                        drainPendingEvents();
                    } catch (Exception ex) {
                        // Every failure path still drains the queue and clears dispatching, then
                        // rethrows the original call exception, whose message receiveEvent checks
                        // for "No such method".
                        Logger.log("Exception call method " + function + " using eval. Nothing to do.");
                        drainPendingEvents();
                        throw e;
                    }
                }
            }
        } else {
            Logger.log("Add " + function + " ignored");
        }
        return result;
    }

    /**
     * Clears dispatching first, or the queued call would just be queued again; only the head entry
     * runs here, and that call's own drain runs the next, so the queue empties through nested
     * calls whose failures are swallowed.
     */
    private void drainPendingEvents() {
        dispatching = false;
        //Dispatch the next queued event
        if (pendingEvents.size() > 0) {
            String function = (String) ((Object[]) pendingEvents.get(0))[0];
            Object[] params = (Object[]) ((Object[]) pendingEvents.get(0))[1];
            pendingEvents.remove(0);
            try {
                dispatchCall(function, params, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns navigator.userAgent, or "" before a window exists.
     */
    protected String getUserAgent() {
        if (window == null) {
            return "";
        }
        return window.eval("navigator.userAgent").toString();
    }
}
