/*
 * Parses a URL string into a java.net.URL while remembering an ftps scheme, which java.net.URL
 * does not know. It does this by rewriting the scheme to ftp and storing ftps as an override.
 * getProtocol reports the override first. The other getters read the wrapped URL and give -1 or
 * null when none was built.
 */
package com.seldator.JavaPowUpload;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/** Encapsulates a base <code>java.net.URL</code> and additionally remembers
 * the <i>ftps</i> protocol, which <code>java.net.URL</code> does not know.
 * 
 */
public final class FtpAwareUrl {
	private URL url;
	private String protocolOverride;

	/**
	 * <p>
	 * Wraps a object of the base <code>java.net.URL</code> class and provides
	 * support for the additional <i>ftps</i> protocol type.
	 * </p>
	 * Creates a <code>URL</code> object from the <code>String</code>
	 * representation, <code>spec</code>. No context is supplied in this
	 * constructor.
	 * 
	 * @param spec the <code>String</code> to parse as a <code>URL</code>.
	 * @param decode whether <code>spec</code> is URL-decoded first.
	 * 
	 * @exception MalformedURLException
	 *                if no protocol is specified, or an unknown protocol is
	 *                found.
	 */
	public FtpAwareUrl(String spec, boolean decode)
			throws MalformedURLException {
		protocolOverride = null;

		if ((spec.substring(0, 4)).equalsIgnoreCase("FTPS")) {
			protocolOverride = "ftps";
			spec = "FTP" + spec.substring(4);
		}
		try {
			if (decode) {
				// Decoding turns escapes such as %20 into characters before AppUtils.normalizeUrl
				// and parsing run. If UTF-8 is reported unsupported, the undecoded spec is parsed
				// instead.
				spec = URLDecoder.decode(spec, "UTF-8");
				spec = AppUtils.normalizeUrl(spec);
				url = new URL(spec);
			} else
				url = new URL(spec);
		} catch (UnsupportedEncodingException e) {
			url = new URL(spec);
		}

	}

	/**
	 * <p>
	 * Wraps a object of the base <code>java.net.URL</code> class and provides
	 * support for the additional <i>ftps</i> protocol type.
	 * 
	 * @param context URL used to resolve a relative <code>spec</code> when it is decoded.
	 * @param spec the <code>String</code> to parse as a <code>URL</code>.
	 * @param decode whether <code>spec</code> is URL-decoded first.
	 * 
	 * @exception MalformedURLException if no protocol is specified, or an
	 *                unknown protocol is found.
	 */
	public FtpAwareUrl(URL context, String spec, boolean decode)
			throws MalformedURLException {
		protocolOverride = null;

		if (spec.regionMatches(true, 0, "FTPS", 0, 4)) {
			protocolOverride = "ftps";
			spec = "FTP" + spec.substring(4);
		}
		try {
			// context resolves a relative spec only on the decoding path and in the fallback.
			// Without decoding, spec is parsed on its own and must be absolute.
			if (decode) {
				spec = AppUtils.normalizeUrl(URLDecoder.decode(spec,
						"UTF-8"));
				url = new URL(context, spec);
			} else
				url = new URL(spec);
		} catch (UnsupportedEncodingException e) {
			url = new URL(context, spec);
		}
	}

	public final URL getUrl() {
		return this.url;
	}

	/**
	 * An ftps override wins over the wrapped URL's own protocol, which would read ftp.
	 */
	public final String getProtocol() {
		String protocol = null;
		// override the built-in
		if (protocolOverride != null)
			protocol = protocolOverride;
		else if (url != null)
			protocol = url.getProtocol();
		return protocol;
	}

	public final int getPort() {
		if (url != null)
			return url.getPort();
		return -1;
	}

	public final String getPath() {
		if (url != null)
			return url.getPath();
		return null;
	}

	public final String getHost() {
		if (url != null)
			return url.getHost();
		return null;
	}

	public final String toString() {
		if (url != null)
			return url.toString();
		return null;
	}
}
