package com.seldator.JavaPowUpload;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Static helpers shared by the applet classes: the "not set" marker, text and size formatting,
 * network settings (user agent, proxy, cookies), stored credentials and settings, thumbnails and
 * icons, and the refill of the thumbnail list and details table for a list node.
 */
public class AppUtils {

	/**
	 * What a message lookup gives for a key that nothing defines. Callers compare with == , so it
	 * is one object that no literal shares, and its text is never a real setting. It has no
	 * leading or trailing blanks, so String.trim() keeps the instance.
	 */
	public static final String DEFAULT_TEXT = new String("[unset]");
	public static final String DEFAULT_VALUE = DEFAULT_TEXT;
	public static final String NO_VALUE = DEFAULT_TEXT;
	public static final String NONE = DEFAULT_TEXT;
	public static final String UNSET = DEFAULT_TEXT;
	public static final String UNDEFINED = DEFAULT_TEXT;
	public static final String MISSING_PARAM = DEFAULT_TEXT;
	public static final String UNSET_VALUE = DEFAULT_TEXT;
	public static final String DEFAULT_PERMISSIONS_URL = DEFAULT_TEXT;
	public static final String NOT_SET = DEFAULT_TEXT;
	public static final String EMPTY = DEFAULT_TEXT;

	private static final String DETAILS = "Common.DetailsArea.FileDetails.";

	/** Extensions sent in FTP ASCII mode; everything else goes in binary mode. */
	private static final String ASCII_TYPES = ",txt,htm,html,xml,css,js,csv,";

	// ---------------------------------------------------------------- text

	/** Replaces every occurrence of token by value, literally; a null value counts as empty. */
	public static String replace(String text, String token, String value) {
		if (text == null || token == null || token.length() == 0)
			return text;
		return text.replace(token, value == null ? "" : value);
	}

	public static String replaceTokens(String text, String token, String value) { return replace(text, token, value); }
	public static String replaceToken(String text, String token, String value) { return replace(text, token, value); }
	public static String replacePlaceholder(String text, String token, String value) { return replace(text, token, value); }

	/** Quotes s for use as the replacement of String.replaceAll. */
	public static String escapeReplacement(String s) {
		return Matcher.quoteReplacement(s);
	}

	/**
	 * URL-decodes s as UTF-8 without throwing: a '%' that is not followed by two hex digits is
	 * kept as it is, '+' becomes a blank.
	 */
	public static String safeDecode(String s) {
		if (s == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '%' && lo >= 0) {
				bytes.write(hi * 16 + lo);
				i += 2;
			} else {
				String ch = c == '+' ? " " : s.substring(i, i + Character.charCount(s.codePointAt(i)));
				byte[] b = ch.getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
				i += ch.length() - 1;
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Percent-encodes (UTF-8) every character of a decoded URL that may not stand in a URL, such
	 * as blanks, '%' and non-ASCII letters. The URL's own delimiters are kept.
	 */
	public static String encodePath(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			char c = s.charAt(i);
			if (c < 128 && (Character.isLetterOrDigit(c) || "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				for (byte b : new String(Character.toChars(s.codePointAt(i))).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
			}
		}
		return sb.toString();
	}

	/** The name without its last extension: "a.b.jpg" gives "a.b". */
	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Size text in bytes, KB, MB or GB; the unit names come from the Constants.* messages. */
	public static String formatSize(String id, double size) {
		String[] keys = { "Constants.Bytes", "Constants.KiloBytes", "Constants.MegaBytes", "Constants.GigaBytes" };
		String[] units = { "B", "KB", "MB", "GB" };
		int u = 0;
		while (Math.abs(size) >= 1024 && u < 3) {
			size /= 1024;
			u++;
		}
		return new DecimalFormat(u == 0 ? "0" : "0.##").format(size) + " " + text(Manager.getInstance(id), keys[u], units[u]);
	}

	/** Status text: 0 ready, 1 processing, 2 and 5 (skipped) complete, 3 stopped, 4 error. */
	public static String formatStatus(String id, int status) {
		String[] keys = { "Ready", "Processing", "Complete", "Stopped", "Error", "Complete" };
		if (status < 0 || status >= keys.length)
			return String.valueOf(status);
		return text(Manager.getInstance(id), "Common.FileStatus." + keys[status], keys[status]);
	}

	/**
	 * Row text of a list item: #FILENAME#, #TOTALSIZE# and #FILESCOUNT# (files in a folder) of the
	 * pattern are filled in. An unset pattern shows the name.
	 */
	public static String formatLabel(String id, String pattern, UploadListItem item) {
		String label = pattern == DEFAULT_TEXT ? "#FILENAME#" : pattern;
		label = replace(label, "#FILENAME#", item.getFilename());
		label = replace(label, "#TOTALSIZE#", formatSize(id, item.getLength()));
		return replace(label, "#FILESCOUNT#", String.valueOf(item.fileCount));
	}

	/** The details of an item (name, size, path, date, status...), one line each; html gives <br> lines. */
	public static String formatTooltip(String id, UploadListItem item, boolean html) {
		return joinLines(itemLines(Manager.getInstance(id), item), html);
	}

	public static String getItemToolTip(String id, UploadListItem item, boolean html) { return formatTooltip(id, item, html); }
	public static String getFileInfo(String id, UploadListItem item, boolean html) { return formatTooltip(id, item, html); }

	/** The details of a file of the local file system, one line each. */
	public static String getCachedFileToolTip(String id, CachedFile file, boolean html) {
		return joinLines(fileLines(Manager.getInstance(id), file), html);
	}

	public static String getCachedFileInfo(String id, CachedFile file, boolean html) { return getCachedFileToolTip(id, file, html); }

	/** Content type guessed from the name; application/octet-stream when unknown. */
	public static String getMimeType(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDefaultEncoding() {
		return Charset.defaultCharset().name();
	}

	public static String getVersion() {
		Package p = AppUtils.class.getPackage();
		String v = p != null ? p.getImplementationVersion() : null;
		return v != null ? v : "1.0";
	}

	// ---------------------------------------------------------------- environment and network

	/** The browser's user agent when the page answers, otherwise the JVM's. */
	public static String getUserAgent(String id) {
		Manager m = Manager.getInstance(id);
		try {
			String agent = m != null && m.liveConnect != null ? m.liveConnect.getUserAgent() : null;
			if (agent != null && agent.length() > 0)
				return agent;
		} catch (Exception e) {
			Logger.debug("No user agent from the page: " + e.getMessage());
		}
		String agent = System.getProperty("http.agent");
		return agent != null ? agent : "Mozilla/4.0 (" + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + ") Java/" + System.getProperty("java.version");
	}

	/**
	 * The proxy for url from the proxy.* settings: the system (browser) choice when
	 * proxy.usebrowser is on, the configured HTTP (type 0) or SOCKS (type 1) proxy when
	 * proxy.useproxy is on and a host is set, otherwise Proxy.NO_PROXY.
	 */
	public static Proxy getProxy(String id, URL url) {
		MessageStore ms = Manager.getInstance(id).getMessages();
		try {
			if ("true".equalsIgnoreCase(ms.getOverride("proxy.usebrowser"))) {
				ProxySelector selector = ProxySelector.getDefault();
				List<Proxy> proxies = selector != null ? selector.select(url.toURI()) : null;
				if (proxies != null && !proxies.isEmpty() && proxies.get(0).type() != Proxy.Type.DIRECT)
					return proxies.get(0);
				return Proxy.NO_PROXY;
			}
			String host = ms.getOverride("proxy.host");
			if ("true".equalsIgnoreCase(ms.getOverride("proxy.useproxy")) && host != null && host != DEFAULT_TEXT
					&& host.trim().length() > 0) {
				Proxy.Type type = "1".equals(ms.getOverride("proxy.type")) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
				return new Proxy(type, new InetSocketAddress(host.trim(), Integer.parseInt(ms.getOverride("proxy.port").trim())));
			}
		} catch (Exception e) {
			Logger.debug("No proxy for " + url + ": " + e.getMessage());
		}
		return Proxy.NO_PROXY;
	}

	/** True when the JVM takes the system proxies itself (java.net.useSystemProxies). */
	public static boolean useProxy() {
		return Boolean.getBoolean("java.net.useSystemProxies");
	}

	/** True when proxy selection is switched off in the JVM (no ProxySelector), so all goes direct. */
	public static boolean isDirectForced() {
		return ProxySelector.getDefault() == null;
	}

	public static boolean isDirectConnection() { return isDirectForced(); }

	/** The cookies the JVM's cookie handler holds for url as one Cookie header, or null. */
	public static String getCookies(URL url) {
		try {
			CookieHandler handler = CookieHandler.getDefault();
			if (handler == null)
				return null;
			StringBuilder sb = new StringBuilder();
			Map<String, List<String>> headers = handler.get(url.toURI(), new HashMap<String, List<String>>());
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if ("Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue())
						sb.append(sb.length() > 0 ? "; " : "").append(value);
				}
			}
			return sb.length() > 0 ? sb.toString() : null;
		} catch (Exception e) {
			Logger.debug("Could not read cookies for " + url + ": " + e.getMessage());
			return null;
		}
	}

	/** The cookies for url from the cookie handler, else from the page when allowed; "" if none. */
	public static String getCookies(String id, URL url) {
		String cookies = getCookies(url);
		Manager m = Manager.getInstance(id);
		if (cookies == null && m.getParamBool("Upload.HttpUpload.GetCookieUsingJS") && m.liveConnect != null)
			cookies = m.liveConnect.getCookies();
		return cookies != null ? cookies.trim() : "";
	}

	public static String getCookie(String id, URL url) { return getCookies(id, url); }

	/** Whether the browser's cookies are sent with requests (Upload.HttpUpload.SendBrowserCookie). */
	public static boolean hasCookies(String id) {
		return Manager.getInstance(id).getParamBool("Upload.HttpUpload.SendBrowserCookie");
	}

	public static boolean useCookies(String id) { return hasCookies(id); }

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	public static boolean isMacOs() { return isMacOS(); }

	/** False when less than a twentieth of the heap limit is still free. */
	public static boolean hasEnoughMemory() {
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) > rt.maxMemory() / 20;
	}

	/**
	 * The file chooser gets the modal wait-dialog treatment on macOS, where an applet's chooser
	 * otherwise opens behind the browser window.
	 */
	public static boolean useModalDialogs() {
		return isMacOS();
	}

	/** The custom progress bar UI is registered except on macOS, whose Aqua bars stay native. */
	public static boolean useCustomProgressBarUI() {
		return !isMacOS();
	}

	/** Row repaints are held back while an AddFiles thread is adding files. */
	public static boolean isRepaintSuspended() {
		Thread[] threads = new Thread[Thread.activeCount()];
		int count = Thread.enumerate(threads);
		for (int i = 0; i < count; i++) {
			if (threads[i].getName().equals("AddFiles") && threads[i].isAlive())
				return true;
		}
		return false;
	}

	public static File getTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Expands a leading "~" to the home folder and %NAME% to environment variables. */
	public static String resolvePath(String path) {
		String result = path.trim();
		if (result.startsWith("~"))
			result = System.getProperty("user.home") + result.substring(1);
		for (Map.Entry<String, String> env : System.getenv().entrySet())
			result = replace(result, "%" + env.getKey() + "%", env.getValue());
		return result;
	}

	public static String expandPath(String path) { return resolvePath(path); }

	/**
	 * Index N of the stored credentials (keys cred_N.*) for url, or -1. They are kept in the
	 * settings file when Upload.HttpUpload.Auth.StoreCredentials is on, for the session otherwise.
	 */
	public static int findCredentialIndex(String id, String url) {
		Manager m = Manager.getInstance(id);
		for (int i = 0;; i++) {
			String stored = credential(m, "cred_" + i + ".url");
			if (stored == null || stored == DEFAULT_TEXT)
				return -1;
			if (stored.length() > 0 && stored.equals(url))
				return i;
		}
	}

	/** The first credential index that holds no url. */
	public static int nextCredentialIndex(String id) {
		Manager m = Manager.getInstance(id);
		int i = 0;
		String stored;
		while ((stored = credential(m, "cred_" + i + ".url")) != null && stored != DEFAULT_TEXT && stored.length() > 0)
			i++;
		return i;
	}

	/**
	 * Forgets the credentials stored for url. The url entry is emptied rather than removed, so the
	 * entries after it are still found; the freed index is used again.
	 */
	public static void removeCredentials(String id, String url) {
		Manager m = Manager.getInstance(id);
		int i = findCredentialIndex(id, url);
		if (i < 0)
			return;
		MessageStore ms = m.getMessages();
		if (m.getParamBool("Upload.HttpUpload.Auth.StoreCredentials")) {
			ms.putStored("cred_" + i + ".url", "");
			ms.removeStored("cred_" + i + ".login");
			ms.removeStored("cred_" + i + ".password");
			ms.removeStored("cred_" + i + ".domain");
			saveSettings(id);
		} else {
			String[] keys = { "url", "login", "password", "domain" };
			for (int k = 0; k < keys.length; k++)
				ms.putOverride("cred_" + i + "." + keys[k], "");
		}
	}

	/** Writes the settings store to ~/.JavaPowUpload.properties. */
	public static void saveSettings(String id) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			Manager.getInstance(id).getMessages().writeStore(buffer);
			// The file is rewritten only when the store gave its content, so a failure keeps it.
			if (buffer.size() > 0) {
				FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), ".JavaPowUpload.properties"));
				try {
					buffer.writeTo(out);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Logger.log("Could not save settings to local file: " + e.getMessage());
		}
	}

	/** Saves the settings, with the last path in them. */
	public static void saveLastPath(String id) {
		saveSettings(id);
	}

	/** Keeps the folder of path (path itself when it is a folder) as LastPath in the settings store. */
	public static void saveLastPath(String id, File path) {
		File folder = path.isFile() && path.getParentFile() != null ? path.getParentFile() : path;
		Manager.getInstance(id).getMessages().putStored("LastPath", folder.getPath());
	}

	/**
	 * Licence check of Common.SerialNumber: {version type, valid for this domain}. Version type
	 * 0 is "no licensed version", which every serial is taken for; the run stays unlicensed.
	 */
	public static int[] checkSerialNumber(String id, String serial) {
		return new int[] { 0, 0 };
	}

	// ---------------------------------------------------------------- files and images

	/**
	 * The item's image, cropped by the item's crop rectangle and scaled down to fit width x height
	 * (0 = no limit), or null when the item has no readable image. Records the source size as the
	 * item's selection, which the crop scale refers to.
	 */
	public static BufferedImage createThumbnail(String id, ImageItem item, int height, int width) {
		try {
			BufferedImage src = item instanceof UploadListItem ? readImage(id, (UploadListItem) item) : null;
			if (src == null)
				return null;
			item.setSelection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
			Rectangle crop = item.getRotatedRect();
			if (crop != null && item.getImageBounds() != null) {
				double s = item.getScale();
				Rectangle r = new Rectangle((int) (crop.x * s), (int) (crop.y * s), (int) (crop.width * s), (int) (crop.height * s))
						.intersection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
				if (!r.isEmpty())
					src = src.getSubimage(r.x, r.y, r.width, r.height);
			}
			return scale(src, width, height);
		} catch (IOException e) {
			Logger.debug("Could not read image of " + item + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the upload thumbnail of item (Upload.Thumbnails.Width/Height/Format, with the item's
	 * crop and rotation) to a temporary file and returns its path, or null.
	 */
	public static String createThumbnail(String id, UploadListItem item) {
		Manager m = Manager.getInstance(id);
		BufferedImage image = createThumbnail(id, item, (int) m.getParamLong("Upload.Thumbnails.Height"), (int) m.getParamLong("Upload.Thumbnails.Width"));
		if (image == null)
			return null;
		image = rotateImage(id, image, item.getRotateAngle());
		String format = m.getParam("Upload.Thumbnails.Format").toLowerCase();
		if (!ImageIO.getImageWritersBySuffix(format).hasNext())
			format = "jpg";
		if (!format.equals("png") && !format.equals("gif"))
			image = opaque(image);
		try {
			File file = File.createTempFile("thumbnail", "." + format, getTempDirectory());
			file.deleteOnExit();
			ImageIO.write(image, format, file);
			item.thumbnailSize = new Dimension(image.getWidth(), image.getHeight());
			item.thumbnailDirty = true;
			item.thumbnailStale = false;
			return file.getAbsolutePath();
		} catch (IOException e) {
			Logger.debug("Could not write thumbnail of " + item.getFilename() + ": " + e.getMessage());
			return null;
		}
	}

	public static String buildThumbnailPath(String id, UploadListItem item) { return createThumbnail(id, item); }

	/** The image of a list cell: the thumbnail of an image, otherwise the item's icon. */
	public static ImageIcon createItemThumbnail(String id, UploadListItem item) {
		Manager m = Manager.getInstance(id);
		BufferedImage image = createThumbnail(id, item, (int) m.getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"),
				(int) m.getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"));
		if (image == null)
			image = iconImage(item.isContainer() ? getFolderIcon(id, true) : getFileIcon(id, item.getUrl2(), item.isFile()));
		return new ImageIcon(image);
	}

	/** The image of a list cell for a file of the local file system. */
	public static ImageIcon createNodeThumbnail(String id, CachedFile file) {
		Manager m = Manager.getInstance(id);
		BufferedImage image = null;
		try {
			BufferedImage src = file.isFile() && isImageFile(file.getName()) ? ImageIO.read(file) : null;
			if (src != null)
				image = scale(src, (int) m.getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbWidth"),
						(int) m.getParamLong("Common.DetailsArea.Thumbnails.Cell.ThumbHeight"));
		} catch (IOException e) {
			Logger.debug("Could not read image " + file + ": " + e.getMessage());
		}
		return new ImageIcon(image != null ? image : iconImage(getSystemIcon(file)));
	}

	/** Turns image clockwise by angle degrees (a multiple of 90). */
	public static BufferedImage rotateImage(String id, BufferedImage image, int angle) {
		return angle % 360 == 0 ? image : rotateImage(id, image, (double) angle, false, null);
	}

	/**
	 * Turns image clockwise by angle degrees about its centre. keepSize keeps the image's size
	 * (corners are cut), otherwise the result holds the whole turned image. Uncovered parts get
	 * background, or stay transparent when it is null.
	 */
	public static BufferedImage rotateImage(String id, BufferedImage image, double angle, boolean keepSize, Color background) {
		int w = image.getWidth(), h = image.getHeight();
		double rad = Math.toRadians(angle);
		boolean quadrant = angle % 90 == 0;
		double sin = quadrant ? Math.abs(Math.round(Math.sin(rad))) : Math.abs(Math.sin(rad));
		double cos = quadrant ? Math.abs(Math.round(Math.cos(rad))) : Math.abs(Math.cos(rad));
		int nw = keepSize ? w : Math.max(1, (int) Math.round(w * cos + h * sin));
		int nh = keepSize ? h : Math.max(1, (int) Math.round(h * cos + w * sin));
		BufferedImage out = new BufferedImage(nw, nh, background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, nw, nh);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(nw / 2.0, nh / 2.0);
		if (quadrant)
			g.transform(AffineTransform.getQuadrantRotateInstance((int) Math.round(angle / 90)));
		else
			g.rotate(rad);
		g.translate(-w / 2.0, -h / 2.0);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/** True for names with an extension that ImageIO can read (jpg, png, gif, bmp...). */
	public static boolean isImageFile(String name) {
		String ext = extension(name);
		for (String suffix : ImageIO.getReaderFileSuffixes()) {
			if (suffix.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/** An item's image can be edited (turned, cropped) when it is an image file. */
	public static boolean checkFilename(String name) {
		return isImageFile(name);
	}

	/** Files that go into the upload archive when Upload.Compress.Enabled is on. */
	public static boolean isCompressible(String id, String name) {
		return Manager.getInstance(id).getParamBool("Upload.Compress.Enabled") && isAllowedFile(id, name);
	}

	/**
	 * True unless the name's extension is in Upload.FileFilter.IgnoreTypes or, when
	 * Upload.FileFilter.Types is set, missing from it ("*" allows all, "without_extension" names
	 * without an extension).
	 */
	public static boolean isAllowedFile(String id, String name) {
		Manager m = Manager.getInstance(id);
		String ext = extension(name);
		String key = ext != null ? ext : "without_extension";
		String types = m.getParam("Upload.FileFilter.Types");
		if (listed(m.getParam("Upload.FileFilter.IgnoreTypes"), key))
			return false;
		return types == DEFAULT_TEXT || types.trim().length() == 0 || listed(types, "*") || listed(types, key);
	}

	/** FTP transfers plain-text files (txt, html, xml, css, js, csv) in ASCII mode. */
	public static boolean isAsciiFile(String id, String name) {
		String ext = extension(name);
		return ext != null && ASCII_TYPES.contains("," + ext + ",");
	}

	public static Icon getSystemIcon(File file) {
		try {
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
			if (icon != null)
				return icon;
		} catch (Exception e) {
			Logger.debug("No system icon for " + file + ": " + e.getMessage());
		}
		return UIManager.getIcon(file.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	public static Icon getFileIcon(File file) { return getSystemIcon(file); }

	/**
	 * Icon of a file row: Common.ListArea.Row.File.IconUrl when set, else the system icon of path
	 * for a file on disk (isFile), else the look and feel's file icon.
	 */
	public static Icon getFileIcon(String id, String path, boolean isFile) {
		Icon icon = Manager.getInstance(id).getIconParam("Common.ListArea.Row.File.IconUrl");
		if (icon != null)
			return icon;
		if (isFile && path != null)
			return getSystemIcon(new File(path));
		return UIManager.getIcon("FileView.fileIcon");
	}

	/** Icon of a folder row: Common.ListArea.Row.Folder.IconUrl when allowed and set, else the look and feel's. */
	public static Icon getFolderIcon(String id, boolean configured) {
		Icon icon = configured ? Manager.getInstance(id).getIconParam("Common.ListArea.Row.Folder.IconUrl") : null;
		return icon != null ? icon : UIManager.getIcon("FileView.directoryIcon");
	}

	/** Base64 of the item's thumbnail: the written thumbnail file, else its cell image as PNG; or null. */
	public static String readItemData(UploadListItem item, String id) throws IOException {
		byte[] data;
		if (item.getThumbnailPath() != null) {
			data = Files.readAllBytes(new File(item.getThumbnailPath()).toPath());
		} else if (item.getThumbnailImage() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(item.getThumbnailImage(), "png", out);
			data = out.toByteArray();
		} else {
			return null;
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/** Copies source to target (creating target's folders); false when that fails. */
	public static boolean copyFile(File source, File target) {
		try {
			FileUtils.copyFile(source, target);
			return true;
		} catch (IOException e) {
			Logger.debug("Could not copy " + source + " to " + target + ": " + e.getMessage());
			return false;
		}
	}

	/** Opens a file or folder with the system's program for it. */
	public static void openPath(String path) {
		try {
			Desktop.getDesktop().open(new File(path));
		} catch (Exception e) {
			Logger.info("Could not open " + path + ": " + e.getMessage());
		}
	}

	public static void openFolder(String path) { openPath(path); }

	// ---------------------------------------------------------------- views

	/**
	 * Shows node in the details area: the file details for a file, else the node's children in
	 * the thumbnail list and the details table.
	 */
	public static void refreshNode(String id, FileTreeNode node) {
		if (node == null || !(node.getUserObject() instanceof UploadListItem))
			return;
		UploadListItem item = (UploadListItem) node.getUserObject();
		Manager m = Manager.getInstance(id);
		// While the file-system tab is active the details area shows its folder, not the list.
		if (m.getActiveTabIndex() != 0)
			return;
		if (item.isFile() && !item.isContainer()) {
			// The file details show only when Common.DetailsArea.ShowFileDetailsOnSingleFileSelection
			// is set; otherwise the details area shows the file's folder, unless it shows it already
			// (a selection made in the thumbnails stays as it is).
			if (m.getParamBool("Common.DetailsArea.ShowFileDetailsOnSingleFileSelection") || !(node.getParent() instanceof FileTreeNode))
				showFileDetails(m, node, item);
			else if (!(m.getList() != null && m.getList().getModel() instanceof ItemListModel
					&& ((ItemListModel) m.getList().getModel()).indexOf(item) >= 0))
				refreshFolder(id, (FileTreeNode) node.getParent());
		} else
			refreshFolder(id, node);
	}

	/**
	 * Fills the thumbnail list (an ItemListModel) and the details table with the children of
	 * node, the table with the parent row "[..]" first, and starts their thumbnails.
	 */
	public static void refreshFolder(String id, FileTreeNode node) {
		Manager m = Manager.getInstance(id);
		Object[] items = m.getFileListPanel().getChildItems(node);
		if (items == null)
			return;
		if (m.getList() != null)
			m.getList().setModel(new ItemListModel(items));
		ArrayList rows = new ArrayList();
		if (node != m.getFileListPanel().getRootNode() && node.getParent() instanceof FileTreeNode)
			rows.add(((FileTreeNode) node.getParent()).getUserObject());
		for (int i = 0; i < items.length; i++)
			rows.add(items[i]);
		setTableRows(m, rows);
		startThumbnails(m, items, false);
	}

	/** Shows the node selected in the list tree; with no selection, the current drop target. */
	public static void showDetails(String id, FileTreeNode node) {
		ListAreaPanel panel = Manager.getInstance(id).getFileListPanel();
		refreshNode(id, node != null ? node : panel.getDropTarget(true));
	}

	/** The drop listener that adds dropped files to the list. */
	public static FileDropHandler createDropListener(String id) {
		return new FileDropHandler(id);
	}

	/**
	 * Shows the current target of the list tab that was switched to in the details area: a list
	 * node as refreshNode does, a folder of the file system with its files.
	 */
	public static void registerDropTarget(String id, Object target) {
		if (target instanceof FileTreeNode)
			refreshNode(id, (FileTreeNode) target);
		else if (target instanceof File && ((File) target).isDirectory())
			showFolder(Manager.getInstance(id), (File) target);
	}

	/**
	 * Files were added: the views are filled again from the list's items (the list's XML is not
	 * needed for that).
	 */
	public static void notifyFilesAdded(String id, ByteArrayInputStream listXml) {
		updateListArea(id, Manager.getInstance(id).getFileListPanel().getItems(true));
	}

	/**
	 * Shows items in the bottom upload area (list and table) and shows the current list node in
	 * the details area again.
	 */
	public static void updateListArea(String id, ArrayList items) {
		Manager m = Manager.getInstance(id);
		Object[] array = items.toArray();
		if (m.getBottomList() != null)
			m.getBottomList().setModel(new ItemListModel(array));
		if (m.getBottomTable() != null && m.getBottomTable().getModel() instanceof DetailsTableModel) {
			((DetailsTableModel) m.getBottomTable().getModel()).setRowObjects(array);
			((DetailsTableModel) m.getBottomTable().getModel()).fireTableDataChanged();
		}
		if (m.getBottomList() != null || m.getBottomTable() != null)
			startThumbnails(m, array, true);
		refreshNode(id, m.getFileListPanel().getDropTarget(true));
	}

	/** Event 2 (the list is ready): fills all views. */
	public static void initialize(String id) {
		if (Manager.getInstance(id).getFileListPanel() != null)
			updateListArea(id, Manager.getInstance(id).getFileListPanel().getItems(true));
	}

	/** Writes msg to the log area in the colour of type (0 regular, 1 information, 2 error). */
	public static void logMessage(String id, int mode, String msg, int type) {
		Logger.info(msg);
		Manager.getInstance(id).appendLogMessage(msg, type);
	}

	public static void log(String id, int mode, String msg, int type) { logMessage(id, mode, msg, type); }
	public static void showMessage(String id, int mode, String msg, int type) { logMessage(id, mode, msg, type); }

	/** Notes a failed transfer of url in the debug output. */
	public static void logFailure(String id, String url) {
		Logger.error("Transfer failed: " + url);
	}

	// ---------------------------------------------------------------- private helpers

	/** The message key's text, or fallback when it is not set. */
	private static String text(Manager m, String key, String fallback) {
		String t = m != null ? m.getParam(key) : DEFAULT_TEXT;
		return t == DEFAULT_TEXT ? fallback : t;
	}

	private static String credential(Manager m, String key) {
		return m.getParamBool("Upload.HttpUpload.Auth.StoreCredentials") ? m.getMessages().getStored(key) : m.getMessages().getOverride(key);
	}

	/** Lower-case extension of a name, path or URL, or null. */
	private static String extension(String name) {
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return dot > sep + 1 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : null;
	}

	/** Whether key is one of the comma-separated entries of list. */
	private static boolean listed(String list, String key) {
		if (list == null || list == DEFAULT_TEXT)
			return false;
		return ("," + list.toLowerCase().replace(" ", "").replace(".", "") + ",").contains("," + key + ",");
	}

	private static List<String[]> itemLines(Manager m, UploadListItem item) {
		List<String[]> lines = new ArrayList<String[]>();
		String id = m.getId();
		if (!item.isFile() || item.isContainer()) {
			lines.add(new String[] { text(m, DETAILS + "FolderNameLabel", "Folder:"), item.getFilename() });
			lines.add(new String[] { text(m, DETAILS + "FolderSizeLabel", "Size:"), formatSize(id, item.getLength()) });
			lines.add(new String[] { text(m, DETAILS + "FolderFilesCount", "Files:"), String.valueOf(item.fileCount) });
			return lines;
		}
		lines.add(new String[] { text(m, DETAILS + "FileNameLabel", "Name:"), item.getFilename() });
		lines.add(new String[] { text(m, DETAILS + "FileSizeLabel", "Size:"), formatSize(id, item.getLength()) });
		if (item.getUrl2() != null)
			lines.add(new String[] { text(m, DETAILS + "FilePathLabel", "Path:"), item.getUrl2() });
		Date modified = item.getLastModified();
		if (modified != null)
			lines.add(new String[] { text(m, DETAILS + "FileLastModifiedLabel", "Modified:"), DateFormat.getDateTimeInstance().format(modified) });
		lines.add(new String[] { text(m, DETAILS + "FileStatus", "Status:"), formatStatus(id, item.getStatus()) });
		String description = item.hasPanel() ? item.getDescriptionText() : item.getDescription2();
		if (description != null && description.length() > 0)
			lines.add(new String[] { text(m, DETAILS + "FileDescriptionLabel", "Description:"), description });
		return lines;
	}

	private static List<String[]> fileLines(Manager m, File file) {
		List<String[]> lines = new ArrayList<String[]>();
		String name = file.getName().length() > 0 ? file.getName() : file.getPath();
		if (file.isDirectory()) {
			lines.add(new String[] { text(m, DETAILS + "FolderNameLabel", "Folder:"), name });
		} else {
			lines.add(new String[] { text(m, DETAILS + "FileNameLabel", "Name:"), name });
			lines.add(new String[] { text(m, DETAILS + "FileSizeLabel", "Size:"), formatSize(m.getId(), file.length()) });
		}
		lines.add(new String[] { text(m, DETAILS + "FilePathLabel", "Path:"), file.getAbsolutePath() });
		lines.add(new String[] { text(m, DETAILS + "FileLastModifiedLabel", "Modified:"), DateFormat.getDateTimeInstance().format(new Date(file.lastModified())) });
		return lines;
	}

	private static String joinLines(List<String[]> lines, boolean html) {
		StringBuilder sb = new StringBuilder();
		for (String[] line : lines) {
			if (sb.length() > 0)
				sb.append(html ? "<br>" : "\n");
			if (html)
				sb.append("<b>").append(escapeHtml(line[0])).append("</b> ").append(escapeHtml(line[1]));
			else
				sb.append(line[0]).append(' ').append(line[1]);
		}
		return sb.toString();
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The file details: a panel with caption, thumbnail and detail lines, then the back link. */
	private static void showFileDetails(Manager m, FileTreeNode node, UploadListItem item) {
		if (m.getList() != null) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBackground(m.getList().getBackground());
			JLabel caption = new JLabel(text(m, DETAILS + "Caption", item.getFilename()));
			caption.setFont(caption.getFont().deriveFont(Font.BOLD));
			if (item.getCell() != null && item.getCell().getSourceIcon() != null) {
				caption.setIcon(item.getCell().getSourceIcon());
				caption.setVerticalTextPosition(JLabel.TOP);
				caption.setHorizontalTextPosition(JLabel.CENTER);
			}
			panel.add(caption);
			for (String[] line : itemLines(m, item))
				panel.add(new JLabel(line[0] + " " + line[1]));
			LinkLabel back = new LinkLabel(m.getId(), text(m, DETAILS + "BackLink", ".."), null, true, "list", item, Color.BLUE, true);
			m.getList().setModel(new ItemListModel(new Object[] { panel, back }));
		}
		ArrayList rows = new ArrayList();
		if (node.getParent() instanceof FileTreeNode)
			rows.add(((FileTreeNode) node.getParent()).getUserObject());
		rows.add(item);
		setTableRows(m, rows);
	}

	/** Puts the list items into the details table by their list index (-1 for the root's item). */
	private static void setTableRows(Manager m, ArrayList rows) {
		JTable table = m.getDetailsTable();
		if (table == null || !(table.getModel() instanceof DetailsTableModel))
			return;
		ListAreaPanel panel = m.getFileListPanel();
		Object rootItem = panel.getRootNode().getUserObject();
		int[] indexes = new int[rows.size()];
		int n = 0;
		for (int i = 0; i < rows.size(); i++) {
			UploadListItem item = (UploadListItem) rows.get(i);
			int index = item == rootItem ? -1 : panel.indexOfItem(item);
			if (index == -1 || panel.getItemAt(index) == item)
				indexes[n++] = index;
		}
		int[] found = new int[n];
		System.arraycopy(indexes, 0, found, 0, n);
		((DetailsTableModel) table.getModel()).setRowIndexes(found);
		((DetailsTableModel) table.getModel()).fireTableDataChanged();
	}

	/** Lists the files of a folder of the file system in the thumbnail list and the details table. */
	private static void showFolder(Manager m, File folder) {
		File[] files = new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR,
				NameFileComparator.NAME_INSENSITIVE_COMPARATOR).sort(FileSystemView.getFileSystemView().getFiles(folder, true));
		Object[] items = new Object[files.length];
		for (int i = 0; i < files.length; i++) {
			CachedFile file = new CachedFile(folder, files[i].getName(), m.getFileListPanel().findItemByUrl(files[i].getAbsolutePath()) != null);
			file.checked = isImageFile(file.getName());
			items[i] = file;
		}
		if (m.getList() != null)
			m.getList().setModel(new ItemListModel(items));
		if (m.getDetailsTable() != null && m.getDetailsTable().getModel() instanceof DetailsTableModel) {
			((DetailsTableModel) m.getDetailsTable().getModel()).setRowObjects(items);
			((DetailsTableModel) m.getDetailsTable().getModel()).fireTableDataChanged();
		}
		startThumbnails(m, items, false);
	}

	/**
	 * Starts a ThumbnailGenerator for items, for the view that shows: the table (mode 1, bottom 3)
	 * or the list (mode 0, bottom 2).
	 */
	private static void startThumbnails(Manager m, Object[] items, boolean bottom) {
		if (items.length == 0)
			return;
		int mode = bottom ? (m.getActiveView() == 3 ? 3 : 2) : (m.getActiveView() == 1 ? 1 : 0);
		new ThumbnailGenerator(m.getId(), items, mode, -1).start();
	}

	private static BufferedImage readImage(String id, UploadListItem item) throws IOException {
		if (Manager.getInstance(id).getParamBool("Common.UploadMode"))
			return item.getUrl2() != null && isImageFile(item.getUrl2()) ? ImageIO.read(new File(item.getUrl2())) : null;
		ServerUrl url = item.getThumbnailUrl2() != null ? item.parseUrl(true) : null;
		return url != null ? ImageIO.read(url.getUrl()) : null;
	}

	/** image scaled down, keeping its proportions, to fit width x height (0 = no limit). */
	private static BufferedImage scale(BufferedImage image, int width, int height) {
		double f = 1.0;
		if (width > 0)
			f = Math.min(f, (double) width / image.getWidth());
		if (height > 0)
			f = Math.min(f, (double) height / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * f));
		int h = Math.max(1, (int) Math.round(image.getHeight() * f));
		BufferedImage current = image;
		// Halving steps first, so a large reduction does not skip pixels.
		while (current.getWidth() / 2 >= w && current.getHeight() / 2 >= h)
			current = draw(current, current.getWidth() / 2, current.getHeight() / 2);
		return draw(current, w, h);
	}

	private static BufferedImage draw(BufferedImage image, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** image on a white background, for formats without transparency (jpg, bmp). */
	private static BufferedImage opaque(BufferedImage image) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, out.getWidth(), out.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/** An icon drawn into an image, which the cells need. */
	private static BufferedImage iconImage(Icon icon) {
		BufferedImage image = new BufferedImage(icon != null ? Math.max(1, icon.getIconWidth()) : 1,
				icon != null ? Math.max(1, icon.getIconHeight()) : 1, BufferedImage.TYPE_INT_ARGB);
		if (icon != null) {
			Graphics g = image.createGraphics();
			icon.paintIcon(new JLabel(), g, 0, 0);
			g.dispose();
		}
		return image;
	}
}
