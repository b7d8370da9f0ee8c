/*
 * Turns a server address string into a java.net.URL, optionally decoding it and re-encoding its
 * path with AppUtils.encodePath. Since URL does not accept ftps, an FTPS prefix is rewritten to
 * FTP and remembered, so getProtocol still reports ftps.
 */
package com.seldator.JavaPowUpload;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * ServerUrl is a wrapper around URL which remembers the ftps protocol and can
 * decode the given URL and encode it again before it is used.
 * <p>
 * getPath() returns the path without the server name.
 */
public class ServerUrl {

	protected URL url;

	protected String protocol = null;

	public ServerUrl(String urlString, boolean convertPathToAscii)
			throws MalformedURLException {

		if (urlString.substring(0, 4).equalsIgnoreCase("FTPS")) {
			protocol = "ftps";
			urlString = "FTP" + urlString.substring(4);
		}

		try {
			Logger.debug("Before decode " + urlString);
			Logger.debug("After decode "
					+ URLDecoder.decode(urlString, "UTF-8"));
			Logger.debug("After encode "
					+ AppUtils.encodePath(URLDecoder.decode(
							urlString, "UTF-8")));
			// Decoding first turns escapes already present back into characters, and a plus sign
			// into a space, before encodePath runs.
			if (convertPathToAscii) {
				url = new URL(AppUtils.encodePath(URLDecoder
						.decode(urlString, "UTF-8")));
			} else {
				url = new URL(urlString);
			}

		} catch (UnsupportedEncodingException ex) {
			url = new URL(urlString);
		}
	}

	public ServerUrl(URL baseUrl, String urlString, boolean convertPathToAscii)
			throws MalformedURLException {

		boolean isFtp = false;
		// Any string starting with FTP, FTPS included, is parsed on its own, without baseUrl or
		// path conversion; other strings are resolved against baseUrl.
		if (urlString != null && urlString.length() > 0
				&& (urlString.regionMatches(true, 0, "FTP", 0, 3))) {
			convertPathToAscii = false;
			isFtp = true;
		}
		if (urlString != null && urlString.length() > 0
				&& urlString.regionMatches(true, 0, "FTPS", 0, 4)) {
			protocol = "ftps";
			urlString = "FTP" + urlString.substring(4);
		}
		try {
			if (isFtp)
				url = new URL(urlString);
			else if (convertPathToAscii) {
				url = new URL(baseUrl, AppUtils.encodePath(URLDecoder
						.decode(urlString, "UTF-8")));
			} else {
				url = new URL(baseUrl, urlString);
			}

		} catch (UnsupportedEncodingException ex) {
			url = new URL(baseUrl, urlString);
		}
	}

	public URL getUrl() {
		return url;
	}

	public String getProtocol() {
		if (protocol != null) {
			return protocol;
		}

		if (url != null) {
			return url.getProtocol();
		}
		return null;
	}

	public int getPort() {
		if (url != null) {
			return url.getPort();
		} else {
			return -1;
		}
	}

	public String getPath() {
		if (url != null) {
			if (!url.getPath().equals(url.getFile()))
				return url.getPath();
			else if (url.getPath().lastIndexOf("/") > 0)
				return url.getPath().substring(0,
						url.getPath().lastIndexOf("/"));
		}
		return null;
	}

	public String getHost() {
		if (url != null) {
			return url.getHost();
		} else {
			return null;
		}
	}

	public String toString() {
		if (url != null) {
			return url.toString();
		}
		return null;
	}
}
