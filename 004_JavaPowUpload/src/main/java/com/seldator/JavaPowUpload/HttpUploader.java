/*
 * Uploads local files over HTTP with Commons HttpClient, either as one multipart POST bundling
 * many files or as resumable raw-byte chunks, as the ChunkedUpload.Enabled setting chooses. In
 * multipart mode addFilePart and addEmptyFolder grow the shared parts array, upload sends it, and
 * releaseConnections frees the method and clears the parts. In chunked mode initChunkMethod must
 * create chunkMethod first, addFilePart fills formFields for one file, and upload asks the server
 * how many bytes it already holds and sends the rest. Both modes share one client whose cookie,
 * credentials and proxy are set up by the constructor.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartProgress;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

final public class HttpUploader
{
	
	/**
	 * Per-file name/value pairs for chunked mode; addFilePart replaces the list for each file and
	 * buildQueryParams appends it to every check and chunk query string. configureClient resets it
	 * to an empty list.
	 */
	private ArrayList<NameValuePair> formFields;
	
	/**
	 * Target of multipart and test requests; buildQueryParams and the chunk requests instead
	 * resolve the Upload.UploadUrl setting against codeBase, and only check this field for null.
	 */
	private URL uploadUrl;
	
	/**
	 * Fields must be assigned in this order because configureClient reads manager, sessionId and
	 * uploadUrl. When sending the browser cookie is enabled, the cookie is taken from fileMonitor
	 * if that is allowed and available, otherwise from a GET to Upload.UploadUrl; if neither
	 * yields a value, cookie stays null and addCookieHeader sends no Cookie header. Any failure,
	 * checked or not, is rethrown unchecked through sneakyThrow.
	 */
	public HttpUploader(final String sessionId, final URL uploadUrl)
	{
		httpClient = null;
		uploadMethod = null;
		chunkMethod = null;
		formFields = new ArrayList<NameValuePair>();
		emptyFolderCount = 0;
		try
		{
			this.sessionId = sessionId;
			this.manager = Manager.getInstance(sessionId);
			this.httpClient = new HttpClient();
			this.codeBase = this.manager.getCodeBase();
			this.uploadUrl = uploadUrl;
			this.configureClient();
			if (this.manager.getParamBool("Upload.HttpUpload.SendBrowserCookie"))
			{
				if (this.manager.getParamBool("Upload.HttpUpload.GetCookieUsingJS") && this.manager.fileMonitor != null
						&& (this.manager.fileMonitor.getCookie() != null))
					cookie = this.manager.fileMonitor.getCookie().trim();
				DebugLog.log((new StringBuilder("COOKIE using JavaScript: ")).append(cookie).toString());
				if ((cookie == null || cookie == "")
						|| (cookie != null && cookie.length() == 0))
				{
					// Reached when fileMonitor was not used or gave an empty value; the GET goes
					// to Upload.UploadUrl resolved against codeBase, so a relative setting such as
					// a bare path also works.
					cookie = this.fetchBrowserCookie(new URL(this.codeBase, this.manager.getParam("Upload.UploadUrl")));
					DebugLog.log((new StringBuilder("Try to get browser COOKIE using additional GET: "))
							.append(cookie).toString());
				}
			}
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Changing the target rebuilds the client settings, and configureClient also drops any pending
	 * uploadMethod, chunkMethod and formFields, so this belongs before files are added for a
	 * request, not between addFilePart and upload.
	 */
	protected final void setUploadUrl(final URL uploadUrl)
	{
		this.uploadUrl = uploadUrl;
		this.configureClient();
	}

	private void configureClient()
	{
		// Clearing both methods forces addFilePart or upload to build a new PostMethod with the
		// current uploadUrl; in chunked mode initChunkMethod must be called again afterwards,
		// since addFilePart uses chunkMethod without creating it.
		this.uploadMethod = null;
		this.chunkMethod = null;
		this.formFields = new ArrayList<NameValuePair>();
		// Buffer size and connection timeout come from settings as longs and are cast to int, so
		// values above Integer.MAX_VALUE wrap.
		this.httpClient.getHttpConnectionManager().getParams()
				.setSendBufferSize((int) this.manager.getParamLong("Common.BufferSize"));
		this.httpClient
				.getHttpConnectionManager()
				.getParams()
				.setConnectionTimeout(
						(int) this.manager.getParamLong("Upload.HttpUpload.ConnectionTimeOut"));
		// An AuthScope with null host, -1 port and null realm and scheme matches any server, so
		// these credentials are offered to every host the client contacts; a credential provider
		// built from sessionId and uploadUrl is registered next as well.
		final AuthScope authScope = new AuthScope(null, -1, null, null);
		this.httpClient.getState().setCredentials(
				authScope,
				(Credentials) HttpAuthCredentialsProvider.createCredentials(this.sessionId,
						false));
		this.httpClient.getParams().setParameter("http.authentication.credential-provider",
				new HttpAuthCredentialsProvider(this.sessionId, this.uploadUrl));
		// Compatibility cookie handling with a single Cookie header; upload later switches its own
		// method to RFC 2109 and sets the Cookie header by hand through addCookieHeader.
		this.httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
		this.httpClient.getParams().setParameter("http.protocol.single-cookie-header", true);
		this.httpClient.getParams().setParameter("http.useragent",
				this.manager.getParam("Upload.HttpUpload.UserAgent"));
		// Proxy settings apply only when one of the two proxy flags is enabled. A NO_PROXY result
		// returns early, leaving the host configuration and proxy credentials untouched; any error
		// while resolving the proxy is only logged and the client goes on without one.
		if (this.manager.getMessages().isEnabled("proxy.useproxy")
				|| this.manager.getMessages().isEnabled("proxy.usebrowser"))
		{
			try
			{
				final Proxy proxy = AppUtils.getProxy(sessionId, new URL(codeBase, manager.getParam("Upload.UploadUrl")));
				if (proxy == Proxy.NO_PROXY)
					return;
				// The cast assumes the proxy address is an InetSocketAddress; only host name and
				// port are copied into the client's host configuration, so the Proxy's type is not
				// carried over.
				httpClient.getHostConfiguration().setProxy(((InetSocketAddress) proxy.address()).getHostName(),
						((InetSocketAddress) proxy.address()).getPort());
				final AuthScope authScope1 = new AuthScope(null, -1, null, null);
				httpClient.getState().setProxyCredentials(
						authScope1,
						(Credentials) HttpAuthCredentialsProvider.createCredentials(sessionId, true));
			}
			catch (Exception exception)
			{
				DebugLog.log(exception.getMessage());
			}
		}
	}

	/**
	 * Sets, rather than adds, the Cookie header, so a method that already has one ends up with
	 * exactly the stored value; with no stored cookie the method is left unchanged and only a log
	 * line is written.
	 */
	private void addCookieHeader(final HttpMethod httpMethod)
	{
		if (cookie != null)
		{
			httpMethod.setRequestHeader("Cookie", cookie);
			DebugLog.log((new StringBuilder("Setting cookies ")).append(cookie).append(" for ")
					.append(httpMethod.toString()).toString());
		}
		else
			DebugLog.log("Setting cookie - cookie not aviable");
	}

	/**
	 * Opens a GET to url and returns the Cookie request property the connection holds after
	 * connecting, or null when proxies are disabled, when no such property exists, or on any
	 * exception, which is only logged. The proxy from AppUtils.getProxy is used unless it is
	 * NO_PROXY.
	 */
	private String fetchBrowserCookie(final URL url)
	{
		String cookie = null;
		try
		{
			// setFollowRedirects is static, so this turns on redirect following for every
			// HttpURLConnection in the JVM, not just this one.
			HttpURLConnection.setFollowRedirects(true);
			final Proxy proxy = AppUtils.getProxy(sessionId, url);
			final boolean proxyDisabled;
			if (proxyDisabled = AppUtils.isProxyDisabled())
				return null;
			final HttpURLConnection connection;
			if (!proxyDisabled && !proxy.equals(Proxy.NO_PROXY))
				connection = (HttpURLConnection) url.openConnection(proxy);
			else
				connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.connect();
			// Asking for the content length makes the connection send the request and read the
			// response headers before the request property is read; the value itself is ignored.
			connection.getContentLength();
			cookie = connection.getRequestProperty("Cookie");
			connection.disconnect();
		}
		catch (Exception exception)
		{
			DebugLog.log("exception while get browser cookies using additional get");
			DebugLog.log(exception.getMessage());
		}
		return cookie;
	}

	/**
	 * The chunked setting is read again here, so it must have the same value as during upload for
	 * the method that was actually used to be released. In multipart mode the part list and
	 * empty-folder counter are reset too, ready for the next batch; in chunked mode parts are
	 * kept.
	 */
	protected final void releaseConnections()
	{
		if (!this.manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
		{
			if (this.uploadMethod != null)
				this.uploadMethod.releaseConnection();
			this.clearParts();
		}
		else
		{
			if (this.chunkMethod != null)
				this.chunkMethod.releaseConnection();
		}
	}

	/**
	 * Resets to an empty array rather than null, and restarts empty-folder numbering so field
	 * names in the next request start again from #COUNTER# 0.
	 */
	protected final void clearParts()
	{
		this.parts = new Part[0];
		this.emptyFolderCount = 0;
	}

	/**
	 * Returns a new array with firstParts followed by secondParts, leaving both inputs untouched.
	 * A null secondParts returns firstParts itself, which may be null; a null firstParts counts as
	 * empty. For example two parts plus three give a five-element array with the second group at
	 * indexes 2 to 4.
	 */
	private static Part[] concatParts(Part firstParts[], final Part secondParts[])
	{
		if (secondParts != null)
		{
			if (firstParts == null)
				firstParts = new Part[0];
			final Part[] result = new Part[firstParts.length + secondParts.length];
			System.arraycopy(firstParts, 0, result, 0, firstParts.length);
			System.arraycopy(secondParts, 0, result, firstParts.length, secondParts.length);
			return result;
		}
		else
			return firstParts;
	}

	/**
	 * Reads Upload.HttpUpload.CustomHeaders as name=value entries separated by semicolons, e.g.
	 * "X-A=1;X-B=2" adds X-A: 1 and X-B: 2. Entries without '=' are skipped, and in "a=b=c" only b
	 * becomes the value. Headers are added, not set, so calling this twice on one method repeats
	 * them. The target is chunkMethod or uploadMethod by the chunked setting, and that method must
	 * already exist.
	 */
	private void addCustomHeaders()
	{
		final String customHeaders = this.manager.getParam("Upload.HttpUpload.CustomHeaders");
		final String headers[] = customHeaders.split(";");
		for (int i = 0; i < headers.length; i++)
		{
			final String header[] = headers[i].split("=");
			if (header.length > 1)
				if (this.manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
					this.chunkMethod.addRequestHeader(header[0], header[1]);
				else
					this.uploadMethod.addRequestHeader(header[0], header[1]);
		}

		// Form values come from fileMonitor as String arrays holding at least a name and a value;
		// shorter arrays are skipped. This step needs AddFormValuesToHeaders on and fileMonitor
		// present.
		if (this.manager.getParamBool("Upload.HttpUpload.AddFormValuesToHeaders")
				&& this.manager.fileMonitor != null)
		{
			final ArrayList formValues = this.manager.fileMonitor.getFormValues(manager
					.getParam("Upload.HttpUpload.FormName"));
			if (formValues != null)
				for (int j = 0; j < formValues.size(); j++)
				{
					final String header[] = (String[]) formValues.get(j);
					if (header.length > 1)
						if (this.manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
							this.chunkMethod.addRequestHeader(header[0], header[1]);
						else
							this.uploadMethod.addRequestHeader(header[0], header[1]);
				}
		}
	}

	/**
	 * Appends a UTF-8 StringPart to parts for each custom post field and form value and, when
	 * pairs is non-null, a matching NameValuePair to pairs. Multipart upload passes null, so only
	 * parts grow; chunked addFilePart passes formFields, which later travel as query parameters.
	 * Parsing follows the same name=value;name=value rule as addCustomHeaders.
	 */
	private void addCustomPostFields(final ArrayList pairs)
	{
		final String customPostFields = this.manager.getParam("Upload.HttpUpload.CustomPostFields");
		final String postFields[] = customPostFields.split(";");
		for (int i = 0; i < postFields.length; i++)
		{
			Part newParts[] = null;
			final String postField[] = postFields[i].split("=");
			if (postField.length > 1)
			{
				newParts = (new Part[] { new StringPart(postField[0], postField[1], "UTF-8") });
				if (pairs != null)
					pairs.add(new NameValuePair(postField[0], postField[1]));
			}
			if (newParts != null)
				this.parts = concatParts(this.parts, newParts);
		}

		// Form values are always included in chunked mode, but in multipart mode only when
		// AddFormValuesToPostFields is enabled; either way fileMonitor must be present.
		if (this.manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled")
				|| this.manager.getParamBool("Upload.HttpUpload.AddFormValuesToPostFields"))
			if (this.manager.fileMonitor != null)
			{
				final ArrayList formValues = this.manager.fileMonitor.getFormValues(manager
						.getParam("Upload.HttpUpload.FormName"));
				DebugLog.log((new StringBuilder("Form values: ")).append(formValues).toString());
				if (formValues != null)
				{
					for (int j = 0; j < formValues.size(); j++)
					{
						Part newParts[] = null;
						final String postField[] = (String[]) formValues.get(j);
						if (postField.length > 1)
						{
							newParts = (new Part[] { new StringPart(postField[0], postField[1], "UTF-8") });
							if (pairs != null)
								pairs.add(new NameValuePair(postField[0], postField[1]));
						}
						if (newParts != null)
							this.parts = concatParts(this.parts, newParts);
					}

				}
			}
	}

	/**
	 * Creates the chunk POST against Upload.UploadUrl resolved against codeBase; a malformed URL
	 * is rethrown unchecked. It must run before addFilePart and upload in chunked mode, since both
	 * use chunkMethod directly and headers that addFilePart adds accumulate on whichever instance
	 * is current.
	 */
	protected final void initChunkMethod(final UploadListItem item)
	{
		AppUtils.urlEncode(item.getFilename());
		final String uploadUrl = this.manager.getParam("Upload.UploadUrl");
		try
		{
			this.chunkMethod = new PostMethod((new URL(this.codeBase, uploadUrl)).toString());
		}
		catch (MalformedURLException e) { throw sneakyThrow(e); }
	}

	/**
	 * Builds the query for a chunked check or chunk request: action is upload or check, totalSize
	 * and fileName describe either the file or its thumbnail, fid carries sessionId, and offset is
	 * added only for uploads. formFields follow, then every name=value pair found in the query of
	 * the Upload.UploadUrl setting, so the server also sees the upload URL's own parameters.
	 */
	private NameValuePair[] buildQueryParams(final String path, final UploadListItem item, final boolean upload,
			final boolean chunkedRequest, final boolean thumbnail, final long offset)
	{
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("action", (upload ? "upload" : "check")));
		if (!thumbnail)
			params.add(new NameValuePair("totalSize", String.valueOf(item.getFileLength())));
		else
			params.add(new NameValuePair("totalSize", String.valueOf(item.getThumbnailLength())));
		if (!thumbnail)
			params.add(new NameValuePair("fileName", AppUtils.urlEncode((new StringBuilder(String
					.valueOf(path))).append(item.getFilename()).toString())));
		else
			params.add(new NameValuePair("fileName", AppUtils.urlEncode((new StringBuilder(String
					.valueOf(path))).append(item.buildThumbnailName()).toString())));
		params.add(new NameValuePair("fid", sessionId));
		if (upload)
			params.add(new NameValuePair("offset", String.valueOf(offset)));
		if (this.formFields != null)
			params.addAll(this.formFields);
		// The query is parsed from the Upload.UploadUrl setting, not from the uploadUrl field,
		// which only gates this step; a malformed URL prints a stack trace and those pairs are
		// left out.
		if (this.uploadUrl != null)
			try
			{
				final URL url = new URL(codeBase, manager.getParam("Upload.UploadUrl"));
				if (url.getQuery() != null)
				{
					DebugLog.log((new StringBuilder("query string: ")).append(url.getQuery()).toString());
					final String queryNvp[] = url.getQuery().split("&");
					for (int i = 0; i < queryNvp.length; i++)
					{
						// Pairs are split on '=' without decoding: "a=1" adds a=1, "flag" has no
						// '=' and is skipped, and "b=" splits into one element and is skipped too.
						if (queryNvp[i].indexOf("=") < 0)
							continue;
						final String nvp[] = queryNvp[i].split("=");
						if (nvp.length > 1)
							params.add(new NameValuePair(nvp[0], nvp[1]));
					}

				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		return params.<NameValuePair> toArray(new NameValuePair[params.size()]);
	}

	/**
	 * Adds one file to the pending request and returns counter, advanced by one when the file was
	 * taken. In multipart mode the file, its optional thumbnail and metadata fields become parts
	 * named from #COUNTER# templates, provided the size limit allows. In chunked mode nothing is
	 * added to parts for the file itself; its metadata goes into formFields for the query strings
	 * built later, and counter always advances.
	 */
	protected final long addFilePart(final String realPath, final UploadListItem uploadListItem,
			final CheckTreeNode treeNode, long sizeSum, long counter)
	{
		File xfile = new File(uploadListItem.getFilePath().toString());
		String fileName = uploadListItem.getFilePath().toString();
		// Outside Windows backslashes in the sent name are encoded as %5C, so a path string
		// /tmp/a\b.txt goes out as /tmp/a%5Cb.txt; the name sent is the full path string of the
		// item.
		if (!AppUtils.isWindows())
			fileName = fileName.replace("\\", "%5C");
		File thumbFile = null;
		if (uploadListItem.getThumbnailPath() != null)
			thumbFile = new File(uploadListItem.getThumbnailPath());
		String md5 = "";
		String thumbMd5 = "";
		// Digests are computed only when the setting text equals "true" ignoring case; otherwise
		// md5 and thumbMd5 stay empty strings.
		if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true"))
		{
			md5 = uploadListItem.calculateMd5();
			thumbMd5 = uploadListItem.calculateThumbnailMd5();
		}
		// The modification time is formatted in the default locale's date-time style, so the text
		// the server receives depends on the client locale.
		final String modified = DateFormat.getDateTimeInstance()
				.format(new Date(xfile.lastModified()));
		final int index = uploadListItem.getIndex();
		int cx = 0;
		int cy = 0;
		int cw = 0;
		int ch = 0;
		// Crop values are scaled by getScale and truncated toward zero, e.g. x 10 at scale 1.5
		// gives 15 and width 33 at 1.5 gives 49; without a cell or crop bounds all four stay 0.
		if (uploadListItem.cell != null && uploadListItem.cropBounds != null)
		{
			cx = (int) (uploadListItem.cropBounds.x * uploadListItem.getScale());
			cy = (int) (uploadListItem.cropBounds.y * uploadListItem.getScale());
			cw = (int) (uploadListItem.cropBounds.width * uploadListItem.getScale());
			ch = (int) (uploadListItem.cropBounds.height * uploadListItem.getScale());
		}
		Part newParts[] = new Part[0];
		if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
		{
			// uploadMethod is created lazily by the first file of a batch, with the session ID
			// header and Referer, and the FileUploadTask trackers built below are handed this same
			// method.
			if (uploadMethod == null)
			{
				uploadMethod = new PostMethod(uploadUrl.toString());
				uploadMethod.addRequestHeader((new StringBuilder(String.valueOf(
						manager.getParam("Upload.HttpUpload.HeadersPrefix")).toString()))
						.append(manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader")).toString(),
						sessionId);
				uploadMethod.addRequestHeader("Referer", manager.getDocumentBase().toString());
			}
			if (parts == null)
				parts = new Part[0];
			// A file is taken while the running total stays strictly below the limit, or whenever
			// the limit is 0 or negative. With a 10 MB limit and 8 MB queued, a 2 MB file is
			// refused since 10 is not below 10, yet it is not marked failed because it fits on its
			// own; counter then comes back unchanged.
			if (sizeSum + xfile.length() < manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest")
					|| manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") <= 0)
			{
				// With thumbnail upload on and a thumbnail present, either both files go out
				// (UploadOriginalFile) or only the thumbnail; in the thumbnail-only case the
				// original's MD5 and info fields are still sent alongside.
				if (manager.getParamBool("Upload.Thumbnails.Upload")
						&& uploadListItem.getThumbnailPath() != null)
				{
					if (manager.getParamBool("Upload.Thumbnails.UploadOriginalFile")
							&& uploadListItem.getThumbnailPath() != null)
					{
						// Both FileParts share the counter, and their trackers differ only in the
						// thumbnail flag, so progress for the original and for the thumbnail can
						// be told apart.
						newParts = (new Part[] {
								new FilePart(AppUtils.replacePlaceholder(manager
										.getParam("Upload.HttpUpload.FieldName.FileBody"), "#COUNTER#",
										String.valueOf(counter)), fileName, xfile, new FileUploadTask(sessionId,
										treeNode, uploadMethod, false)),
								new FilePart(AppUtils.replacePlaceholder(manager
										.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"), "#COUNTER#",
										String.valueOf(counter)), uploadListItem.buildThumbnailName(), thumbFile,
										new FileUploadTask(sessionId, treeNode, uploadMethod, true)) });
						if (manager.getParamBool("Upload.HttpUpload.SendFileMD5"))
							newParts = concatParts(
									newParts,
									(new Part[] {
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileMD5"),
													"#COUNTER#", String.valueOf(counter)), md5, "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
													"#COUNTER#", String.valueOf(counter)), thumbMd5, "UTF-8") }));
						// thumbFile.length() is read here, and File.length returns 0 for a missing
						// file rather than failing.
						if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields"))
							newParts = concatParts(
									newParts,
									(new Part[] {
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
													.append(uploadListItem.toString()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
													"#COUNTER#", String.valueOf(counter)), xfile.getAbsolutePath(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(xfile.length()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
													"#COUNTER#", String.valueOf(counter)), modified, "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(index), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getRowDescription()),
													"UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
													.append(uploadListItem.buildThumbnailName()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(xfile.getParent())))
													.append(File.separatorChar).append(uploadListItem.buildThumbnailName()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(thumbFile.length()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(index), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getAngle()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cx), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cy), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cw), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(ch), "UTF-8") }));
					}
					else
					if (uploadListItem.getThumbnailPath() != null)
					{
						// Only the thumbnail body is sent in this branch; xfile is not attached,
						// though its metadata fields follow below.
						newParts = (new Part[] { new FilePart(AppUtils.replacePlaceholder(manager
								.getParam("Upload.HttpUpload.FieldName.ThumbnailBody"), "#COUNTER#", String
								.valueOf(counter)), uploadListItem.buildThumbnailName(), thumbFile,
								new FileUploadTask(sessionId, treeNode, uploadMethod, true)) });
						if (manager.getParamBool("Upload.HttpUpload.SendFileMD5"))
							newParts = concatParts(
									newParts,
									(new Part[] {
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileMD5"),
													"#COUNTER#", String.valueOf(counter)), md5, "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"),
													"#COUNTER#", String.valueOf(counter)), thumbMd5, "UTF-8") }));
						if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields"))
							newParts = concatParts(
									newParts,
									(new Part[] {
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
													.append(uploadListItem.toString()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
													"#COUNTER#", String.valueOf(counter)), xfile.getAbsolutePath(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(xfile.length()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
													"#COUNTER#", String.valueOf(counter)), modified, "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(index), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getRowDescription()),
													"UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
													.append(uploadListItem.buildThumbnailName()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"),
													"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(xfile.getParent())))
													.append(File.separatorChar).append(uploadListItem.buildThumbnailName()).toString(), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(thumbFile.length()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(index), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getAngle()), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cx), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cy), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(cw), "UTF-8"),
											new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
													"#COUNTER#", String.valueOf(counter)), String.valueOf(ch), "UTF-8") }));
					}
				}
				else
				{
					// Plain case: thumbnail upload is off or there is no thumbnail path. Rotate
					// and crop fields are still sent, with zeros when there is no crop.
					newParts = (new Part[] { new FilePart(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.FileBody"), "#COUNTER#", String
							.valueOf(counter)), fileName, xfile, new FileUploadTask(sessionId, treeNode, uploadMethod,
							false)) });
					if (manager.getParamBool("Upload.HttpUpload.SendFileMD5"))
						newParts = concatParts(
								newParts,
								(new Part[] { new StringPart(AppUtils.replacePlaceholder(manager
										.getParam("Upload.HttpUpload.FieldName.FileMD5"), "#COUNTER#",
										String.valueOf(counter)), md5, "UTF-8") }));
					if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields"))
						newParts = concatParts(
								newParts,
								(new Part[] {
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
												"#COUNTER#", String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
												.append(uploadListItem.toString()).toString(), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
												"#COUNTER#", String.valueOf(counter)), xfile.getAbsolutePath(), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(xfile.length()), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
												"#COUNTER#", String.valueOf(counter)), modified, "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(index), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getRowDescription()),
												"UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem.getAngle()), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(cx), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(cy), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(cw), "UTF-8"),
										new StringPart(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"),
												"#COUNTER#", String.valueOf(counter)), String.valueOf(ch), "UTF-8") }));
				}
				// buildCustomParts returns null when there are no extras, which concatParts treats
				// as nothing to add. counter advances only on this accepted path.
				newParts = concatParts(newParts, buildCustomParts(uploadListItem, counter));
				counter++;
			}
			else
			if (manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest") > 0
					&& xfile.length() > manager.getParamLong("Upload.HttpUpload.MaxFilesSizePerRequest"))
			{
				uploadListItem.setStatus(4);
				uploadListItem.getRow().setMessage(
						manager.getParam("ErrorMessage.FileSizeMoreThanAllowedRequestSize"));
				try
				{
					manager.getListArea().getModel().nodeChanged(treeNode);
				}
				catch (Exception exception)
				{
				}
			}
			// newParts is an empty array, not null, for a refused file, so this concat then adds
			// nothing.
			if (newParts != null)
				parts = concatParts(parts, newParts);
		}
		else
		{
			// Headers are added to the current chunkMethod on every call, so a fresh method from
			// initChunkMethod is what keeps the ID and Referer headers from repeating across
			// files.
			chunkMethod.addRequestHeader((new StringBuilder(String.valueOf(manager
					.getParam("Upload.HttpUpload.HeadersPrefix")).toString())).append(
					manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader")).toString(),
					String.valueOf(sessionId));
			chunkMethod.addRequestHeader("Referer", manager.getDocumentBase().toString());
			// formFields is rebuilt per file, so only the latest file's metadata is sent with the
			// next check and chunk requests.
			formFields = new ArrayList<NameValuePair>();
			if (manager.getParamBool("Upload.HttpUpload.SendFileInfoFields"))
			{
				// The FilePath, RealFilePath and FileSize names, and both MD5 names, have
				// #COUNTER# removed, while the other names carry the counter; with counter 3 a
				// template "f_#COUNTER#" gives "f_" for the first group and "f_3" for the rest.
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
						"#COUNTER#", ""), (new StringBuilder(String.valueOf(realPath)))
						.append(uploadListItem.toString()).toString()));
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.RealFilePath"),
						"#COUNTER#", ""), xfile.getAbsolutePath()));
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileSize"),
						"#COUNTER#", ""), String.valueOf(xfile.length())));
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileLastModified"),
						"#COUNTER#", String.valueOf(counter)), modified));
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileIndex"),
						"#COUNTER#", String.valueOf(counter)), String.valueOf(index)));
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileDescription"),
						"#COUNTER#", String.valueOf(counter)), String.valueOf(uploadListItem
						.getRowDescription())));
				// Thumbnail fields are added whenever the item has a thumbnail path, whether or
				// not thumbnail upload is enabled.
				if (uploadListItem.getThumbnailPath() != null)
				{
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFilePath"), "#COUNTER#",
							String.valueOf(counter)), (new StringBuilder(String.valueOf(realPath)))
							.append(uploadListItem.buildThumbnailName()).toString()));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailRealFilePath"), "#COUNTER#",
							String.valueOf(counter)), (new StringBuilder(String.valueOf(xfile.getParent())))
							.append(File.separatorChar).append(uploadListItem.buildThumbnailName())
							.toString()));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFileSize"), "#COUNTER#",
							String.valueOf(counter)), String.valueOf(thumbFile.length())));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailFileIndex"), "#COUNTER#",
							String.valueOf(counter)), String.valueOf(index)));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailRotateAngle"), "#COUNTER#",
							String.valueOf(counter)), String.valueOf(uploadListItem.getAngle())));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropX"), "#COUNTER#", String
							.valueOf(counter)), String.valueOf(cx)));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropY"), "#COUNTER#", String
							.valueOf(counter)), String.valueOf(cy)));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropWidth"), "#COUNTER#",
							String.valueOf(counter)), String.valueOf(cw)));
					formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
							.getParam("Upload.HttpUpload.FieldName.ThumbnailCropHeight"), "#COUNTER#",
							String.valueOf(counter)), String.valueOf(ch)));
					if (manager.getParamBool("Upload.HttpUpload.SendFileMD5"))
						formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
								.getParam("Upload.HttpUpload.FieldName.ThumbnailFileMD5"), "#COUNTER#",
								""), thumbMd5));
				}
			}
			// The file MD5 field depends only on the digest setting, not on SendFileInfoFields,
			// unlike the thumbnail MD5 above.
			if (manager.getParam("Upload.HttpUpload.SendFileMD5").equalsIgnoreCase("true"))
				formFields.add(new NameValuePair(AppUtils.replacePlaceholder(manager
						.getParam("Upload.HttpUpload.FieldName.FileMD5"), "#COUNTER#", ""), md5));
			// Custom post fields and form values go both into formFields and into parts.
			addCustomPostFields(formFields);
			counter++;
		}
		return counter;
	}

	/**
	 * Turns an UploadItem's extras map into one StringPart per entry, in the map's iteration
	 * order, naming each from FileCustomPostField with #COUNTER# and #FIELDNAME# replaced; e.g.
	 * template "x#COUNTER#_#FIELDNAME#", counter 2 and key "tag" give "x2_tag". Returns null for
	 * other item types or an empty map. These parts use StringPart's default charset rather than
	 * the UTF-8 given elsewhere.
	 */
	private Part[] buildCustomParts(final UploadListItem uploadListItem, final long counter)
	{
		if (uploadListItem instanceof UploadItem)
		{
			final UploadItem item = (UploadItem) uploadListItem;
			if (item.extras.size() > 0)
			{
				final Iterator keys = item.extras.keySet().iterator();
				final Part parts[] = new Part[item.extras.size()];
				int i = 0;
				while (keys.hasNext())
				{
					final String key = (String) keys.next();
					final String value = (String) item.extras.get(key);
					String partName;
					partName = AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FileCustomPostField"), "#COUNTER#",
							String.valueOf(counter));
					partName = AppUtils.replacePlaceholder(partName, "#FIELDNAME#", key);
					final StringPart part = new StringPart(partName, value);
					parts[i++] = part;
				}
				return parts;
			}
		}
		return null;
	}

	/**
	 * Adds one StringPart whose value is path, named from the EmptyFolder template with the
	 * running emptyFolderCount, so folders added to one request are numbered 0, 1, 2 and so on
	 * until clearParts resets the count.
	 */
	protected final void addEmptyFolder(final String path)
	{
		Part newParts[] = new Part[0];
		newParts = (new Part[] {
			new StringPart(AppUtils.replacePlaceholder(manager
					.getParam("Upload.HttpUpload.FieldName.EmptyFolder"), "#COUNTER#", String
					.valueOf(emptyFolderCount)), String.valueOf(path))
		});
		parts = concatParts(parts, newParts);
		emptyFolderCount++;
	}

	/**
	 * Sends what addFilePart and addEmptyFolder queued and returns the HTTP status. path is used
	 * only in chunked mode, as the folder prefix for file names. In chunked mode the result is 0
	 * when nothing is sent, which happens with thumbnail upload on, UploadOriginalFile off and no
	 * thumbnail path.
	 */
	protected final int upload(final String path, final boolean onlyCheckConnection,
			final UploadListItem uploadListItem, final CheckTreeNode treeNode)
	{
		int statusCode = 0;
		// Event 24 carries the files of the queued FileParts as collected by collectFileProgress;
		// in chunked mode parts may hold only string fields, so the array can be empty.
		manager.getEvents().dispatchEvent(24, new Object[] { collectFileProgress().toArray() });
		if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
		{
			// Progress bytes start from zero for each multipart request.
			manager.progressInfo.bytesUploaded = 0L;
			if (manager.getParamBool("Upload.HttpUpload.SendTestRequest"))
				sendTestRequest(uploadUrl);
			if (uploadMethod == null)
			{
				uploadMethod = new PostMethod(uploadUrl.toString());
				uploadMethod.addRequestHeader((new StringBuilder(String.valueOf(
						manager.getParam("Upload.HttpUpload.HeadersPrefix")).toString()))
						.append(manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader")).toString(),
						sessionId);
				uploadMethod.addRequestHeader("Referer", manager.getDocumentBase().toString());
			}
			// Custom fields and form values are appended to parts right before sending, so they
			// follow the file parts in the body; releaseConnections clears them along with parts,
			// so they are not repeated on the next batch.
			addCustomPostFields(null);
			addCustomHeaders();
			final HttpMethodParams methodParams = uploadMethod.getParams();
			// The retry handler receives the same parts array the multipart entity is built from.
			methodParams.setParameter("http.method.retry-handler", new RetryHandler(sessionId, parts));
			uploadMethod.setRequestEntity(new MultipartRequestEntity(parts, methodParams));
			// Preemptive authentication is enabled only for the basic scheme, and once set on the
			// client it stays on for all later requests.
			if (HttpAuthCredentialsProvider.getServerAuthScheme().equals("basic"))
				httpClient.getParams().setAuthenticationPreemptive(true);
			final AuthScope authScope = new AuthScope(null, -1, null, null);
			httpClient.getState().setCredentials(authScope,
					(Credentials) HttpAuthCredentialsProvider.createCredentials(sessionId, false));
			if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader"))
				uploadMethod.getParams().setBooleanParameter("http.protocol.expect-continue", true);
			// The method-level RFC 2109 policy overrides the client's compatibility policy for
			// this request, and addCookieHeader then sets the stored Cookie header directly.
			uploadMethod.getParams().setCookiePolicy("rfc2109");
			addCookieHeader(uploadMethod);
			try
			{
				statusCode = httpClient.executeMethod(uploadMethod);
			}
			catch (Exception e) { throw sneakyThrow(e); }
		}
		else
		{
			final File file = new File(uploadListItem.getFilePath().toString());
			addCustomHeaders();
			// The original file is sent unless thumbnail upload is on without UploadOriginalFile;
			// the condition reduces to !Upload || UploadOriginalFile. When both files are sent,
			// the returned status is the thumbnail's.
			if (!manager.getParamBool("Upload.Thumbnails.Upload")
					|| manager.getParamBool("Upload.Thumbnails.Upload")
					&& manager.getParamBool("Upload.Thumbnails.UploadOriginalFile"))
			{
				// A stop before the first chunk leaves no response.
				XmlResponse chunkResponse = uploadChunked(path, uploadListItem, file, false, treeNode);
				statusCode = chunkResponse != null ? chunkResponse.getStatus() : 0;
			}
			// The thumbnail goes after the original, which is why uploadChunked adds its
			// server-reported bytes to the progress total instead of replacing it.
			if (manager.getParamBool("Upload.Thumbnails.Upload") && uploadListItem.getThumbnailPath() != null)
			{
				final File thumbnailFile = new File(uploadListItem.getThumbnailPath());
				XmlResponse chunkResponse = uploadChunked(path, uploadListItem, thumbnailFile, true, treeNode);
				statusCode = chunkResponse != null ? chunkResponse.getStatus() : 0;
			}
		}
		return statusCode;
	}

	/**
	 * A check request (action=check, no offset) first asks how many bytes the server already
	 * holds; a 200 with an OK XML reply gives the resume offset. The file is then read from that
	 * offset and posted in chunks with action=upload and the current offset, all tracked by one
	 * FileUploadTask. Returns the XmlResponse of the last chunk. A non-200 check, an error message
	 * in any XML reply, or any I/O failure is rethrown unchecked.
	 */
	private XmlResponse uploadChunked(final String realPath, final UploadListItem uploadListItem,
			final File file, final boolean uploadThumbnail, final CheckTreeNode treeNode)
	{
		FileInputStream fileInputStream = null;
		try
		{
			lastResponse = null;
			// Chunk size comes from settings, falling back to 50000 bytes when it is 0 or
			// negative; a negative setting also turns on the adaptive sizing inside the loop.
			int chunkSize = (int) manager.getParamLong("Upload.HttpUpload.ChunkedUpload.ChunkSize");
			final int defaultChunkSize = 50000;
			if (chunkSize <= 0)
				chunkSize = defaultChunkSize;
			final String encodedFilename = AppUtils.urlEncode((new StringBuilder(String.valueOf(realPath)))
					.append(file.getName()).toString());
			final String uploadUrl = manager.getParam("Upload.UploadUrl");
			final PostMethod checkMethod = new PostMethod((new URL(codeBase, uploadUrl)).toString());
			checkMethod.setQueryString(buildQueryParams(realPath, uploadListItem, false, true, uploadThumbnail, 0L));
			checkMethod.addRequestHeader((new StringBuilder(String.valueOf(
					manager.getParam("Upload.HttpUpload.HeadersPrefix")).toString()))
					.append(manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader")).toString(), sessionId);
			checkMethod.addRequestHeader("Referer", manager.getDocumentBase().toString());
			// Besides the ID and Referer headers, the check carries a header named from the prefix
			// plus the FilePath field name with #COUNTER# removed, valued with the URL-encoded
			// realPath followed by encodedFilename.
			checkMethod.addRequestHeader((new StringBuilder(String.valueOf(
					manager.getParam("Upload.HttpUpload.HeadersPrefix")).toString()))
					.append(
							AppUtils.replacePlaceholder(manager.getParam("Upload.HttpUpload.FieldName.FilePath"),
									"#COUNTER#", "")).toString(), (new StringBuilder(String.valueOf(AppUtils
					.urlEncode(realPath)))).append(encodedFilename).toString());
			addCookieHeader(checkMethod);
			checkMethod.setDoAuthentication(true);
			int statusCode = 0;
			statusCode = httpClient.executeMethod(checkMethod);
			String responseText = "";
			responseText = readResponseBody(checkMethod);
			// Only status 200 proceeds; any other status throws with the response body as its
			// message.
			if (statusCode == 200)
			{
				checkMethod.getResponseContentLength();
				long bytesUploadedAsServerResponded = 0L;
				XmlResponse responseXml = new XmlResponse(responseText, statusCode);
				// If the reply is not OK and carries no error message, the offset stays 0 and the
				// whole file is sent from the start.
				if (responseXml.isOk())
				{
					bytesUploadedAsServerResponded = responseXml.getSize();
					if (bytesUploadedAsServerResponded < 0 || bytesUploadedAsServerResponded > file.length())
						bytesUploadedAsServerResponded = 0;
					DebugLog.log((new StringBuilder("Size from response: ")).append(
							manager.progressInfo.bytesUploaded).toString());
				}
				else if (responseXml.getErrorMessage() != null)
				{
					DebugLog.log((new StringBuilder("Error : ")).append(responseXml.getErrorMessage()).toString());
					throw new Exception(responseXml.getErrorMessage());
				}
				// A thumbnail's bytes add to those of the original; for the original the count
				// replaces whatever was there. A result below 0 or above totalBytes is reset to 0
				// just after.
				if (uploadThumbnail)
					manager.progressInfo.bytesUploaded += bytesUploadedAsServerResponded;
				else
					manager.progressInfo.bytesUploaded = bytesUploadedAsServerResponded;
				if (bytesUploadedAsServerResponded != 0)
					manager.progressInfo.setBytesRead(manager.progressInfo.getBytesRead()
							+ bytesUploadedAsServerResponded);
				if (manager.progressInfo.bytesUploaded < 0
						|| manager.progressInfo.bytesUploaded > manager.progressInfo.totalBytes)
					manager.progressInfo.bytesUploaded = 0;
				// The check's connection is released before chunking so the shared client can
				// reuse it.
				checkMethod.releaseConnection();
				long currentOffset = bytesUploadedAsServerResponded;
				final AuthScope authScope = new AuthScope(null, -1, null, null);
				httpClient.getState().setCredentials(authScope,
						(Credentials) HttpAuthCredentialsProvider.createCredentials(sessionId, false));
				if (manager.getParamBool("Upload.HttpUpload.ExpectContinueHeader"))
					chunkMethod.getParams().setBooleanParameter("http.protocol.expect-continue", true);
				addCookieHeader(chunkMethod);
				fileInputStream = new FileInputStream(file);
				// Skipping to the server's offset resumes an interrupted upload; e.g. with 120000
				// bytes already held, reading starts at byte 120000 and the first chunk carries
				// offset=120000.
				if (currentOffset != 0)
					fileInputStream.skip(currentOffset);
				boolean lastChunkSent = false;
				final long maxChunkSize = manager.getParamLong("Upload.HttpUpload.ChunkedUpload.MaxChunkSize");
				long lastChunkDate = -1L;
				final FileUploadTask task = new FileUploadTask(sessionId, treeNode, chunkMethod, uploadThumbnail, true);
				// Ends through the break after the last chunk, or when the stop flag is set.
				while (!manager.getControlPanel().getState().stopped && !lastChunkSent)
				{
					// Adaptive sizing runs only when the ChunkSize setting is negative and a
					// previous chunk was timed. The new size is the last chunk's bytes-per-second
					// rate in long arithmetic: 50000 bytes in 200 ms gives 50000/200*1000 =
					// 250000. It is taken only if it beats both lastSpeed and the current size,
					// capped at MaxChunkSize, so a slower chunk never shrinks the size.
					if (manager.getParamLong("Upload.HttpUpload.ChunkedUpload.ChunkSize") < 0
							&& lastChunkDate > 0)
					{
						long timeForLastChunk = System.currentTimeMillis() - lastChunkDate;
						long newChunkSize = 0L;
						if (timeForLastChunk > 0)
							newChunkSize = chunkSize / timeForLastChunk * 1000;
						if (newChunkSize > manager.getProgressInfo().lastSpeed && newChunkSize > chunkSize)
						{
							if (newChunkSize < maxChunkSize)
								chunkSize = (int) newChunkSize;
							else
								chunkSize = (int) maxChunkSize;
						}
					}
					lastChunkDate = System.currentTimeMillis();
					// The final chunk is cut to the bytes left: a 120000-byte file with 50000-byte
					// chunks from offset 0 sends 50000, 50000, then 20000 and sets lastChunkSent.
					// A file of exactly 100000 bytes ends at the second chunk because the test
					// uses >=.
					if (currentOffset + chunkSize >= file.length())
					{
						chunkSize = (int) (file.length() - currentOffset);
						lastChunkSent = true;
					}
					// Content-Length is set by hand to the chunk length, and the query is rebuilt
					// for every chunk so offset tracks the position being sent.
					chunkMethod.setRequestHeader("Content-Length", String.valueOf(chunkSize));
					chunkMethod
							.setQueryString(buildQueryParams(realPath, uploadListItem, true, true, uploadThumbnail, currentOffset));
					// A new buffer is allocated per chunk because chunkSize can change between
					// chunks.
					final byte[] buffer = new byte[chunkSize];
					fileInputStream.read(buffer);
					final ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(buffer, task);
					chunkMethod.setRequestEntity(requestEntity);
					statusCode = httpClient.executeMethod(chunkMethod);
					responseText = readResponseBody(chunkMethod);
					// lastResponse keeps only the latest chunk's reply; getResponse returns it in
					// chunked mode.
					lastResponse = new XmlResponse(responseText, statusCode);
					if (!lastResponse.isOk() && lastResponse.getErrorMessage() != null)
						throw new Exception(lastResponse.getErrorMessage());
					currentOffset += chunkSize;
					if (lastChunkSent)
					{
						// The tracker is marked complete only after the last chunk's reply was
						// accepted; an earlier exception leaves it unfinished.
						task.complete(true);
						break;
					}
				}
			}
			else
			{
				DebugLog.log((new StringBuilder("Error : ")).append(responseText).toString());
				throw new Exception(responseText);
			}
			final XmlResponse responseXml = lastResponse;
			return responseXml;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
		finally
		{
			if (fileInputStream != null)
				try
				{
					fileInputStream.close();
				}
				catch (Exception e)
				{
					DebugLog.log(e.getMessage());
				}
		}
	}

	/**
	 * Sends one request to testUrl, HEAD when TestRequestMethod is "head" in any case and an empty
	 * POST otherwise, carrying the ID, Referer and Cookie headers. The status and body are not
	 * read, and the connection is released right after.
	 */
	protected final void sendTestRequest(final URL testUrl)
	{
		HttpMethod testRequestMethod = null;
		if (manager.getParam("Upload.HttpUpload.TestRequestMethod").toLowerCase().equals("head"))
			testRequestMethod = new HeadMethod(testUrl.toString());
		else
			testRequestMethod = new PostMethod(testUrl.toString());
		testRequestMethod.addRequestHeader((new StringBuilder(String.valueOf(
				manager.getParam("Upload.HttpUpload.HeadersPrefix")).toString()))
				.append(manager.getParam("Upload.HttpUpload.JavaPowUploadIDHeader")).toString(), sessionId);
		testRequestMethod.addRequestHeader("Referer", manager.getDocumentBase().toString());
		addCookieHeader(testRequestMethod);
		testRequestMethod.setDoAuthentication(true);
		try
		{
			httpClient.executeMethod(testRequestMethod);
		}
		catch (Exception e) { throw sneakyThrow(e); }
		testRequestMethod.releaseConnection();
	}

	/**
	 * In chunked mode with a reply recorded, returns the text of the last chunk's XmlResponse.
	 * Otherwise it reads the body of uploadMethod or chunkMethod, picked by the chunked setting,
	 * and wraps it as if the status were 200.
	 */
	protected final String getResponse(final HttpMethod method)
	{
		if (lastResponse != null && manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
			return lastResponse.getResponse();
		else
		{
			final XmlResponse xmlResponse = new XmlResponse(readResponseBody(null), 200);
			return xmlResponse.getResponse();
		}
	}

	/**
	 * Reads from the given PostMethod or, for null or another method type, from uploadMethod or
	 * chunkMethod according to the chunked setting. Returns an empty string when no stream could
	 * be opened; read errors are logged and the text read so far is returned.
	 */
	private String readResponseBody(final HttpMethod httpMethod)
	{
		String readCreatedBody = "";
		InputStreamReader in = null;
		try
		{
			if (httpMethod != null && httpMethod instanceof PostMethod)
				in = new InputStreamReader(((PostMethod) httpMethod).getResponseBodyAsStream(),
						((PostMethod) httpMethod).getResponseCharSet());
			else if (!manager.getParamBool("Upload.HttpUpload.ChunkedUpload.Enabled"))
				in = new InputStreamReader(uploadMethod.getResponseBodyAsStream(), uploadMethod
						.getResponseCharSet());
			else
				in = new InputStreamReader(chunkMethod.getResponseBodyAsStream(), chunkMethod
						.getResponseCharSet());
		}
		catch (Exception ex)
		{
			DebugLog.log(ex.getMessage());
		}
		if (in != null)
		{
			final char buffer[] = new char[1024];
			try
			{
				int readBytesCount = 0;
				readBytesCount = in.read(buffer, 0, 1024);
				// Reading stops at end of stream or once the body reaches 1048576 chars; the check
				// comes before each append, so the result can exceed that by up to 1023 chars. A
				// body of exactly 1048576 chars ends after 1024 full reads.
				final int maxResponseBuffer = 1048576;
				while (readBytesCount > 0 && readCreatedBody.length() < maxResponseBuffer)
				{
					readCreatedBody = (new StringBuilder(String.valueOf(readCreatedBody))).append(
							new String(buffer, 0, readBytesCount)).toString();
					readBytesCount = in.read(buffer, 0, 1024);
				}
			}
			catch (Exception exception)
			{
				DebugLog.log(exception.getMessage());
			}
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				DebugLog.log(e.getMessage());
			}
		}
		return readCreatedBody;
	}

	/**
	 * Same file list as the payload of event 24 sent by upload.
	 */
	protected final Object[] getProgressArray()
	{
		return collectFileProgress().toArray();
	}

	/**
	 * Lists, in part order, the file of every FilePart that has a progress tracker; string parts
	 * and FileParts without a tracker are skipped, and an empty list comes back when parts is
	 * null. Every tracker is expected to be a FileUploadTask, since any other FilePartProgress
	 * type fails the cast.
	 */
	protected final ArrayList collectFileProgress()
	{
		final ArrayList array = new ArrayList();
		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
				if (parts[i] instanceof FilePart)
				{
					final FilePartProgress progress = ((FilePart) parts[i]).getFilePartProgress();
					if (progress != null)
					{
						final FileUploadTask tracker = (FileUploadTask) progress;
						array.add(tracker.getFile());
					}
				}

			return array;
		}
		else
		{
			return array;
		}
	}

	/**
	 * Calls fail on the FileUploadTask of every queued FilePart while leaving parts itself in
	 * place; nothing happens when parts is null. Chunk trackers are not held in parts and are not
	 * affected.
	 */
	protected final void resetFileProgress()
	{
		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
				if (parts[i] instanceof FilePart)
				{
					final FilePartProgress progress = ((FilePart) parts[i]).getFilePartProgress();
					if (progress != null)
					{
						final FileUploadTask tracker = (FileUploadTask) progress;
						tracker.fail();
					}
				}

			return;
		}
		else
		{
			return;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
		// the RuntimeException return type only lets callers write throw sneakyThrow(e) so the
		// compiler treats that path as ending.
		throw (T) thrown;
	}

	/**
	 * Session-scoped settings and UI access, looked up once by sessionId in the constructor.
	 */
	private Manager manager;

	/**
	 * One client shared by test, check, chunk and multipart requests, so the cookies, credentials
	 * and proxy set by configureClient apply to all of them.
	 */
	private HttpClient httpClient;

	/**
	 * Pending multipart body: file, thumbnail, metadata, custom and empty-folder parts in the
	 * order added. Null until the first addition, or an empty array after clearParts;
	 * collectFileProgress and resetFileProgress walk it.
	 */
	private Part[] parts;

	private String sessionId;

	/**
	 * Multipart POST, created lazily by addFilePart or upload and dropped by configureClient.
	 */
	private PostMethod uploadMethod;

	/**
	 * Chunk POST created by initChunkMethod and reused for every chunk of a file; addFilePart,
	 * addCustomHeaders and uploadChunked expect it to be set in chunked mode.
	 */
	private PostMethod chunkMethod;

	private URL codeBase;

	/**
	 * Cookie string sent as is by addCookieHeader; null means no Cookie header is set.
	 */
	private String cookie;

	/**
	 * Next #COUNTER# value for an empty-folder field, reset to 0 by clearParts.
	 */
	private int emptyFolderCount;

	/**
	 * Reply to the most recent chunk, cleared at the start of each uploadChunked call; getResponse
	 * prefers it in chunked mode.
	 */
	private XmlResponse lastResponse;
}
