/*
 * Answers HTTP authentication challenges from a server or a proxy. getCredentials records the
 * offered scheme and gathers a login: a LoginDialog for servers, or the browser's Authenticator or
 * runtime parameters for proxies. It then calls getStaticCredentials, which builds a
 * commons-httpclient credentials object by reflection. All state except uid is static, so every
 * instance and Manager id shares the latest scheme, host and browser proxy login.
 */
package com.seldator.JavaPowUpload;

import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;

public class HttpAuthentication implements CredentialsProvider {

	/**
	 * These hold "basic", "digest", "ntlm" or "Unknown scheme" after a challenge of that kind, and
	 * "" before any.
	 */
	private static String scheme = "";
	private static String proxyScheme = "";
	/**
	 * Holds the last challenged host, server or proxy, and is used as the NTCredentials host.
	 */
	private static String serverHost = "";
	private static String proxyName = "";
	/**
	 * Set only when proxy.usebrowser is on and the browser's Authenticator returns a login.
	 */
	private static String proxyPassw = "";
	private String uid;

	protected HttpAuthentication(String id) {
		this.uid = id;
	}

	public Object getCredentials(AuthScheme authscheme, String host, int port, boolean proxy) throws Exception {
		try {
			// An empty proxyScheme means no earlier challenge has been answered in this class. Any
			// later proxy call is treated as a retry after rejected credentials and opens the settings
			// dialog first.
			boolean firstTimeProxy = false;
					if( !proxy || proxyScheme=="" || proxyScheme== null)
						firstTimeProxy = true;
			
			// The test uses exact class equality, so a subclass of a listed scheme counts as
			// "Unknown scheme". A missing library makes Class.forName throw, which the final catch
			// reports.
			if (authscheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.RFC2617Scheme")) || authscheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.BasicScheme"))) {
				if (proxy) {
					proxyScheme = "basic";
				} else {
					scheme = "basic";
				}
			} else if (authscheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.DigestScheme"))) {
				if (proxy) {
					proxyScheme = "digest";
				} else {
					scheme = "digest";
				}
			} else if (authscheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.NTLMScheme"))) {
				if (proxy) {
					proxyScheme = "ntlm";
				} else {
					scheme = "ntlm";
				}
			} else {
				if (proxy) {
					proxyScheme = "Unknown scheme";
				} else {
					scheme = "Unknown scheme";
				}
			}

			serverHost = host;

			boolean haveCredentials = false;
			if (!proxy) {
				if (scheme.equals("ntlm")) {
					// NTLM and basic/digest open the same dialog, differing only in the fourth
					// argument. An unknown scheme opens nothing, leaves haveCredentials false and
					// so yields null.
					haveCredentials = LoginDialog.show(uid, serverHost, "", true, false);
				} else if (scheme.equals("basic") || scheme.equals("digest")) {
					haveCredentials = LoginDialog.show(uid, serverHost, "", false, false);
				}
			} else {
				if(Manager.getInstance(uid).getMessages().getRuntimeParamBool("proxy.usebrowser")){
					//browser param set, so get proxy credentials from browser
					try
					{
						// Asks the default java.net.Authenticator, which gives null when none is
						// installed; that case and a failed host lookup both leave haveCredentials
						// false.
						PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(host, InetAddress.getByName(host), port, 
								"http", "Proxy authentication", authscheme.toString());
						if (auth != null)
						{
							Debug.println("Http upload proxy auth ");
		    				proxyName = auth.getUserName();
		    				proxyPassw = String.valueOf(auth.getPassword());
							haveCredentials = true;
						}
						else
						{
							Debug.println("Http upload proxy auth NULLLLLLL");
						}
					}
					catch(Exception ee)
					{
						Debug.println("Exception while getting proxy credentials for http upload" + ee.getMessage());
		    			ee.printStackTrace();
					}
		        }
		        else
		        {
		    		// Only checks that proxy.login is non-empty; the login, password and domain
		    		// are read later in getStaticCredentials.
		    		if(Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.login") != "" && !Manager.getInstance(uid).getMessages().getRuntimeParam("proxy.login").equalsIgnoreCase(""))
					{
						haveCredentials = true;
					}
		    	}
			}
			
			if (!haveCredentials)
				return null;
			else{
				// Example: a first proxy challenge sees proxyScheme "" and passes; a second finds
				// it set and opens the settings dialog, and cancelling that returns null. Server
				// challenges skip this step.
				if(firstTimeProxy==false)
					if(!SettingsWindow.showDialog(uid, "Login or(and) password is invalid. Please correct them."))
						return null;
				return getStaticCredentials(uid, proxy);
			}

		} catch (ClassNotFoundException e) {
			Manager.getInstance(uid).showError(Manager.getInstance(uid).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + e.getMessage(),3);
		}
		return null;
	}

	/**
	 * Uses the stored scheme together with LoginDialog's last values for servers, or the browser
	 * fields or proxy.* runtime parameters for proxies. Reflection failures are reported or logged
	 * and give null.
	 */
	protected static Object getStaticCredentials(String id, boolean proxy) throws Exception {
		if (!proxy && scheme == null || proxy && proxyScheme == null)
			return null;

		String login = "";
		String password = "";
		String domain = "";
		String schem = "";

		if (proxy) {
			if(Manager.getInstance(id).getMessages().getRuntimeParamBool("proxy.usebrowser")){
				//proxy credentials obtained from browser- get them from variables
				login = proxyName;
				password = proxyPassw;
				domain = "";
			}else{
				login = Manager.getInstance(id).getMessages().getRuntimeParam("proxy.login");
				password = Manager.getInstance(id).getMessages().getRuntimeParam("proxy.password");
				domain = Manager.getInstance(id).getMessages().getRuntimeParam("proxy.domain");
			}
			schem = proxyScheme;
		} else {
			login = LoginDialog.getUserName();
			password = LoginDialog.getUserPassword();
			domain = LoginDialog.getDomainName();
			schem = scheme;
		}

		try {
			if (schem.equals("ntlm")) {
				return Class.forName("org.apache.commons.httpclient.NTCredentials").getConstructor(String.class, String.class, String.class, String.class).newInstance(login, password, serverHost, domain);
			} else if (schem.equals("basic") || schem.equals("digest")) {
				return Class.forName("org.apache.commons.httpclient.UsernamePasswordCredentials").getConstructor(String.class, String.class).newInstance(login, password);
			} else {
				if (schem == null || schem == "")
					return null;

				// Reached by an unknown proxy scheme, because haveCredentials on the proxy path
				// does not depend on the scheme; this exception escapes every catch below.
				throw (Exception) Class.forName("org.apache.commons.httpclient.auth.CredentialsNotAvailableException").getConstructor(String.class).newInstance("Unsupported authentication scheme: " + schem);
			}
		} catch (NoSuchMethodException e) {
			Manager.getInstance(id).showError(Manager.getInstance(id).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + e.getMessage(),3);
		} catch (InvocationTargetException e) {
			Debug.println(e.getMessage());
		} catch (ClassNotFoundException e) {
			Manager.getInstance(id).showError(Manager.getInstance(id).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + e.getMessage(),3);
		} catch (IllegalAccessException e) {
			Debug.println(e.getMessage());
		} catch (InstantiationException e) {
			Debug.println(e.getMessage());
		}

		return null;
	}

	protected static String getScheme() {
		return scheme;
	}

}
