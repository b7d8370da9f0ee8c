/*
 * Supplies credentials when a network request needs authentication. Requests aimed at the
 * configured proxy get the proxy login and password from the runtime parameters. Every other
 * request opens the shared login dialog. The last host address, URL and port that were asked about
 * are remembered. If the same target asks again after its dialog was cancelled, no credentials are
 * returned and the user is not prompted again. clear() forgets the remembered target.
 */
package com.seldator.JavaPowUpload;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator handle (for basic authenticating)
 */
class MyAuthenticator extends Authenticator {
	private String uid;
	private String last_host=null;
	private int last_port=0;
	private String last_url=null;
	/**
	 * Attach to component/manager
	 * @param uid - Component unique identifier
	 */
	protected MyAuthenticator(String uid){
		this.uid=uid;
	}
	protected void clear(){
		last_host=null;
		last_port=0;
		last_url=null;
	}
	protected PasswordAuthentication getPasswordAuthentication() {
		PasswordAuthentication ret;
		Debug.println("Type of requestor: "+this.getRequestorType()+" Prompt: "+this.getRequestingPrompt()+" Port:"+this.getRequestingPort()+" Host:"+requestingAddress()+" URL:"+this.getRequestingURL()+" Protocol:"+this.getRequestingProtocol());
		// A request counts as a proxy request only when its port equals proxy.port and either its
		// host name or its address matches proxy.host, ignoring case. For example, the proxy host
		// on a different port still opens the login dialog.
		if(!this.getRequestingHost().equalsIgnoreCase(Manager.getInstance(uid).messages.getRuntimeParam("proxy.host"))&&
		!requestingAddress().equalsIgnoreCase(Manager.getInstance(uid).messages.getRuntimeParam("proxy.host"))
		|| this.getRequestingPort()!=Integer.parseInt(Manager.getInstance(uid).messages.getRuntimeParam("proxy.port"))){
			if(last_host != null && last_host.equalsIgnoreCase(requestingAddress()) && last_url != null 
			&& last_url.equalsIgnoreCase(this.getRequestingURL().toString())
			&& last_port==this.getRequestingPort()){
				// LoginDialog keeps its last option statically. A nonzero value here means the
				// previous dialog for this same target was cancelled or closed.
				if(LoginDialog.getLastOption()!=0){ //if cancel was requested dont ask again!
					return null;
				}
			}
			// The target is recorded before the dialog is shown, so the next call can detect a
			// repeat request.
			last_host=requestingAddress();
			last_url=this.getRequestingURL().toString();
			last_port=this.getRequestingPort();
			String message= this.getRequestingPrompt();
			if(message==null || message.equals("")){
				message=this.getRequestingURL().toString();
			}
			if(LoginDialog.show(uid,this.getRequestingHost(),message, false, true)){
				ret= new PasswordAuthentication(LoginDialog.getUserName(),LoginDialog.getUserPassword().toCharArray());
			}else{
				ret=null;
			}
		}else{
			Debug.println("return proxy credentials!");
			ret= new PasswordAuthentication(Manager.getInstance(uid).messages.getRuntimeParam("proxy.login"),Manager.getInstance(uid).messages.getRuntimeParam("proxy.password").toCharArray());
		}
		return ret;
	}     
	private String requestingAddress() {
		// The resolved IP address is preferred, and the host name is used only when no address is
		// available.
		return getRequestingSite() != null ? getRequestingSite().getHostAddress() : getRequestingHost();
	}
}
