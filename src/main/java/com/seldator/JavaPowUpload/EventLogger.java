/*
 * Writes one FINE-level log line for each dispatched event and its parameter array, but only while
 * the owning Manager's Common.EventLogging parameter reads "true". The constructor sets up the
 * single static anonymous logger that all instances share and attaches a console handler to it. If
 * the runtime refuses that with an AccessControlException, it prints a message to standard error
 * and may open a configured information page instead.
 */
package com.seldator.JavaPowUpload;

import java.security.AccessControlException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple event logger.
 *
 */
public final class EventLogger implements LiveConnectListener
{
    // private variables
    private static final Logger logger = Logger.getAnonymousLogger();
    /**
     * Key passed to Manager.getInstance on every call; parameters are always read through it,
     * never through a stored Manager.
     */
    private String instanceKey;

    /**
     * Initialize logger.
     */
    protected EventLogger(String instanceKey)
    {
        this.instanceKey = instanceKey;

        try
        {
            // The logger is static, so only the first construction attaches a ConsoleHandler,
            // which all later instances share. Both logger and handler are
            // set to FINE, because a ConsoleHandler defaults to INFO and would drop FINE records.
            logger.setLevel(Level.FINE);
            synchronized (logger)
            {
                if (logger.getHandlers().length == 0)
                {
                    ConsoleHandler handler = new ConsoleHandler();
                    handler.setLevel(Level.FINE);
                    logger.addHandler(handler);
                }
            }
        } 
        catch (AccessControlException e)
        {
            // applet has no permissions
            System.err.println("Could not initialize event logger: " + Manager.getInstance(this.instanceKey).getParam("ErrorMessage.AppletNotSigned"));

            // open url with information
            if(!Manager.getInstance(this.instanceKey).getParam("Common.NoPermissionsUrl").equals(AppUtils.DEFAULT_PERMISSIONS_URL) &&
                    Manager.getInstance(this.instanceKey).getParam("Common.NoPermissionsUrl").length() > 0)
            {
                // The page is opened in the current window only when the URL is non-empty and
                // differs from AppUtils.DEFAULT_PERMISSIONS_URL.
                Manager.getInstance(this.instanceKey).showDocument(Manager.getInstance(this.instanceKey).getParam("Common.NoPermissionsUrl"));
            }

            return;
        }
    }

    /* (non-Javadoc)
     * @see com.seldator.JavaPowUpload.LiveConnectListener#receiveEvent(int,java.lang.Object[])
     */
    public final void receiveEvent(int event, Object[] params)
    {
        // The parameter is read on every call; any value other than "true" (case ignored) skips
        // logging.
        if(!Manager.getInstance(this.instanceKey).getParam("Common.EventLogging").equalsIgnoreCase("true")) return;

        if (params != null)
        {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < params.length; i++)
            {
                Object param = params[i];
                // Example: event 5 with params {"a", null} logs "Event 5 Parameters:  [ 0=a\n
                // 1=null\n]", with null entries printed as "null".
                buffer.append(" " + i + "=" + param + "\n");
            } // end for i
            logger.log(Level.FINE, "Event " + event + " Parameters:  [" + buffer.toString() + "]");
        } // end if we have params
        else
        {
            // A null array takes this branch, while an empty array logs "Parameters:  []".
            logger.log(Level.FINE, "Event " + event + " without Parameters");
        } // we have no parameters
    }
}
