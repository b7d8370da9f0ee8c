/*
 * Swing applet that builds a configurable file upload and download interface and lets page scripts
 * drive it through public methods. init registers the instance under a random id in a static
 * table, then loads settings from a server properties file, a per-user file and an optional
 * language file. It sets the look and feel, checks the serial, builds every component in buildUi
 * and schedules late layout work; start then sets network timeouts and queues the startup task.
 * Every setting goes through getParam's layered lookup, and setParam stores a value and then calls
 * applySetting, which updates the affected components at once. Helper objects receive only the id
 * and find this applet again through getInstance.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.loader.CodeBaseLoader;
import com.seldator.JavaPowUpload.dialogs.CredentialDialog;
import com.seldator.JavaPowUpload.bundle.MessageBundle;
import com.seldator.JavaPowUpload.dnd.DragAndDropSupport;
import com.seldator.JavaPowUpload.trust.SecurityProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Applet class.
 * 
 */
@SuppressWarnings("unchecked")
public class Manager extends JApplet {

	private static final long serialVersionUID = 3257854272614708279L;
	/**
	 * Maps each instance's id string to its Manager, so the whole JVM class shares one table. init
	 * creates it lazily and adds the entry; destroy removes it.
	 */
	private static Hashtable instances;
	FileTreePanel listArea;
	ProgressAreaPanel controlPanel;
	FileBrowsePanel topPanel;
	protected ProgressInfo progressInfo;
	protected LiveConnectBridge fileMonitor;

	private JLabel statusLabel;
	private LinkLabel promoLabel;
	JProgressBar totalProgressBar;
	private EventSourceBase eventManager;
	JSplitPane logSplitPane;
	JSplitPane detailsSplitPane;
	JList thumbnailList;
	JTable detailTable;
	private JTabbedPane detailsTabs;
	private JTabbedPane listTabs;
	private JScrollPane detailScrollPane;
	JFrame window;
	private JPanel statusPanel;
	JPopupMenu popupMenu;
	private Thread workerThread;
	private JPanel mainPanel;
	private JTextPane logPane;
	FolderTreePane fileTree;
	/**
	 * Random UUID that keys this applet in instances. It is passed to nearly every helper object,
	 * which calls getInstance with it to reach this applet again.
	 */
	String id = UUID.randomUUID().toString();
	MouseListener mouseListener;

	/**
	 * Created early in init, before the first getParam call, because getParam reads values from it
	 * on every lookup.
	 */
	protected MessageCatalog messages;
	protected ProxyAuthenticator uploadHelper;
	protected boolean started = false;
	/**
	 * When true, most public scripting methods below return at once (null, 0 or nothing), and
	 * buildUi puts the promotional label in the status panel.
	 */
	protected boolean freeMode = false;

	protected boolean stopping = false;
	protected boolean trialMode = true;
	/**
	 * init sets this to false when the serial check reports a version type above zero together
	 * with a zero second element.
	 */
	protected boolean serialValid = true;
	
	/**
	 * Instance specific configuration options.
	 */
	private Hashtable overrideParams = new Hashtable();

	/**
	 * init prints this value and shows it as the browser status text.
	 */
	@Override
	public String getAppletInfo() {
		return null;
	}
	
	protected final JTabbedPane getDetailsTabs() {
		return detailsTabs;
	}

	protected final JTabbedPane getListTabs() {
		return listTabs;
	}

	protected final JList getThumbnailList() {
		return thumbnailList;
	}

	protected final FolderTreePane getFileTree() {
		return fileTree;
	}

	protected final JTable getDetailTable() {
		return detailTable;
	}

	protected final void setWorkerThread(Thread workerThread) {
		this.workerThread = workerThread;
	}

	protected final Thread getWorkerThread() {
		return workerThread;
	}

	/**
	 * Returns null for an id that is not registered. The table exists only after the first init,
	 * so a call made earlier fails with a NullPointerException.
	 */
	public static Manager getInstance(String code) {
		return (Manager) instances.get(code);
	}

	public String getId() {
		return id;
	}

	protected final JFrame getWindow() {
		return window;
	}

	protected final FileTreePanel getListArea() {
		return listArea;
	}

	protected final ProgressAreaPanel getControlPanel() {
		return controlPanel;
	}

	protected final FileBrowsePanel getTopPanel() {
		return topPanel;
	}

	protected final JSplitPane getLogSplitPane() {
		return logSplitPane;
	}

	protected final JSplitPane getDetailsSplitPane() {
		return detailsSplitPane;
	}

	protected final JProgressBar getTotalProgressBar() {
		return totalProgressBar;
	}
	
	public MessageCatalog getMessages(){
		return messages;
	}
	
	protected final MouseListener getMouseListener(){
		return mouseListener;
	}

	public static void main(String[] args) {

	}

	/**
	 * Called by browser to initialize a new instance.
	 */
	@Override
	public void init() {

		// Registers the codebase with the class loader before anything else runs; the cast
		// requires the applet's class loader to be a URLClassLoader.
		CodeBaseLoader.register(this.getCodeBase(), (URLClassLoader) this
				.getClass().getClassLoader());

		// The table is shared by all instances, so only the first init creates it; later instances
		// add their own entry to it.
		if (instances == null) {
			instances = new Hashtable();
		}

		instances.put(this.id, this);

		// Must run before any getParam call below, since getParam dereferences messages.
		messages = new MessageCatalog(this.id);

		DebugLog.log("Version " + AppUtils.getVersion());
		DebugLog.log("Runs at jre: " + System.getProperty("java.version")
				+ " We need jre version > 1.5.0 to start. OS: "
				+ System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " Browser:"
				+ System.getProperty("browser") + " Browser vendor:"
				+ System.getProperty("browser.vendor"));

		DebugLog.log("Default encoding:"+AppUtils.getDefaultEncoding());

		// Only windows and dialogs created after these calls are decorated, which includes the
		// frame built in buildUi.
		JDialog.setDefaultLookAndFeelDecorated(true);
		JFrame.setDefaultLookAndFeelDecorated(true);
		messages.clearValues();

		// If the base applet init fails, the instance is torn down and no further setup runs.
		try {
			super.init();
		} catch (Exception e) {
			destroy();
			return;
		}
		new CredentialDialog();
		// When self-signed certificates are accepted, SecurityProvider is inserted at the highest
		// priority, position 1, and the TrustManagerFactory algorithm security property is pointed
		// at its algorithm. This happens only if no provider of that name is registered, so
		// repeated inits in one JVM install it once.
		if (getParamBool("Upload.HttpUpload.AcceptSelfSignedCertificates")) {

			Provider p = Security.getProvider("NaiveTrustProvider");
			if (p == null) {

				p = new SecurityProvider();
				Security.insertProviderAt(p, 1);
				Security.setProperty("ssl.TrustManagerFactory.algorithm",
						"NaiveTrustAlgorithm");

			}

		}

		// The server properties file is resolved against the codebase, so a relative name points
		// to a file beside the applet code. Caching is off, so edits on the server are picked up.
		// serverPropsLoaded records success for the fallback in the catch below.
		boolean serverPropsLoaded = false;
		try {

			URL codeBase = this.getCodeBase();
			URL url = new URL(codeBase, getParameter("Common.PropertiesFile"));
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			messages.setResourceBundle(new MessageBundle(con
					.getInputStream()));
			serverPropsLoaded = true;

		} catch (Exception e) {
			DebugLog
					.log("Could not load properties from external file (propertiesFile parameter). Use default values.\n "
							+ e.getMessage());
		}
		// Free mode comes from a parameter, and trial mode is always its inverse.
		freeMode = getParamBool("Common.FreeMode");
		trialMode = !freeMode;
		// The per-user file in the home directory is created empty if missing and loaded as the
		// store. The proxy and language entries are then copied into the live values, where
		// getParam finds them before applet parameters.
		try {
			File propFile = new File(System.getProperty("user.home")
					+ "/.JavaPowUpload.properties");
			if (!propFile.exists())
				propFile.createNewFile();
			FileInputStream propIn = new FileInputStream(propFile);
			try {
				messages.setStore(new MessageBundle(propIn));
			} finally {
				propIn.close();
			}
			messages.setValue("proxy.type", messages.getStored("proxy.type"));
			messages.setValue("proxy.host", messages.getStored("proxy.host"));
			messages.setValue("proxy.port", messages.getStored("proxy.port"));
			messages
					.setValue("proxy.login", messages.getStored("proxy.login"));
			messages.setValue("proxy.password", messages
					.getStored("proxy.password"));
			messages
					.setValue("proxy.domain", messages.getStored("proxy.domain"));
			messages.setValue("proxy.useproxy", messages
					.getStored("proxy.useproxy"));
			messages.setValue("proxy.usebrowser", messages
					.getStored("proxy.usebrowser"));
			messages.setValue("language", messages.getStored("language"));
		} catch (Exception e) {
			// Any failure with the local file, such as no write access to the home directory,
			// falls back to the default resource bundle, but only when the server properties also
			// failed to load.
			if (!serverPropsLoaded)
				messages.setResourceBundle(ResourceBundle.getBundle(messages
						.getBundleName()));
			DebugLog.log("Could not load properties from local file.");
		}

		// Runs after the stored language value is copied in, because with a null argument it reads
		// getParam("language") to pick the file.
		setInternationalBundle(null);
		uploadHelper = new ProxyAuthenticator(this.id);

		// UploadEventHandler is always registered; EventLogger is added only when
		// Common.EventLogging is "true".
		this.eventManager = new EventSourceBase(this.id);
		this.eventManager.addListener(new UploadEventHandler(this.id));
		if (getParamBool("Common.EventLogging")) {
			this.eventManager.addListener(new EventLogger(this.id));
		}

		// Tries the platform look and feel first and the cross-platform one if that fails.
		// applySkin may then replace either with a theme pack when one is configured.
		try {
			DebugLog.log("Set skin to system : "
					+ UIManager.getSystemLookAndFeelClassName());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			DebugLog
					.log("System look and feel can not be applyed. Try use crossplatform theme.");
			e.printStackTrace();

			try {
				UIManager.setLookAndFeel(UIManager
						.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		applySkin();

		// Splits java.version on dots and stops when both the first and second numbers are at most
		// 1 and 4. For "1.4.2" that means 1<=1 and 4<=4, so the error is shown, event 8 fires with
		// the version, Common.RunHidden is set and init returns before any UI is built. "1.6.0_45"
		// passes because 6>4, and "11.0.2" passes because 11>1. A version with no dot, such as
		// "9", throws on index 1; the error is logged and init continues.
		try {
			if (Integer.parseInt(System.getProperty("java.version")
					.split("\\.")[0]) <= 1
					&& Integer.parseInt(System.getProperty("java.version")
							.split("\\.")[1]) <= 4) {
				this.showError(getParam("ErrorMessage.OldJREVersionAlert")
						.replaceAll("#JREVERSION#",
								System.getProperty("java.version")), -1);
				this.eventManager.fireEvent(8, new Object[] { System
						.getProperty("java.version") });
				messages.setValue("Common.RunHidden", "true");
				return;
			}
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}

		if (!this.freeMode)
			this.fileMonitor = new LiveConnectBridge(this.id);
		else {
			this.overrideParams = new Hashtable();
			this.overrideParams.put("Common.UseLiveConnect", "false");
			this.overrideParams.put("Upload.FileFilter.MaxFileSize", "-1");
			this.overrideParams.put("Upload.FileFilter.MaxFileCount", "-1");
			this.overrideParams.put("Upload.FileFilter.MaxFileTotalSize", "-1");
			this.overrideParams.put("Upload.FileFilter.FileNamePattern", "");
			this.overrideParams.put("Upload.Thumbnails.Upload", "false");
			this.overrideParams.put(
					"Common.DetailsArea.Thumbnails.Cell.ShowEditPanel",
					"false");
		}

		// Returns an int array: element 0 is the version type used below, and element 1 feeds the
		// serialValid test.
		int serialInfo[] = AppUtils.checkSerial(id, getParam("Common.SerialNumber"));

		/*
		 * serialInfo[0] - version type; types 2 and 3 force upload or download
		 * mode.
		 */
		this.overrideParams = new Hashtable();
		DebugLog.log("version type: " + serialInfo[0] + " work on domain: "
				+ this.getCodeBase().getHost());
		// Entries placed in overrideParams are checked first by getParam, so the forced mode wins
		// over every other source of Common.UploadMode.
		if (serialInfo[0] == 2)
			this.overrideParams.put("Common.UploadMode", "true");
		if (serialInfo[0] == 3)
			this.overrideParams.put("Common.UploadMode", "false");
		// Example: a serial of type 2 with second element 0 forces upload mode and clears
		// serialValid; type 0 leaves both untouched.
		if (serialInfo[0] > 0 && serialInfo[1] == 0)
			this.serialValid = false;
		
		// With true, buildUi constructs every component, so it must run before the lines below,
		// which dereference statusPanel, statusLabel, totalProgressBar, promoLabel, listArea and
		// controlPanel.
		buildUi(true);

		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
		statusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		totalProgressBar.setAlignmentY(Component.CENTER_ALIGNMENT);
		totalProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Fixes the total progress range to 0..100.
		totalProgressBar.setMaximum(100);
		Dimension totalProgressD = null;
		// In window mode the bar takes the window width and the TotalProgress height. Otherwise
		// getDimensionParam returns null unless both configured sizes are positive, and a null
		// preferred or maximum size makes Swing fall back to the computed size.
		if (getParamBool("Common.WindowMode")) {
			totalProgressD = new Dimension((int) getParamLong("Common.WindowMode.Width"),(int) getParamLong("Common.ProgressArea.TotalProgress.Height"));
		} else
			totalProgressD = getDimensionParam("Common.ProgressArea.TotalProgress");
		// The 50x5 minimum keeps the bar visible even when the configured size is null or smaller.
		totalProgressBar.setMinimumSize(new Dimension(50, 5));
		totalProgressBar.setPreferredSize(totalProgressD);
		totalProgressBar.setMaximumSize(totalProgressD);
		promoLabel.setAlignmentY(Component.TOP_ALIGNMENT);

		listArea.setMinimumSize(new Dimension(100, 100));
		listArea.setPreferredSize(new Dimension(430, 200));
		// The control panel gets a taller minimum height in window mode (55) than when embedded in
		// the page (30).
		if (getParamBool("Common.WindowMode")) {
			controlPanel.setMinimumSize(new Dimension(100, 55));
		} else
			controlPanel.setMinimumSize(new Dimension(100, 30));
		controlPanel.getDownloadButton().setAlignmentX(
				Component.LEFT_ALIGNMENT);
		
		controlPanel.getDownloadButton().setAlignmentY(Component.CENTER_ALIGNMENT);

		// Lays out the applet; in window mode the frame is then packed to its preferred size.
		doLayout();
		if (getParamBool("Common.WindowMode")) {
			window.pack();
		}
		// Registers the configured folder and file icons through applySetting.
		reloadIcons();

		String msgInfo = getAppletInfo();
		System.out.println(msgInfo);
		this.showStatus(msgInfo);
		// Queues LayoutRestorer on the event thread; start queues it again, so it runs after both
		// init and each start.
		this.runLateInit();
		return;

	}

	public void setInternationalBundle(String bundleUrl){
		// A null argument loads the language file named by Common.InternationalFile, or by the
		// stored language value when that is set, and looks it up first on the classpath, then
		// relative to the codebase. A non-null argument is read as a local file path. Either way
		// the result becomes the primary message source, and on any failure the error is only
		// logged and setPrimarySource is not called.
		if(bundleUrl==null){
		// initializing another language
					try {
						URL url = this.getCodeBase();
						String localFilePath = this.getParameter("Common.InternationalFile");
						if(getParam("language")!=AppUtils.NONE)
							localFilePath = getParam("language");
						// getResource returns null when the file is not packaged with the classes,
						// which sends the lookup to the codebase instead.
						if((url=this.getClass().getResource(localFilePath))==null)
							url = new URL(this.getCodeBase(), localFilePath);
						
						URLConnection con = url.openConnection();
						con.setUseCaches(false);
						messages.setPrimarySource(new MessageBundle(con
								.getInputStream()));
					} catch (Exception e) {
						DebugLog
								.log("Could not load properties from external file (InternationalFile parameter).\n "
										+ e.getMessage());
					}
		}else{
			try {
				// The stream is closed in finally, so it is released even when parsing the bundle
				// throws.
				FileInputStream sc = null;
					sc = new FileInputStream(bundleUrl);
					try {
						messages.setPrimarySource(new MessageBundle(sc));
					} finally {
						sc.close();
					}
					
			} catch (Exception e) {
				DebugLog
						.log("Could not load properties from local file ("+bundleUrl+").\n "
								+ e.getMessage());
			}
		}
	}
	
	public void initUI() {
		// Passing false skips component construction, so this only adds a new popup menu and lays
		// out the existing components again; it needs a prior buildUi(true).
		this.buildUi(false);
	}

	private void applySkin() {
		// Runs only when a theme pack URL is configured. The skin look-and-feel class is loaded by
		// name through reflection, so the library is optional at runtime; if it is absent,
		// ClassNotFoundException is logged and the current look and feel stays.
		if ((getParam("Common.SkinLF.ThemepackURL") != AppUtils.NONE
				&& getParam("Common.SkinLF.ThemepackURL") != null && !getParam(
				"Common.SkinLF.ThemepackURL").equalsIgnoreCase(""))) {
			try {
				Class cl = Class.forName("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
				if (cl == null)
					return;
				try {
					// Steps in order: instantiate the look and feel, resolve the theme pack URL
					// against the codebase, call loadThemePack with it, and pass the result to
					// setSkin on the same object.
					Object skinObject = cl.newInstance();

					URL themePackUrl = new URL(this.getCodeBase(), getParam("Common.SkinLF.ThemepackURL"));
					DebugLog
							.log(" load trheme from " + themePackUrl + " - "
									+ cl.getClassLoader());
					
					Class params[] = new Class[1];
					// setSkin is looked up with the library's Skin class as its parameter type, so
					// that class must also be loadable.
					params[0] = Class.forName("com.l2fprod.gui.plaf.skin.Skin");
					Method setSkin = cl.getMethod("setSkin", params);
					params = new Class[1];
					params[0] = String.class;
					Object o = cl.getMethod("loadThemePack",
							params).invoke(
							skinObject, new Object[] { themePackUrl.toString() });
					
					Object[] setParams = new Object[1];
					setParams[0] = o;
					// setting the loaded skin to the look and feel object
					setSkin.invoke(skinObject, setParams);
					
					// The current UIDefaults class loader is saved before it is replaced with the
					// skin library's loader, which lets UI delegates from that library be
					// resolved. UiRefreshTask receives the saved loader and runs later on the
					// event thread.
					URLClassLoader originalCl = (URLClassLoader) (UIManager.getDefaults()
							.get("ClassLoader"));
					UIManager.getDefaults().put("ClassLoader", cl.getClassLoader());
					UIManager.setLookAndFeel((LookAndFeel) skinObject);
					SwingUtilities.invokeLater(new UiRefreshTask(
							this, originalCl));

				} catch (Exception e) {
					DebugLog.log("Could not load skinlf theme."
							+ e.getMessage());
				}
			} catch (ClassNotFoundException e) {
				DebugLog
						.log("Could not initialize skinlf." + e.getMessage());
			} catch (SecurityException e) {
				DebugLog
						.log("Could not initialize skinlf." + e.getMessage());
			}
		} else {
			DebugLog
					.log("ThemepackURL parameter is empty. custom theme not applyed.");
		}
	}

	/**
	 * Clears each list item's thumbnail from the last index down to the first, resets the
	 * listener's stopped flag, then removes this id from the table. The removal must come last,
	 * because each earlier step reaches the applet through getInstance, which returns null once
	 * the id is gone.
	 */
	@Override
	public void destroy() {
		// delete all thumbnails.
		Manager applet = Manager.getInstance(this.id);
		
		for (int i = applet.listArea.getItems().size() - 1; i >= 0; i--) {
			applet = Manager.getInstance(this.id);
			((UploadListItem) applet.listArea.getItems().get(i))
					.clearThumbnail();
		}
		
		applet = Manager.getInstance(this.id);
		applet.controlPanel.getListener().stopped = false;
		Manager.instances.remove(this.id);
		DebugLog.log("Manager with id " + this.id + " was stopped");
	}

	@Override
	public void start() {
		// If the base start fails, the instance is destroyed and the rest of start is skipped.
		try {
			super.start();
			DebugLog.log("Manager with id " + this.id + " was started");
		} catch (Exception e) {
			destroy();
			return;
		}

		// Sets the JVM-wide read and connect timeouts of the built-in URL handlers to 1000 ms.
		// This affects every URL connection in the JVM, including the properties loads in init and
		// setInternationalBundle.
		System.getProperties().setProperty(
				"sun.net.client.defaultReadTimeout", "1000");
		System.setProperty("sun.net.client.defaultConnectionTimeout",
				"1000");

		// The startup task is queued on the event thread only while the list has not loaded.
		if (!this.listArea.isLoaded())
			SwingUtilities.invokeLater(new StartupTask(this));
		doLayout();
		messages.initListeners();
		// In window mode with DefaultShowList false, the list is collapsed by simulating a click
		// on the hide checkbox.
		if (getParamBool("Common.WindowMode")
				&& !getParamBool("Common.WindowMode.DefaultShowList"))
			controlPanel.getHideCheckBox().doClick();
		this.runLateInit();
	}

	protected final void setStatusMessage(String text) {
		// Updates the label only when it is displayable and the applet is not hidden, with both
		// the progress area and the status label visible. The text replaces #FILENAME# in the
		// AddingFile template, so "Adding #FILENAME#" and "a.jpg" give "Adding a.jpg".
		if (statusLabel != null && statusLabel.isDisplayable()
				&& !getParamBool("Common.RunHidden")
				&& getParamBool("Common.ProgressArea.Visible")
				&& getParamBool("Common.ProgressArea.StatusLabel.Visible")) {
			String status = AppUtils.replacePlaceholder(getParam("Common.ProgressArea.StatusMessage.AddingFile"), "#FILENAME#", text);
			statusLabel.setText(status);
		}
	}

	protected final void setTranslatedStatus(String message) {
		// Unlike setStatusMessage, this skips the displayable and progress area checks and expands
		// placeholders through progressInfo, which exists only after buildUi(true).
		if (statusLabel != null && !getParamBool("Common.RunHidden")
				&& getParamBool("Common.ProgressArea.StatusLabel.Visible")) {
			message = progressInfo.expandPlaceholders(message);
			this.statusLabel.setText(message);
		}
	}

	protected final void showStopButton() {
		// The stop label gets a leading space, and the action command becomes "STOP_ADD".
		// applySetting reads the button's action command to decide whether label changes may
		// overwrite the text.
		if (this.controlPanel != null) {
			this.controlPanel.getDownloadButton().setText(
					" "
							+ getParam("Common.ProgressArea.DownloadButton.StopLabel"));
			this.controlPanel.getDownloadButton().setIcon(
					getIconParam("Common.ProgressArea.DownloadButton.StopIcon"));
			this.controlPanel.getDownloadButton().updateUI();
			this.controlPanel.getDownloadButton().repaint();
			this.controlPanel.getDownloadButton().setActionCommand("STOP_ADD");
		}
	}

	protected final void showDownloadButton() {

		// Restores the label and icon kept by the control panel and sets the "DOWNLOAD" command,
		// which the label branches in applySetting require before they change the text.
		if (this.controlPanel != null) {
			this.controlPanel.getDownloadButton().setText(
					this.controlPanel.getButtonLabel());
			this.controlPanel.getDownloadButton().setIcon(
					this.controlPanel.getButtonIcon());
			this.controlPanel.getDownloadButton().updateUI();
			this.controlPanel.getDownloadButton().setActionCommand("DOWNLOAD");
		}
	}

	protected final void disableControls(boolean checkDownloadButton) {
		// Disables browse, the list and its tree, plus the clear and remove buttons when they
		// exist; the download button's state is not changed here.
		this.topPanel.browseButton.setEnabled(false);
		this.listArea.setEnabled(false);
		if (this.listArea.getTree() != null)
			this.listArea.getTree().setEnabled(false);
		if (this.topPanel.clearButton != null)
			this.topPanel.clearButton.setEnabled(false);
		if (this.topPanel.removeButton != null)
			this.topPanel.removeButton.setEnabled(false);
	}

	protected final void enableControls() {
		// Re-enables the download button, browse, the list, its tree, and the clear button when it
		// exists.
		this.controlPanel.getDownloadButton().setEnabled(true);
		this.topPanel.browseButton.setEnabled(true);
		this.listArea.setEnabled(true);
		if (this.listArea.getTree() != null)
			this.listArea.getTree().setEnabled(true);
		if (this.topPanel.clearButton != null)
			this.topPanel.clearButton.setEnabled(true);
	}

	private void runLateInit() {

		// Queues the restorer rather than running it directly, so it runs after the current event
		// and any pending layout work.
		Runnable r = new LayoutRestorer(this);
		SwingUtilities.invokeLater(r);
	}

	private void buildUi(boolean warnInAdvanceMode) {
		// With true (the first build, or after an upload mode change), creates the frame, progress
		// info, panels, labels and list. With false, only the menu and layout below are rebuilt
		// onto existing components. The frame is created even outside window mode, and
		// HIDE_ON_CLOSE means closing it only hides it, so the window mode branch of applySetting
		// can show it again.
		if (warnInAdvanceMode) {
			window = new JFrame(getParam("Common.WindowMode.Caption"));
			window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			DebugLog.log("Crteate progress");
			this.progressInfo = new ProgressInfo(this.id);
			// A failure here is only logged, leaving controlPanel unset.
			try {
				this.controlPanel = new ProgressAreaPanel(this.id);
			} catch (Exception e) {
				DebugLog
						.log("Error init control panel" + e.getMessage());
			}
			this.totalProgressBar = new JProgressBar();
			this.topPanel = new FileBrowsePanel(this.id);
			statusPanel = new JPanel();
			statusLabel = new JLabel(messages
					.lookup("Common.ProgressArea.StatusMessage.Waiting"));
			this.listArea = new FileTreePanel(this.id);
			// Both labels link to the product page; the red free edition label is only added to
			// the status panel further down, when freeMode is on.
			if (freeMode) {
				promoLabel = new LinkLabel(this.id, "JavaPowUpload "
						+ AppUtils.getVersion() + " Free Edition",
						"http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx?freemode=true", false, "url", null, Color.RED, false);
			} else {
				promoLabel = new LinkLabel(this.id,  "JavaPowUpload "
						+ AppUtils.getVersion() + " trial",
						"http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx", false, "url", null, Color.BLACK, false);
			}
			mainPanel = new JPanel();
		}
		// Each item gets a name and its own CommandListener. The remove, rename and start-selected
		// items start disabled.
		popupMenu = new javax.swing.JPopupMenu();
		JMenuItem i;

		// Construct PopUp Menu
		i = new JMenuItem(getParam("Common.PopupMenu.Remove"));

		i.addActionListener(new CommandListener(this, this.id));
		i.setEnabled(false);
		i.setName("remove");
		if (getParamBool("Common.UploadMode"))
			this.popupMenu.add(i);

		// Reduces to upload mode or AllowCheckFiles; in download mode without that setting no
		// check items are offered.
		if (getParamBool("Common.UploadMode")
				|| (!getParamBool("Common.UploadMode") && getParamBool("Download.AllowCheckFiles"))) {
			i = new JMenuItem(getParam("Common.PopupMenu.Check"));
			i.setName("check");
			i.addActionListener(new CommandListener(this, this.id));
			this.popupMenu.add(i);
			i = new JMenuItem(getParam("Common.PopupMenu.Uncheck"));
			i.setName("uncheck");
			i.addActionListener(new CommandListener(this, this.id));
			this.popupMenu.add(i);
		}
		if (getParamBool("Common.UploadMode")
				|| (!getParamBool("Common.UploadMode") && getParamBool("Download.AllowCheckFiles"))) {
			popupMenu.addSeparator();
			i = new JMenuItem(getParam("Common.PopupMenu.CheckAll"));

			i.addActionListener(new CommandListener(this, this.id));
			i.setName("checkall");
			this.popupMenu.add(i);
			i = new JMenuItem(getParam("Common.PopupMenu.UncheckAll"));

			i.addActionListener(new CommandListener(this, this.id));
			i.setName("uncheckall");
			this.popupMenu.add(i);
		}

		// menu 'rename'
		if (getParamBool("Common.PopupMenu.Rename.Visible")) {
			i = new JMenuItem(getParam("Common.PopupMenu.Rename"));

			i.addActionListener(new CommandListener(this, this.id));
			i.setEnabled(false);
			i.setName("rename");
			this.popupMenu.add(i);
		}

		// The same named item reads the upload label in upload mode and the download label
		// otherwise.
		if (getParamBool("Upload.PopupMenu.UploadSelected.Visible")) {
			if (getParamBool("Common.UploadMode")) {
				i = new JMenuItem(
						getParam("Upload.PopupMenu.UploadSelected"));
			} else {
				i = new JMenuItem(
						getParam("Download.PopupMenu.DownloadSelected"));

			}
			i.addActionListener(new CommandListener(this, this.id));
			i.setEnabled(false);
			i.setName("startSelected");
			this.popupMenu.add(i);
		}

		popupMenu.addSeparator();

		// The proxy settings item is added after a separator in every mode.
		i = new JMenuItem(getParam("Common.PopupMenu.ProxySettings"));
		i.addActionListener(new CommandListener(this, this.id));
		i.setName("settings");
		this.popupMenu.add(i);

		statusLabel.setVisible(getParamBool("Common.ProgressArea.StatusLabel.Visible"));
		this.statusPanel.add(statusLabel);
		// The total progress bar goes either into the top panel, followed by a 5-pixel strut, or
		// into the status panel, never both.
		if (getParamBool("Common.ProgressArea.TotalProgress.Visible"))
			if (getParamBool("Common.ProgressArea.TotalProgress.PlaceOnTopArea")) {
				this.topPanel.add(this.totalProgressBar);
				this.topPanel.add(javax.swing.Box.createVerticalStrut(5));
			} else {
				this.statusPanel.add(totalProgressBar);
			}

		this.statusPanel.add(Box.createHorizontalStrut(1));

		if (getParamBool("Common.WindowMode"))
			this.statusPanel.add(this.controlPanel.getHideCheckBox());

		// In free mode a filler with a 5x5 minimum, 5x10 preferred and Short.MAX_VALUE maximum
		// width takes up the spare width, pushing the promotional label to the right end of its
		// row.
		if (this.freeMode) {
			JPanel p = new JPanel();
			p.setLayout(new javax.swing.BoxLayout(p,
					javax.swing.BoxLayout.X_AXIS));
			Dimension min = new Dimension(5, 5);
			Dimension pref = new Dimension(5, 10);
			Dimension max = new Dimension(32767, 100);
			p.add(new Box.Filler(min, pref, max));
			p.add(promoLabel);
			p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			p.setBackground(getColorParam("Common.BackgroundColor"));
			this.statusPanel.add(p);
		}
		mainPanel.setLayout(new BorderLayout());

		// The 10-pixel gap before the status panel is added only when the download button stays in
		// the progress area.
		if(!getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea")){
			this.controlPanel.add(Box.createHorizontalStrut(10));
		}
		this.controlPanel.add(statusPanel);
		// The status panel is hidden only when both the total progress bar and the status label
		// are switched off.
		statusPanel
				.setVisible(getParamBool("Common.ProgressArea.TotalProgress.Visible")
						|| getParamBool("Common.ProgressArea.StatusLabel.Visible"));
		if (getParamBool("Upload.DragAndDrop.Enabled")) {
			new DragAndDropSupport(mainPanel, BorderFactory
					.createEmptyBorder(), AppUtils.createDropHandler(this.id));
		}

		// The normal layout is built only when not running hidden; the hidden branch at the end
		// keeps just an optional background image and a drop target.
		if (!getParamBool("Common.RunHidden")) {
			// When embedded, the top panel goes north; in window mode it is added only in upload
			// mode.
			if (getParamBool("Common.TopArea.Visible")) {
				if (!getParamBool("Common.WindowMode"))
					this.mainPanel.add(topPanel, BorderLayout.NORTH);
				else {
					if (getParamBool("Common.UploadMode")) {
						this.mainPanel.add(topPanel, BorderLayout.NORTH);
					}
				}
			}

			// In window download mode the progress area sits at the top; in every other case it
			// sits at the bottom.
			if (getParamBool("Common.ProgressArea.Visible"))
				if (getParamBool("Common.WindowMode") && !getParamBool("Common.UploadMode")) {
					this.mainPanel.add(controlPanel, BorderLayout.NORTH);
				} else {
					this.mainPanel.add(controlPanel, BorderLayout.SOUTH);
				}
			mainPanel.setBorder(BorderFactory.createEmptyBorder());

			// Changes the UIManager default, so only tab panes created after this point, listTabs
			// and detailsTabs, get zero content insets.
			UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0,
					0));
			// Tabs: the file list and the file system tree
			if (getParamBool("Common.UploadMode")) {
				if (getParamBool("Upload.FileSystemTree.Visible")) {
					this.fileTree = new FolderTreePane(this.id);
					
					if (getParamBool("Common.ListArea.Visible")) {//Tree and files
						this.listTabs = new JTabbedPane();

						this.listTabs.setBorder(BorderFactory.createEmptyBorder());

						this.listTabs.getInsets(new Insets(0, 0, 0, 0));
						this.listTabs
								.addChangeListener(new TabChangeListener(this.id));
						this.listTabs.addTab(getParam("Common.ListArea.TabName"),
								getIconParam("Common.ListArea.TabIcon"),
								listArea, getParam("Upload.ListArea.ToolTip"));
						this.listTabs.addTab(
								getParam("Upload.FileSystemTree.TabName"),
								getIconParam("Upload.FileSystemTree.TabIcon"),
								fileTree,
								getParam("Upload.FileSystemTree.ToolTip"));
						if (getParamBool("Upload.FileSystemTree.ActiveByDefault")) {
							this.listTabs.setSelectedIndex(1);
						}
					}					
				}
			}

			// if details area is visible the layout is a horizontal split pane:
			// list or tree on the left, thumbnails and detail table on the right

			if (getParamBool("Common.DetailsArea.Visible")
					&& (getParamBool("Common.DetailsArea.DetailView.Visible")
							|| getParamBool("Common.DetailsArea.Thumbnails.Visible"))) {

					// With the details area on, a horizontal split pane is built: list, tree or
					// tabs on the left, and thumbnails, the detail table or both on the right.
					this.detailsSplitPane = new JSplitPane(
							JSplitPane.HORIZONTAL_SPLIT);

					this.detailsSplitPane
							.addHierarchyListener(new SplitPaneStartupListener(this));

					this.detailsSplitPane.setBorder(BorderFactory
							.createEmptyBorder());
					// Rows are taller when the configured column order mentions a thumbnail
					// column, compared without regard to case.
					this.detailTable = new ItemTable(this.id,
							new DetailsTableModel(this.id));
					this.detailTable.addKeyListener(new DeleteKeyListener(
							this.id));
					if (getParam("Common.DetailsArea.DetailView.ColumnsOrder")
							.toLowerCase().contains("thumbnail"))
						this.detailTable.setRowHeight((int) (getParamLong("Common.DetailsArea.DetailView.Row.HeightWithThumbnail")));
					else
						this.detailTable.setRowHeight((int) (getParamLong("Common.DetailsArea.DetailView.Row.HeightWithOutThumbnail")));

					this.thumbnailList = new ThumbnailList(this.id);

					this.thumbnailList.getSelectionModel()
							.addListSelectionListener(
									new ListSelectionHandler(
											this.id,
											this.thumbnailList, null));
					this.thumbnailList.addKeyListener(new DeleteKeyListener(
							this.id));

					// HORIZONTAL_WRAP with a visible row count of -1 makes the list fit as many
					// cells per row as the width allows and wrap the rest onto new rows.
					this.thumbnailList.setLayoutOrientation(JList.HORIZONTAL_WRAP);

					this.thumbnailList.setVisibleRowCount(-1);

					// Starts with an empty model; the thumbnail cells are filled in elsewhere.
					this.thumbnailList.setModel(new DefaultListModel());
					this.thumbnailList
							.setCellRenderer(new FileListCellRenderer(this.id));
					// One ListMouseHandler serves both click and motion events on the thumbnail
					// list.
					ListMouseHandler listM = new ListMouseHandler(this.id,
							this.thumbnailList);
					this.thumbnailList.addMouseListener(listM);
					this.thumbnailList.addMouseMotionListener(listM);
					TableMouseListener tableM = new TableMouseListener(this.id,
							this.detailTable);
					this.detailTable.addMouseListener(tableM);
					if (getParamBool("Upload.DragAndDrop.Enabled"))
						new DragAndDropSupport(this.thumbnailList,
								BorderFactory.createEmptyBorder(),
								new ManagerDropListener(this));

					JScrollPane imgScrollPane = new JScrollPane(
							this.thumbnailList);
					imgScrollPane.setAutoscrolls(true);
					imgScrollPane
							.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					this.detailScrollPane = new JScrollPane(this.detailTable);

					this.detailScrollPane.getViewport().setBackground(
							Color.white);

					this.detailScrollPane
							.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					this.detailTable.setBorder(BorderFactory.createEmptyBorder());
					this.thumbnailList
							.setBorder(BorderFactory.createEmptyBorder());

					// With both views on, they become tabs, thumbnails at index 0 and details at
					// index 1, and DefaultActiveTab "detail" selects index 1. With only one view
					// on, that scroll pane is used directly as the right component.
					if (getParamBool("Common.DetailsArea.DetailView.Visible")
							&& getParamBool("Common.DetailsArea.Thumbnails.Visible")) {
						this.detailsTabs = new JTabbedPane();
						this.detailsTabs.setBorder(BorderFactory
								.createEmptyBorder());
						if (getParamBool("Common.DetailsArea.Thumbnails.Visible"))
							this.detailsTabs.addTab(
									getParam("Common.DetailsArea.Thumbnails.TabName"),
									getIconParam("Common.DetailsArea.Thumbnails.TabIcon"),
									imgScrollPane,
									getParam("Common.DetailsArea.Thumbnails.ToolTip"));
						this.detailsTabs.addTab(getParam("Common.DetailsArea.DetailView.TabName"), getIconParam("Common.DetailsArea.DetailView.TabIcon"), this.detailScrollPane, getParam("Common.DetailsArea.DetailView.ToolTip"));
						
						if (getParam("Common.DetailsArea.DefaultActiveTab")
								.equalsIgnoreCase("detail")) {
							this.detailsTabs.setSelectedIndex(1);
						}
						this.detailsSplitPane.setRightComponent(this.detailsTabs);
					} else if (getParamBool("Common.DetailsArea.DetailView.Visible"))
						this.detailsSplitPane
								.setRightComponent(this.detailScrollPane);
					else if (getParamBool("Common.DetailsArea.Thumbnails.Visible"))
						this.detailsSplitPane.setRightComponent(imgScrollPane);

					// tabs or single component  
					if (getParamBool("Common.UploadMode") &&
					getParamBool("Upload.FileSystemTree.Visible") &&	getParamBool("Common.ListArea.Visible")) {
							this.detailsSplitPane.setLeftComponent(this.listTabs);
					} if (getParamBool("Common.UploadMode") &&
					getParamBool("Upload.FileSystemTree.Visible") && !getParamBool("Common.ListArea.Visible")) {
						this.detailsSplitPane.setLeftComponent(this.fileTree);
				    } if ((getParamBool("Common.UploadMode")
							&& !getParamBool("Upload.FileSystemTree.Visible") || !getParamBool("Common.UploadMode")) && getParamBool("Common.ListArea.Visible")) {
						this.detailsSplitPane.setLeftComponent(this.listArea);
					}
						// The string test matches getParamBool's own rule, a case-insensitive
						// "true".
						if (getParamBool("Common.ListArea.Visible") && getParam("Common.WindowMode").equalsIgnoreCase("true") ) {
							this.listArea.setVisible(true);
						}	
						this.detailsSplitPane.setOneTouchExpandable(true);
					// A resize weight of 0.5 splits extra width evenly between the two sides.
					this.detailsSplitPane.setResizeWeight(0.5);
					this.detailsSplitPane.setDividerSize(8);
					// The divider starts at base width times the configured ratio; width 600 with
					// ratio 0.4 gives 240. A missing or unparsable ratio reads as 0, which puts
					// the divider at the left edge.
					final int baseWidth;
					if (!getParamBool("Common.WindowMode"))
						baseWidth = getContentPane().getWidth();
					else
						baseWidth = this.window.getContentPane().getWidth();
					
					this.detailsSplitPane.setDividerLocation((int)(baseWidth * getParamDouble("Common.DetailsArea.StartupDeviderLocation")));

					if (getParamBool("Upload.DragAndDrop.Enabled"))
						new DragAndDropSupport(this.detailsSplitPane,
								BorderFactory.createEmptyBorder(),
								AppUtils.createDropHandler(this.id));

					// The split pane is only placed in the layout when the list or the tree is
					// visible.
					if ((getParamBool("Common.ListArea.Visible") || getParamBool("Upload.FileSystemTree.Visible")) &&    getParamBool("Common.DetailsArea.Visible"))
						this.mainPanel.add(this.detailsSplitPane, BorderLayout.CENTER);
			} else {
				// Without a details area, the same three exclusive cases put the tabs, the tree or
				// the list directly in the centre of the main panel.
				if (getParamBool("Common.UploadMode") &&
						getParamBool("Upload.FileSystemTree.Visible") &&	getParamBool("Common.ListArea.Visible")) {
					this.mainPanel.add(this.listTabs, BorderLayout.CENTER);
			} if (getParamBool("Common.UploadMode") &&
				getParamBool("Upload.FileSystemTree.Visible") && !getParamBool("Common.ListArea.Visible")) {
						this.mainPanel.add(this.fileTree, BorderLayout.CENTER);
				    } if ((getParamBool("Common.UploadMode")
							&& !getParamBool("Upload.FileSystemTree.Visible") || !getParamBool("Common.UploadMode")) && getParamBool("Common.ListArea.Visible")) {
				    	this.mainPanel.add(this.listArea, BorderLayout.CENTER);
							
					}
					if (getParamBool("Common.ListArea.Visible") && getParamBool("Common.WindowMode"))
						this.listArea.setVisible(true);

			}

			// With the log area on, a vertical split puts the main panel on top and a read-only
			// HTML log below. The split goes into the applet's content pane or the frame's,
			// depending on window mode.
			if (getParamBool("Common.LogArea.Visible")) {
				logSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				logSplitPane.setBorder(BorderFactory.createEmptyBorder());

				if (!getParam("Common.WindowMode").equalsIgnoreCase("true"))
					getContentPane().add(logSplitPane, BorderLayout.CENTER);
				else
					this.window.getContentPane().add(logSplitPane,
							BorderLayout.CENTER);
				logSplitPane.setTopComponent(this.mainPanel);

				logPane = new JTextPane();
				logPane.setEditable(false);
				logPane.setContentType("text/html");
				JScrollPane logScrollPane = new JScrollPane(logPane);
				logScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

				logScrollPane.setPreferredSize(new Dimension(250, 145));

				// A zero minimum height lets the divider collapse the log completely.
				logScrollPane.setMinimumSize(new Dimension(10, 0));

				logSplitPane.setBottomComponent(logScrollPane);

				logSplitPane.setOneTouchExpandable(true);
				logSplitPane.setResizeWeight(0.5);
				logSplitPane.setDividerSize(8);
				if (!getParamBool("Common.WindowMode"))
					getContentPane().getHeight();
				else
					this.window.getContentPane().getHeight();
			} else
			{
				// Without a log area, the main panel is added directly to whichever content pane
				// is active.
				if (!getParamBool("Common.WindowMode"))

					getContentPane().add(mainPanel);
				else
					window.getContentPane().add(mainPanel);

			}

		} else {
			// When hidden, only drag and drop matters: an optional background image label is
			// shown, and the whole content pane accepts drops.
			if (getParamBool("Upload.DragAndDrop.Enabled")) {
				if (!getInstance(this.id).getParam(
						"Common.HiddenModeBackgroundImageUrl").equals("")) {
					ImageIcon bckImg = getIconParam("Common.HiddenModeBackgroundImageUrl");
					getContentPane().add(
							new JLabel("", bckImg, JLabel.CENTER));
				}

				new DragAndDropSupport(getContentPane(),
						BorderFactory.createEmptyBorder(),
						AppUtils.createDropHandler(this.id));
			}
		}
	}

	protected final void setLogContent(String msg) {
		// Replaces the whole log with the given HTML, installing a new HTMLEditorKit each time;
		// does nothing when the log area was never built.
		if (logPane != null) {
			logPane.setEditorKit(new HTMLEditorKit());
			logPane.setText(msg);
		}
	}

	protected final void appendLogMessage(String msg, int type){
		try{
		// Type 0 uses the regular colour, 1 the information colour and 2 the error colour; any
		// other type stays black. Color.decode accepts forms such as "#FF0000".
		if (logPane != null && getParamBool("Common.LogArea.Visible")) {
			
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			try{
				String color = "#000000";
				switch (type) {
					case 0: color = getParam("Common.LogArea.RegularMessageColor"); break;
					case 1: color = getParam("Common.LogArea.InformationMessageColor"); break;
					case 2: color = getParam("Common.LogArea.ErrorMessageColor"); break;
					default:break;
				}
				StyleConstants.setForeground(attrSet, Color.decode(color));

				StyleConstants.setFontFamily(attrSet, this.getParam( "Common.LogArea.FontName"));
				StyleConstants.setFontSize(attrSet, Integer.parseInt(this.getParam( "Common.LogArea.FontSize")));

				// Matches the Font constants exactly: 1 is bold, 2 italic and 3 both; any other
				// value adds no style.
				int fontstyle = Integer.parseInt(this.getParam( "Common.LogArea.FontStyle"));
				if (fontstyle == Font.BOLD || fontstyle == (Font.BOLD | Font.ITALIC)) {
					StyleConstants.setBold(attrSet, true);
				}
				if (fontstyle == Font.ITALIC || fontstyle == (Font.BOLD | Font.ITALIC)) {
					StyleConstants.setItalic(attrSet, true);
				}
			}catch(Exception ex){
				//Do nothing
			}
			logPane.setContentType("text/html; charset=UTF-8");
			// Appends at the document's end with surrounding whitespace trimmed and one newline
			// added; any failure during the insert is swallowed by the outer catch.
			logPane.getDocument().insertString(logPane.getDocument().getLength(), msg.trim()+"\n", attrSet);
		}
		}catch(Exception ex){
			//Do nothing
		}
	}
	

	/**
	 * Returns the event manager.
	 * 
	 * @return the event manager.
	 */
	protected final EventSourceBase getEventManager() {
		// Listeners were attached in init, so callers use this to fire events to the upload
		// handler and, when enabled, the event logger.
		return this.eventManager;
	}

	// ==============================================================================================
	/**
	 * Works as if the user clicked the download button.
	 */
	
	public void clickDownload() {
		// The listener's ready flag guards against double starts: it is cleared before
		// ProgressEventRunnable is queued, so a second call made before the flag is set again does
		// nothing.
		if(this.freeMode)
			return;
		DebugLog.log("Clicked 'Download' button");
		if (this.controlPanel.getListener().ready) {
			this.controlPanel.getListener().ready = false;
			Runnable r = new ProgressEventRunnable(this);
			DebugLog.log("press 'Download' button");
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Try to stop upload if any started.
	 */
	public void clickStop() {
		// When the listener is ready, no transfer is running and nothing is sent. Otherwise a
		// "STOP" action event is delivered straight to the listener, as if it came from the
		// download button.
		if(this.freeMode)
			return;
		DebugLog.log("Clicked 'Stop' button");
		try {
			if (this.controlPanel.getListener().ready)
				return;
			Manager applet = Manager.getInstance(this.id);
			this.controlPanel.getListener().actionPerformed(
					new ActionEvent(applet.controlPanel.getDownloadButton(),
							1234567, "STOP"));
			this.controlPanel.getDownloadButton().updateUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setInternationalLocalFile(final String bundleFile) {
			// Wrapped in doPrivileged, so the file read is checked against this code's permissions
			// rather than those of the page script that called it.
			AccessController.doPrivileged(new SetBundleAction(this, bundleFile));
	}
	
	public void selectInternationalLocalFile() {
		// The chosen path is passed on only when RunTaskAction returns a non-null string.
		String res = (String) AccessController.doPrivileged(new RunTaskAction(
					this));
			if (res != null) {
				this.setInternationalLocalFile(res);
			}
	}

	public void saveInternationalLocalFile(){
		// PrivilegedRunner supplies the target location, and ConfigSaveAction writes to it only
		// when that location is not null.
		String fileLocation = (String) AccessController
				.doPrivileged(new PrivilegedRunner(this));
		if (fileLocation != null){
			AccessController.doPrivileged(new ConfigSaveAction(this, fileLocation));
			}
	}
	
	/*
	 * Works as if the user clicked the browse button.
	 */
	
	public void clickBrowse() {
		// Triggers the browse button's own listeners; any exception is only logged.
		if(this.freeMode)
			return;
		DebugLog.log("Clicked 'Browse' button");
		try {
			this.topPanel.browseButton.doClick();
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}
	}

	/**
	 * Returns the list of files.
	 */
	
	public Object getFiles() {
		// Like the other script accessors below, this hands an action code and an argument array
		// to ManagerActionRunner inside doPrivileged. Free mode, or any exception, which is
		// printed, gives null.
		if(this.freeMode)
			return null;
		DebugLog.log("Getting Files list.");
		try {
			Object[] arg = new Object[] {};
			return AccessController
					.doPrivileged(new ManagerActionRunner(this.id, 2, arg));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an item by its path.
	 */
	
	public Object getItem(String elID) {
		// Looks the item up by path, with action code 13.
		if(this.freeMode)
			return null;
		DebugLog.log("Getting Item by path.");
		try {
			Object[] arg = new Object[] { elID };
			return (Object) AccessController
					.doPrivileged(new ManagerActionRunner(this.id, 13, arg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an item by its index.
	 */
	
	public Object getItem(int i) {
		// The int is boxed into the argument array for action code 14.
		if(this.freeMode)
			return null;
		DebugLog.log("Getting Item by index.");
		try {
			Object[] arg = new Object[] { i };
			return (Object) AccessController
					.doPrivileged(new ManagerActionRunner(this.id, 14, arg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Get Item By ID
	 * @param eleId - element ID
	 */
	
	public Object getItemById(String eleId){
		// Same pattern with action code 18, keyed by the element id.
		if(this.freeMode)
			return null;
		DebugLog.log("Getting Item by id." + eleId);
		try {
			Object[] arg = new Object[] { eleId };
			return (Object) AccessController
					.doPrivileged(new ManagerActionRunner(this.id, 18, arg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public void addPostField(String name, String value){
		// Post fields are kept as one string of name=value pairs joined by ';'. When it is empty,
		// null or still holds its own placeholder text, the pair starts a fresh list. Existing
		// "a=1" plus ("b","2") gives "a=1;b=2", and adding a name twice appends a second pair.
		if(this.freeMode)
			return;
		String customPostFields;
		if ((customPostFields = getParam("Upload.HttpUpload.CustomPostFields")) == null
				|| customPostFields.equalsIgnoreCase("")
				|| customPostFields
						.equalsIgnoreCase("!Upload.HttpUpload.CustomPostFields!")) {
					customPostFields = name + "=" + value;
				} else {
					customPostFields += ";" + name + "=" + value;
				}
				// setParam also calls applySetting; no branch matches this key, so only the final
				// else checks run.
				this.setParam("Upload.HttpUpload.CustomPostFields", customPostFields);
	}
	
	public String getPostField(String name){
		// Returns the value of the first pair whose name matches, so with duplicates the earliest
		// one wins. Pairs without '=' are skipped, and only the text up to a second '=' counts as
		// the value. This method has no free-mode check.
		String customPostFields = getParam("Upload.HttpUpload.CustomPostFields");
			String s[] = customPostFields.split(";");
			String t[];
			for(int i = 0; i < s.length; i++){
				t = s[i].split("=");
				if(t.length > 1 && t[0].equals(name))
					return t[1];
			}
		return null;
	}
	
	public void removePostFields() {
		if(this.freeMode)
			return;
		// Clears the list by storing an empty string, which addPostField treats as empty.
		this.setParam("Upload.HttpUpload.CustomPostFields", "");
	}
	
	/**
	 * Adds a file to the list. Not allowed in upload mode.
	 */
	public void addFile(String path, String displayName, String mimeType,
			String widthStr, String heightStr, String fileSize, String extraInfo) {
		// This overload has no free-mode check, unlike the shorter ones. Adding files from scripts
		// works only in download mode; in upload mode an error is shown with progress -1, which
		// skips the status update in showError. listArea.addFile takes mimeType before
		// displayName.
		DebugLog.log("Adding file " + path + ".");
		try {

			if (!getParamBool("Common.UploadMode"))
				listArea.addFile(path, mimeType, displayName, widthStr, heightStr,
						fileSize, true, extraInfo);
			else {
				this.showError(getParam("ErrorMessage.AddingFileWithJavaScriptInUploadMode"), -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addFile(String path, String displayName, String mimeType,
			String widthStr, String heightStr, String fileSize) {
		if(this.freeMode)
			return;
		DebugLog.log("Adding file " + path + ".");
		try {

			if (!getParamBool("Common.UploadMode"))
				listArea.addFile(path, mimeType, displayName, widthStr, heightStr,
						fileSize, true, "");
			else {
				this.showError(getParam("ErrorMessage.AddingFileWithJavaScriptInUploadMode"), -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addFile(String path, String displayName, String mimeType,
			String widthStr, String heightStr) {
		// Each shorter overload fills the missing arguments with "" and ends in the six-argument
		// version.
		addFile(path, displayName, mimeType, widthStr, heightStr, "");
	}
	
	public void addFile(String path, String displayName, String mimeType,
			String widthStr) {
		addFile(path, displayName, mimeType, widthStr, "", "");
	}

	public void addFile(String path, String displayName, String mimeType) {
		addFile(path, displayName, mimeType, "", "", "");
	}

	public void addFile(String path, String displayName) {
		addFile(path, displayName, "", "", "", "");
	}

	/**
	 * Removes the indexed file from the upload queue.
	 */
	public void removeFile(int index) {
		// Not wrapped in try, so an exception from the action runner reaches the calling script.
		if(this.freeMode)
			return;
		DebugLog.log("Removing file with index " + index + ".");
		Object[] arg = new Object[] { index };
		AccessController.doPrivileged(new ManagerActionRunner(this.id, 15, arg));
	}
	
	public void removeFileByPath(String removeThis) {
		if(this.freeMode)
			return;
		DebugLog.log("Removing file with path " + removeThis + ".");
		// Only queues StatusTask on the event thread; the given path is used here only in the log
		// line.
		StatusTask st = new StatusTask(this);
		try {
			SwingUtilities.invokeLater(st);
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}
	}

	public void reloadTree() {
		if (this.freeMode)
			return;

		// Reloading applies only in download mode: the tree is cleared first, then the data is
		// loaded again.
		if (!getParamBool("Common.UploadMode")) {
			clearTree();
			try {
				listArea.loadData();
			} catch (Exception e) {
				DebugLog.log("reload tree: " + e.getMessage());
			}
		}
	}

	public void setSkin(String pName) {
		// A null name is ignored; otherwise the skin change runs privileged.
		if (pName != null) {
			AccessController.doPrivileged(new SetSkinUrlAction(this,
					pName));
		}
	}

	/**
	 * Renames the upload list item of a node.
	 */
	protected final boolean renameNode(CheckTreeNode node) {

		// Returns false when the user cancels. On confirm, the item is renamed and nodeChanged
		// tells the tree model to redraw that row before the node is refreshed.
		if (RenameDialog.promptRename(this.id, node.toString())) {
			String newName = RenameDialog.getEditedName();
			UploadListItem cur = ((UploadListItem) node.getUserObject());
			cur.rename(newName);
			listArea.getTreeModel().nodeChanged(node);

			AppUtils.refreshNode(this.id, node);
			return true;
		}
		return false;
	}

	/**
	 * Rename file on disk
	 * @param fileToRename
	 * @return the renamed file, or the given one if it was not renamed
	 */
	protected final ThumbFile renameFileOnDisk(ThumbFile fileToRename) {

		// Renames on disk only in upload mode, building the new path from the parent directory,
		// the separator and the new name: "dir/a.jpg" renamed to "b.jpg" becomes "dir/b.jpg". When
		// renameTo fails, or the dialog is cancelled, the original file is returned. On success
		// the linked item moves to the new ThumbFile with its path updated.
		if (getParamBool("Common.UploadMode")) {
			ThumbFile result = fileToRename;
			String oldName = fileToRename.toString();
			
			if (RenameDialog.promptRename(this.id, oldName)) {
				String newName = RenameDialog.getEditedName();
				try {

					DebugLog.log("rename file to " + fileToRename.getParent()
							+ File.separator + newName);
					File renFile = new File(fileToRename.getParent()
							+ File.separator + newName);
					if (fileToRename.renameTo(renFile)) {
						result = new ThumbFile(fileToRename.getParent()
								+ File.separator + newName);
						
						if (fileToRename.getItem() != null) {
							result.setItem(fileToRename.getItem());
							result.getItem().setPath(result.toString());
						}
					}
					DebugLog.log("rename file name after  "
							+ result.getName());
					
				} catch (Exception e) {
					DebugLog.log("rename file exception "
							+ e.getMessage());
				}
			}
			return result;

		} else {
			return fileToRename;
		}
	}
	
	/*
	 * toggles details Area if any available
	 */
	
	public void toggleDetailsArea() {
		// Simulates a click only when the top panel and its details button exist.
		if (topPanel != null && topPanel.getDetailsButton() != null)
			topPanel.getDetailsButton().doClick();
	}

	public void clearTree() {
		if(this.freeMode)
			return;
		// Runs action code 17 privileged; errors are only logged.
		DebugLog.log("Removing all files from tree.");
		try {
			AccessController.doPrivileged(new ManagerActionRunner(this.id,
					17, new Object[] {}));
		} catch (Exception e) {
			DebugLog.log(e.getMessage());
		}
	}

	/**
	 * Gets ProgressInfo object, containing information about current transfer.
	 * 
	 * @return the current progress info object.
	 */
	public ProgressInfo getProgressInfo() {
		// Built in buildUi(true), so this is null until init has built the UI.
		return this.progressInfo;
	}

	/**
	 * Returns the last status code.
	 * 
	 * @return
	 */
	public int getLastStatusCode() {
		// Both values come from the control panel's listener; free mode returns 0 or null.
		if(this.freeMode)
			return 0;
		return this.controlPanel.getListener().lastStatusCode;
	}

	public String getLastServerResponse() {
		if(this.freeMode)
			return null;
		return this.controlPanel.getListener().lastResponse;
	}

	public ArrayList getTranslationParams() {

		// Copies the message keys into a new list; returns null when messages was never created.
		if (messages != null) {
			ArrayList params = new ArrayList();
			String[] keys = messages.getMessageKeys();
			for (int i = 0; i < keys.length; i++) {
				params.add(keys[i]);
			}
			return params;
		}
		return null;
	}

	public String getParam(String paramName) {
		// Lookup order: overrideParams, then a value set in messages, then the applet tag
		// parameter, then messages.resolve as the default. Only override values are returned
		// untrimmed. A key held in overrideParams can't be changed through setParam, because the
		// override is checked first.
		if (overrideParams.containsKey(paramName))
			return (String) overrideParams.get(paramName);
		if (messages.getValue(paramName) == null) {
			if (getParameter(paramName) == null) {
				String s = messages.resolve(paramName);
				return s.trim();
			}

			else
				return getParameter(paramName).trim();
		} else
			return messages.getValue(paramName).trim();

	}

	/**
	 * Gets icon by parameter name from resource bundle. Parametr is a path to icon in applet folder.
	 * @param paramName
	 * @return
	 */
	protected final ImageIcon getIconParam(String paramName) {
		String ft;
		// Returns null for the AppUtils.NONE marker or an empty value; otherwise loads the icon
		// from that path.
		if ((ft = getParam(paramName)) != null
				&& !ft.equalsIgnoreCase(AppUtils.NONE)
				&& !ft.equals(""))
			return loadImageIcon(ft);
		else
			return null;
	}

	protected final Dimension getDimensionParam(String paramName) {

		// Reads the ".Width" and ".Height" keys under the given prefix and returns null unless
		// both are positive, so widths of 300 and 0 give null.
		long x = getParamLong(paramName + ".Width");
		long y = getParamLong(paramName + ".Height");

		if (x > 0 && y > 0)
			return new Dimension((int) x, (int) y);

		return null;
	}

	private ImageIcon loadImageIcon(String path) {
		// Looks for the image on the classpath first, then relative to the codebase; a null result
		// is reported on stderr.
		URL icon = this.getClass().getResource(path);

		
		if(icon==null){
			try {
				icon = new URL(this.getCodeBase(), path);
			} catch (Exception e) {
				DebugLog.log("exception while getting icon: " + path);
				icon = null;
			}
		}
		if (icon != null) {
			return new ImageIcon(icon);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	public long getParamLong(String paramName) {
		// Any parse failure, including a missing value, gives 0, so "12px" reads as 0.
		try {
			return Long.parseLong(getParam(paramName));
		} catch (Exception e) {
			return 0;
		}
	}

	public double getParamDouble(String paramName) {
		try {
			return Double.parseDouble(getParam(paramName));
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean getParamBool(String paramName) {
		// Only "true", in any case, counts as true; "yes", "1" or a missing value give false.
		try {
			if (getParam(paramName).equalsIgnoreCase("true"))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	public void setParam(String paramName, String value) {
		// The value is stored first because applySetting reads it back through getParam.
		messages.setValue(paramName, value);
		this.applySetting(paramName);
	}

	public void setLogAreaText(String val) {
		setLogContent(val);
	}

	protected final void openInSelf(String input) {
		// "_self" opens the URL in the applet's own frame.
		showDocument2(input, "_self");
	}

	protected final void showDocument2(String input, String target) {
		URL u = null;
		// Resolves against the page's URL; a malformed URL shows nothing.
		try {
			u = new URL(this.getDocumentBase(), input);
		} catch (MalformedURLException e) {
			u = null;
		}

		if (u != null) {
			getAppletContext().showDocument(u, target);
		}
	}

	protected final void showError(final String errStr, final int progress) {

		// Always logs the error and fires event 40. Status is updated only for progress >= 0, and
		// a dialog is shown through action code 20 only when Common.ShowErrorMessages is true.
		DebugLog.log(errStr);
		this.eventManager.fireEvent(40, new Object[] { errStr });
		if (progress >= 0)
			AppUtils.showErrorStatus(this.id, progress, AppUtils.replacePlaceholder(getParam("Common.LogArea.StatusMessage.Error"), "#ERRORMESSAGE#", errStr), 2);
		if (getParamBool("Common.ShowErrorMessages")) {
			final String errorMessage = "<html>" + errStr + "<html>";
			AccessController.doPrivileged(new ManagerActionRunner(this.id, 20,
					new Object[] { errorMessage }));
		}
	}

	protected final void showTrialMessage() {
		String url = "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx";

		// Shows an HTML notice plus one link label through action code 21, run privileged.
		AccessController.doPrivileged(new ManagerActionRunner(this.id, 21, new Object[]
                {"<html>" +"<center>JavaPowUpload trial.</center>" + "<html>",
				 new LinkLabel(this.id, url, url, true, "url", null, Color.BLACK, false)}));		
	}

	protected final void showRegistrationError() {
		String url = "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx";
		// The host name is taken from the codebase, with "unknown" used when it has none.
		String domain = "unknown";
		if(getCodeBase()!=null&&getCodeBase().getHost()!=null&&getCodeBase().getHost()!="")
			domain = getCodeBase().getHost();	
				
		AccessController.doPrivileged(new ManagerActionRunner(this.id, 21,new Object[] { 
				"<html>This copy of JavaPowUpload software registered to another domain. <br>" +
				 "You can't use it on " + domain+  " domain.<br/>" +
				 "If you have single domain license and changed your domain you should <br/>" +
				 "buy another license or " +
				 "pay domain change fee at the purchase page<br/> or " +
				 "upgrade single domain license to the enterprise (unlimited domains)<br/> at the upgrade page." +
				 "<html>",
				 new LinkLabel(this.id, "Upgrade page",
							"http://www.vendor.example/upgrade.aspx", true, "url",
							null, Color.BLACK, false), 
				new LinkLabel(this.id, "Purchase page",
						"http://www.vendor.example/purchase.aspx", true, "url",
						null, Color.BLACK, false),
						new LinkLabel(this.id, "Product page",
								url, true, "url",
								null, Color.BLACK, false)			
					}));
	}
	

	protected final Color getColorParam(String paramName) {

		try {
			// Returns null for the AppUtils.NONE marker or an undecodable value, and callers check
			// for null before applying a colour.
			if (getParam(paramName) == AppUtils.NONE)
				return null;
			return Color.decode(getParam(paramName));
		} catch (Exception e) {
			return null;
		}

	}

	final void updateLabelFonts() {
		// Re-applies the configured fonts to every labelled component, each with its own key
		// prefix.
		this.applyFont(statusLabel, "Common.ProgressArea.StatusLabel.");
		this.applyFont(topPanel.browseButton, "Common.TopArea.BrowseButton.");
		this.applyFont(topPanel.removeButton, "Upload.TopArea.RemoveButton.");
		this.applyFont(topPanel.clearButton, "Upload.TopArea.ClearButton.");
		this.applyFont(controlPanel.getDownloadButton(),
				"Common.ProgressArea.DownloadButton.");
		this.applyFont(topPanel.pathField, "Download.TopArea.UserPath.");
		this.applyFont(topPanel.browseLabel,
				"Download.TopArea.BrowseLabel.");
		this.applyFont(totalProgressBar,
				"Common.ProgressArea.TotalProgress.");
	}

	/*
	 * Set Font Style and Size from parameters to defined Component.
	 */
	protected final void applyFont(JComponent comp, String paramPrefix) {

		// Starts from size 12, style 0 and the name "Default", then, for a javax.swing J class,
		// reads the look-and-feel font with the "J" prefix stripped: JLabel uses "Label.font". The
		// FontStyle, FontSize and FontName keys override each part; with Label.font Dialog 12 and
		// FontSize "14" the result is Dialog 14. Subclasses outside javax.swing keep the fixed
		// defaults.
		int size = 12, style = 0;
		String name = "Default";

		if (comp == null)
			return;

		if (comp.getClass().getName().startsWith("javax.swing.J")) {
			try {
				style = UIManager.getFont(comp.getClass().getName().replaceFirst(
						"javax.swing.J", "")
						+ ".font").getStyle();
				size = UIManager.getFont(comp.getClass().getName().replaceFirst(
						"javax.swing.J", "")
						+ ".font").getSize();
				name = UIManager.getFont(comp.getClass().getName().replaceFirst(
						"javax.swing.J", "")
						+ ".font").getName();
				
			} catch (Exception e) {

			}
		}

		Font f = null;
		try {
			try {
				style = Integer.parseInt(this.getParam(paramPrefix
						+ "FontStyle"));
			} catch (Exception e) {

			}
			try {
				size = Integer.parseInt(this.getParam(paramPrefix + "FontSize"));
			} catch (Exception e) {
			}
			if (!this.getParam(paramPrefix + "FontName").equals(AppUtils.NONE))
				f = new Font(this.getParam(paramPrefix + "FontName"), style,
						size);
			else
				f = new Font(name, style, size);

		} catch (Exception e) {
			f = new Font(name, style, size);
		}

		comp.setFont(f);
	}

	/**
	 * method for getter Font component
	 * 
	 * @param paramPrefix
	 * @return font for components
	 */
	protected final Font createFont(String paramPrefix) {
		// Unlike applyFont, this reads style and size through getParamLong, which returns 0
		// instead of throwing, so a missing FontSize gives size 0. The catch blocks never run.
		int style = 0;
		int size = 12;
		String name = "Arial";
		Font f = null;

		try {
			style = (int) getParamLong(paramPrefix + "FontStyle");
		} catch (Exception e) {
		}
		try {
			size = (int) getParamLong(paramPrefix + "FontSize");
		} catch (Exception e) {
		}
		if (this.getParam(paramPrefix + "FontName") != AppUtils.NONE)
			f = new Font(this.getParam(paramPrefix + "FontName"), style, size);
		else
			f = new Font(name, style, size);

		return f;

	}

	private void reloadIcons() {
		// Routes both icon keys through the icon branch of applySetting, which registers both
		// icons.
		this.applySetting("Common.ListArea.Row.Folder.IconUrl");
		this.applySetting("Common.ListArea.Row.File.IconUrl");
	}

	private void registerIcon(String path, String key) {
		ImageIcon ic;

		try {
			// The path is resolved against the codebase. The icon is stored under the UIManager
			// key only when loading reached MediaTracker.COMPLETE and it is at most 100 pixels on
			// each side; otherwise the old entry stays.
			URL url = new URL(this.getCodeBase(),
					path);
			ic = new ImageIcon(url);
		} catch (Exception e) {
			ic = null;
		}
		if (ic != null
				&& ic.getImageLoadStatus() >= java.awt.MediaTracker.COMPLETE
				&& ic.getIconHeight() <= 100 && ic.getIconWidth() <= 100)
			UIManager.put(key, ic);
	}

	final void applySetting(String nam) {

		// Dispatches on the key name; each branch updates only the components that key affects,
		// and keys no branch matches fall to the final else, which handles thumbnail settings. For
		// example, Common.TopArea.Visible "false" removes the top panel and refreshes the
		// component tree.
		if (nam.equals("Common.BackgroundColor")) {
			this.setBackground(getColorParam("Common.BackgroundColor"));
			// The frame is always created by buildUi(true), so its content pane gets the
			// background even when not in window mode.
			this.getContentPane().setBackground(
					this.getColorParam("Common.BackgroundColor"));
			this.window.getContentPane().setBackground(
					this.getColorParam("Common.BackgroundColor"));
			this.mainPanel.setBackground(this
					.getColorParam("Common.BackgroundColor"));
			this.statusLabel.setBackground(this
					.getColorParam("Common.BackgroundColor"));
			this.statusPanel.setBackground(this
					.getColorParam("Common.BackgroundColor"));
			this.controlPanel.setBackground(this
					.getColorParam("Common.BackgroundColor"));
			this.controlPanel.getHideCheckBox().setBackground(
					this.getColorParam("Common.BackgroundColor"));
			this.topPanel
					.setBackground(getColorParam("Common.BackgroundColor"));
			if (this.listArea != null) {
				this.listArea.setBackground(this
						.getColorParam("Common.BackgroundColor"));
				this.listArea.getTree().setBackground(
						this.getColorParam("Common.BackgroundColor"));
				this.listArea.applyStyle(null, "COLORS");
			}
			if (this.detailsSplitPane != null) {
				this.detailsSplitPane.setBackground(this
						.getColorParam("Common.BackgroundColor"));
			}
			if (this.logSplitPane != null) {
				this.logSplitPane.setBackground(this
						.getColorParam("Common.BackgroundColor"));
			}
			if (this.detailTable != null) {
				this.detailTable.setBackground(this
						.getColorParam("Common.BackgroundColor"));
				this.detailScrollPane.setBackground(this
						.getColorParam("Common.BackgroundColor"));
				this.detailScrollPane.getViewport().setBackground(
						this.getColorParam("Common.BackgroundColor"));

			}
			if (this.thumbnailList != null) {
				this.thumbnailList.setBackground(this
						.getColorParam("Common.BackgroundColor"));

				if (this.listArea != null) {
					// Refreshes the selected node so its details are redrawn with the new
					// background.
					CheckTreeNode n = this.listArea.getTargetNode(true);
					if (n != null && n.getUserObject() instanceof UploadListItem) {
						AppUtils.refreshNode(this.id, n);
					}
				}
			}
			if (this.logPane != null) {
				logPane.setBackground(getColorParam("Common.BackgroundColor"));
			}
		} else if (nam.equals("Common.ProgressArea.ShowHideLabel.TextColor")) {
			if (getColorParam("Common.ProgressArea.ShowHideLabel.TextColor") != null)
				this.controlPanel.getHideCheckBox().setForeground(
						this.getColorParam("Common.ProgressArea.ShowHideLabel.TextColor"));

		} else if (nam.equals("Common.ProgressArea.TotalProgress.BackgroundColor")) {
			if (getColorParam("Common.ProgressArea.TotalProgress.BackgroundColor") != null)
				this.totalProgressBar
						.setBackground(getColorParam("Common.ProgressArea.TotalProgress.BackgroundColor"));
			
				} else if (nam.equals("Common.ProgressArea.TotalProgress.ForegroundColor")) {
			if (getColorParam("Common.ProgressArea.TotalProgress.ForegroundColor") != null)
				this.totalProgressBar
						.setForeground(getColorParam("Common.ProgressArea.TotalProgress.ForegroundColor"));
		} else if (nam
				.equals("Common.ProgressArea.TotalProgress.TextColorBackground")
				|| nam
						.equals("Common.ProgressArea.TotalProgress.TextColorForeground")) {
			// Installs ThemedProgressBarUI, built with this manager, unless the skin library's
			// progress bar UI is in place; that one is left alone.
			if (!this.totalProgressBar.getUI().getClass().getName()
					.equalsIgnoreCase("com.l2fprod.gui.plaf.skin.SkinProgressBarUI")) {
				this.totalProgressBar.setUI(new ThemedProgressBarUI(this));
			}
		} else if (nam.equals("Common.ProgressArea.DownloadButton.BackgroundColor")) {
			if (getColorParam("Common.ProgressArea.DownloadButton.BackgroundColor") != null) {
				this.controlPanel
						.getDownloadButton()
						.setBackground(
								this
										.getColorParam("Common.ProgressArea.DownloadButton.BackgroundColor"));
					
			}
		} else if (nam.equals("Common.ProgressArea.DownloadButton.TextColor")) {
			if (getColorParam("Common.ProgressArea.DownloadButton.TextColor") != null)
				this.controlPanel.getDownloadButton().setForeground(
						this.getColorParam("Common.ProgressArea.DownloadButton.TextColor"));
				
		} else if (nam.equals("Common.ProgressArea.StatusLabel.TextColor")) {
			if (getColorParam("Common.ProgressArea.StatusLabel.TextColor") != null)
				this.statusLabel.setForeground(getColorParam("Common.ProgressArea.StatusLabel.TextColor"));
		} else if (nam.equals("Common.TopArea.BrowseButton.BackgroundColor")) {
			if (getColorParam("Common.TopArea.BrowseButton.BackgroundColor") != null)
				this.topPanel.browseButton
						.setBackground(getColorParam("Common.TopArea.BrowseButton.BackgroundColor"));
				
		} else if (nam.equals("Common.TopArea.BrowseButton.TextColor")) {
			if (getColorParam("Common.TopArea.BrowseButton.TextColor") != null)
				this.topPanel.browseButton.setForeground(getColorParam("Common.TopArea.BrowseButton.TextColor"));
				
		} else if (nam.equals("Upload.TopArea.RemoveButton.BackgroundColor")) {
			if (getColorParam("Upload.TopArea.RemoveButton.BackgroundColor") != null)
				this.topPanel.removeButton
						.setBackground(getColorParam("Upload.TopArea.RemoveButton.BackgroundColor"));
		} else if (nam.equals("Upload.TopArea.RemoveButton.TextColor")) {
			if (getColorParam("Upload.TopArea.RemoveButton.TextColor") != null)
				this.topPanel.removeButton.setForeground(getColorParam("Upload.TopArea.RemoveButton.TextColor"));
		} else if (nam.equals("Upload.TopArea.ClearButton.BackgroundColor")) {
			if (getColorParam("Upload.TopArea.ClearButton.BackgroundColor") != null)
				this.topPanel.clearButton
						.setBackground(getColorParam("Upload.TopArea.ClearButton.BackgroundColor"));
				
		} else if (nam.equals("Upload.TopArea.ClearButton.TextColor")) {
			if (getColorParam("Upload.TopArea.ClearButton.TextColor") != null)
				this.topPanel.clearButton.setForeground(getColorParam("Upload.TopArea.ClearButton.TextColor"));
			
		} else if (nam.equals("Download.TopArea.UserPath.BackgroundColor")) {
			if (getColorParam("Download.TopArea.UserPath.BackgroundColor") != null)
				this.topPanel.pathField
						.setBackground(getColorParam("Download.TopArea.UserPath.BackgroundColor"));
		} else if (nam.equals("Download.TopArea.UserPath.TextColor")) {
			if (getColorParam("Download.TopArea.UserPath.TextColor") != null)
				this.topPanel.pathField.setForeground(getColorParam("Download.TopArea.UserPath.TextColor"));
		} else if (nam.equals("Download.TopArea.BrowseLabel.TextColor")) {
			if (getColorParam("Download.TopArea.BrowseLabel.TextColor") != null)
				this.topPanel.browseLabel.setForeground(
						getColorParam("Download.TopArea.BrowseLabel.TextColor"));
				
		} else if (nam.equals("Common.ListArea.BackgroundColor")) {

			if (getColorParam("Common.ListArea.BackgroundColor") != null) {
				this.listArea
						.setBackground(getColorParam("Common.ListArea.BackgroundColor"));
				this.listArea.getTree().setBackground(
						this.getColorParam("Common.ListArea.BackgroundColor"));
			}

		} else if (nam.equals("Common.ListArea.Row.Progress.BackgroundColor")
				|| nam.equals("Common.ListArea.Row.Progress.ForegroundColor")
				|| nam
						.equals("Common.ListArea.Row.Progress.TextColorBackground")
				|| nam
						.equals("Common.ListArea.Row.Progress.TextColorForeground")) {

			// The four progress colour keys only need the list repainted.
			this.listArea.repaint();
		} else if (nam.equals("Common.ListArea.Row.Progress.TextColorBackground")
				|| nam.equals("Common.ListArea.Row.Progress.TextColorForeground")
				|| nam.equals("Common.ListArea.Row.Progress.ForegroundColor")
				|| nam.equals("Common.ListArea.Row.Progress.BackgroundColor")
				|| nam.startsWith("Common.ListArea.Row.Progress.Font")) {
			// Refreshes each item's row, from the last index down to the first, skipping null
			// entries.
			if (this.listArea.getItems() != null)
				for (int i = this.listArea.getItems().size() - 1; i >= 0; i--) {
					UploadListItem cur = (UploadListItem) this.listArea
							.getItems().get(i);
					if (cur != null)
						cur.getRow().refresh();
				}

		} else if (nam.startsWith("Common.ListArea.Row.File")
				&& (nam.indexOf("Color") != -1 || nam.indexOf("Font") != -1)
				|| nam.startsWith("Common.ListArea.Row.Folder")
				&& (nam.indexOf("Color") != -1 || nam.indexOf("Font") != -1))
			this.listArea.applyStyle(null, "COLORS");

		else if (nam.equals("Common.ListArea.Row.Folder.IconUrl")
				|| nam.equals("Common.ListArea.Row.File.IconUrl")
				|| nam.equals("Common.ListArea.Row.Folder.Label")
				|| nam.equals("Common.ListArea.Row.File.Label")) {

			// Both icons are registered again whatever key arrived. The PANELUI style is reapplied
			// only when the changed key's value isn't the NONE marker.
			if (!this.getParam("Common.ListArea.Row.Folder.IconUrl")
					.equals(AppUtils.NONE)) {

				registerIcon(
						this.getParam("Common.ListArea.Row.Folder.IconUrl"),
						"FileView.directoryIcon");
			}
			if (!this.getParam("Common.ListArea.Row.File.IconUrl").equals(
					AppUtils.NONE)) {
				registerIcon(
						this.getParam("Common.ListArea.Row.File.IconUrl"),
						"FileView.fileIcon");

			}
			if (!this.getParam(nam).equals(AppUtils.NONE)) {
				this.listArea.applyStyle(null, "PANELUI");
				this.repaint();
			}
		}

		else if (nam.equals("Common.ListArea.Row.BorderColor")) {
			this.controlPanel.getListener().refreshBorder();
		} else if (nam.equals("Common.DetailsArea.Thumbnails.BackgroundColor")) {
			if (this.thumbnailList != null
					&& getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor") != null)
				this.thumbnailList.setBackground(getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor"));
		} else if (nam.startsWith("Common.DetailsArea.Thumbnails.Cell.")) {
			if (this.thumbnailList != null)
				this.thumbnailList.repaint();
		} else if (nam.startsWith("Common.DetailsArea.FileDetails.")) {

			// Detail settings refresh only the selected item, and only once its length is checked
			// and the thumbnail list exists.
			CheckTreeNode n = this.listArea.getTargetNode(true);
			if (n != null && n.getUserObject() instanceof UploadListItem) {
				if (((UploadListItem) (n.getUserObject())).isLengthChecked()
						&& this.thumbnailList != null) {
					AppUtils.refreshNode(this.id, n);
				}
			}
		} else if (nam.equals("Common.LogArea.BackgroundColor")) {
			if (logPane != null)
				logPane.setBackground(getColorParam("Common.LogArea.BackgroundColor"));
		} else if (nam.startsWith("Common.ProgressArea.StatusLabel.Font")) {
			// Each font branch reapplies one component's font using the same prefix as
			// updateLabelFonts.
			this.applyFont(statusLabel, "Common.ProgressArea.StatusLabel.");
		} else if (nam.startsWith("Common.TopArea.BrowseButton.Font")) {
			this.applyFont(topPanel.browseButton, "Common.TopArea.BrowseButton.");
		} else if (nam.startsWith("Upload.TopArea.RemoveButton.Font")) {
			this.applyFont(topPanel.removeButton, "Upload.TopArea.RemoveButton.");
		} else if (nam.startsWith("Upload.TopArea.ClearButton.Font")) {
			this.applyFont(topPanel.clearButton, "Upload.TopArea.ClearButton.");
		} else if (nam.startsWith("Common.ProgressArea.DownloadButton.Font")) {
			this.applyFont(this.controlPanel.getDownloadButton(),
					"Common.ProgressArea.DownloadButton.");
		} else if (nam.startsWith("Download.TopArea.UserPath.Font")) {
			this.applyFont(topPanel.pathField, "Download.TopArea.UserPath.");
		} else if (nam.startsWith("Download.TopArea.BrowseLabel.Font")) {
			this.applyFont(topPanel.browseLabel,
					"Download.TopArea.BrowseLabel.");

		} else if (nam.startsWith("Common.ProgressArea.TotalProgress.Font")) {
			this.applyFont(totalProgressBar,
					"Common.ProgressArea.TotalProgress.");

		} else if (nam.equals("Download.TopArea.BrowseLabel.Label")) {
			// Label branches leave the text alone while the new value is the AppUtils.NONE marker.
			if (!this.getParam("Download.TopArea.BrowseLabel.Label").equals(
					AppUtils.NONE))
				this.topPanel.browseLabel.setText(this
						.getParam("Download.TopArea.BrowseLabel.Label"));
		} else if (nam.equals("Common.TopArea.BrowseButton.Label")) {
			if (!this.getParam("Common.TopArea.BrowseButton.Label").equals(
					AppUtils.NONE))
				this.topPanel.browseButton.setText(this
						.getParam("Common.TopArea.BrowseButton.Label"));
		} else if (nam.equals("Upload.TopArea.BrowseDialog.Title") || nam.equals("Download.TopArea.BrowseDialog.Title")) {
			// The file chooser exists only when the top panel has created one.
			if (this.topPanel.fileChooser != null)
			 this.topPanel.fileChooser
					.setDialogTitle(getParam(nam));
		} else if (nam.equals("Download.ProgressArea.DownloadButton.Label")) {
			// The download labels change only while the button shows "DOWNLOAD", so a running
			// transfer keeps its stop label; the stop label changes only while the command is
			// "STOP".
			if (!this.getParam("Download.ProgressArea.DownloadButton.Label")
					.equals(AppUtils.NONE)
					&& this.controlPanel.getDownloadButton()
							.getActionCommand().equals("DOWNLOAD"))
				this.controlPanel.getDownloadButton().setText(
						this
								.getParam("Download.ProgressArea.DownloadButton.Label"));
		} else if (nam.equals("Upload.ProgressArea.DownloadButton.Label")) {
			if (!this.getParam("Upload.ProgressArea.DownloadButton.Label")
					.equals(AppUtils.NONE)
					&& this.controlPanel.getDownloadButton()
							.getActionCommand().equals("DOWNLOAD"))
				this.controlPanel.getDownloadButton().setText(
						this.getParam("Upload.ProgressArea.DownloadButton.Label"));
		} else if (nam.equals("Common.ProgressArea.DownloadButton.StopLabel")) {
			if (!this
					.getParam("Common.ProgressArea.DownloadButton.StopLabel")
					.equals(AppUtils.NONE)
					&& this.controlPanel.getDownloadButton()
						.getActionCommand().equals("STOP"))
				this.controlPanel
						.getDownloadButton()
						.setText(" " + this.getParam("Common.ProgressArea.DownloadButton.StopLabel"));
		} else if (nam.equals("Common.ProgressArea.ShowHideLabel.Show")) {
			// The show label is written only while the hide checkbox is in its "SHOW" state.
			if (!this
					.getParam("Common.ProgressArea.ShowHideLabel.Show")
					.equals(AppUtils.NONE)
					&& this.controlPanel.getHideCheckBox()
							.getActionCommand().equals("SHOW"))
				this.controlPanel.getHideCheckBox().setText(
						this.getParam("Common.ProgressArea.ShowHideLabel.Show"));
		} else if (nam.equals("Common.ListArea.Row.Folder.Label")
				|| nam.equals("Common.ListArea.Row.File.Label")
				|| nam.equals("Common.ListArea.RootNodeLabel")
				|| nam.startsWith("Common.ListArea.Row.File.Font")
				|| nam.startsWith("Common.ListArea.Row.Folder.Font")
				|| nam.startsWith("Common.ListArea.Row.File.SelectedFont")
				|| nam.startsWith("Common.ListArea.Row.Folder.SelectedFont"))

			this.listArea.getTree().updateUI();
		else if (nam.equals("Common.WindowMode")) {

			// Acts only on literal "true" or "false". It moves the hide checkbox, the top panel,
			// the progress area and the list between the applet and the frame. Window mode then
			// packs, shows, raises and centres the frame on screen (setLocationRelativeTo(null));
			// embedded mode hides it and refreshes the applet.
			if (this.getParam("Common.WindowMode").equalsIgnoreCase("true")
					|| this.getParam("Common.WindowMode").equalsIgnoreCase(
							"false")) {

				if (this.getParam("Common.WindowMode").equalsIgnoreCase(
						"true"))
					this.statusPanel.add(this.controlPanel.getHideCheckBox());
				else
					this.statusPanel.remove(this.controlPanel.getHideCheckBox());

				if (this.getParam("Common.TopArea.Visible") == null
						|| !this.getParam("Common.TopArea.Visible")
								.equalsIgnoreCase("false")) {
					if (!this.getParam("Common.WindowMode")
							.equalsIgnoreCase("true"))

						this.mainPanel.add(topPanel, BorderLayout.NORTH);
					else {
						this.mainPanel.remove(topPanel);
					}
				}
				if(getParamBool("Common.ProgressArea.Visible")){
					if (this.getParamBool("Common.WindowMode"))
						this.window.getContentPane().add(controlPanel,
								BorderLayout.NORTH);
					else
						this.mainPanel.add(this.controlPanel, BorderLayout.SOUTH);
				}

				if (this.getParamBool("Common.WindowMode")) {
					this.mainPanel.add(this.listArea, BorderLayout.CENTER);
					// In window mode the list is hidden while the hide checkbox is in its "SHOW"
					// state.
					if (this.controlPanel.getHideCheckBox()
							.getActionCommand().equals("SHOW"))
						this.listArea.setVisible(false);
					else
						this.listArea.setVisible(true);

				} else {
					this.mainPanel.add(this.listArea, BorderLayout.CENTER);
					this.listArea.setVisible(true);
				}
				if (this.getParamBool("Common.WindowMode")) {
					this.window.pack();
					this.window.setVisible(true);
					this.window.toFront();
					this.window.setLocationRelativeTo(null);

				} else {
					this.window.setVisible(false);
					this.doLayout();
					SwingUtilities.updateComponentTreeUI(this);
				}
				this.repaint();
			}
		} else if (nam.equals("Common.UploadMode")) {
			// Removes the main components, then calls buildUi(true), which constructs a new frame,
			// new panels and a new list rather than reusing the old ones.
			if (!this.getParamBool("Common.WindowMode")) {
				this.mainPanel.remove(this.topPanel);
				this.mainPanel.remove(this.controlPanel);
				this.mainPanel.remove(this.listArea);
			} else if (this.getParam("Common.UploadMode")
					.equalsIgnoreCase("true")) {

				this.mainPanel.remove(this.listArea);
				this.mainPanel.remove(this.topPanel);
				this.mainPanel.remove(this.controlPanel);

			}
			buildUi(true);
		} else if (nam.equals("Upload.FileFilter.Types")) {
			// Action code 31 runs privileged with no arguments.
			AccessController.doPrivileged(new ManagerActionRunner(this.id,
					31, null));
		} else if (nam.equals("Common.TopArea.Visible")) {
			if (this.getParam("Common.TopArea.Visible").equalsIgnoreCase(
					"true")) {
				if (!this.getParam("Common.WindowMode").equalsIgnoreCase(
						"true"))

					this.mainPanel.add(topPanel, BorderLayout.NORTH);
				else {
					this.mainPanel.remove(topPanel);
				}
			} else
				this.mainPanel.remove(topPanel);

			SwingUtilities.updateComponentTreeUI(this);
		}

		else if (nam.equals("Common.ProgressArea.Visible")) {

			// In window mode the progress area goes north, otherwise south; the UI refresh is
			// queued for the event thread.
			if (this.getParamBool("Common.ProgressArea.Visible"))
				if (this.getParamBool("Common.WindowMode")) {
					this.mainPanel
							.add(this.controlPanel, BorderLayout.NORTH);
				} else {
					this.mainPanel
							.add(this.controlPanel, BorderLayout.SOUTH);
				}
			else
				this.mainPanel.remove(this.controlPanel);

			Runnable r = new RefreshUiRunnable(this);
			SwingUtilities.invokeLater(r);
		} else if (nam.equals("Common.ListArea.Visible")) {
			// The list and hide checkbox change only while the listener is ready, so not during a
			// transfer; the split pane visibility is updated in every case.
			if (controlPanel.getListener().ready) {
				this.listArea.setVisible(this
						.getParamBool("Common.ListArea.Visible"));
				this.controlPanel.getHideCheckBox().setVisible(
						this.getParamBool("Common.ListArea.Visible"));
			}

			this.updateListVisibility();

		} else if (nam.equals("Common.RunHidden")) {

			// Only when embedded does RunHidden cascade into the three visibility keys; each
			// setParam call re-enters applySetting for its own key. In window mode nothing
			// happens.
			if (!this.getParamBool("Common.WindowMode")) {
				if (this.getParamBool("Common.RunHidden")) {
					this.setParam("Common.TopArea.Visible", "false");
					this.setParam("Common.ListArea.Visible", "false");
					this.setParam("Common.ProgressArea.Visible", "false");
				} else {
					this.setParam("Common.TopArea.Visible", "true");
					this.setParam("Common.ListArea.Visible", "true");
					this.setParam("Common.ProgressArea.Visible", "true");
				}
			}
		} else if (nam.equals("Common.ProgressArea.StatusLabel.Visible")) {
			this.statusLabel.setVisible(this
					.getParamBool("Common.ProgressArea.StatusLabel.Visible"));
		} else if (nam.equals("Common.ProgressArea.TotalProgress.Visible")) {
			this.totalProgressBar.setVisible(this
					.getParamBool("Common.ProgressArea.TotalProgress.Visible"));
		} else if (nam.equals("Common.ProgressArea.DownloadButton.Visible")) {
			this.controlPanel
					.getDownloadButton()
					.setVisible(
							this
									.getParamBool("Common.ProgressArea.DownloadButton.Visible"));
		} else if (nam.equals("Common.TopArea.BrowseButton.Visible")) {
			this.topPanel.browseButton.setVisible(this
					.getParamBool("Common.TopArea.BrowseButton.Visible"));
		} else if (nam.equals("Upload.TopArea.RemoveButton.Visible")) {
			this.topPanel.removeButton.setVisible(this
					.getParamBool("Upload.TopArea.RemoveButton.Visible"));
		} else if (nam.equals("Upload.TopArea.ClearButton.Visible")) {
			this.topPanel.clearButton.setVisible(this
					.getParamBool("Upload.TopArea.ClearButton.Visible"));
		} else if (nam.equals("Common.SkinLF.ThemepackURL")) {
			// A new theme pack is applied only while idle and when the value isn't the NONE
			// marker; icons and fonts are reapplied after it.
			if (controlPanel.getListener().ready
					&& !getParam("Common.SkinLF.ThemepackURL").equals(
							AppUtils.NONE)) {
				this.applySkin();
				this.reloadIcons();
				this.updateLabelFonts();
			}
		} else if (nam.equals("Download.DataURL")) {
			this.listArea.loadData();
		} else if (nam.equals("Common.DetailsArea.Visible")) {
			if (this.detailsTabs != null)
				this.detailsTabs.setVisible(this
						.getParamBool("Common.DetailsArea.Visible"));
			if (this.thumbnailList != null)
				this.thumbnailList
						.setVisible(this
								.getParamBool("Common.DetailsArea.Visible"));
			if (this.detailTable != null)
				this.detailTable
						.setVisible(this
								.getParamBool("Common.DetailsArea.Visible"));
			this.updateListVisibility();
		} else if (nam.equals("Common.TopArea.DisplayDetailsButton.Visible")) {
			if (topPanel != null && topPanel.getDetailsButton() != null)
				topPanel.getDetailsButton().setVisible(getParamBool("Common.TopArea.DisplayDetailsButton.Visible"));
		} else if (nam.startsWith("fileFilter")) {
			if (this.topPanel.fileChooser != null) {
				this.topPanel.applyFileFilter();
			}
		} else {
			// Thumbnail size changes mark every item that has a thumbnail for refresh, so it is
			// regenerated rather than changed here.
			if ((nam.equals("Upload.Thumbnails.Height") || nam
					.equals("Upload.Thumbnails.Width"))
					&& this.listArea != null && this.listArea.getItems() != null) {
				for (int i = 0; i < this.listArea.getItems().size(); i++) {
					if (((UploadListItem) (this.listArea.getItems().get(i))).hasThumbnail)
						((UploadListItem) (this.listArea.getItems().get(i))).needsRefresh = true;
				}
			}

			// Recomputes each thumbnailed item's length: a 2,000,000-byte file with a 50,000-byte
			// thumbnail counts 2,050,000 when the original is also uploaded and 50,000 otherwise.
			// The total is then recomputed, honouring the listener's selectedOnly flag.
			if (nam.equals("Upload.Thumbnails.UploadOriginalFile")) {
				if (this.progressInfo != null && this.listArea != null) {
					UploadListItem curNode;
					for (int i = 0; i < this.listArea.getItems().size(); i++) {
						curNode = ((UploadListItem) (this.listArea.getItems().get(i)));
						if (curNode.getThumbnailPath() != null) {
							if (this
									.getParamBool("Upload.Thumbnails.UploadOriginalFile"))
								curNode.setLengthAttribute(curNode
										.getFileLength()
										+ curNode.getThumbnailLength());
							else
								curNode.setLengthAttribute(curNode
										.getThumbnailLength());
						}
					}
					this.progressInfo.totalSize = this.listArea
							.computeTotalLength(this.controlPanel.getListener().selectedOnly, null);
				}
			}
			// Any watermark key marks thumbnailed items for refresh, like the size keys above.
			if (nam.indexOf("Upload.Thumbnails.Watermark.") >= 0
					&& this.listArea != null) {

				for (int i = 0; i < this.listArea.getItems().size(); i++) {
					if (((UploadListItem) (this.listArea.getItems().get(i))).hasThumbnail)
						((UploadListItem) (this.listArea.getItems().get(i))).needsRefresh = true;
				}
			}
		}
	}

	private void updateListVisibility() {

		// The split pane stays visible while either the list or the details area is on.
		if (this.detailsSplitPane != null)
			this.detailsSplitPane
					.setVisible(getParamBool("Common.ListArea.Visible") || getParamBool("Common.DetailsArea.Visible"));
	}

	public Component whoIsParent() {

		// Returns the frame in window mode and the applet otherwise.
		if (this.getParamBool("Common.WindowMode"))
			return this.window;
		else
			return this;
	}

	/**
	 * Applies all color settings of the given manager.
	 */
	static void applyColorSettings(Manager manager) {
		// Replays every colour key through applySetting. The general background comes first, so
		// the later specific keys, such as the list background, override it on their components.
		manager.applySetting("Common.BackgroundColor");
		manager.applySetting("Common.ProgressArea.ShowHideLabel.TextColor");
		manager.applySetting("Common.ProgressArea.TotalProgress.BackgroundColor");
		manager.applySetting("Common.ProgressArea.TotalProgress.ForegroundColor");
		manager.applySetting("Common.ProgressArea.TotalProgress.TextColorBackground");
		manager.applySetting("Common.ProgressArea.TotalProgress.TextColorForeground");
		manager.applySetting("Common.ProgressArea.DownloadButton.BackgroundColor");
		manager.applySetting("Common.ProgressArea.DownloadButton.TextColor");
		manager.applySetting("Common.ProgressArea.StatusLabel.TextColor");
		manager.applySetting("Common.TopArea.BrowseButton.BackgroundColor");
		manager.applySetting("Common.TopArea.BrowseButton.TextColor");
		manager.applySetting("Upload.TopArea.RemoveButton.BackgroundColor");
		manager.applySetting("Upload.TopArea.RemoveButton.TextColor");
		manager.applySetting("Upload.TopArea.ClearButton.BackgroundColor");
		manager.applySetting("Upload.TopArea.ClearButton.TextColor");
		manager.applySetting("Download.TopArea.UserPath.BackgroundColor");
		manager.applySetting("Download.TopArea.UserPath.TextColor");
		manager.applySetting("Download.TopArea.BrowseLabel.TextColor");
		manager.applySetting("Common.ListArea.BackgroundColor");
		manager.applySetting("Common.DetailsArea.Thumbnails.BackgroundColor");
		manager.applySetting("Common.LogArea.BackgroundColor");
	}
}
