/*
 * Supplies credentials whenever java.net asks for authentication. Requests from the configured
 * proxy get the login and password stored in the Manager's messages. Any other server opens a
 * credential dialog. The last host address, URL and port are cached so that the same request is
 * not prompted again when the dialog's last choice was non-zero; resetCache clears this memory.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialogs.CredentialDialog;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Proxy and standard web authenticator class. Open credential dialog and use
 * entered credentials for server connection.
 *
 */
final class ProxyAuthenticator extends Authenticator
{
    // private fields
    private String lastHost = null;
    /**
     * Together with lastHost and lastPort, set just before the dialog opens, these identify the
     * most recent non-proxy request.
     */
    private String lastUrl = null;
    private int lastPort = 0;
    private String instanceKey;


    /**
     * Constructor.
     */
    protected ProxyAuthenticator(String instanceKey)
    {
        this.instanceKey = instanceKey;
    }

    /**
     * Reset the cached host info.
     */
    protected final void resetCache()
    {
        // After a reset the next request always reaches the dialog, because lastHost is null.
        this.lastHost = null;
        this.lastPort = 0;
        this.lastUrl = null;
    }

    /* (non-Javadoc)
     * @see java.net.Authenticator#getPasswordAuthentication ()
     */
    @Override
    protected final PasswordAuthentication getPasswordAuthentication()
    {
        DebugLog.log("Type of requestor: " + this.getRequestorType() + " Prompt: " + this.getRequestingPrompt() +
                " Port:" + this.getRequestingPort() + " Host:" + this.requestingSiteAddress() + " URL:" + this.getRequestingURL() + " Protocol:" + this.getRequestingProtocol());

        // check, if host was proxy if yes return proxy data
        if((this.getRequestingHost().equalsIgnoreCase(Manager.getInstance(this.instanceKey).messages.getString("proxy.host")) ||
            (this.requestingSiteAddress() != null && this.requestingSiteAddress().equalsIgnoreCase(Manager.getInstance(this.instanceKey).messages.getString("proxy.host")))) &&
            (this.getRequestingPort() == Integer.parseInt(Manager.getInstance(this.instanceKey).messages.getString("proxy.port"))))
        {
            // A request counts as the proxy's when the host name or the resolved IP matches
            // proxy.host (case ignored) and the port equals proxy.port, which Integer.parseInt
            // must be able to read.
            DebugLog.log("return proxy credentials!");
            return new PasswordAuthentication(Manager.getInstance(this.instanceKey).messages.getString("proxy.login"), Manager.getInstance(this.instanceKey).messages.getString("proxy.password").toCharArray());
        }

        // don't ask again for the same request
        if(this.lastHost != null && this.lastHost.equalsIgnoreCase(this.requestingSiteAddress()) &&
           this.lastUrl != null && this.lastUrl.equalsIgnoreCase(this.getRequestingURL().toString()) &&
           this.lastPort == this.getRequestingPort() && CredentialDialog.getLastChoice() != 0)
        {
            // Same host address and URL (case ignored) and same port as the previous prompt, with
            // a last dialog choice other than 0: null is returned without asking.
            return null;
        }

        // update data
        this.lastHost = this.requestingSiteAddress();
        this.lastUrl = this.getRequestingURL().toString();
        this.lastPort = this.getRequestingPort();

        String prompt = this.getRequestingPrompt();

        if ((prompt == null) || prompt.equals(""))
        {
            // A null or empty prompt falls back to the full URL text.
            prompt = this.getRequestingURL().toString();
        }

        // ask for credentials
        if (CredentialDialog.requestCredentials(this.instanceKey, this.getRequestingHost(), prompt,
                                                this.getRequestingURL().getPath(), false))
        {
            // Only a true result from the dialog yields credentials; otherwise null tells the
            // caller none are available.
            return new PasswordAuthentication(CredentialDialog.getUser(), CredentialDialog.getPassword().toCharArray());
        }
        else
        {
            return null;
        }
    }

    private String requestingSiteAddress()
    {
        return (this.getRequestingSite() != null) ? this.getRequestingSite().getHostAddress() : null;
    }
}
