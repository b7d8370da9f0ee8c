package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.LoginDialog;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers Java's authentication requests. Proxy credentials come from the proxy.* overrides.
 * Anything else is asked for through LoginDialog.
 */
class ProxyAuthenticator extends Authenticator {
	private String lastHost = null;
	private String appKey;
	private int lastPort =0;
	private String lastUrl = null;
	protected ProxyAuthenticator(String _appKey) {
		appKey = _appKey;
	}
	protected void resetState() {
		lastHost = null;
		lastPort = 0;
		lastUrl = null;
	}
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		Logger.debug("Type of requestor: "+getRequestorType()+" Prompt: "+getRequestingPrompt()+" Port:"+getRequestingPort()+" Host:"+requestingAddress()+" URL:"+getRequestingURL()+" Protocol:"+getRequestingProtocol());
		// Matches the configured proxy by either host name or IP address, and also by port.
		if (getRequestingHost().equalsIgnoreCase(Manager.getInstance(appKey).messages.getOverride("proxy.host"))||
				requestingAddress().equalsIgnoreCase(Manager.getInstance(appKey).messages.getOverride("proxy.host"))) {
			if (getRequestingPort() == Integer.parseInt(Manager.getInstance(appKey).messages.getOverride("proxy.port"))) {
				Logger.debug("return proxy credentials!");
				return new PasswordAuthentication(Manager.getInstance(appKey).messages.getOverride("proxy.login"),Manager.getInstance(appKey).messages.getOverride("proxy.password").toCharArray());
			}
		} 
		// A repeat request for the same host, URL and port after a non-zero
		// LoginDialog.getChoice() gets no new dialog and falls through to null. Java then
		// treats the request as having no credentials.
		if (!(lastHost!=null&&lastHost.equalsIgnoreCase(requestingAddress())&&
				lastUrl!=null&&lastUrl.equalsIgnoreCase(getRequestingURL().toString())&&
				lastPort==getRequestingPort()&&LoginDialog.getChoice()!=0)) {
			lastHost = requestingAddress();
			lastUrl = getRequestingURL().toString();
			lastPort = getRequestingPort();
			String prompt = getRequestingPrompt();
			// When the server gives no realm prompt, the URL is shown instead.
			if (prompt==null||prompt.equals("")) prompt = getRequestingURL().toString();
			if (LoginDialog.showLoginDialog(appKey,getRequestingHost(),prompt,getRequestingURL().toString(),false,true))
			{
				return new PasswordAuthentication(LoginDialog.getLogin(),LoginDialog.getPassword().toCharArray());
			}
		} 
		return null;
	}
	private String requestingAddress() {
		return getRequestingSite() != null ? getRequestingSite().getHostAddress() : getRequestingHost();
	}
}
