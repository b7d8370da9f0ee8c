package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.LoginDialog;
import com.seldator.JavaPowUpload.dialog.SettingsDialog;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Date;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Credentials provider used for deciding whether the login dialog needs to be displayed, and
 * preserving credentials information throughout the process. Proxy credentials can be
 * retrieved from the browser.
 */
public class HttpUploadCredentialsProvider extends BasicCredentialsProvider {

  /**
   * Schemes, host and proxy account are static and so shared by every provider instance; clear on
   * any instance resets them for all.
   */
  private static String serverScheme = "";
  private static String proxyScheme = "";
  private static String host = "";
  private static String proxyUser = "";
  private static String proxyPassword = "";
  private String managerId;
  private URL url;

  private Date authDate = null;
  private int requestCount = 0;
  private Manager manager;

  /**
   * Constructor, initializes some variables.
   * 
   * @param managerId
   *          id of the owning manager instance
   * @param url
   *          target url
   */
  protected HttpUploadCredentialsProvider(String managerId, URL url) {
    super();
    // Resets the shared static state so a new provider never starts with another instance's scheme
    // or proxy account.
    clear();
    this.managerId = managerId;
    manager = Manager.getInstance(this.managerId);
    this.url = url;
  }

  /**
   * Asks for credentials for the given scheme and host, either from configured parameters, the
   * login dialog or, for proxies, the browser.
   * 
   * @return credentials object, or <code>null</code> if no credentials were obtained.
   */
  public Object authenticate(String scheme, String host, int port, boolean proxy)
      throws AuthenticationException {
    boolean schemeMissing = false;
    try {
      // A second or later request means the earlier credentials were rejected, so the saved entry
      // for this URL is removed before asking again.
      if (requestCount > 0) {
        // reset for auth clear local storage
        Logger.log(requestCount + " Remove cred for path:" + url.getPath());
        AppUtils.removeCredentials(managerId, url.toString());
      }
      requestCount++;

      // no proxy scheme known yet: skip the "invalid login" confirmation
      if (!(proxyScheme != "" && proxyScheme != null)) {
        schemeMissing = true;
      }
      // Schemes are stored in lower case so the equals checks below match names like "NTLM" or
      // "Basic".
      if (scheme != null) {
        if (proxy) {
          HttpUploadCredentialsProvider.proxyScheme = scheme.toLowerCase();
        } else {
          HttpUploadCredentialsProvider.serverScheme = scheme.toLowerCase();
        }
      }
      HttpUploadCredentialsProvider.host = host;

      boolean answer = false;
      if (proxy) {
        // With browser proxy enabled the platform Authenticator is asked; a null reply or any
        // exception leaves answer false, so null is returned.
        if (manager.getMessages().getBoolean("proxy.usebrowser")) {
          try {
            Logger.log(host + " - " + InetAddress.getByName(host) + " - " + port + " - " + "http"
                + " - " + "Proxy authentication" + " - " + proxyScheme);
            PasswordAuthentication pass =
                Authenticator.requestPasswordAuthentication(host, InetAddress.getByName(host), port,
                    "http", "Proxy authentication", proxyScheme, this.url,
                    Authenticator.RequestorType.PROXY);
            if (pass != null) {
              Logger.log("Http upload proxy auth ");
              HttpUploadCredentialsProvider.proxyUser = pass.getUserName();
              HttpUploadCredentialsProvider.proxyPassword = String.valueOf(pass.getPassword());
              answer = true;
            } else {
              Logger.log("Http upload proxy auth NULLLLLLL");
            }
          } catch (Exception ex) {
            Logger.log("Exception while getting proxy credentials for http upload"
                + ex.getMessage());
            ex.printStackTrace();
          }
        } else {
          // Without browser proxy, credentials are usable only when a proxy login is configured;
          // the values themselves are read later in buildCredentials.
          if (manager.getMessages().getMessage("proxy.login") != ""
              && !manager.getMessages().getMessage("proxy.login").equalsIgnoreCase("")) {
            answer = true;
          }
        }
      } else {
        // A configured user name loads stored credentials without a dialog; otherwise the dialog
        // is shown, and its fifth argument is true only for NTLM and Negotiate.
        if (serverScheme.equals("ntlm") || serverScheme.equals("negotiate")) {
          // fetch only when parameter not supplied
          if (manager.getParam("Upload.HttpUpload.Auth.UserName") != null
              && !manager.getParam("Upload.HttpUpload.Auth.UserName").equalsIgnoreCase("")) {
            LoginDialog.loadCredentials(managerId);
            answer = true;
          } else {
            answer =
                LoginDialog.showLoginDialog(managerId, HttpUploadCredentialsProvider.host,
                    "", url.toString(), true, false);
          }
        } else if (serverScheme.equals("basic") || serverScheme.equals("digest")) {

          // fetch only when parameter not supplied
          if (manager.getParam("Upload.HttpUpload.Auth.UserName") != null
              && !manager.getParam("Upload.HttpUpload.Auth.UserName").equalsIgnoreCase("")) {
            LoginDialog.loadCredentials(managerId);
            answer = true;
          } else {
            answer =
                LoginDialog.showLoginDialog(managerId, HttpUploadCredentialsProvider.host,
                    "", url.toString(), false, false);
          }
        }
      }

      // A scheme other than these four leaves answer false, so null is returned.
      if (!answer) {
        return null;
      } else {
        if (schemeMissing
            || SettingsDialog
                .showSettings(managerId,
                    "Login or(and) password is invalid. Please correct them.")) {
          // Time of the last successful credential build.
          this.authDate = new java.util.Date();
          return buildCredentials(managerId, proxy);
        } else {
          return null;
        }
      }
    } catch (NoClassDefFoundError ce) {
      ce.printStackTrace();
      manager.showError(
          manager.getParam("ErrorMessage.HttpClientLibraryNotInstalled") + ce.getMessage(),
          3);
    }
    return null;
  }

  /**
   * Builds the credentials object for the stored server or proxy scheme.
   * <p>
   * Proxy credentials come from the browser if browser integration is enabled, otherwise from
   * the proxy settings; server credentials come from the login dialog.
   */
  protected static Object buildCredentials(String managerId, boolean isProxy)
      throws AuthenticationException {

    // Null is returned only for a null scheme; an empty scheme reaches the checks below.
    if (!isProxy && serverScheme == null) {
      return null;
    } else if (isProxy && proxyScheme == null) {
      return null;
    }
    String hUser = "", hPass = "", proxyHost = "", domain = "";
    String scheme = "";

    if (isProxy) {
      if (Manager.getInstance(managerId).getMessages().getBoolean("proxy.usebrowser")) {
        hUser = proxyUser;
        hPass = proxyPassword;
        scheme = proxyScheme;
      } else {
        hUser = Manager.getInstance(managerId).getMessages().getMessage("proxy.login");
        hPass = Manager.getInstance(managerId).getMessages().getMessage("proxy.password");
        domain = Manager.getInstance(managerId).getMessages().getMessage("proxy.domain");
        scheme = proxyScheme;
      }
    } else {
      hUser = LoginDialog.getLogin();
      hPass = LoginDialog.getPassword();
      domain = LoginDialog.getDomain();
      scheme = serverScheme;
    }

    // NTLM and Negotiate take the login, password and domain read above with the shared host.
    if (scheme.equals("ntlm") || scheme.equals("negotiate")) {
      return new NTCredentials(hUser, hPass,
          host, domain);
    } else if (scheme.equals("basic") || scheme.equals("digest")) {
      return new UsernamePasswordCredentials(hUser, hPass);
    } else {
      // Any other non-empty scheme throws; an empty one gives null, e.g. when no challenge scheme
      // has been stored.
      if (scheme != null && scheme != "") {
        throw new AuthenticationException("Unsupported authentication scheme: " + scheme);
      } else {
        return null;
      }
    }
  }

  /**
   * Clears stored credentials and resets the remembered schemes, host and proxy account.
   */
  @Override
  public void clear() {
    // Clears the base store as well as the shared static fields below.
    super.clear();
    serverScheme = "";
    proxyScheme = "";
    host = "";
    proxyUser = "";
    proxyPassword = "";
    Logger.log("CREDENTIALS CLEARED");

  }

  @Override
  public Credentials getCredentials(AuthScope authscope) {
    Credentials credentials = super.getCredentials(authscope);
    // Falls back to authenticate only when nothing is stored for the scope, always as a server
    // request; any exception is printed and null returned.
    if (credentials == null) {
      Logger.log(requestCount + " : " + authscope.getScheme() + " - " + authscope.getHost()
          + " - " + authscope.getPort());
      try {
        credentials =
            (Credentials) authenticate(authscope.getScheme(), authscope.getHost(),
                authscope.getPort(), false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      Logger.log("there is stored credentials " + credentials);
    }
    return credentials;
  }

}
