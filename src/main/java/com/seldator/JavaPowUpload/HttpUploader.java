/*
 * Sends files to an HTTP upload URL for one Manager instance, either as one multipart POST or as a
 * series of chunk requests, using Apache HttpClient. The constructor builds the client (timeouts,
 * TLS, authentication, proxy) and loads browser cookies into a store that is attached to the
 * client before requests go out. In multipart mode, addUploadParts and addEmptyFolder collect form
 * parts in bodyParts, and upload then adds custom fields and headers, rebuilds the entity and
 * posts once. In chunked mode, createChunkPost must have set chunkPostRequest first, and
 * addUploadParts collects per-file fields in queryParams. upload then runs uploadChunked, which
 * sends a check request through sendChunkInit to learn the resume offset, then posts the file
 * chunk by chunk and resends a chunk whose checksum the response rejects; the latest
 * ServerResponse is kept, and failures leave as unchecked throws through rethrow.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.exceptions.UploadAbortException;
import com.seldator.JavaPowUpload.http.ChunkedFileEntity;
import com.seldator.JavaPowUpload.http.ProgressByteArrayBody;
import com.seldator.JavaPowUpload.http.ProgressFileBody;
import com.seldator.JavaPowUpload.http.UploadListener;
import com.seldator.JavaPowUpload.http.LoggingCookieStore;
import com.seldator.JavaPowUpload.http.MultipartFormEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.NegotiateSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * An instance is bound to the manager id and URL given to its constructor, and it keeps request
 * objects, part arrays and the last response between calls. Calls for one upload must therefore go
 * through the same instance in order, and a rebuild through initHttpClient or resetParts discards
 * what was collected so far.
 */
public class HttpUploader {

	/**
	 * One store outlives every client that initHttpClient creates. The second DefaultHttpClient
	 * built there is not given the store, so applyCookies and applyCookiesTo set it on the current
	 * client before requests are sent.
	 */
	private LoggingCookieStore cookieStore = new LoggingCookieStore();
	private DefaultHttpClient httpClient = null;

	/**
	 * The single multipart POST used when chunked upload is off. addUploadParts or upload creates
	 * it on demand with the ID and Referer headers, and initHttpClient sets it back to null so the
	 * next upload builds a fresh one.
	 */
	private HttpPost postRequest = null;

	/**
	 * Set by createChunkPost and reused for every chunk of a file. In query mode setQuery replaces
	 * its URI query for each chunk, and its entity is swapped for each chunk's data.
	 */
	private HttpPost chunkPostRequest = null;

	/**
	 * Replaced by rebuildEntity with a new entity built from bodyParts, so it reflects the parts
	 * as they stood at the last rebuild, not parts added afterwards.
	 */
	private MultipartFormEntity multipartEntity = new MultipartFormEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	/**
	 * The same context is passed to every execute call, so any state the client keeps in it
	 * carries from one request to the next within this instance.
	 */
	private HttpContext httpContext = new BasicHttpContext();

	private URL url;
	private String cookieHeader;
	/**
	 * Parts of the next multipart body. appendParts grows it by copying into a new array, and
	 * resetParts replaces it with an empty array.
	 */
	private FormBodyPart[] bodyParts;

	/**
	 * In chunked mode, the file-info fields that addUploadParts collects for the current file;
	 * buildParams URL-encodes them into every init and chunk request. initHttpClient and the
	 * chunked branch of addUploadParts replace it with a new list.
	 */
	private ArrayList queryParams = new ArrayList();
	/**
	 * Name/value pairs as String arrays of the page form named by Upload.HttpUpload.FormName, read
	 * through liveConnect in initHttpClient; entries with fewer than two elements are skipped
	 * where they are used.
	 */
	private ArrayList formValues = new ArrayList();
	private String managerId;
	/**
	 * Substituted for #COUNTER# in empty-folder field names, so the n-th folder added since the
	 * last resetParts gets the number n-1.
	 */
	private int emptyFolderCount = 0;
	/**
	 * Last response from a multipart post, test request, chunk init or chunk. getResponseBody,
	 * getReasonPhrase and cancelTasks read it.
	 */
	private ServerResponse response;

	/**
	 * Built once from the URL given to the constructor; every execute sends to this host while the
	 * requests themselves carry only path and query. url.getPort() is -1 when the URL names no
	 * port.
	 */
	private HttpHost target = null;

	// url connection
	private HttpURLConnection connection = null;
	// JavaPowUpload object
	private Manager manager;

	private URL codeBase;

	/**
	 * Static, so one failure to load the compression classes (a NoClassDefFoundError) turns
	 * compression off for every instance, and the error is shown at most once per class load.
	 */
	private static boolean compressLibMissing = false;

	/**
	 * Order matters: the manager must be looked up before initHttpClient reads its parameters, and
	 * initHttpClient must run before initCookies because applyCookies attaches the store to
	 * httpClient. Any failure, checked or not, is thrown on unchanged through rethrow.
	 */
	public HttpUploader(String theManagerId, URL theUrl) {
		try {
			this.managerId = theManagerId;
			this.manager = Manager.getInstance(managerId);
			codeBase = manager.getCodeBase();
			httpContext = new BasicHttpContext();
			this.url = theUrl;

			this.target = new HttpHost(url.getHost(), url
					.getPort(), url.getProtocol());

			initHttpClient();

			// reset form parts
			resetParts();

			initCookies();

			// A separate HttpURLConnection configured as a POST with the same connection and read
			// timeouts as the HttpClient, each long parameter narrowed to int milliseconds.
			connection = (HttpURLConnection) url.openConnection();

			connection.setDoOutput(true);

			connection.setRequestMethod("POST");

			connection.setConnectTimeout((int) manager
					.getParamLong("Common.ConnectionTimeOut"));
			connection.setReadTimeout((int) manager
					.getParamLong("Common.ReadTimeOut"));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	protected void initCookies() {

		try {

			// Cookies are gathered only when the page asks for browser cookies; otherwise
			// cookieHeader stays null and applyCookies adds nothing.
			if (manager.getParamBool("Upload.HttpUpload.SendBrowserCookie")) {
				Logger.debug("Trying to read cookies using cookie handler.");
				// First source is the platform cookie handler for the upload URL; the JavaScript
				// and extra-GET sources below are tried only when it returns null.
				cookieHeader = AppUtils.getCookies(url);
				// if the cookie handler gives nothing we try to get cookie
				// using javascript.
				if (cookieHeader == null) {
					// The JavaScript source is used only when allowed by parameter and a
					// liveConnect bridge exists and returns a value, which is trimmed before use.
					if (manager.getParamBool("Upload.HttpUpload.GetCookieUsingJS")
							&& manager.liveConnect != null && manager.liveConnect.getCookies() != null) {
						cookieHeader = manager.liveConnect.getCookies().trim();
					}
					Logger.debug("COOKIE using JavaScript: "
							+ (cookieHeader != null ? "<hidden>" : null));
					// Either a null or an empty header at this point falls back to an extra GET
					// request to the upload URL.
					if (cookieHeader == null
							|| cookieHeader == "" // if getting
													// cookie
													// failed we try
													// to get
													// cookie using
													// additional
													// get request
							|| (cookieHeader != null && cookieHeader.length() == 0)) {
						// The extra GET goes to Upload.UploadUrl resolved against the code base,
						// not to the url field, and may return null; applyCookies then adds
						// nothing.
						cookieHeader = fetchBrowserCookie(new URL(codeBase,
								manager.getParam("Upload.UploadUrl")), false);
						Logger.debug("Try to get browser COOKIE using additional GET: "
								+ (cookieHeader != null ? "<hidden>" : null));
					}

				}
			}

			// Runs whether or not any source produced a header, so the store and the client are
			// linked even when no cookie was found.
			applyCookies();

		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * Splits the header on ";" and each pair at its first "=". A pair without "=" keeps only the
	 * name with an empty value. Every cookie is bound to the upload host and path "/".
	 */
	private void applyCookies() {
		if (cookieHeader != null) {
			try {
				// A header such as "a=1; b=x=y; c" gives the pairs "a=1", " b=x=y" and " c".
				String[] cookies = cookieHeader.split(";");
				BasicClientCookie cookie = null;
				for (int i = 0; i < cookies.length; i++) {
					try {
						// Splitting with limit 2 keeps any later "=" in the value, so " b=x=y"
						// becomes name "b" with value "x=y", and " c" becomes name "c" with an
						// empty value.
						String[] cookieParts = cookies[i].split("=", 2);
						if (cookieParts.length == 2) {
							cookie = new BasicClientCookie(cookieParts[0]
									.trim(), cookieParts[1].trim());
						} else {
							cookie = new BasicClientCookie(cookieParts[0]
									.trim(), "");
						}
						// Version 0 makes these plain Netscape-style cookies, which fits the
						// browser-compatible cookie policy set in initHttpClient.
						cookie.setVersion(0);
						// A header string carries only names and values, so every cookie is bound
						// to the upload host with path "/" and then matches any request sent to
						// that host.
						cookie.setDomain(url.getHost());
						cookie.setPath("/");
						cookieStore.addCookie(cookie);

					} catch (Exception e) {
						e.printStackTrace();
						Logger.debug(e.getMessage());
					}
				}

				// Attaches the filled store to the client current at this moment; clients created
				// later get it through applyCookiesTo.
				httpClient.setCookieStore(cookieStore);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when splitting fails, so the log always shows what actually reached
				// the store.
				logCookies();
			}
		}

	}

	/**
	 * Logs only the count and each cookie's name, path and domain; the values are never written to
	 * the log.
	 */
	private void logCookies() {

		List<Cookie> currentCookies = cookieStore.getCookies();
		Logger.debug("Cookies in store : " + currentCookies.size());

		for (int i = 0; i < currentCookies.size(); i++) {
			Logger.debug("Cookie: " + currentCookies.get(i).getName() + " - "
					+ currentCookies.get(i).getPath() + " - "
					+ currentCookies.get(i).getDomain());
		}

	}

	/**
	 * Rebuilding the client also clears postRequest, chunkPostRequest and queryParams, so anything
	 * prepared for the old URL is dropped and must be built again.
	 */
	protected void setUrl(URL url) {
		this.url = url;
		initHttpClient();
	}

	/**
	 * Builds a new client from manager parameters: scheme registry and TLS, timeouts, charset,
	 * credentials, authentication schemes, cookie policy, user agent, form values and proxy. It is
	 * called from the constructor and setUrl.
	 */
	public void initHttpClient() {

		// Both requests are cleared so the next upload creates new ones against the new client.
		postRequest = null;
		chunkPostRequest = null;

		httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(cookieStore);

		// With at most one file per request, each client rebuild also clears collected parts.
		if (manager.getParamLong("Upload.HttpUpload.MaxFilesCountPerRequest") == 1)
			resetParts();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslFactory;
		try {
			// A self-signed server certificate is accepted through the trust manager that
			// net.ConnectionSetup installed; the strategy itself defers to it.
			if (manager.getParamBool("Upload.HttpUpload.AcceptSelfSignedCertificates")) {
				// A failure while building either socket factory is thrown on unchanged through
				// rethrow, so no client is built.
				sslFactory = new SSLSocketFactory(new AcceptAllTrustStrategy(this),
						SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} else {
			sslFactory = SSLSocketFactory.getSocketFactory();
			sslFactory.setHostnameVerifier(
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
		} catch (Exception e) {
			throw rethrow(e);
		}

		if (url.getProtocol() != null && !url.getProtocol()
				.equalsIgnoreCase("https")) {
			schemeRegistry.register(new Scheme(url.getProtocol(), url
					.getPort() >= 0 ? url.getPort() : url.getDefaultPort(),
					PlainSocketFactory.getSocketFactory()));
		} else {
			// For an https URL, plain "http" on 80 is registered beside the secure scheme.
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
					.getSocketFactory()));
		}
		// 443 is only the default port; the target HttpHost carries the URL's own port when it
		// names one.
		schemeRegistry.register(new Scheme("https", 443, sslFactory));

		// The pool built on the registry serves this client; closeConnection shuts it down, after
		// which only a new initHttpClient gives a working client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				schemeRegistry);
		// Parameters are copied from a throwaway DefaultHttpClient so the new client starts from
		// the library defaults before the settings below are applied.
		httpClient = new DefaultHttpClient(cm, new DefaultHttpClient()
				.getParams());
		// Per-file fields from an earlier upload are discarded with the old client.
		queryParams = new ArrayList();

		HttpParams httpParams = httpClient.getParams();

		// Connection and socket timeouts come from the same Common parameters as the
		// HttpURLConnection, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, (int) manager
				.getParamLong("Common.ConnectionTimeOut"));
		HttpConnectionParams.setSoTimeout(httpParams, (int) manager
				.getParamLong("Common.ReadTimeOut"));
		HttpConnectionParams.setSocketBufferSize(httpParams,
				(int) manager.getParamLong("Common.BufferSize"));

		// Text bodies are encoded as UTF-8, matching the UTF-8 StringBody parts built elsewhere.
		httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
				"UTF-8");

		// The provider is bound to this manager and URL; setupProxy later adds proxy credentials
		// to this same provider.
		httpClient.setCredentialsProvider(new HttpUploadCredentialsProvider(
				managerId, url));
		httpParams.setParameter(
				org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		// When enabled, a different NTLM scheme factory is registered under "ntlm" in place of the
		// client's own.
		if (manager.getParamBool("Upload.HttpUpload.Auth.UseJcifsNtlmEngine")) {
			httpClient.getAuthSchemes()
					.register(
							"ntlm",
							new com.seldator.JavaPowUpload.http.NtlmSchemeFactory());
		}

		Credentials defaultcreds;
		try {
			// Default credentials apply to any host and realm; when buildCredentials returns null,
			// only the provider supplies credentials.
			defaultcreds = (Credentials) HttpUploadCredentialsProvider.buildCredentials(
					managerId, false);
		} catch (Exception e) {
			throw rethrow(e);
		}
		if (defaultcreds != null) {
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
					defaultcreds);
		}

		// COOKIE POLICY
		httpParams.setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		// Browser-compatible parsing with all cookies in one Cookie header, the same shape in
		// which cookies were read from the browser.
		httpParams.setParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);

		// HTTP USER AGENT
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
				AppUtils.getUserAgent(managerId));

		// The client tries schemes in this order: Basic, Digest, NTLM, negotiate.
		List authPref = new ArrayList();
		authPref.add("Basic");
		authPref.add("Digest");
		authPref.add("NTLM");
		authPref.add("negotiate");

		// JVM-wide system properties, set again on each rebuild and seen by any Kerberos or JAAS
		// code in the process; the file names are relative, so they are resolved against the
		// working directory.
		System.setProperty("java.security.auth.login.config", "login.conf");
		System.setProperty("java.security.krb5.conf", "krb5.conf");

		System.setProperty("sun.security.krb5.debug", "true");
		// With useSubjectCredsOnly false, the GSS layer may obtain Kerberos credentials itself
		// instead of only from the current Subject, which the negotiate scheme relies on.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		httpParams
				.setParameter(AuthPNames.TARGET_AUTH_PREF, authPref);

		// Registered on every rebuild, so the negotiate entry in the preference list above always
		// has a factory.
		httpClient.getAuthSchemes().register("negotiate", new NegotiateSchemeFactory());

		// Without liveConnect, formValues keeps its earlier contents, an empty list on a new
		// instance.
		if (manager.liveConnect != null) {
			formValues = manager.liveConnect.getFormValues(manager
					.getParam("Upload.HttpUpload.FormName"));
		}

		// Proxy setup runs when either the explicit or the browser proxy flag is set in the
		// messages.
		if ((manager.getMessages().getBoolean("proxy.useproxy"))
				|| (manager.getMessages().getBoolean("proxy.usebrowser"))) {
			setupProxy();
		}

	}

	/**
	 * Only reattaches the shared store to the current client and logs it; the request itself is
	 * used only in the log message.
	 */
	private void applyCookiesTo(HttpRequestBase method) {

		Logger.debug("Setting cookies for " + method.toString());
		httpClient.setCookieStore(cookieStore);
		logCookies();
	}

	protected String fetchBrowserCookie(URL url, boolean sendData) {

		try {
			// setFollowRedirects is static, so this turns on redirect following for every
			// HttpURLConnection in the JVM; the instance setting below overrides it for this
			// connection.
			HttpURLConnection.setFollowRedirects(true);

			Proxy proxy = AppUtils
					.getProxy(managerId, url);

			// When a direct connection is forced, no GET is sent and null is returned.
			boolean forceDirect = AppUtils.isDirectForced();

			if (forceDirect)
				return null;
			HttpURLConnection cookieConnection;
			// A proxy from AppUtils is used unless it is NO_PROXY, in which case the connection
			// goes direct.
			if (!forceDirect && !proxy.equals(Proxy.NO_PROXY)) {
				cookieConnection = ((HttpURLConnection) url.openConnection(proxy));
			} else {
				cookieConnection = ((HttpURLConnection) url.openConnection());
			}
			cookieConnection.setInstanceFollowRedirects(manager
					.getParamBool("Common.FollowRedirects"));

			cookieConnection.setRequestMethod("GET");

			cookieConnection.setUseCaches(false);
			cookieConnection.setDoOutput(true);

			// connect and getContentLength make the GET happen so the platform can add its Cookie
			// request header, which is read back after the exchange.
			cookieConnection.connect();
			cookieConnection.getContentLength();
			String cookie = cookieConnection.getRequestProperty("Cookie");

			cookieConnection.disconnect();

			// Any exception along the way is logged and turns into a null result.
			return cookie;
		} catch (Exception ex) {
			Logger.debug("exception while get browser cookies using additional get");
			Logger.debug(ex.getMessage());
		}

		return null;

	}

	private void setupProxy() {

		try {
			// The proxy is chosen for Upload.UploadUrl resolved against the code base, the same
			// address fetchBrowserCookie uses.
			Proxy proxy = AppUtils.getProxy(managerId,
					new URL(codeBase, manager.getParam("Upload.UploadUrl")));

			// NO_PROXY leaves the route direct and adds no proxy credentials.
			if (proxy != Proxy.NO_PROXY) {

				// Host and port come from the proxy's socket address and become the client's
				// default proxy route.
				HttpHost proxyHost = new HttpHost(((InetSocketAddress) proxy
						.address()).getHostName(), ((InetSocketAddress) proxy
						.address()).getPort());
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxyHost);

				// Proxy credentials are scoped to that host and port, so they are not offered to
				// the upload server.
				AuthScope proxyAuth = new AuthScope(proxyHost.getHostName(),
						proxyHost.getPort());
				httpClient.getCredentialsProvider().setCredentials(proxyAuth,
						(Credentials) HttpUploadCredentialsProvider.buildCredentials(managerId, true));

			}

		} catch (Exception e) {
			// Any failure is only logged; the client then keeps whatever route it had.
			Logger.debug(e.getMessage());
		}

	}

	/**
	 * Shuts down the connection pool first, then aborts a pending multipart post. Parts are
	 * cleared only when chunked upload is off.
	 */
	protected void closeConnection() {
		Logger.debug("CLOSE HTTP CONNECTION!!!");
		httpClient.getConnectionManager().shutdown();
		try {
			if (postRequest != null)
				postRequest.abort();
		} catch (Exception ex) {
			Logger.debug("closeHttpUploadConnection " + ex.getMessage());
		}

		if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
			resetParts();
	}

	/**
	 * An empty array, not null, so later appends and loops need no null case.
	 */
	protected void resetParts() {
		bodyParts = new FormBodyPart[0];
		emptyFolderCount = 0;
	}

	/**
	 * Returns a new array with array first and item after: 3 parts plus 2 gives 5. A null item
	 * returns array unchanged, even when it is null, and a null array counts as empty.
	 */
	private FormBodyPart[] appendParts(FormBodyPart[] array, FormBodyPart[] item) {
		if (item != null) {
			if (array == null) {
				array = new FormBodyPart[0];
			}
			FormBodyPart[] newArray = new FormBodyPart[array.length
					+ item.length];
			System.arraycopy(array, 0, newArray, 0, array.length);
			System.arraycopy(item, 0, newArray, array.length, item.length);
			return newArray;
		}
		return array;
	}

	/**
	 * Reads "n1=v1;n2=v2" from CustomHeaders and adds each as a header, then optionally adds the
	 * page form values as headers too. Headers go to chunkPostRequest in chunked mode and to
	 * postRequest otherwise, so that request must already exist.
	 */
	private void addCustomHeaders() {
		String headerParams = manager
				.getParam("Upload.HttpUpload.CustomHeaders");

		String[] pairs = headerParams.split(";");

		String[] nameValue;
		for (int i = 0; i < pairs.length; i++) {
			// Splitting on every "=" means "a=b=c" gives header "a" with value "b", and a pair
			// without "=" such as "a" is skipped.
			nameValue = pairs[i].split("=");
			if (nameValue.length > 1) {
				if (manager
						.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
					chunkPostRequest.addHeader(nameValue[0], nameValue[1]);
				} else {
					postRequest.addHeader(nameValue[0], nameValue[1]);
				}
			}
		}

		if (manager.getParamBool("Upload.HttpUpload.AddFormValuesToHeaders")
				&& formValues != null) {
			for (int i = 0; i < formValues.size(); i++) {
				nameValue = (String[]) formValues.get(i);

				if (nameValue.length > 1) {
					if (manager
							.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
						chunkPostRequest.addHeader(nameValue[0], nameValue[1]);
					} else {
						postRequest.addHeader(nameValue[0], nameValue[1]);
					}
				}
			}

		}

	}

	/**
	 * Each name=value pair of CustomPostFields becomes a UTF-8 form part appended to bodyParts
	 * and, when a list is given, a name/value pair added unless an equal pair, same name and
	 * value, is already there. upload passes null, so only parts are added in multipart mode.
	 */
	private void addCustomPostFields(ArrayList queryParam) {
		String headerParams = manager
				.getParam("Upload.HttpUpload.CustomPostFields");
		FormBodyPart[] parts = null;
		String[] pairs = headerParams.split(";");

		String[] nameValue;
		for (int i = 0; i < pairs.length; i++) {
			nameValue = pairs[i].split("=");
			parts = null;
			if (nameValue.length > 1)
				try {
					parts = new FormBodyPart[] {
							new FormBodyPart(nameValue[0], new StringBody(
									nameValue[1], Charset.forName("UTF-8"))),

					};
					BasicNameValuePair bnv = new BasicNameValuePair(
							nameValue[0], nameValue[1]);
					if (queryParam != null
							&& !queryParam.contains(bnv))
						queryParam.add(bnv);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			if (parts != null)
				bodyParts = appendParts(bodyParts, parts);
		}

		// Page form values are sent as post fields in chunked mode always, and otherwise only when
		// AddFormValuesToPostFields is set.
		if (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")
				|| manager
						.getParamBool("Upload.HttpUpload.AddFormValuesToPostFields")) {
			if (formValues != null) {
				Logger.debug("Form values: " + formValues);
				if (formValues != null) {
					for (int i = 0; i < formValues.size(); i++) {
						nameValue = (String[]) formValues.get(i);

						parts = null;
						if (nameValue.length > 1)
							try {
								parts = new FormBodyPart[] { new FormBodyPart(
										nameValue[0], new StringBody(
												nameValue[1], Charset
														.forName("UTF-8"))) };
								BasicNameValuePair bnv = new BasicNameValuePair(
										nameValue[0], nameValue[1]);
								if (queryParam != null
										&& !queryParam.contains(bnv))
									queryParam.add(bnv);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						if (parts != null)
							bodyParts = appendParts(bodyParts, parts);
					}
				}
			}
		}
	}

	/**
	 * Builds chunkPostRequest from the path and query of url; it must run before chunked
	 * addUploadParts or upload, which add headers to it.
	 */
	protected void createChunkPost(String basePath, boolean chunkExists,
			boolean firstChunk, UploadListItem item) {

		StringBuffer post = new StringBuffer();
		post.append(url.getPath());
		post.append(url.getQuery() != null ? "?" + url.getQuery() : "");

		this.chunkPostRequest = new HttpPost(post.toString());

	}

	/**
	 * Builds the parameter list for a chunk init ("check") or chunk ("upload") request in this
	 * order: empty-folder marker, action, compression, multipart flag, size, encoded file name,
	 * id, offset, per-file and attribute fields, then the upload URL's own query pairs.
	 */
	private ArrayList buildParams(String basePath, UploadListItem item,
			boolean buildChunkParams, boolean appendItemInfo,
			boolean uploadThumbnail, long offset) {

		try {
			// Creating an archive stream with no target only tests whether the compression classes
			// load; a NoClassDefFoundError turns compression off for every instance and shows the
			// error once, and any other exception is ignored.
			if (manager.getParamBool("Upload.Compress.Enabled")
					&& !compressLibMissing) {
				// init zip support
				ZipUploadItem.createArchiveStream(managerId, null);
			}
		} catch (NoClassDefFoundError e) {
			if (!compressLibMissing) {
				compressLibMissing = true;
				manager.showError(manager
						.getParam("ErrorMessage.CompressLibraryNotInstalled"), 3);
			}
		} catch (final Exception e) {

		}

		ArrayList queryParam = new ArrayList();

		// An item that is queued but not a file is reported as an empty folder by its full path.
		if (!item.isFile() && item.isQueued()) {
			String filePath = ((UploadItem) item).getFullPath();

			BasicNameValuePair nv = new BasicNameValuePair("isEmptyFolder",
					filePath);
			queryParam.add(nv);
		}

		// The action field's name comes from a parameter and its value is "upload" for chunk
		// requests and "check" for the init request.
		queryParam.add(new BasicNameValuePair(manager
				.getParam("Upload.HttpUpload.ChunkedUpload.FieldNames.Action"),
				buildChunkParams ? "upload" : "check"));

		// isZipped carries the compression format name when compression is active and "false"
		// otherwise.
		queryParam.add(new BasicNameValuePair(
				"isZipped",
				manager.getParamBool("Upload.Compress.Enabled")
						&& !compressLibMissing ? manager
						.getParam("Upload.Compress.Format") : "false"));

		queryParam.add(new BasicNameValuePair("isMultiPart", String
				.valueOf(manager
						.getParamBool("Upload.HttpUpload.ChunkedUpload.Multipart"))));
		// totalSize is the thumbnail's upload length when the thumbnail is sent and the item's
		// upload length otherwise.
		if (!uploadThumbnail) {
			queryParam.add(new BasicNameValuePair("totalSize", String
					.valueOf(item.getUploadLength())));
		} else
			queryParam.add(new BasicNameValuePair("totalSize", String
					.valueOf(item.getUploadThumbnailLength())));

		// The name is URL-encoded here; addFormFields decodes it again in multipart mode, while in
		// query mode setQuery encodes it once more, so "a b.txt" becomes "a+b.txt" and then
		// "a%2Bb.txt" in the query.
		try {
			if (!uploadThumbnail)
				queryParam.add(new BasicNameValuePair("fileName", (URLEncoder
						.encode(basePath + item.getDisplayName(), "UTF-8"))));
			else
				queryParam.add(new BasicNameValuePair("fileName", (URLEncoder
						.encode(basePath + item.buildThumbnailFilename(),
								"UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		queryParam.add(new BasicNameValuePair("fid", item.getId()));
		// Only chunk requests carry the byte offset; the init request leaves it out.
		if (buildChunkParams)
			queryParam.add(new BasicNameValuePair("offset", String
					.valueOf(offset)));

		// append additional file attribute
		if (appendItemInfo) {

			// Per-file fields from addUploadParts are URL-encoded in name and value; a null name
			// or the name "null" in any case is skipped.
			if (queryParams != null) {
				for (int i = 0; i < queryParams.size(); i++) {
					if (((NameValuePair) queryParams.get(i)).getName() != null
							&& !((NameValuePair) queryParams.get(i)).getName()
									.equalsIgnoreCase("null"))
						try {

							queryParam.add(new BasicNameValuePair(URLEncoder
									.encode(((NameValuePair) queryParams.get(i))
											.getName(), "UTF-8"), URLEncoder
									.encode(((NameValuePair) queryParams.get(i))
											.getValue(), "UTF-8")));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				}
			}

			if (item instanceof UploadItem) {
				UploadItem fileUploadItem = ((UploadItem) item);

				// Item attributes are added the same way, including any chunk MD5 that
				// uploadChunked stored as a post field.
				if (fileUploadItem.attributes.size() > 0) {

					int i = 0;
					String fieldName = "";
					for (Iterator<String> iterator = fileUploadItem.attributes
							.keySet().iterator(); iterator.hasNext();) {
						fieldName = iterator.next();
						if (fieldName != null
								&& !fieldName.equalsIgnoreCase("null"))
							try {

								queryParam.add(new BasicNameValuePair(
										URLEncoder.encode(fieldName, "UTF-8"),
										URLEncoder.encode(
												(String) fileUploadItem.attributes
														.get(fieldName),
												"UTF-8")));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						i++;
					}
				}
			}
		}

		if (url != null) {
			try {
				// Query pairs of the configured upload URL are added after everything else.
				URL uploadUrl = new URL(codeBase, manager
						.getParam("Upload.UploadUrl"));

				if (uploadUrl.getQuery() != null) {
					String[] pairs = uploadUrl.getQuery().split("&");
					String[] nameValue;
					for (int i = 0; i < pairs.length; i++) {
						// A pair without "=" or with an empty value is skipped: "a=1&b&c=" adds
						// only a=1. For "a=1=2" the value is "1".
						if (pairs[i].indexOf("=") >= 0) {
							nameValue = pairs[i].split("=");
							if (nameValue.length > 1
									&& nameValue[0] != null
									&& !nameValue[0].equalsIgnoreCase("null")) {
								queryParam.add(new BasicNameValuePair(
										nameValue[0], nameValue[1]));
							}
						}
					}
					// Returns the same list as the final return below; the early exit only skips
					// the rest of the try block.
					return queryParam;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return queryParam;
	}

	/**
	 * Turns each name/value pair into a UTF-8 string part on bodyParts, URL-decoding name and
	 * value. A malformed escape such as a trailing "%4" makes URLDecoder throw, and
	 * AppUtils.safeDecode is used instead; a pair that fails both ways is left out.
	 */
	protected void addFormFields(ArrayList queryParam) {
		for (int i = 0; i < queryParam.size(); i++) {
			NameValuePair valuePair = (NameValuePair) queryParam.get(i);

			FormBodyPart[] parts = null;
			try {
				parts = new FormBodyPart[] { new FormBodyPart(URLDecoder
						.decode(valuePair.getName(), "UTF-8"),
						new StringBody(URLDecoder.decode(valuePair.getValue(),
								"UTF-8"), Charset.forName("UTF-8"))) };

			} catch (IllegalArgumentException conversionException) {
				// this is needed to handle with conversion errors.
				// URLDecoder.decode could throw
				// java.lang.IllegalArgumentException: Incomplete trailing escape
				// (%) pattern error in some cases
				try {
					parts = new FormBodyPart[] { new FormBodyPart(
							AppUtils.safeDecode(valuePair
									.getName()),
							new StringBody(
									AppUtils.safeDecode(valuePair
											.getValue()), Charset
									.forName("UTF-8"))) };
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (parts != null)
				bodyParts = appendParts(bodyParts, parts);
		}

	}

	/**
	 * Adds one item's data and returns the counter for the next item. Without chunking, the file
	 * and thumbnail bodies plus MD5, info, S3 and custom fields go to bodyParts under names
	 * numbered by uploadItemCount. With chunking, the info fields go to queryParams instead and
	 * the file data is sent later by uploadChunked.
	 */
	protected long addUploadParts(String basePath, UploadListItem item,
			FileTreeNode node, long addedBytes, long uploadItemCount)
			throws UnsupportedEncodingException {

		// The local file is taken from the string form of getUrl2().
		File upFile = new File(item.getUrl2().toString());
		String fileName = item.getDisplayUrl();
		if (!AppUtils.isWindows()) {
			fileName.replace("\\", "%5C");
		}

		File thumpnailFile = null;
		if (item.getThumbnailPath() != null) {
			thumpnailFile = new File(item.getThumbnailPath());
		}

		String fileMD5 = "";
		String thumbnailMD5 = "";

		// MD5 values are computed only when the parameter string equals "true" in any case;
		// otherwise both stay empty strings.
		if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase(
				"true")) {
			fileMD5 = item.computeMd5();
			thumbnailMD5 = item.computeThumbnailMd5();
		}
		// English day and month names keep the format independent of the default locale, and the
		// zone is written as a numeric offset.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		String lastModified = sdf.format(new Date(upFile.lastModified()));

		// send file index(for correct multiple files upload)
		int fileIndex = item.getQueuePosition();

		// Geometry values stay zero unless the item has a selection, a cell, a thumbnail size or a
		// rotated rectangle.
		int cropX = 0, cropY = 0, cropWidth = 0, cropHeight = 0, thumbWidth = 0, thumbHeight = 0, originalWidth = 0, originalHeight = 0;
		if (item.selection != null) {
			originalWidth = (int) item.selection.getWidth();
			originalHeight = (int) item.selection.getHeight();

		}
		if (item.getCell() != null) {
			if (item.thumbnailSize != null) {
				thumbWidth = (int) item.thumbnailSize.getWidth();
				thumbHeight = (int) item.thumbnailSize.getHeight();
			}

			// The crop rectangle is multiplied by getScale() and cast to int before it is sent.
			if (item.rotatedRect != null) {
				cropX = (int) (item.rotatedRect.x * item.getScale());
				cropY = (int) (item.rotatedRect.y * item.getScale());
				cropWidth = (int) (item.rotatedRect.width * item.getScale());
				cropHeight = (int) (item.rotatedRect.height * item.getScale());
			}

		}

		// Starts empty so the appendParts calls below always get a non-null array.
		FormBodyPart[] parts = new FormBodyPart[] {};

		// Multipart mode: parts for this file are added to bodyParts and sent later by upload.
		if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")) {
			// check if post object is exists
			if (postRequest == null) {

				StringBuffer post = new StringBuffer();
				post.append(url.getPath());
				post.append(url.getQuery() != null ? "?" + url.getQuery() : "");

				this.postRequest = new HttpPost(post.toString());

				// Header name is the HeadersPrefix parameter followed by the JavaPowUploadIDHeader
				// parameter, and the value is the manager id; upload and sendChunkInit add the
				// same header.
				postRequest.addHeader(manager
						.getParam("Upload.HttpUpload.HeadersPrefix")
						+ manager
								.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
						managerId);
				postRequest.addHeader("Referer", manager.getDocumentBase()
						.toString());

			}

			if (bodyParts == null)
				bodyParts = new FormBodyPart[0];

			// When MaxFilesSizePerRequest is positive and adding this file would reach it, the
			// file gets no parts in this request. A file that reaches the limit on its own is
			// marked with status 4 and shown an error. A limit of zero or less means no limit.
			if ((addedBytes + upFile.length()) >= manager
					.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")
					&& manager
							.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0) {
				if (manager
						.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0
						&& upFile.length() >= manager
								.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")) {
					item.setStatus(4);
					item.getPanel().showError(
							manager.getParam("ErrorMessage.FileSizeMoreThanAllowedRequestSize"));
					try {
						// A failure while redrawing the item view is ignored so the remaining
						// files can still be added.
						manager.redrawItemView(node);
					} catch (Exception e) {

					}

				}
			} else {

				// Three layouts follow: original plus thumbnail, thumbnail only, or original only.
				if (manager.getParamBool("Upload.Thumbnails.Upload")
						&& item.getThumbnailPath() != null) {

					if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")
							&& item.getThumbnailPath() != null) {
						// Field names are templates with #COUNTER# replaced by uploadItemCount, so
						// a template "File#COUNTER#" with count 2 gives "File2". Each
						// ProgressFileBody holds a FileUploadTask for postRequest, with true
						// marking the thumbnail; getUploadTasks and cancelTasks find items through
						// these listeners.
						parts = new FormBodyPart[] {

								// post uploaded file
								new FormBodyPart(AppUtils.replace(manager
										.getParam("Upload.HttpUpload.FieldName.FileBody"),
										"#COUNTER#",
										String.valueOf(uploadItemCount)),
										new ProgressFileBody(upFile, item
												.getDisplayName(),
												new FileUploadTask(managerId, node,
														item, postRequest,
														false), "UTF-8")),
								// post thumbnail file
								new FormBodyPart(AppUtils.replace(manager
										.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
										"#COUNTER#",
										String.valueOf(uploadItemCount)),
										new ProgressFileBody(thumpnailFile,
												item.buildThumbnailFilename(),
												new FileUploadTask(managerId, node,
														item, postRequest, true),
												"UTF-8"))

						};

						// MD5 of file and thumbnail, as computed above, or empty strings when MD5
						// is off.
						if (manager.getParamBool("Upload.HttpUpload.SendFileMD5")) {
							parts = appendParts(
									parts,
									(new FormBodyPart[] {
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FileMD5"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(fileMD5,
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(thumbnailMD5,
															Charset.forName("UTF-8"))),

									}));
						}

						// Info fields for file and thumbnail, including paths, sizes, date, index,
						// description, image and thumbnail sizes, rotation and crop.
						if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields")) {
							parts = appendParts(
									parts,
									(new FormBodyPart[] {
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(
															basePath
																	+ item.asString(),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(upFile
															.getAbsolutePath(),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(upFile.length()),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(lastModified,
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(fileIndex),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(
															String.valueOf(item
																	.getDescriptionText()),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ImageWidth"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(originalWidth),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ImageHeight"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(originalHeight),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailWidth"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(thumbWidth),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailHeight"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(thumbHeight),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(
															basePath
																	+ item.buildThumbnailFilename(),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(
															upFile.getParent()
																	+ File.separatorChar
																	+ item.buildThumbnailFilename(),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(thumpnailFile
																	.length()),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(fileIndex),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(item.getRotateAngle()),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(cropX),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(cropY),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(cropWidth),
															Charset.forName("UTF-8"))),
											new FormBodyPart(
													AppUtils.replace(
															manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
															"#COUNTER#",
															String.valueOf(uploadItemCount)),
													new StringBody(String
															.valueOf(cropHeight),
															Charset.forName("UTF-8")))

									}));
						}

					} else {
						if (item.getThumbnailPath() != null) {

							// Thumbnail only: S3 fields, if any, come before the thumbnail body,
							// followed by optional MD5 and info fields.
							parts = appendParts(parts, buildS3Parts(item,
									true));
							parts = appendParts(
									parts,

									new FormBodyPart[] { new FormBodyPart(
											AppUtils.replace(
													manager.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"),
													"#COUNTER#",
													String.valueOf(uploadItemCount)),
											new ProgressFileBody(thumpnailFile,
													item.buildThumbnailFilename(),
													new FileUploadTask(managerId, node,
															item, postRequest, true),
													"UTF-8")) }

							);

							if (manager.getParamBool("Upload.HttpUpload.SendFileMD5")) {
								parts = appendParts(
										parts,
										(new FormBodyPart[] {

												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FileMD5"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(fileMD5,
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(thumbnailMD5,
																Charset.forName("UTF-8"))),

										}));
							}

							if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields")) {
								parts = appendParts(
										parts,
										(new FormBodyPart[] {
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																basePath
																		+ item
																				.asString(),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																upFile.getAbsolutePath(),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(upFile
																		.length()),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																lastModified,
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(fileIndex),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(item
																		.getDescriptionText()),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ImageWidth"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(originalWidth),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ImageHeight"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(originalHeight),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailWidth"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(thumbWidth),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailHeight"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(thumbHeight),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																basePath
																		+ item.buildThumbnailFilename(),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																upFile.getParent()
																		+ File.separatorChar
																		+ item.buildThumbnailFilename(),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(thumpnailFile
																		.length()),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(fileIndex),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(item.getRotateAngle()),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(cropX),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(cropY),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(cropWidth),
																Charset.forName("UTF-8"))),
												new FormBodyPart(
														AppUtils.replace(
																manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
																"#COUNTER#",
																String.valueOf(uploadItemCount)),
														new StringBody(
																String.valueOf(cropHeight),
																Charset.forName("UTF-8")))

										}));
							}

						}

					}

				} else {
					// Original only: S3 fields, if any, come before the file body, followed by
					// optional MD5 and info fields.
					parts = appendParts(parts, buildS3Parts(item, false));
					parts = appendParts(
							parts,

							new FormBodyPart[] { new FormBodyPart(
									AppUtils.replace(
											manager.getParam("Upload.HttpUpload.FieldName.FileBody"),
											"#COUNTER#",
											String.valueOf(uploadItemCount)),
									new ProgressFileBody(upFile, item
											.getDisplayName(), new FileUploadTask(
											managerId, node, item, postRequest,
											false), "UTF-8")) }

					);

					if (manager.getParamBool("Upload.HttpUpload.SendFileMD5")) {
						parts = appendParts(
								parts,
								(new FormBodyPart[] { new FormBodyPart(AppUtils
										.replace(manager
												.getParam("Upload.HttpUpload.FieldName.FileMD5"),
												"#COUNTER#", String
														.valueOf(uploadItemCount)),
										new StringBody(fileMD5, Charset
												.forName("UTF-8"))),

								}));
					}

					if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields")) {
						parts = appendParts(
								parts,
								(new FormBodyPart[] {
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(basePath
														+ item.asString(),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(upFile
														.getAbsolutePath(),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(upFile.length()),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(lastModified,
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(fileIndex),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(
														String.valueOf(item
																.getDescriptionText()),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(item.getRotateAngle()),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(cropX),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(cropY),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ImageWidth"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(originalWidth),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ImageHeight"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(originalHeight),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailWidth"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(thumbWidth),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailHeight"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(thumbHeight),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String
														.valueOf(cropWidth),
														Charset.forName("UTF-8"))),
										new FormBodyPart(
												AppUtils.replace(
														manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
														"#COUNTER#",
														String.valueOf(uploadItemCount)),
												new StringBody(String.valueOf(cropHeight),
														Charset.forName("UTF-8")))

								}));
					}

				}
				// Per-file custom fields are added only when no S3 access key is set;
				// buildCustomParts may return null, which leaves parts unchanged.
				if (manager.getParam("Upload.AmazonS3.AccessKeyId") != null
						&& !manager.getParam("Upload.AmazonS3.AccessKeyId")
								.equals(AppUtils.UNDEFINED)
						&& manager.getParam("Upload.AmazonS3.AccessKeyId")
								.length() != 0) {
					Logger.debug("Upload.AmazonS3.AccessKeyId is not empty :"
							+ manager.getParam("Upload.AmazonS3.AccessKeyId"));
				} else {
					Logger.debug("Upload.AmazonS3.AccessKeyId is  empty . Add file form fields");
					parts = appendParts(parts, buildCustomParts(item,
							uploadItemCount));
				}

				// The counter moves on only for a file whose parts were added, so a file skipped
				// for size leaves no gap in field numbers.
				uploadItemCount++;
			}

			if (parts != null)
				bodyParts = appendParts(bodyParts, parts);
		} else {

			// CHUNKED UPLOAD

			chunkPostRequest.addHeader(manager
					.getParam("Upload.HttpUpload.HeadersPrefix")
					+ manager
							.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					String.valueOf(managerId));
			// These headers go to chunkPostRequest, which createChunkPost must have created.
			chunkPostRequest.addHeader("Referer", manager.getDocumentBase()
					.toString());

			// A new list holds only this file's fields; buildParams adds them to the init request
			// and to every chunk of this file.
			queryParams = new ArrayList();

			// set upload params
			if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields")) {
				// Path, real path and size replace #COUNTER# with an empty string; the fields
				// below use uploadItemCount.
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FilePath"),
						"#COUNTER#", ""), basePath + item.asString()));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
						"#COUNTER#", ""), upFile.getAbsolutePath()));

				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FileSize"),
						"#COUNTER#", ""), String.valueOf(upFile.length())));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
						"#COUNTER#", String.valueOf(uploadItemCount)),
						lastModified));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FileIndex"),
						"#COUNTER#", String.valueOf(uploadItemCount)), String
						.valueOf(fileIndex)));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FileDescription"),
						"#COUNTER#", String.valueOf(uploadItemCount)), String
						.valueOf(item.getDescriptionText())));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.ImageWidth"),
						"#COUNTER#", String.valueOf(uploadItemCount)), String
						.valueOf(originalWidth)));
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.ImageHeight"),
						"#COUNTER#", String.valueOf(uploadItemCount)), String
						.valueOf(originalHeight)));

				// Thumbnail fields are added only when the item has a thumbnail path.
				if (item.getThumbnailPath() != null) {
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailWidth"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(thumbWidth)));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailHeight"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(thumbHeight)));

					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							basePath + item.buildThumbnailFilename()));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							upFile.getParent() + File.separatorChar
									+ item.buildThumbnailFilename()));

					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(thumpnailFile.length())));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(fileIndex)));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(item.getRotateAngle())));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(cropX)));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(cropY)));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(cropWidth)));
					queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
							"#COUNTER#", String.valueOf(uploadItemCount)),
							String.valueOf(cropHeight)));

					if (manager.getParamBool("Upload.HttpUpload.SendFileMD5")) {

						queryParams.add(new BasicNameValuePair(
								AppUtils.replace(
										manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
										"#COUNTER#", ""), thumbnailMD5));
					}
				}
			}

			// The file MD5 is added whether or not info fields are sent.
			if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true")) {
				queryParams.add(new BasicNameValuePair(AppUtils.replace(manager
						.getParam("Upload.HttpUpload.FieldName.FileMD5"),
						"#COUNTER#", ""), fileMD5));
			}

			// Custom and page form fields go into queryParams, skipping exact duplicates, and into
			// bodyParts.
			addCustomPostFields(queryParams);

			// Returns the next counter just as in multipart mode.
			uploadItemCount++;

		}

		return uploadItemCount;
	}

	private FormBodyPart[] buildS3Parts(UploadListItem item,
			boolean uploadThumbnail) {
		FormBodyPart[] parts = new FormBodyPart[0];

		// Amazon S3 form fields are added only when an access key id is set
		if (item instanceof UploadItem
				&& manager.getParam("Upload.AmazonS3.AccessKeyId") != null
				&& !manager.getParam("Upload.AmazonS3.AccessKeyId").equals(
						AppUtils.UNDEFINED)
				&& !manager.getParam("Upload.AmazonS3.AccessKeyId").equals("")) {
			// Eight fixed S3 POST fields. If building one fails, the array is returned with its
			// unfilled slots null.
			parts = new FormBodyPart[8];
			UploadItem uploadItem = (UploadItem) item;
			try {
				String path = "";
				if (manager.getParamBool("Upload.AmazonS3.RestoreFolderStructure")) {
					// The regex matches a single backslash, so "\docs\a\" becomes "/docs/a/" and
					// the check below makes it "docs/a/". Without RestoreFolderStructure the path
					// is empty.
					path = uploadItem.getPath().replaceAll("\\\\", "/");

				}
				if (path.indexOf("/") == 0) {
					path = path.substring(1);

				}

				parts[0] = new FormBodyPart("Filename", new StringBody(
						uploadThumbnail ? uploadItem.buildThumbnailFilename()
								: uploadItem.getRemoteFileName(), Charset
								.forName("UTF-8")));
				// The key template has #FILENAME# replaced by path plus file name:
				// "uploads/#FILENAME#" with path "docs/" and "a.jpg" gives "uploads/docs/a.jpg".
				parts[1] = new FormBodyPart(
						"key",
						new StringBody(AppUtils.replace(manager
								.getParam("Upload.AmazonS3.Key"), "#FILENAME#",
								path
										+ (uploadThumbnail ? uploadItem
												.buildThumbnailFilename()
												: uploadItem.getRemoteFileName())),
								Charset.forName("UTF-8")));
				parts[2] = new FormBodyPart("AWSAccessKeyId", new StringBody(
						manager.getParam("Upload.AmazonS3.AccessKeyId"),
						Charset.forName("UTF-8")));
				parts[3] = new FormBodyPart("policy", new StringBody(manager
						.getParam("Upload.AmazonS3.Policy"), Charset
						.forName("UTF-8")));
				parts[4] = new FormBodyPart("signature",
						new StringBody(manager
								.getParam("Upload.AmazonS3.Signature"), Charset
								.forName("UTF-8")));
				parts[5] = new FormBodyPart("acl", new StringBody(manager
						.getParam("Upload.AmazonS3.Acl"), Charset
						.forName("UTF-8")));
				// #AUTODETECT# in the content-type template is replaced by the MIME type found for
				// the file's path.
				parts[6] = new FormBodyPart(
						"Content-Type",
						new StringBody(AppUtils.replace(manager
								.getParam("Upload.AmazonS3.ContentType"),
								"#AUTODETECT#", AppUtils.getMimeType(uploadItem
										.getFileSystemPath())), Charset
								.forName("UTF-8")));
				// success_action_status asks the S3 POST endpoint to answer 201 instead of its
				// default status.
				parts[7] = new FormBodyPart("success_action_status",
						new StringBody("201", Charset.forName("UTF-8")));

			}

			catch (Exception e) {
				Logger.debug("Exception while adding amazon s3 post fields.");
				e.printStackTrace();
			}

		}
		return parts;

	}

	/**
	 * Builds one UTF-8 part per item attribute. Names come from FileCustomPostField with #COUNTER#
	 * and then #FIELDNAME# replaced, so "f_#COUNTER#_#FIELDNAME#" with count 1 and "title" gives
	 * "f_1_title". Returns null for a non-UploadItem or an item without attributes.
	 */
	private FormBodyPart[] buildCustomParts(UploadListItem item,
			long uploadItemCount) {
		String name;
		if (item instanceof UploadItem) {

			// An archive item first gets a post field holding the number of files it contains.
			if (item instanceof ZipUploadItem) {
				((ZipUploadItem) item)
						.addPostField(
								manager.getParam("Upload.HttpUpload.FieldName.FilesInArchive"),
								String.valueOf(((ZipUploadItem) item).countFiles()));
			}

			UploadItem fileUploadItem = ((UploadItem) item);

			if (fileUploadItem.attributes.size() > 0) {
				Iterator iterator = fileUploadItem.attributes.keySet()
						.iterator();
				FormBodyPart[] parts = new FormBodyPart[fileUploadItem.attributes
						.size()];
				int i = 0;
				String fieldName = "";
				while (iterator.hasNext()) {
					fieldName = (String) iterator.next();
					name = AppUtils.replace(manager
							.getParam("Upload.HttpUpload.FieldName.FileCustomPostField"),
							"#COUNTER#", String.valueOf(uploadItemCount));
					name = AppUtils.replace(name, "#FIELDNAME#", fieldName);
					try {
						parts[i] = new FormBodyPart(name, new StringBody(
								((String) fileUploadItem.attributes
										.get(fieldName)), Charset
										.forName("UTF-8")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					i++;
				}
				return parts;
			}
		}
		return null;
	}

	/**
	 * Adds one part named from the EmptyFolder template with #COUNTER# set to emptyFolderCount.
	 * The counter rises even if the part could not be built, and a null name is sent as "null".
	 */
	protected void addEmptyFolder(String emptyFolderName) {

		FormBodyPart[] parts = null;
		try {
			parts = new FormBodyPart[] { new FormBodyPart(AppUtils.replace(
					manager.getParam("Upload.HttpUpload.FieldName.EmptyFolder"),
					"#COUNTER#", String.valueOf(emptyFolderCount)),
					new StringBody(String.valueOf(emptyFolderName), Charset
							.forName("UTF-8"))) };

			if (parts != null)
				bodyParts = appendParts(bodyParts, parts);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		emptyFolderCount++;
	}

	/**
	 * Chunked mode (when not a thumbnail call) sends the file through uploadChunked. Otherwise it
	 * sends the collected multipart body in one POST. Returns the HTTP status, or 0 in chunked
	 * mode when nothing was sent, and throws when the server reports an error message.
	 */
	protected int upload(String basePath, String subFolder,
			boolean uploadThumbnail, UploadListItem itemUpload, FileTreeNode node) {
		try {

			manager.getEventDispatcher().fireEvent(24,
					new Object[] { getItemsArray() });

			if (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")
					&& !uploadThumbnail) {
				// Chunk upload
				File upFile = new File(itemUpload.getUrl2().toString());
				// prepare header
				addCustomHeaders();
				// The original is sent when thumbnails are off, when originals are sent with
				// thumbnails, or when the item is not checked; the thumbnail follows when
				// thumbnails are on and a path exists. The status is taken from the last request
				// sent.
				ServerResponse response = null;
				if (!manager.getParamBool("Upload.Thumbnails.Upload")
						|| (manager.getParamBool("Upload.Thumbnails.Upload") && manager
								.getParamBool("Upload.Thumbnails.UploadOriginalFile"))
						|| !itemUpload.checked)
					// upload original file
					response = uploadChunked(basePath, itemUpload, upFile, false,
							node);
				if (manager.getParamBool("Upload.Thumbnails.Upload")
						&& itemUpload.getThumbnailPath() != null)
					// upload thumbnail
					response = uploadChunked(basePath, itemUpload, new File(
							itemUpload.getThumbnailPath()), true, node);

				return response != null ? response.getStatusCode() : 0;
			} else {
				//reset length
				manager.progressInfo.uploadedSize = 0L;
				// this is non chunk-upload process

				// Test request to the configured destination; an error
				// status aborts the upload.
				if (manager.getParamBool("Upload.HttpUpload.SendTestRequest")) {
					testRequest(url);
				}
				// Created here in case addUploadParts never ran, with the same ID and Referer
				// headers.
				if (postRequest == null) {

					StringBuffer post = new StringBuffer();
					post.append(url.getPath());
					post.append(url.getQuery() != null ? "?" + url.getQuery() : "");

					this.postRequest = new HttpPost(post.toString());

					postRequest.addHeader(manager
							.getParam("Upload.HttpUpload.HeadersPrefix")
							+ manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
							managerId);
					postRequest.addHeader("Referer", manager.getDocumentBase()
							.toString());

				}
				// Custom fields and headers are added before rebuildEntity so the body built next
				// includes them.
				addCustomPostFields(null);
				addCustomHeaders();

				rebuildEntity();

				// The retry handler gets the same part array that makes up the entity.
				httpClient.setHttpRequestRetryHandler(new UploadRetryHandler(managerId,
						bodyParts));

				// Credentials are rebuilt per upload and override the any-scope default set in
				// initHttpClient.
				Credentials creds = (Credentials) HttpUploadCredentialsProvider.buildCredentials(
						managerId, false);
				if (creds != null) {
					httpClient.getCredentialsProvider().setCredentials(
							AuthScope.ANY, creds);
				}
				if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader")) {
					postRequest.getParams().setBooleanParameter(
							CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
				}
				applyCookiesTo(postRequest);

				postRequest.setEntity(multipartEntity);

				response = new ServerResponse(managerId, httpClient.execute(
						target, postRequest, httpContext));

				// A failing status without an error message is not thrown; its status code is
				// returned.
				if (!response.isOk() && response.getErrorMessage() != null) {
					String errorMessage = response.getErrorMessage();
					throw new Exception(errorMessage);
				}

				return response.getStatusCode();

			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Reads a buffer of the requested size from the stream's current position. With compression
	 * on, the bytes are wrapped in an archive holding one entry, "compressedchunk", and the
	 * archive bytes are returned. A missing compression library or any other failure returns the
	 * raw bytes.
	 */
	private byte[] readChunk(FileInputStream fis, long refPos, int read)
			throws IOException {

		final byte[] pBuffer = new byte[read];
		fis.read(pBuffer);
		if (manager.getParamBool("Upload.Compress.Enabled")
				&& !compressLibMissing) {
			try {
				// compress the chunk
				OutputStream archiveStream = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				String fileName = "compressedchunk";
				archiveStream = ZipUploadItem.createArchiveStream(managerId, bos);
				if (archiveStream != null) {
					if (ZipUploadItem.putEntry(managerId, archiveStream, fileName,
							pBuffer.length)) {
						archiveStream.write(pBuffer, 0, pBuffer.length);
						ZipUploadItem.closeStreamEntry(archiveStream);
						archiveStream.flush();
						archiveStream.close();
					}
				}
				return bos.toByteArray();
			} catch (NoClassDefFoundError e) {
				if (!compressLibMissing) {
					compressLibMissing = true;
					manager.showError(manager
							.getParam("ErrorMessage.CompressLibraryNotInstalled"), 3);
				}
				return pBuffer;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pBuffer;
	}

	/**
	 * Returns 32 lowercase hex digits, two per digest byte: 0xFF & b maps byte -1 to 255, written
	 * "ff", and 10 gets a leading zero, "0a". Returns null when MD5 is unavailable.
	 */
	private String md5Hex(byte[] bytes) {
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(bytes);
			byte[] digest = m.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {

				String tmp = Integer.toHexString(0xFF & digest[i]);
				if (tmp.length() == 1) {
					tmp = "0" + tmp;
				}

				hexString.append(tmp);

			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * A new entity is built from all current parts; with bodyParts null the previous entity stays.
	 */
	private void rebuildEntity() {
		if (bodyParts != null) {

			multipartEntity = new MultipartFormEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			for (int i = 0; i < bodyParts.length; i++) {
				multipartEntity.addPart(bodyParts[i]);
			}

		}

	}

	/**
	 * Sends one file, or its thumbnail, in chunks after asking the server how much it already
	 * holds, and returns the last response. Rejected chunks are sent again, and a stop request
	 * ends the loop.
	 */
	private ServerResponse uploadChunked(String basePath, UploadListItem item,
			File uploadFile, boolean uploadThumbnail, FileTreeNode node) {
		try {
			long startPosition = 0;
			// A positive ChunkSize fixes the size; otherwise MinChunkSize is used when positive,
			// else 50000 bytes. A negative ChunkSize also enables the adaptive growth in the loop.
			int defaultChunkSize = (int) manager
					.getParamLong("Upload.HttpUpload.ChunkedUpload.ChunkSize");
			defaultChunkSize = defaultChunkSize > 0 ? defaultChunkSize
					: (int) manager
							.getParamLong("Upload.HttpUpload.ChunkedUpload.MinChunkSize");
			defaultChunkSize = defaultChunkSize > 0 ? defaultChunkSize : 50000;
			response = null;
			// Custom fields are put in queryParams before the init request so it carries them too.
			addCustomPostFields(queryParams);
			// The init request returns the byte offset to resume from, 0 for a fresh upload.
			startPosition = sendChunkInit(basePath, item, uploadFile,
					uploadThumbnail, node);
			if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader")) {
				chunkPostRequest.getParams().setBooleanParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
			}
			applyCookiesTo(chunkPostRequest);
			FileInputStream is = null;
			FileUploadTask task = null;
			try {

				boolean retry = false;
				boolean lastChunk = false;
				int chunkSize = defaultChunkSize;
				long previousTimestamp = -1;
				long timeDelta;
				byte[] chunk = null;

				// An item that is not a file gets only the init request and no file data.
				if (!item.isFile()) {
					return response;
				}

				is = new FileInputStream(uploadFile);
				if (startPosition != 0)
					is.skip(startPosition);

				// One task tracks progress for every chunk of this file; the extra true marks it
				// as a chunked task.
				task = new FileUploadTask(managerId, node, item, chunkPostRequest,
						uploadThumbnail, true);
				task.start();

				while (!manager.getControlPanel().getActionHandler().stopRequested && !lastChunk) {

					// The part list is cleared per chunk so a multipart body holds only this
					// chunk's fields and data.
					resetParts();

					// Milliseconds since the previous pass, covering the previous chunk's request;
					// the first pass uses 1, and 0 is raised to 1 so the rate below never divides
					// by zero.
					timeDelta = previousTimestamp >= 0 ? System
							.currentTimeMillis() - previousTimestamp : 1;

					if (timeDelta <= 0)
						timeDelta = 1;
					// calculate chunk size
					if (!retry
							&& manager
									.getParamLong("Upload.HttpUpload.ChunkedUpload.ChunkSize") < 0
							&& previousTimestamp > 0) {

						// Estimated bytes per second from the last chunk; the size grows only when
						// this exceeds both the measured bandwidth and the current size, and stops
						// at MaxChunkSize. With 50000 bytes sent in 300 ms, 50000/300 = 166 by
						// integer division, so 166000.
						long chunkSizeDelta = (chunkSize / timeDelta) * 1000;

						// chunk size is increased and it is more than last
						if ((chunkSizeDelta > manager.getProgressInfo().bandwidth)
								&& chunkSizeDelta > chunkSize)
							// if chunk size is less than overriden max size
							if (chunkSizeDelta < manager
									.getParamLong("Upload.HttpUpload.ChunkedUpload.MaxChunkSize"))
								chunkSize = (int) chunkSizeDelta;
							else
								chunkSize = (int) manager
										.getParamLong("Upload.HttpUpload.ChunkedUpload.MaxChunkSize");

					}

					// store prev timestamp
					previousTimestamp = System.currentTimeMillis();
					// The final chunk shrinks to what is left: file 120000, offset 100000, size
					// 50000 gives 20000 and ends the loop. An empty file sends one empty chunk.
					if (startPosition + chunkSize >= uploadFile.length()) {
						chunkSize = (int) (uploadFile.length() - startPosition);
						lastChunk = true;
					}
					if (is != null) {

						// On a retry the previous bytes are reused and the stream is not read
						// again.
						if (!retry) {

							chunk = readChunk(is, startPosition, chunkSize);
						}

						// With chunk MD5 on, the hash of this chunk's bytes, compressed if
						// compression is on, is stored on the item as a post field, which
						// buildParams then sends; the item must be an UploadItem.
						if (manager.getParamBool("Upload.HttpUpload.ChunkedUpload.MD5")) {
							((UploadItem) item)
									.addPostField(
											manager.getParam("Upload.HttpUpload.FieldName.ChunkMD5"),
											md5Hex(chunk));
						}

						// rebuild post params for every chunk for
						// checksum/content-range header
						ArrayList parms = buildParams(basePath, item, true, true,
								uploadThumbnail, startPosition);

						// Without multipart, parameters go in the query string and the body is the
						// raw chunk; with multipart both go into form parts.
						if (!manager
								.getParamBool("Upload.HttpUpload.ChunkedUpload.Multipart"))
							setQuery(chunkPostRequest, parms);
						else
							addFormFields(parms);

						FormBodyPart[] chunkParts = null;

						if (!manager
								.getParamBool("Upload.HttpUpload.ChunkedUpload.Multipart")) {
							ChunkedFileEntity chunkEntity = null;

							// The uncompressed chunk size is passed only when compression is
							// active; otherwise -1.
							chunkEntity = new ChunkedFileEntity(chunk, task,
									manager.getParamBool("Upload.Compress.Enabled")
											&& !compressLibMissing ? chunkSize
											: -1);

							// add chunk to post request
							chunkPostRequest.setEntity(chunkEntity);

						} else {
							chunkParts = new FormBodyPart[] { new FormBodyPart(
									AppUtils.replace(
											manager.getParam("Upload.HttpUpload.FieldName.FileBody"),
											"#COUNTER#", "0"),
									new ProgressByteArrayBody(
											chunk,
											task,
											manager.getParamBool("Upload.Compress.Enabled")
													&& !compressLibMissing ? chunkSize
													: -1,
											uploadThumbnail ? item
													.buildThumbnailFilename()
													: item.getDisplayName())) };

							bodyParts = appendParts(bodyParts, chunkParts);

							rebuildEntity();

							// add chunk to post request
							chunkPostRequest.setEntity(multipartEntity);
						}

					}

					response = new ServerResponse(managerId, httpClient.execute(
							target, chunkPostRequest, httpContext));

					// A reported error marks the task failed, sets item status 4, shows the
					// message, redraws the item and throws.
					if (!response.isOk() && response.getErrorMessage() != null) {
						task.onError();
						String errorMessage = response.getErrorMessage();
						item.setStatus(4);
						item.getPanel().showError(errorMessage);
						manager.redrawItemView(node);
						throw new Exception(errorMessage);
					}
					// A bad checksum rolls progress back by the chunk size and clears lastChunk so
					// the same bytes are sent again from the same offset.
					if (!response.isChecksumOk()) {

						lastChunk = false;
						retry = true;
						task.addProgress(-chunkSize);
					} else {

						startPosition += chunkSize;
						retry = false;
					}

					// force canceling upload
					if ((manager.getControlPanel().getActionHandler().stopRequested || lastChunk)
							&& task != null) {
						// Finishing the task ends its progress tracking when the last chunk is
						// confirmed or a stop is requested.
						task.finish(true);
						break;
					}

				}

				if (manager.getControlPanel().getActionHandler().stopRequested && task != null)
					task.finish(true);

			} catch (IOException e) {
				// Connection canceled
				if (manager.getControlPanel().getActionHandler().stopRequested) {
					// uploader stop requested
				} else {
					// Reached from an IOException only when no stop was requested; after a stop
					// the exception is dropped and the last response is returned.
					if (task != null)
						task.onError();
					String errorMessage = e.getMessage();
					item.setStatus(4);
					item.getPanel().showError(errorMessage);
					manager.redrawItemView(node);

					throw e;
				}
			} finally {

				// The file stream is closed on every exit from the loop, including throws.
				if (is != null)
					is.close();
			}

			return response;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Replaces the whole query of the request URI with the encoded parameters and drops any
	 * fragment. The request holds only path and query, so the URI stays relative to target.
	 * Nothing happens when the request or its URI is null.
	 */
	private void setQuery(HttpPost chunkPost, ArrayList chunkParams) {
		if (chunkPost == null || chunkPost.getURI() == null)
			return;
		URI uri = chunkPost.getURI();

		try {
			// reset query string
			chunkPost.setURI(URIUtils.createURI(uri.getScheme(), uri.getHost(),
					uri.getPort(), uri.getPath(), (URLEncodedUtils.format(
							chunkParams, "UTF-8")), null));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the "check" request and returns the offset the server already has. A size below zero
	 * or above the file length is taken as 0: a reported 30000 for a 100000-byte file resumes at
	 * 30000, and 150000 restarts at 0. A failure throws, with the server's message when one is
	 * given.
	 */
	private long sendChunkInit(String basePath, UploadListItem item,
			File uploadFile, boolean uploadThumbnail, FileTreeNode node) {
		try {
			response = null;

			URLEncoder.encode(basePath + uploadFile.getName(), "UTF-8");
			// Cleared so a multipart init body holds only the init fields.
			resetParts();

			StringBuffer post = new StringBuffer();
			post.append(url.getPath());
			post.append(url.getQuery() != null ? "?" + url.getQuery() : "");

			HttpPost chunkPost = new HttpPost(post.toString());
			ArrayList chunkParams = buildParams(basePath, item, false, true,
					uploadThumbnail, 0);
			if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Multipart"))
				setQuery(chunkPost, chunkParams);
			else {
				addFormFields(chunkParams);
				rebuildEntity();
				chunkPost.setEntity(multipartEntity);
			}

			chunkPost.addHeader(manager.getParam("Upload.HttpUpload.HeadersPrefix")
					+ manager
							.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					managerId);
			chunkPost.addHeader("Referer", manager.getDocumentBase().toString());

			applyCookiesTo(chunkPost);

			response = new ServerResponse(managerId, httpClient.execute(
					target, chunkPost, httpContext));

			long requestSize = 0;

			if (response.isOk()) {
				long responseSize = response.getSize();
				if (responseSize < 0 || responseSize > uploadFile.length())
					responseSize = 0;
				Logger.debug("Size from response: " + manager.progressInfo.uploadedSize);
				// A thumbnail's offset is added to the uploaded total and an original's offset
				// replaces it.
				if (uploadThumbnail)
					manager.progressInfo.uploadedSize += responseSize;
				else
					manager.progressInfo.uploadedSize = responseSize;
				// get request size and update progress
				if (responseSize != 0) {
					manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead() + responseSize);
				}

				// if content size from server is out of range we
				// reset this value
				if (manager.progressInfo.uploadedSize < 0
						|| manager.progressInfo.uploadedSize > manager.progressInfo.getTotalSize()) {
					// A total below zero or above the overall size is reset to 0.
					manager.progressInfo.uploadedSize = 0;
				}
				return responseSize;
			} else {
				requestSize = 0;
				if (response.getErrorMessage() != null) {
					Logger.debug("Error : " + response.getErrorMessage());
					String errorMessage = response.getErrorMessage();
					item.setStatus(4);
					item.getPanel().showError(errorMessage);
					manager.redrawItemView(node);
					throw new Exception(errorMessage);
				}

				throw new UploadAbortException("Server return "
						+ response.getStatusCode() + " status code");

			}
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * Sends a HEAD request when TestRequestMethod is "head" in any case, otherwise a POST, with
	 * the usual ID and Referer headers. A status of 400 or more throws UploadAbortException, and
	 * on success the response entity is consumed.
	 */
	protected void testRequest(URL url) {
		try {
			HttpRequestBase testPost = null;
			if (manager.getParam("Upload.HttpUpload.TestRequestMethod")
					.toLowerCase().equals("head")) {
				testPost = new HttpHead(url.getPath()
						+ (url.getQuery() != null ? "?" + url.getQuery() : ""));
			} else {
				testPost = new HttpPost(url.getPath()
						+ (url.getQuery() != null ? "?" + url.getQuery() : ""));
			}

			testPost.addHeader(manager.getParam("Upload.HttpUpload.HeadersPrefix")
					+ manager
							.getParam("Upload.HttpUpload.JavaPowUploadIDHeader"),
					managerId);
			testPost.addHeader("Referer", manager.getDocumentBase().toString());

			applyCookiesTo(testPost);

			response = new ServerResponse(managerId, httpClient.execute(target,
					testPost, httpContext));

			if (response.getStatusCode() >= 400) {
				throw new UploadAbortException("Server return "
						+ response.getStatusCode() + " status code");

			}
			response.consumeEntity();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The stored response wins; the given response is read only when nothing is stored yet.
	 */
	protected String getResponseBody(HttpResponse httpResponse) {
		if (response != null)
			return response.getBody();
		else if (httpResponse != null) {
			return new ServerResponse(managerId, httpResponse).getBody();
		}

		return null;
	}

	public String getReasonPhrase() {
		if (response != null)
			return response.getReasonPhrase();
		return null;
	}

	protected Object[] getItemsArray() {
		return getUploadTasks().toArray();
	}

	/**
	 * Collects the items behind ProgressFileBody parts through their FileUploadTask listeners;
	 * chunk parts use ProgressByteArrayBody and are not listed.
	 */
	protected ArrayList getUploadTasks() {
		ArrayList itemsList = new ArrayList();
		UploadListener listener = null;
		if (bodyParts != null) {
			for (int i = 0; i < bodyParts.length; i++) {
				if (bodyParts[i] != null
						&& bodyParts[i].getBody() instanceof ProgressFileBody) {

					listener = ((ProgressFileBody) bodyParts[i].getBody()).getListener();
					if (listener != null) {

						itemsList
								.add(((FileUploadTask) listener).getItem());
					}
				}
			}

			return itemsList;
		} else
			return itemsList;
	}

	/**
	 * Marks every file task in the current parts as failed. The parts are cleared only when the
	 * last response failed with an error message.
	 */
	protected void cancelTasks() {
		UploadListener listener = null;
		if (bodyParts != null) {
			for (int i = 0; i < bodyParts.length; i++) {
				if (bodyParts[i] != null
						&& bodyParts[i].getBody() instanceof ProgressFileBody) {

					listener = ((ProgressFileBody) bodyParts[i].getBody()).getListener();
					if (listener != null) {

						((FileUploadTask) listener).onError();
					}
				}
			}
		}

		if (response != null && !response.isOk()
				&& response.getErrorMessage() != null) {
			resetParts();
		}

	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so nothing checks it and the original throwable,
		// checked or not, leaves unchanged. The RuntimeException return type lets callers write
		// throw rethrow(t) so Java's flow analysis sees the branch end.
		throw (T) thrown;
	}

}
