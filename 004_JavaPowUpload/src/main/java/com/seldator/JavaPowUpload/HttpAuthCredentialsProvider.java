/*
 * Supplies credentials to Apache Commons HttpClient when a server or proxy sends an authentication
 * challenge. getCredentials records the challenge scheme and gathers a login from configured
 * defaults, a credential dialog, the Java Authenticator or the proxy settings. It then hands off
 * to createCredentials, which builds NTCredentials or UsernamePasswordCredentials by reflection,
 * so the library is needed only at run time. The scheme names, host and browser-supplied proxy
 * login are static and shared by every instance and manager key, so the latest challenge decides
 * what createCredentials builds.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialogs.ProxySettingsDialog;
import com.seldator.JavaPowUpload.dialogs.CredentialDialog;

import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Date;

import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;

public final class HttpAuthCredentialsProvider implements CredentialsProvider{
	/**
	 * Scheme names recorded by the latest challenges: "basic", "digest", "ntlm" or "Unknown
	 * scheme"; empty until a challenge of that kind arrives.
	 */
	private static String serverAuthScheme = "";
	private static String proxyAuthScheme = "";
	/**
	 * Host of the most recent challenge, passed as the host argument of NTCredentials.
	 */
	private static String authHost = "";
	/**
	 * Filled only from the Authenticator when proxy.usebrowser is set, and read back by
	 * createCredentials for proxy credentials.
	 */
	private static String userName = "";
	private static String password = "";
	private String managerKey;
	private URL requestUrl;

	/**
	 * Time of this instance's previous call; a new challenge less than 1000 ms later clears the
	 * stored credentials for the request path.
	 */
	private Date lastAttempt = null;

	protected HttpAuthCredentialsProvider(String _managerKey, URL _url){
		managerKey = _managerKey;
		requestUrl = _url;
	}

	/**
	 * Returns null when no credentials could be gathered or the user cancels a dialog; otherwise
	 * delegates to createCredentials for the same isProxy side.
	 */
	public final Object getCredentials(AuthScheme scheme, String host, int port, boolean isProxy){
		try{
			// repeated request within a second: remove stored credentials for this path
			if(lastAttempt == null){
				lastAttempt = new Date();
			} else{
				Date now = new Date();
				DebugLog.log("Difference: " + (now.getTime() - lastAttempt.getTime()));
				if((now.getTime() - lastAttempt.getTime()) < 1000 ){
                    DebugLog.log("Remove cred for path:" + requestUrl.getPath());
					AppUtils.removeCredentials(managerKey, requestUrl.getPath());
				}
		    }
			// Evaluated before this challenge updates the scheme, so it is true whenever an
			// earlier proxy challenge recorded a proxy scheme; the proxy settings dialog below must
			// then be confirmed.
			boolean setAuth = true;
			if(!isProxy || proxyAuthScheme == "" || proxyAuthScheme == null){
				setAuth = false;
			}
			// Classes are compared exactly, so a subclass of one of these schemes is recorded as
			// "Unknown scheme"; if HttpClient classes cannot be loaded, the ClassNotFoundException
			// at the end reports the missing library.
			if(scheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.RFC2617Scheme")) || scheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.BasicScheme"))){
				if(isProxy){
					proxyAuthScheme = "basic";
				} else{
					serverAuthScheme = "basic";
				}
			} else if(scheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.DigestScheme"))){
				if(isProxy){
					proxyAuthScheme = "digest";					
				} else{
					serverAuthScheme = "digest";
				}
			} else if(scheme.getClass().equals(Class.forName("org.apache.commons.httpclient.auth.NTLMScheme"))){
				if(isProxy){
					proxyAuthScheme = "ntlm";
				} else{
					serverAuthScheme = "ntlm";
				}
			} else{
				// any other scheme
				if(isProxy){
					proxyAuthScheme = "Unknown scheme";
				} else{
					serverAuthScheme = "Unknown scheme";
				}
			}
			authHost = host;
			boolean credentialsSet = false;
			// For a server challenge, configured default credentials win over the dialog; the last
			// dialog argument is true only for NTLM, and an unknown scheme leaves credentialsSet
			// false.
			if(!isProxy){

				if(serverAuthScheme.equals("ntlm")){
					// load credentials from defaults or show dialog
					if(Manager.getInstance(managerKey).getParam("Upload.HttpUpload.Auth.UserName") != null && !Manager.getInstance(managerKey).getParam("Upload.HttpUpload.Auth.UserName").equalsIgnoreCase("")){
						CredentialDialog.loadDefaults(managerKey);
						credentialsSet = true;
					} else{
						// Show auth dialog
						credentialsSet = CredentialDialog.requestCredentials(managerKey, authHost, "", requestUrl.getPath(), true);
					}
				} else if(serverAuthScheme.equals("basic") || serverAuthScheme.equals("digest")){
					// load credentials from defaults or show dialog
					if(Manager.getInstance(managerKey).getParam("Upload.HttpUpload.Auth.UserName") != null && !Manager.getInstance(managerKey).getParam("Upload.HttpUpload.Auth.UserName").equalsIgnoreCase("")){
						CredentialDialog.loadDefaults(managerKey);
						credentialsSet = true;
					} else{
						// Show auth dialog
						credentialsSet = CredentialDialog.requestCredentials(managerKey, authHost, "", requestUrl.getPath(), false);
					}
				}
			} else{
				// With proxy.usebrowser the Java Authenticator is asked for proxy credentials and
				// its answer is kept in the static fields; otherwise the configured proxy.login
				// only has to be non-empty.
				if(Manager.getInstance(managerKey).getMessages().getBool("proxy.usebrowser")){
					try{
						DebugLog.log(host + " - " + InetAddress.getByName(host) + " - " + port + " - " + "http" + " - " + "Proxy authentication" + " - " + proxyAuthScheme);
						PasswordAuthentication proxyAuth = Authenticator.requestPasswordAuthentication(host, InetAddress.getByName(host), port, "http", "Proxy authentication", proxyAuthScheme, requestUrl, Authenticator.RequestorType.PROXY);
						if(proxyAuth != null){
							DebugLog.log("Http upload proxy auth ");
							userName = proxyAuth.getUserName();
							password = String.valueOf(proxyAuth.getPassword());
							credentialsSet = true;
						} else{
							DebugLog.log("Http upload proxy auth NULLLLLLL");
						}
					} catch(Exception e){
						DebugLog.log("Exception while getting proxy credentials for http upload" + e.getMessage());
						e.printStackTrace();
					}
				} else{
					String proxyUserName = Manager.getInstance(managerKey).getMessages().getString("proxy.login");
					if(proxyUserName != "" && !proxyUserName.equalsIgnoreCase("")){
						credentialsSet = true;
					}
				}
			}
			if(!credentialsSet){
				return null;
			}
			if(setAuth){
				if(!ProxySettingsDialog.show(managerKey, "Login or(and) password is invalid. Please correct them.")){
					return null;
				}
			}
			// Updated only on the success path, so the one-second window is measured from the last
			// credentials returned or from the first call.
			lastAttempt = new Date();
			return createCredentials(managerKey, isProxy);
		} catch(ClassNotFoundException e){
			Manager.getInstance(managerKey).showError(Manager.getInstance(managerKey).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + e.getMessage(), 3);
			return null;
		}
	}

	/**
	 * Builds the HttpClient credentials object for the stored scheme: NTLM takes user, password,
	 * host and domain, basic and digest only user and password; the server side reads its values
	 * from CredentialDialog's static getters.
	 */
	protected static Object createCredentials(String managerKey, boolean isProxy){
		if((!isProxy && serverAuthScheme == null) || (isProxy && proxyAuthScheme == null)){
			return null;
		}
		// prepare session save props
		String resultName;
		String resultPwd;
		String resultDomain;
		String resultAuthScheme;
		if(isProxy){
			if(Manager.getInstance(managerKey).getMessages().getBool("proxy.usebrowser")){
				resultName = userName;
				resultPwd = password;
				resultDomain = "";
			} else{
				resultName = Manager.getInstance(managerKey).getMessages().getString("proxy.login");
				resultPwd = Manager.getInstance(managerKey).getMessages().getString("proxy.password");
				resultDomain = Manager.getInstance(managerKey).getMessages().getString("proxy.domain");
			}
			resultAuthScheme = proxyAuthScheme;
		} else{
			resultName = CredentialDialog.getUser();
			resultPwd = CredentialDialog.getPassword();
			resultDomain = CredentialDialog.getDomain();
			resultAuthScheme = serverAuthScheme;
		}
		try{
			if(resultAuthScheme.equals("ntlm")){
				Object ntCredentials = Class.forName("org.apache.commons.httpclient.NTCredentials").getConstructor(new Class[]{String.class, String.class, String.class, String.class}).newInstance(new Object[]{resultName, resultPwd, authHost, resultDomain});
				return ntCredentials;
			} else if(resultAuthScheme.equals("basic") || resultAuthScheme.equals("digest")){
				Object upCredentials = Class.forName("org.apache.commons.httpclient.UsernamePasswordCredentials").getConstructor(new Class[]{String.class, String.class}).newInstance(new Object[]{resultName, resultPwd});
				return upCredentials;
			} else if(resultAuthScheme != null && resultAuthScheme != ""){
				// Any other non-empty scheme raises HttpClient's CredentialsNotAvailableException,
				// created by reflection and thrown unchecked through sneakyThrow.
				throw sneakyThrow((Exception)Class.forName("org.apache.commons.httpclient.auth.CredentialsNotAvailableException").getConstructor(new Class[]{String.class}).newInstance(new Object[]{"Unsupported authentication scheme: " + resultAuthScheme}));
			} else{
				return null;
			}
		} catch(NoSuchMethodException ce){
			// Reflection failures are reported as a missing library or only logged, and all of
			// them end in null.
			Manager.getInstance(managerKey).showError(Manager.getInstance(managerKey).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + ce.getMessage(), 3);
		} catch(InvocationTargetException ce){
			DebugLog.log(ce.getMessage());			
		} catch(ClassNotFoundException ce){
			Manager.getInstance(managerKey).showError(Manager.getInstance(managerKey).getParam("ErrorMessage.HttpClientLibraryNotInstalled") + ce.getMessage(), 3);
		} catch(IllegalAccessException ce){
			DebugLog.log(ce.getMessage());
		} catch(InstantiationException ce){
			DebugLog.log(ce.getMessage());
		}
		return null;
	}

	protected static String getServerAuthScheme(){
		return serverAuthScheme;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
		// Never returns normally; the RuntimeException return type only lets the caller write
		// throw sneakyThrow(...), which the compiler accepts as ending that branch.
		throw (T)thrown;
	}
}
