/*
 * Runs the applet that hosts the file upload and download interface. init reads settings from a
 * remote XML properties file, a per-user local file and a translation file, then sets the look and
 * feel and builds the Swing layout. start applies network settings and loads the file explorer,
 * and stop persists the file list and unregisters the instance. Every setting goes through
 * getParam, which layers the params table, alias keys, MessageStore overrides, applet tag
 * parameters and message bundles; setParam writes an override and applyParamChange pushes it into
 * live components. Collaborators receive only the instance id and reach this object through the
 * static instances table, while methods meant for page scripts hand work to privileged actions or
 * to tasks queued on the Swing event thread.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialog.LoginDialog;
import com.seldator.JavaPowUpload.dnd.DragDropHandler;
import com.seldator.JavaPowUpload.xml.XmlResourceBundle;
import com.seldator.JavaPowUpload.utils.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.AbstractButton;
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
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class Manager extends JApplet 
{
	private static final long serialVersionUID = 3257854272614708279L;
	/**
	 * Registry of live instances keyed by their id. It is created lazily in init, filled in init
	 * and start, and cleared per id in stop, so getInstance returns null before init or after
	 * stop.
	 */
	private static Hashtable<String, Manager> instances;
	ListAreaPanel fileListPanel;
	ActionState controlPanel;
	FileChooserPanel headerPanel;	

	protected ProgressInfo progressInfo;
	protected LiveConnect liveConnect;

	private JLabel statusLabel;
	private LinkLabel brandLabel;
	JProgressBar totalProgress;
	private EventDispatcher eventDispatcher;
	JSplitPane logSplit;
	JSplitPane detailsSplit;	
	JSplitPane bottomSplit;	
	JList thumbnailList;
	JTable detailsTable;
	private JTabbedPane detailsTabs;
	private JTabbedPane listTabs;
	ImageScrollPane detailsScroller;
	private ImageScrollPane thumbnailScroller;
	private ImageScrollPane bottomListScroller;
	ImageScrollPane bottomTableScroller;
	JTable bottomTable;
	JFrame frame;
	private JPanel progressPanel;
	JPopupMenu popupMenu;
	private Thread workerThread;
	private JPanel mainPanel;

	private JTextPane logArea;
	FileTreePane treeView;
	/**
	 * Random per-instance key used for the instances table and handed to every collaborator
	 * instead of a direct reference to this object.
	 */
	String id = UUID.randomUUID().toString();
	MouseListener mouseListener;
	protected MessageStore messages;
	protected ProxyAuthenticator proxyAuthenticator;
	/**
	 * Created eagerly so that stop can cancel it even when no tree reload was ever scheduled;
	 * scheduleTreeReload swaps in a fresh Timer.
	 */
	Timer refreshTimer = new Timer();
	/**
	 * While this is false, getParam may fall back to applet tag parameters and
	 * showDocumentInTarget resolves URLs; nothing in this class sets it to true.
	 */
	protected boolean started = false;
	/**
	 * Read from Common.FreeMode during init; when true, most public script-facing methods return
	 * at once without doing anything.
	 */
	protected boolean freeMode = false;
	protected boolean trialMode = false;
	/**
	 * Cleared by applyVersionParams for some results of the serial check.
	 */
	protected boolean ready = true;
	protected boolean offline = false;
	protected boolean showDownloadControls = true;
	protected boolean uploadMode = true;
	protected boolean newPropertiesFile = false;
	/**
	 * Highest-priority settings layer, consulted by getParam before aliases, overrides and applet
	 * parameters. loadDefaultParams and applyVersionParams each replace it with a new table.
	 */
	private Hashtable params = new Hashtable();
	TooltipList bottomFileList;
	/**
	 * Icons keyed by the parameter value, which is the image path, so repeated getIconParam calls
	 * for the same path share one loaded image.
	 */
	private Map imageCache;
	private DragDropHandler dragDropHandler;
 
	@Override
	public String getAppletInfo() {
		return null;
	}

	protected JTabbedPane getDetailsTabs() {
		return detailsTabs;
	}

	/**
	 * @return the listTabs
	 */
	protected JTabbedPane getTabsPanel() {
		return listTabs;
	}

	/**
	 * Switches the details list and table between acting as a drag source and acting as a drop
	 * target. It does nothing unless Upload.DragAndDrop.Enabled is true.
	 */
	public void enableDragFromDetails(boolean visible) {
		if (getParamBool("Upload.DragAndDrop.Enabled")) {
			if (getList() != null) {
				getList().setDragEnabled(visible);

				// As a drag source, the drop handler on the thumbnail list is removed first, so
				// the list does not receive its own drags. The list and the table both then get a
				// FileTransferHandler bound to this id.
				if (visible) {					
					DragDropHandler.remove(thumbnailList);
					getList().setTransferHandler(new FileTransferHandler(id, null));
				} else if (!getParamBool("Upload.FileSystemTree.Visible")) {
					dragDropHandler = new DragDropHandler(thumbnailList, BorderFactory.createEmptyBorder(), new FileDropListener(this));
				}
			}
			if (getDetailsTable() != null) {
				getDetailsTable().setDragEnabled(visible);
				if (visible) {
					getDetailsTable().setTransferHandler(new FileTransferHandler(id, null));
				} 
			}
		}
	}

	/**
	 * @return the activeTab
	 */
	public int getActiveTabIndex() {
		// If the list tab pane holds two or more tabs, the selected index is returned. With one
		// tab and the tree enabled, the result is 1, matching the tree tab's position in the
		// two-tab layout. Otherwise, or when there is no tab pane, it is 0.
		int result = 0;
		if (getTabsPanel() != null) {
			if (getTabsPanel().getTabCount() > 1) {
				result = getTabsPanel().getSelectedIndex(); 
			} else if (getParamBool("Upload.FileSystemTree.Visible")) {
				result = 1;
			}
		}
		return result;
	}

	public JList getList() {
		return thumbnailList;
	}

	/**
	 * @return the listScroller
	 */
	public ImageScrollPane getListScroller() {
		return thumbnailScroller;
	}

	/**
	 * @return the bottomListScroller
	 */
	public ImageScrollPane getBottomListScroller() {
		return bottomListScroller;
	}

	/**
	 * @return the bottomTableScroller
	 */
	public ImageScrollPane getBottomTableScroller() {
		return bottomTableScroller;
	}

	/**
	 * @return the tablePanel
	 */
	public ImageScrollPane getTablePanel() {
		return detailsScroller;
	}

	/**
	 * @return the tree
	 */
	protected FileTreePane getTreeView() {
		return treeView;
	}

	/**
	 * @return the table
	 */
	protected JTable getDetailsTable() {
		return detailsTable;
	}

	/**
	 * @return the bottomTable
	 */
	protected JTable getBottomTable() {
		return bottomTable;
	}

	/**
	 * @return the bottomList
	 */
	protected JList getBottomList() {
		return bottomFileList;
	}

	protected void setWorkerThread(Thread workerThread) {
		this.workerThread = workerThread;
	}

	/**
	 * @return the workerThread
	 */
	protected Thread getWorkerThread() {
		return workerThread;
	}

	/**
	 * Lets any collaborator that holds only an id reach its Manager. It returns null before the
	 * first init or once stop has removed the entry.
	 */
	public static Manager getInstance(String managerId) {
		return instances != null ? instances.get(managerId) : null;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the frame
	 */
	protected JFrame getFrame() {
		return frame;
	}

	/**
	 * @return the fileListPanel
	 */
	protected ListAreaPanel getFileListPanel() {
		return fileListPanel;
	}

	/**
	 * @return the controlPanel
	 */
	protected ActionState getControlPanel() {
		return controlPanel;
	}

	/**
	 * @return the headerPanel
	 */
	public FileChooserPanel getHeaderPanel() {
		return headerPanel;
	}

	/**
	 * @return the logSplit
	 */
	protected JSplitPane getLogSplit() {
		return logSplit;
	}

	protected JSplitPane getDetailsSplit() {
		return detailsSplit;
	}

	protected JProgressBar getTotalProgress() {
		return totalProgress;
	}

	
	/**
	 * @return the messages
	 */
	public MessageStore getMessages() {
		return messages;
	}

	protected MouseListener getMouseListener() {
		return mouseListener;
	}

	public static void main(String[] args)
	{
	}

	/**
	 * Fills a new params table with fixed values for free mode. Because params is checked first in
	 * getParam, these values win over overrides, applet parameters and bundles.
	 */
	private void loadDefaultParams() {
		params = new Hashtable();
		params.put("Common.UseLiveConnect", "false");
		params.put("Upload.FileFilter.MaxFileSize", "-1");
		params.put("Upload.FileFilter.MaxFileCount", "-1");
		params.put("Upload.FileFilter.MaxFileTotalSize", "-1");
		params.put("Upload.FileFilter.FileNamePattern", "");
		params.put("Upload.Thumbnails.Upload", "false");
		params.put("Common.DetailsArea.Thumbnails.Cell.ShowEditPanel", "false");
	}

	/**
	 * Rebuilds params from the array returned by AppUtils.checkSerialNumber. A first element of 2
	 * pins Common.UploadMode to true and 3 pins it to false. Any positive first element together
	 * with a second element of 0 clears uploadMode and ready. An empty array leaves params empty.
	 */
	private void applyVersionParams(int[] versionChar) {
		params = new Hashtable();
		if (versionChar.length > 0) {
			Logger.info("version type: "+versionChar[0]+" work on domain: "+getCodeBase().getHost());
			if (versionChar[0] == 2) {
				params.put("Common.UploadMode", "true");
			}
			if (versionChar[0] == 3) {
				params.put("Common.UploadMode", "false");
			}
			if (versionChar[0] > 0 && versionChar[1] == 0) {
				uploadMode = false;
				ready = false;
			}
		}
	}

	@Override
	public void init() {
		// The resource loader needs the code base and this class loader before anything loads
		// icons or bundles.
		ResourceLoader.setCodeBase(getCodeBase(), (URLClassLoader)getClass().getClassLoader());
		// With no code base the applet is treated as offline.
		offline = getCodeBase() == null;
		if(instances == null)
			instances = new Hashtable();
		// Registered before the rest of init runs, so objects created below can find this instance
		// by id.
		instances.put( id, this );				
		imageCache = new HashMap();
		messages = new MessageStore(id);
		Logger.info("Version "+AppUtils.getVersion());
		Logger.info("Runs at jre: "+System.getProperty("java.version")+" We need jre version > 1.5.0 to start. OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" Browser:"+System.getProperty("browser")+" Browser vendor:"+System.getProperty("browser.vendor"));
		Logger.info("Default encoding:"+AppUtils.getDefaultEncoding());
		Logger.info("java.net.preferIPv4Stack:"+System.getProperty("java.net.preferIPv4Stack"));

		//Make sure we have nice window decorations.
		JDialog.setDefaultLookAndFeelDecorated(true);
		JFrame.setDefaultLookAndFeelDecorated(true);

		messages.clearOverrides();				
		try {
			// If the base applet init fails, the instance is destroyed and none of the setup below
			// runs.
			super.init();
		} catch(Exception e) {
			this.destroy();
			return;
		}
		new LoginDialog();
		try {
			// Hostname checks for HTTPS are relaxed only when self-signed certificates are
			// allowed. Without the needed permission an AccessControlException is turned into the
			// unsigned-applet error, and init carries on.
			if(getParamBool("Upload.HttpUpload.AcceptSelfSignedCertificates"))
			{
				HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnamesVerifier(this));
				com.seldator.JavaPowUpload.net.ConnectionSetup.configure(true);
			}
		} catch(AccessControlException ace) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		// Events fired later, for example by the JRE check and showError, go through this
		// dispatcher.
		eventDispatcher = new EventDispatcher(id);	
		eventDispatcher.addListener(new ManagerEventListener(id));		
		if(!freeMode)
			liveConnect = new LiveConnect(id, getParam("Common.JavaScriptEventsContext")); 

		// Records whether the remote properties loaded, so the local-file failure path below knows
		// whether a packaged fallback bundle is still needed.
		boolean propertiesLoaded = false;
		try {
			URL baseUrl=getCodeBase();
			// Common.PropertiesFile is read as a raw applet parameter and resolved against the
			// code base, so a relative name points next to the applet's code.
			URL propsURL=new URL(baseUrl,getParameter("Common.PropertiesFile"));
			URLConnection conn=propsURL.openConnection();
			// Caching is turned off so that edits on the server are picked up. The referer and
			// user-agent headers identify the page and client to the server.
			conn.setUseCaches(false);
			conn.setRequestProperty("Referer",this.getDocumentBase().toString());

			conn.setRequestProperty("User-Agent", AppUtils.getUserAgent(id));
			messages.setFallbackBundle( new XmlResourceBundle(conn.getInputStream()) );
			propertiesLoaded = true;
		}catch (Exception e) {
			Logger.info("Could not load properties from external file (propertiesFile parameter). Use default values.\n "+e.getMessage());
		}		
		// Read only after the remote properties are in place, so Common.FreeMode can come from
		// that file; trialMode and the download controls follow from it.
		freeMode = getParamBool("Common.FreeMode");
		trialMode = !freeMode;
		showDownloadControls = !freeMode;
		try {

			// Per-user settings file in the home directory. A missing file is created empty and
			// newPropertiesFile records that it is new.
			File properties = new File(System.getProperty("user.home")+"/.JavaPowUpload.properties");

			if(!properties.exists())
			{
				properties.createNewFile();
				this.newPropertiesFile  = true;
			}
			messages.setBackingStore( new XmlResourceBundle(new FileInputStream(properties)) );
			// Proxy settings stored in the local file are copied into overrides, so getParam
			// returns them ahead of the bundles.
			messages.putOverride( "proxy.type", messages.getStored( "proxy.type" ) );
			messages.putOverride( "proxy.host", messages.getStored( "proxy.host" ) );
			messages.putOverride( "proxy.port", messages.getStored( "proxy.port" ) );
			messages.putOverride( "proxy.login", messages.getStored( "proxy.login" ) );
			messages.putOverride( "proxy.password", messages.getStored( "proxy.password" ) );
			messages.putOverride( "proxy.domain", messages.getStored( "proxy.domain" ) );
			// useproxy and usebrowser default to true when the local file holds no value for them.
			messages.putOverride( "proxy.useproxy", messages.getStored( "proxy.useproxy" ).equals( AppUtils.NO_VALUE )?"true":messages.getStored( "proxy.useproxy" ) );		
			messages.putOverride( "proxy.usebrowser", messages.getStored( "proxy.usebrowser" ).equals( AppUtils.NO_VALUE )?"true":messages.getStored( "proxy.usebrowser" ) );				

			messages.putOverride("language", messages.getStored("language"));

		}catch (Exception e) {			
			// When the local file cannot be used and the remote file also failed, the packaged
			// ResourceBundle named by the MessageStore becomes the fallback, so lookups still have
			// a source.
			if(!propertiesLoaded)
				messages.setFallbackBundle(ResourceBundle.getBundle(messages.getBundleName()));
			Logger.info("Could not load properties from local file.");			
		}		

		// The translation file is loaded after both property layers so that its language settings
		// can be read through getParam.
		setInternationalBundle(null);
		proxyAuthenticator = new ProxyAuthenticator(id);
		// Installs the proxy authenticator JVM-wide, so every URL connection in the process uses
		// it for credential prompts.
		java.net.Authenticator.setDefault(proxyAuthenticator);

		//Event logger
		if(getParamBool("Common.EventLogging"))
		{
			EventLogger eventLogger = new EventLogger(id);
			this.getEventDispatcher().addListener(eventLogger);
		}

		// set the Look&Feel
		try {
			// Tries the system look and feel first and then the cross-platform one.
			// applyLookAndFeel may then replace either with a skin theme.
			Logger.info("Set skin to system : "+UIManager.getSystemLookAndFeelClassName());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());        	
		} catch (Exception ef) {
			Logger.info("System look and feel can not be applyed. Try use crossplatform theme.");
			ef.printStackTrace();        			
			try{
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		applyLookAndFeel();

		try {
			// Compares the first two dotted parts of java.version. For 1.4.2 both 1 <= 1 and 4 <=
			// 4 hold, so the error path runs. For 1.6.0 the minor part 6 fails the test. For
			// 11.0.2 the major part fails first, and the && stops before index 1 is read, so a
			// single-part version such as 17 also passes.
			if (Integer.parseInt((System.getProperty("java.version")).split("\\.")[0]) <=1 && Integer.parseInt((System.getProperty("java.version")).split("\\.")[1]) <= 4) {
				showError(getParam("ErrorMessage.OldJREVersionAlert").replaceAll("#JREVERSION#", System.getProperty("java.version")), -1);
				eventDispatcher.fireEvent(8, new Object[]{System.getProperty("java.version")});
				// An old JRE forces hidden mode and returns before any layout is built.
				messages.putOverride("Common.RunHidden", "true");
				return;			
			}
		}catch(Exception e){
			Logger.info(e.getMessage());
		}
		// Free mode replaces the settings table with fixed defaults.
		if(freeMode)
		{
			loadDefaultParams();
		} 
		// The result of the serial check decides the final params table and may switch upload mode
		// off.
		applyVersionParams(AppUtils.checkSerialNumber(id, getParam("Common.SerialNumber")));
		// The Swing file chooser's cancel button takes its text from the login-dialog translation
		// key.
		UIManager.put( "FileChooser.cancelButtonText", getParam("Common.LoginDialog.Cancel"));

		// layout the panels
		layoutPanels(true);		
		try {
			String appletInfo  = getAppletInfo();
			System.out.println(appletInfo);
			if(!started)
				showStatus(appletInfo);
			// Final window sizing runs later on the event thread, after the layout above has been
			// realised.
			scheduleLayoutUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the translation XML into the MessageStore's primary store. A null url means "use
	 * Common.InternationalFile from the code base"; a non-null url is read as a local file path.
	 */
	public void setInternationalBundle(String url)
	{
		if(url == null)
		{
			try {
				URL baseUrl=getCodeBase();
				String param = getParam("Common.InternationalFile");
				// A path template holding <LANGUAGE_CODE> is used only when
				// Common.Language.AutoDetect is true; otherwise the method returns without
				// loading. For example, lang/<LANGUAGE_CODE>.xml with code de becomes lang/de.xml.
				if(param != null && param.indexOf("<LANGUAGE_CODE>") >= 0)
				{               			
					if(!getParamBool("Common.Language.AutoDetect"))
						return;
					else
						param = param.replaceAll("<LANGUAGE_CODE>", AppUtils.getLanguageCode());
				}
				// A language setting, for example one copied from the local properties file in
				// init, replaces the computed path entirely.
				if(getParam("language") != AppUtils.NO_VALUE)
					param = getParam("language");

				URL propsURL=new URL(baseUrl,param);
				URLConnection conn=propsURL.openConnection();
				conn.setUseCaches(false);
				conn.setRequestProperty("User-Agent", AppUtils.getUserAgent(id));
				conn.setRequestProperty("Referer",this.getDocumentBase().toString());

				// A failed download leaves the previous primary store in place and only logs the
				// problem.
				messages.setPrimaryStore(new XmlResourceBundle(conn.getInputStream()));

			}catch (Exception e) {
				Logger.info("Could not load properties from external file (InternationalFile parameter).\n "+e.getMessage());
			}
		}else{
			try {
				FileInputStream stream = new FileInputStream(url);
				messages.setPrimaryStore(new XmlResourceBundle(stream));
			}catch (Exception e) {
				Logger.info("Could not load properties from local file ("+url+").\n "+e.getMessage());
			}
		}

	}

	/**
	 * Re-runs the layout without creating components. It relies on an earlier buildLayout(true)
	 * having created statusLabel, progressPanel, the panels and mainPanel.
	 */
	public void initUI()
	{
		buildLayout(false);
	}

	/**
	 * Builds the layout, sizes the progress area, lays out the container and, in window mode,
	 * packs the frame. It then shows the configured default view.
	 */
	protected void layoutPanels(boolean destroy) {
		buildLayout(destroy);
		// prepare the progress area
		layoutProgressArea();	
		doLayout();	
		if(getParamBool("Common.WindowMode"))
		{
			frame.pack();
		}
		refreshIcons();
		// With the bottom upload area the default view goes into the bottom split. Otherwise any
		// default other than tree replaces the centre of mainPanel through changeView.
		if(getParamBool("Upload.FileSystemTree.Visible") && getParamBool("Upload.FileSystemTree.BottomUploadArea.Visible"))
			changeBottomView(getParam("Common.DefaultView").toLowerCase());
		else if(!getParam("Common.DefaultView").equalsIgnoreCase("tree"))
			changeView(getParam("Common.DefaultView").toLowerCase());
	}

	/**
	 * Applies a skin theme when Common.SkinLF.ThemepackURL is set; otherwise it may register the
	 * custom progress-bar UI. Every path inside the theme branch returns, so the progress-bar UI
	 * is never registered while a theme URL is configured.
	 */
	protected void applyLookAndFeel() {
		if(
				getParam("Common.SkinLF.ThemepackURL") != AppUtils.NO_VALUE &&
				getParam("Common.SkinLF.ThemepackURL") != null &&
				!getParam("Common.SkinLF.ThemepackURL").equalsIgnoreCase("")
		)
		{
			try {
				// The skin classes are loaded by reflection, so a missing library only leads to a
				// logged ClassNotFoundException.
				Class skinlf = Class.forName("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
				if(skinlf != null)
				{
					try {
						Object lnf = skinlf.newInstance();
						URL url = new URL(getCodeBase(), getParam("Common.SkinLF.ThemepackURL"));

						Logger.info(" load trheme from "+url+" - "+skinlf.getClassLoader());
						// Loads the theme pack from the URL resolved against the code base and
						// installs it as the skin through reflected setSkin and loadThemePack
						// calls.
						skinlf.getMethod(
								"setSkin",
								Class.forName("com.l2fprod.gui.plaf.skin.Skin")).invoke(lnf,
										skinlf.getMethod("loadThemePack", String.class).invoke(lnf, url.toString())
								);
						// Swing loads UI delegate classes through the ClassLoader default, so it
						// is pointed at the skin's loader before the look and feel is switched.
						// The previous loader goes to LookAndFeelRefreshTask, which runs later on
						// the event thread.
						URLClassLoader urlClassLoader = (URLClassLoader) UIManager.getDefaults().get("ClassLoader");
						UIManager.getDefaults().put("ClassLoader", skinlf.getClassLoader());  
						UIManager.setLookAndFeel((LookAndFeel)lnf);
						SwingUtilities.invokeLater(new LookAndFeelRefreshTask(this, urlClassLoader));
						return;
					} catch (Exception e) {                       
						Logger.info("Could not load skinlf theme."+e.getMessage());
						return;
					} 
				}
				return;
			} catch (ClassNotFoundException e) {
				Logger.info("Could not initialize skinlf."+e.getMessage());
				return;
			} catch (SecurityException se)
			{
				Logger.info("Could not initialize skinlf."+se.getMessage());
				return;
			}
		}
		Logger.info("ThemepackURL parameter is empty. custom theme not applyed.");

		try {
			// Mapping ProgressBarUI to a class name, and that name to the Class itself, is how
			// UIDefaults finds a UI delegate class that its own class loader cannot see.
			if(AppUtils.useCustomProgressBarUI())
			{
				UIDefaults defaults = UIManager.getDefaults();
				String fProgressBarClassName = "com.seldator.JavaPowUpload.utils.FProgressBarUI";
				Class fProgressBarClass = Class.forName(fProgressBarClassName);
				defaults.put("ProgressBarUI", fProgressBarClassName);
				defaults.put(fProgressBarClassName, fProgressBarClass);
			}
		} catch (Exception e) {
			Logger.info("FProgressBarUI not registered in UIManager: "+e.getMessage());
		}
	}

	@Override
	public void stop()
	{
		// Walks the list from the end so that removing temp files for one item does not shift the
		// indexes still to be visited.
		for(int i = getInstance(id).getFileListPanel().getItems().size() - 1; i >= 0; i--)
		{
			((UploadListItem)getInstance(id).getFileListPanel().getItems().get(i)).deleteTempFiles();
		}	
		// Any transfer is cancelled and the worker loop is told to stop before the list is saved.
		getInstance(id).cancelUpload();
		getInstance(id).getControlPanel().getActionHandler().running = false;		
		// Stops any scheduled tree reloads; a cancelled Timer cannot take new tasks.
		refreshTimer.cancel();

		
		// The file list is persisted only in upload mode with Upload.PersistFilesList enabled.
		if(getInstance(id).getParamBool("Common.UploadMode") && getInstance(id).getParamBool("Upload.PersistFilesList")){
			synchronized (this) {
				try {
					ArrayList itemList = getInstance(id).getFileListPanel().getItems();
					ArrayList copyList = new ArrayList();
					Map data = Collections.synchronizedMap(new LinkedHashMap());
				    // With OnlyUnuploaded set, items whose status is 2 are left out; otherwise
				    // every item is copied into a SerListItem for serialisation.
				    boolean onlyUnuploaded = getInstance(id).getParamBool("Upload.PersistFilesList.OnlyUnuploaded");				    
					for(int i = 0; i < itemList.size(); i++)
					{
						if(!onlyUnuploaded || (onlyUnuploaded && ((UploadListItem)itemList.get(i)).getStatus() != 2)) {
							SerListItem clonedItem = new SerListItem((UploadListItem)itemList.get(i));
							copyList.add(clonedItem);
						}
					}
					String fileName = System.getProperty("user.home")+File.separator+".JavaPowUpload.ser";
					File file = new File(fileName);
					if(!file.exists())
						file.createNewFile();
					
					// Reads the whole map saved earlier so that entries stored under other
					// identifiers survive. A freshly created empty file makes readObject fail; the
					// exception is printed and data stays the empty map.
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						ObjectInputStream ois = new ObjectInputStream(fis);
						data = (Map) ois.readObject();
						ois.close();
						fis.close();
					} catch(Exception ee) {
						ee.printStackTrace();
					} finally {
						if(fis != null)
							try { fis.close(); } catch(IOException ce) {}
					}
					
					// The key is the configured identifier with #BASEPATH# replaced by the
					// document URL, so each page keeps its own saved list.
					data.put(AppUtils.replaceTokens(getInstance(id).getParam("Upload.PersistFilesList.Identifier"), "#BASEPATH#", getInstance(id).getDocumentBase().toString()), copyList);
					
					// Writes the whole map back, overwriting the file.
					FileOutputStream fos = new FileOutputStream(file);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(data);
					oos.close();
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// The instance is unregistered last, after all other cleanup has run.
		instances.remove(id);
		Logger.info("Manager with id "+id+" was stopped");
	}

	/**
	 * Returns the list that stop saved for this page's key, or null when the file is missing,
	 * unreadable, or holds no entry for the key.
	 */
	protected ArrayList loadPersistedFiles()
	{
		try{
			Map data =Collections.synchronizedMap(new LinkedHashMap());
			String fileName = System.getProperty("user.home")+"/.JavaPowUpload.ser";
			File file = new File(fileName);
			if(!file.exists())
				return null;
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				data = (Map) ois.readObject();
				ois.close();
				fis.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(fis != null)
					try { fis.close(); } catch(IOException ce) {}
			}
			// Must build the key exactly as stop does, otherwise saved lists are never found.
			String key = AppUtils.replaceTokens(getInstance(id).getParam("Upload.PersistFilesList.Identifier"), "#BASEPATH#", getInstance(id).getDocumentBase().toString());
			if(data.get(key) == null)
				return null;
			return (ArrayList)data.get(key);
		}catch (Exception e) {
			Logger.info("Exception while reading file with persitant files list");
			e.printStackTrace();
			return null;
		}
		
	}

	@Override
	public void start() {
		// stop removes the entry, so a restart has to register the instance again.
		instances.put( id, this );
		try{
			super.start();
			Logger.info("Manager with id "+id+" was started");
		}catch(Exception e) {
			this.destroy();
			return;
		}

		try {
			// Follow-redirects is a global HttpURLConnection setting, so it affects every
			// connection in the JVM; a refusal is only logged.
			HttpURLConnection.setFollowRedirects(getParamBool("Common.FollowRedirects"));
		} catch(Exception e) {
			Logger.info("Can't change follow redirects for HttpURLConnection class: "+e.getMessage());
		}

		try {
			// The timeouts are set as JVM-wide system properties read by the built-in network
			// client. Without permission the unsigned-applet error is shown and start continues.
			System.getProperties().setProperty("sun.net.client.defaultReadTimeout", getParam("Common.ReadTimeOut"));
			System.setProperty("sun.net.client.defaultConnectionTimeout", getParam("Common.ConnectionTimeOut"));	
		} catch(AccessControlException ace) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}		

		// The explorer is filled only once, on the event thread; later starts skip it once the
		// panel reports it is loaded.
		if(!fileListPanel.isLoaded()) {
			SwingUtilities.invokeLater(new InitExplorerTask(this));
		}
		Logger.info("Manager started after call of explorer init");
		
		doLayout();		

		messages.initListeners();
		
		// In window mode with the list hidden by default, the show/hide checkbox is clicked
		// programmatically so that its normal handler does the hiding.
		if(this.getParamBool("Common.WindowMode") && !getParamBool("Common.WindowMode.DefaultShowList"))
			this.controlPanel.getShowHideCheckBox().doClick();
		scheduleLayoutUpdate();
	}

	/**
	 * Replaces any running schedule with one that reloads the tree every
	 * Download.ReloadTreeInterval seconds. For 30 the first run comes after 30000 ms and then
	 * every 30000 ms. Zero, a negative or an unparsable value schedules nothing and leaves the old
	 * timer running.
	 */
	protected void scheduleTreeReload()
	{
		try {
			if(getParamLong("Download.ReloadTreeInterval") > 0)
			{
				// A new Timer is created because a cancelled one rejects further schedule calls.
				if(refreshTimer != null)
					refreshTimer.cancel();
				refreshTimer = new Timer();
				refreshTimer.schedule( new TreeReloadTask(this, id), (getParamLong("Download.ReloadTreeInterval")*1000), getParamLong("Download.ReloadTreeInterval")*1000 );
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a status line built from the AddingFile template, whose #FILENAME# token is replaced
	 * by value. For example, a template "Adding #FILENAME#" and value a.jpg give "Adding a.jpg".
	 * Nothing is shown when the label is not displayable, the applet runs hidden, or the progress
	 * area or label is hidden.
	 */
	protected void setStatusText(String value) {
		if(statusLabel != null && statusLabel.isDisplayable() && !getParamBool("Common.RunHidden") && getParamBool("Common.ProgressArea.Visible") && getParamBool("Common.ProgressArea.StatusLabel.Visible")) {
			String text = AppUtils.replaceTokens(getParam("Common.ProgressArea.StatusMessage.AddingFile"), "#FILENAME#", value);
			statusLabel.setText(text);
		}		
	}

	
	/**
	 * Sets value as the status text unchanged, with fewer visibility checks than setStatusText; a
	 * label that is not displayable still receives the text.
	 */
	protected void setStatusTextIfVisible(String value){
		if(statusLabel != null && !getParamBool("Common.RunHidden") && getParamBool("Common.ProgressArea.StatusLabel.Visible")) {
			statusLabel.setText(value);
		}		
	}
	
	/**
	 * Turns the main button into a stop button; its action command becomes STOP_ADD.
	 */
	protected void showStopButton() {
		if(controlPanel != null)
		{
			controlPanel.getDownloadButton().setText(" "+getParam("Common.ProgressArea.DownloadButton.StopLabel"));
			controlPanel.getDownloadButton().setIcon(getIconParam("Common.ProgressArea.DownloadButton.StopIcon"));
			controlPanel.getDownloadButton().updateUI();	
			controlPanel.getDownloadButton().repaint();			
			controlPanel.getDownloadButton().setActionCommand("STOP_ADD");		
		}
	}

	/**
	 * Restores the button's normal text and icon. Its command is DOWNLOAD when the action handler
	 * has stopRequested set, and STOP otherwise.
	 */
	protected void showDownloadButton() {
		if(controlPanel != null)
		{
			controlPanel.getDownloadButton().setText(controlPanel.getButtonText());
			controlPanel.getDownloadButton().setIcon(controlPanel.getButtonIcon());
			controlPanel.getDownloadButton().updateUI();						
			if(this.getControlPanel().getActionHandler().stopRequested)
				controlPanel.getDownloadButton().setActionCommand("DOWNLOAD");
			else
				controlPanel.getDownloadButton().setActionCommand("STOP");
		}
	}

	protected void setControlsEnabled(boolean enabled) {
		if (!enabled) {
			controlPanel.getDownloadButton().setEnabled(false);
		}
		headerPanel.browseButton.setEnabled(false);		
		this.fileListPanel.setEnabled(false);
		// The tree and the clear and remove buttons do not exist in every layout, hence the null
		// checks.
		if (fileListPanel.getTree() != null)
			fileListPanel.getTree().setEnabled(false);
		if (headerPanel.clearButton != null) 
			headerPanel.clearButton.setEnabled(false);
		if (headerPanel.removeButton != null) 
			headerPanel.removeButton.setEnabled(false);
	}

	/**
	 * Re-enables the main button, the browse button, the list panel and, where they exist, the
	 * tree and the clear button.
	 */
	protected void enableControls() {
		controlPanel.getDownloadButton().setEnabled(true);
		headerPanel.browseButton.setEnabled(true);		
		this.fileListPanel.setEnabled(true);
		if (fileListPanel.getTree() != null)
			fileListPanel.getTree().setEnabled(true);
		if (headerPanel.clearButton != null) 
			headerPanel.clearButton.setEnabled(true);
	}

	/**
	 * Detaches the panels from mainPanel before buildLayout(true) rebuilds them after a
	 * Common.UploadMode change. In window mode they are detached only when upload mode is now
	 * true.
	 */
	private void resetViewComponents()		
	{
		if (!getParamBool("Common.WindowMode")) {
			mainPanel.remove(headerPanel);
			mainPanel.remove(controlPanel);
			mainPanel.remove(fileListPanel);
		}else{
			if(getParam("Common.UploadMode").equalsIgnoreCase("true"))
			{
				mainPanel.remove(fileListPanel);
				mainPanel.remove(headerPanel);
				mainPanel.remove(controlPanel);
			}
		}
	}

	private void scheduleLayoutUpdate() {		
		// Queues WindowLayoutTask so that sizing happens after pending layout work on the event
		// thread.
		SwingUtilities.invokeLater(new WindowLayoutTask(this));
	}

	/**
	 * Rebuilds the right-click menu from current settings; every item shares one ActionHandler and
	 * the browse button's font settings.
	 */
	private void buildPopupMenu()
	{
		popupMenu = new JPopupMenu();
		JMenuItem menuItem = null;
		JMenu viewMenu = null;
		ActionHandler actions = new ActionHandler(this.id);


		// The View submenu appears only when the View menu is enabled and either upload mode shows
		// the file-system tree or hides the details area, or download mode hides the details area.
		if(getParamBool("Common.PopupMenu.View.Visible") && 
				(
						getParamBool("Common.UploadMode") && 
						(
								(getParamBool("Upload.FileSystemTree.Visible")) 
								|| 
								(
										(!getParamBool("Upload.FileSystemTree.Visible") && (!getParamBool("Common.DetailsArea.Visible")))
										)
								) || (!getParamBool("Common.UploadMode") && !getParamBool("Common.DetailsArea.Visible")))
				)
		{
			viewMenu = new JMenu(getParam("Common.PopupMenu.View"));
			viewMenu.setIcon(getIconParam("Common.PopupMenu.View.Icon"));
			if(getParamBool("Common.PopupMenu.View.Tree.Visible") )
			{
				menuItem = new JMenuItem(getParam("Common.PopupMenu.View.Tree"), getIconParam("Common.PopupMenu.View.Tree.Icon"));
				menuItem.addActionListener( actions );
				menuItem.setEnabled(true);
				menuItem.setName("viewtree");
				applyFont(menuItem, "Common.TopArea.BrowseButton.");
				viewMenu.add(menuItem);
			}
			if(getParamBool("Common.PopupMenu.View.Table.Visible"))
			{
				menuItem = new JMenuItem(getParam("Common.PopupMenu.View.Table"), getIconParam("Common.PopupMenu.View.Table.Icon"));
				menuItem.addActionListener( actions );
				menuItem.setEnabled(true);
				menuItem.setName("viewtable");
				applyFont(menuItem, "Common.TopArea.BrowseButton.");
				viewMenu.add(menuItem);
			}
			if(getParamBool("Common.PopupMenu.View.Thumbnails.Visible"))
			{
				menuItem = new JMenuItem(getParam("Common.PopupMenu.View.Thumbnails"), getIconParam("Common.PopupMenu.View.Thumbnails.Icon"));
				menuItem.addActionListener( actions );
				menuItem.setEnabled(true);
				menuItem.setName("viewthumbnails");
				applyFont(menuItem, "Common.TopArea.BrowseButton.");
				viewMenu.add(menuItem);
			}
			popupMenu.add(viewMenu);		
			popupMenu.addSeparator();
		}
		if(getParamBool("Common.PopupMenu.Open.Visible"))
		{
			menuItem = new JMenuItem(getParam("Common.PopupMenu.Open"), getIconParam("Common.PopupMenu.Open.Icon"));
			menuItem.addActionListener( actions );
			// Open starts disabled; like Remove, Rename and the selected-items item below, it
			// begins disabled when added.
			menuItem.setEnabled(false);
			menuItem.setName("open");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}


		// Remove is offered only in upload mode.
		if(getParamBool("Common.UploadMode"))
		{
			menuItem = new JMenuItem(getParam("Common.PopupMenu.Remove"), getIconParam("Common.PopupMenu.Remove.Icon"));
			menuItem.addActionListener( actions );
			menuItem.setEnabled(false);
			menuItem.setName("remove");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}
		// Check and uncheck items are offered in upload mode, or in download mode when
		// Download.AllowCheckFiles is true.
		if(getParamBool("Common.UploadMode") || (!getParamBool("Common.UploadMode") && getParamBool("Download.AllowCheckFiles")))
		{
			menuItem = new JMenuItem(getParam("Common.PopupMenu.Check"), getIconParam("Common.PopupMenu.Check.Icon"));
			menuItem.setName("check");
			menuItem.addActionListener( actions );
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
			menuItem = new JMenuItem(getParam("Common.PopupMenu.Uncheck"), getIconParam("Common.PopupMenu.Uncheck.Icon"));
			menuItem.setName("uncheck");
			menuItem.addActionListener( actions );
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}
		if(getParamBool("Common.UploadMode") || (!getParamBool("Common.UploadMode") && getParamBool("Download.AllowCheckFiles")))
		{
			popupMenu.addSeparator();
			menuItem = new JMenuItem(getParam("Common.PopupMenu.CheckAll"), getIconParam("Common.PopupMenu.CheckAll.Icon"));
			menuItem.addActionListener( actions );
			menuItem.setName("checkall");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
			menuItem = new JMenuItem(getParam("Common.PopupMenu.UncheckAll"), getIconParam("Common.PopupMenu.UncheckAll.Icon"));
			menuItem.addActionListener( actions );
			menuItem.setName("uncheckall");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}
		if(getParamBool("Common.PopupMenu.Rename.Visible"))
		{
			menuItem = new JMenuItem(getParam("Common.PopupMenu.Rename"), getIconParam("Common.PopupMenu.Rename.Icon"));
			menuItem.addActionListener( actions );
			menuItem.setEnabled(false);
			menuItem.setName("rename");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}
		if(getParamBool("Upload.PopupMenu.UploadSelected.Visible"))
		{
			// The same item, named startSelected, shows the upload or the download label depending
			// on the mode.
			if(getParamBool("Common.UploadMode"))
				menuItem = new JMenuItem(getParam("Upload.PopupMenu.UploadSelected"), getIconParam("Upload.PopupMenu.UploadSelected.Icon"));
			else
				menuItem = new JMenuItem(getParam("Download.PopupMenu.DownloadSelected"), getIconParam("Download.PopupMenu.DownloadSelected.Icon"));
			menuItem.addActionListener( actions );
			menuItem.setEnabled(false);
			menuItem.setName("startSelected");
			applyFont(menuItem, "Common.TopArea.BrowseButton.");
			popupMenu.add(menuItem);
		}
		// The proxy settings item is always added, whatever the other settings.
		popupMenu.addSeparator();
		menuItem = new JMenuItem(getParam("Common.PopupMenu.ProxySettings"), getIconParam("Common.PopupMenu.ProxySettings.Icon"));
		menuItem.addActionListener( actions );
		menuItem.setName("settings");
		applyFont(menuItem, "Common.TopArea.BrowseButton.");
		popupMenu.add(menuItem);
		applyFont(popupMenu, "Common.TopArea.BrowseButton.");
	}

	/**
	 * Builds the whole interface. destroy true adjusts settings and creates the frame and panels
	 * first; false reuses the existing ones. Placement then depends on RunHidden, WindowMode,
	 * UploadMode, the file-system tree, the details area and the log area.
	 */
	private void buildLayout(boolean destroy)
	{
		if(destroy)
		{			
			// With the file-system tree in upload mode the details area is forced on, with at
			// least the detail view. Otherwise a visible details area hides the file-view button.
			if(getParamBool("Upload.FileSystemTree.Visible") && getParamBool("Common.UploadMode"))
			{
				this.setParam("Common.DetailsArea.Visible", "true");
				if(!getParamBool("Common.DetailsArea.DetailView.Visible") && !getParamBool("Common.DetailsArea.Thumbnails.Visible"))
					this.setParam("Common.DetailsArea.DetailView.Visible", "true");
			}
			else if(getParamBool("Common.DetailsArea.Visible"))
			{
				this.setParam("Common.TopArea.FileViewButton.Visible", "false");
			}

			// The View submenu entries mirror which areas exist, so the menu never offers a view
			// that was not built.
			this.setParam("Common.PopupMenu.View.Thumbnails.Visible", ""+getParamBool("Common.DetailsArea.Thumbnails.Visible"));
			this.setParam("Common.PopupMenu.View.Table.Visible", ""+getParamBool("Common.DetailsArea.DetailView.Visible"));
			this.setParam("Common.PopupMenu.View.Tree.Visible", ""+getParamBool("Common.ListArea.Visible"));
			frame = new JFrame( getParam("Common.WindowMode.Caption") );

			// Closing the window only hides the frame, so the components remain and can be shown
			// again.
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

			//create graphic components                      
			Logger.info("Crteate progress");
			progressInfo = new ProgressInfo(this.id);
			try {
				controlPanel = new ActionState(this.id);
			}catch(Exception e) {
				Logger.info("Error init control panel"+e.getMessage());
			}

			totalProgress = new JProgressBar();
			headerPanel = new FileChooserPanel(this.id);
			progressPanel = new JPanel();

			statusLabel = new JLabel( messages.getMessage("Common.ProgressArea.StatusMessage.Waiting") );
			fileListPanel = new ListAreaPanel(this.id);
			// The brand label's text and colour depend on free and trial mode.
			if(freeMode)
			{
				brandLabel = new LinkLabel(this.id, "JavaPowUpload "+AppUtils.getVersion()+" Free Edition", "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx?freemode=true", false, "url", null, Color.RED,false);
			}else if(trialMode)
			{
				brandLabel = new LinkLabel(this.id, "JavaPowUpload "+AppUtils.getVersion(), "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx", false, "url", null, Color.BLACK,false);
			}else{
				brandLabel = new LinkLabel(this.id, "JavaPowUpload "+AppUtils.getVersion()+" trial", "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx", false, "url", null, Color.BLACK, false);
			}
			mainPanel =new JPanel();
		}

		// The popup menu is rebuilt on every layout pass, including destroy false.
		buildPopupMenu();

		statusLabel.setVisible(getParamBool("Common.ProgressArea.StatusLabel.Visible"));
		progressPanel.add(statusLabel);		

		if(getParamBool("Common.ProgressArea.TotalProgress.Visible"))
		{		
			// The total progress bar goes either into the top area or into the progress panel,
			// never both.
			if(getParamBool("Common.ProgressArea.TotalProgress.PlaceOnTopArea"))
			{
				headerPanel.add(totalProgress);
				headerPanel.add(Box.createVerticalStrut(5));			
			}
			else
			{
				progressPanel.add(totalProgress);			
			}
		}
		progressPanel.add(Box.createHorizontalStrut(1));
		// The show/hide checkbox exists only in window mode, where the list can be collapsed.
		if(getParamBool("Common.WindowMode"))
			progressPanel.add(controlPanel.getShowHideCheckBox());
		if(freeMode || trialMode)
		{
			JPanel brandPanel = new JPanel();
			brandPanel.setLayout(new BoxLayout(brandPanel, BoxLayout.X_AXIS));
			// The filler shrinks to 5x5 and grows wide, which pushes the brand label within the
			// horizontal box.
			Dimension minBrandSize = new Dimension( 5, 5);
			Dimension prefBrandSize = new Dimension( 5, 10);
			Dimension maxBrandSize = new Dimension( Short.MAX_VALUE, 100);       
			brandPanel.add(new Box.Filler(minBrandSize, prefBrandSize, maxBrandSize));
			brandPanel.add(brandLabel);	
			brandPanel.setAlignmentX( JComponent.LEFT_ALIGNMENT );	    
			brandPanel.setBackground( getColorParam("Common.BackgroundColor"));
			progressPanel.add(brandPanel);
		}
		mainPanel.setLayout(new BorderLayout());

		if(!getParamBool("Common.ProgressArea.DownloadButton.PlaceOnTopArea"))
			controlPanel.add(Box.createHorizontalStrut(10));
		controlPanel.add(progressPanel);

		// The progress panel is hidden when neither the total bar nor the status label is meant to
		// show.
		progressPanel.setVisible(getParamBool("Common.ProgressArea.TotalProgress.Visible") || getParamBool("Common.ProgressArea.StatusLabel.Visible"));

		// Makes the whole main panel accept dropped files.
		if(getParamBool("Upload.DragAndDrop.Enabled")) {
			new DragDropHandler(mainPanel, BorderFactory.createEmptyBorder(),  AppUtils.createDropListener(id));
		}

		// In hidden mode only a drop area is built, in the else branch at the end.
		if(!getParamBool("Common.RunHidden"))
		{

			if(getParamBool("Common.TopArea.Visible"))
			{
				// The top area is placed when not in window mode, or in window mode when upload
				// mode is on.
				if(!getParamBool("Common.WindowMode"))
				{
					mainPanel.add(headerPanel, BorderLayout.NORTH);
				}else if(getParamBool("Common.UploadMode"))
				{
					mainPanel.add(headerPanel, BorderLayout.NORTH);				
				}
			}
			if(getParamBool("Common.ProgressArea.Visible"))
			{
				// In window mode the control panel sits at the bottom for upload and at the top
				// for download; in applet mode it is always at the bottom.
				if(getParamBool("Common.WindowMode"))
				{
					if(getParamBool("Common.UploadMode"))
						mainPanel.add(controlPanel, BorderLayout.SOUTH);
					else
						mainPanel.add(controlPanel, BorderLayout.NORTH);				
				}else{
					mainPanel.add(controlPanel, BorderLayout.SOUTH);
				}
			}
			mainPanel.setBorder(BorderFactory.createEmptyBorder());		

			fileListPanel.setBackgroundIcon(getIconParam("Common.ListArea.BackgroundImageUrl"));	
			// try make nice borders of tabs
			UIManager.put( "TabbedPane.contentBorderInsets", new java.awt.Insets(0,0,0,0) );

			if(getParam("Common.ListArea.LineColor") != AppUtils.NO_VALUE)
				UIManager.put("Tree.hash", getColorParam("Common.ListArea.LineColor"));
			if(getParamBool("Common.UploadMode") && getParamBool("Upload.FileSystemTree.Visible"))
			{

				// The bottom upload area is a vertical split: the details split goes on top, and a
				// list, a table or the tree (chosen by changeBottomView) goes underneath.
				if(getParamBool("Upload.FileSystemTree.BottomUploadArea.Visible"))
				{
					bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
					bottomSplit.setBorder(BorderFactory.createEmptyBorder());		
					bottomFileList = new TooltipList(id);

					bottomFileList.getSelectionModel().addListSelectionListener(new SelectionSyncListener(id, bottomFileList, null));	

					bottomFileList.addKeyListener(new DeleteKeyListener(id));		
					//build list
					bottomFileList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
					// With HORIZONTAL_WRAP, a visible row count of -1 lets the list fit as many
					// cells per row as the width allows.
					bottomFileList.setVisibleRowCount(-1);
					bottomFileList.setModel(new DefaultListModel());

					bottomFileList.setCellRenderer(new FileListCellRenderer(id));

					CellEditMouseHandler mouseHandler = new CellEditMouseHandler(id, bottomFileList);
					bottomFileList.addMouseListener(mouseHandler);
					bottomFileList.addMouseMotionListener(mouseHandler);
					bottomListScroller = new ImageScrollPane(bottomFileList);                        
					bottomListScroller.setBackgroundIcon(getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
					bottomListScroller.getViewport().setBackground(Color.white);
					bottomListScroller.setHorizontalScrollBarPolicy(ImageScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

					//build table
					bottomTable = new FileTable(id, new DetailsTableModel(id));
					bottomTable.addKeyListener(new DeleteKeyListener(id));
					// Rows are made taller when the configured column order contains a thumbnail
					// column.
					if(getParam("Common.DetailsArea.DetailView.ColumnsOrder").toLowerCase().contains("thumbnail"))
					{
						bottomTable.setRowHeight((int)getParamLong("Common.DetailsArea.DetailView.Row.HeightWithThumbnail"));
					} else {
						bottomTable.setRowHeight((int)getParamLong("Common.DetailsArea.DetailView.Row.HeightWithOutThumbnail"));
					}

					TableMouseListener mouseListener = new TableMouseListener(id, bottomTable);
					bottomTable.addMouseListener(mouseListener);

					bottomTableScroller = new ImageScrollPane(bottomTable);                        
					bottomTableScroller.setBackgroundIcon(getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
					bottomTableScroller.getViewport().setBackground(Color.white);
					bottomTableScroller.setHorizontalScrollBarPolicy(ImageScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					bottomTableScroller.setBorder(BorderFactory.createEmptyBorder());

					bottomTableScroller.addComponentListener(new ThumbnailsResizeListener(this));

					bottomSplit.setBottomComponent(bottomListScroller);
					bottomSplit.setOneTouchExpandable(true);
					// A resize weight of .5 splits extra space evenly between the two halves.
					bottomSplit.setResizeWeight(.5);    
					bottomSplit.setDividerSize(8);                   

				}


				// The file-system tree view is created whenever the tree is enabled in upload
				// mode, even when it ends up inside the tabs.
				treeView = new FileTreePane(this.id);
				if(getParamBool("Common.ListArea.Visible"))
				{

					listTabs = new JTabbedPane();					
					listTabs.setBorder(BorderFactory.createEmptyBorder());                		
					listTabs.getInsets(new Insets(0,0,0,0));
					listTabs.addChangeListener(new TabChangeListener(id));
					// The list tab is added first and the tree tab second; getActiveTabIndex and
					// refreshTabTitles rely on index 0 and index 1.
					listTabs.addTab(getParam("Common.ListArea.TabName"), getIconParam("Common.ListArea.TabIcon"), fileListPanel, getParam("Upload.ListArea.ToolTip") );
					listTabs.addTab(getParam("Upload.FileSystemTree.TabName"), getIconParam("Upload.FileSystemTree.TabIcon"), treeView, getParam("Upload.FileSystemTree.ToolTip") );
					if(getParamBool("Upload.FileSystemTree.ActiveByDefault"))
						listTabs.setSelectedIndex(1);
				}				
			}	

			// The details table and thumbnail list are always created, because getList, changeView
			// and the colour handling use them even when they are not shown.
			createDetailsTable();

			createThumbnailList();

			if(getParamBool("Common.DetailsArea.Visible") && (getParamBool("Common.DetailsArea.DetailView.Visible") || getParamBool("Common.DetailsArea.Thumbnails.Visible")))
			{
				detailsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);                		
				detailsSplit.addHierarchyListener(new SplitPaneStartupListener(this));
				detailsSplit.setBorder(BorderFactory.createEmptyBorder());							
				// With both details views, thumbnails take tab 0 and the detail view tab 1, so a
				// DefaultActiveTab of detail selects index 1.
				if(getParamBool("Common.DetailsArea.DetailView.Visible") && getParamBool("Common.DetailsArea.Thumbnails.Visible"))
				{
					detailsTabs = new JTabbedPane();
					detailsTabs.setBorder(BorderFactory.createEmptyBorder());
					if(getParamBool("Common.DetailsArea.Thumbnails.Visible"))
						detailsTabs.addTab( getParam("Common.DetailsArea.Thumbnails.TabName"), getIconParam("Common.DetailsArea.Thumbnails.TabIcon"), thumbnailScroller, getParam("Common.DetailsArea.Thumbnails.ToolTip") );
					detailsTabs.addTab( getParam("Common.DetailsArea.DetailView.TabName"), getIconParam("Common.DetailsArea.DetailView.TabIcon"), detailsScroller, getParam("Common.DetailsArea.DetailView.ToolTip") );

					if(getParam("Common.DetailsArea.DefaultActiveTab").equalsIgnoreCase("detail"))
						detailsTabs.setSelectedIndex(1);
					detailsSplit.setRightComponent(detailsTabs);                    		
				}
				else if(getParamBool("Common.DetailsArea.DetailView.Visible"))
				{
					detailsSplit.setRightComponent(detailsScroller);
				}
				else if(getParamBool("Common.DetailsArea.Thumbnails.Visible"))
				{
					detailsSplit.setRightComponent(thumbnailScroller);	                   
				}

				// The left side of the details split is the tree or the tab pane in tree mode, or
				// the list panel otherwise.
				if(getParamBool("Common.UploadMode") && getParamBool("Upload.FileSystemTree.Visible") && getParamBool("Common.ListArea.Visible")) detailsSplit.setLeftComponent(getParamBool("Upload.FileSystemTree.BottomUploadArea.Visible") ? treeView : listTabs);
				if(getParamBool("Common.UploadMode") && getParamBool("Upload.FileSystemTree.Visible") && !getParamBool("Common.ListArea.Visible")) detailsSplit.setLeftComponent(treeView);
				if(((getParamBool("Common.UploadMode") && !getParamBool("Upload.FileSystemTree.Visible")) || !getParamBool("Common.UploadMode") ) && getParamBool("Common.ListArea.Visible")) detailsSplit.setLeftComponent(fileListPanel);
				if(getParamBool("Common.ListArea.Visible") && getParam("Common.WindowMode").equalsIgnoreCase("true")) fileListPanel.setVisible(true);
				detailsSplit.setOneTouchExpandable(true);
				detailsSplit.setResizeWeight(.5);
				detailsSplit.setDividerSize(8);

				// The startup divider is a fraction of the current width. With width 800 and
				// fraction 0.3 it sits at 240; before the container has a size the width is 0, so
				// the divider starts at 0.
				int panelHeight = 0;
				int panelWidth = 0;
				if(!getParamBool("Common.WindowMode"))                		
					panelWidth = this.getContentPane().getWidth();
				else
					panelWidth = frame.getContentPane().getWidth();   

				detailsSplit.setDividerLocation((int)(panelWidth*getParamDouble("Common.DetailsArea.StartupDeviderLocation")));

				//applet as one big drag&drop area
				if(getParamBool("Upload.DragAndDrop.Enabled")) {
					new DragDropHandler(detailsSplit, BorderFactory.createEmptyBorder(),  AppUtils.createDropListener(id));
				}

				// In upload mode with the list area hidden, or with the bottom upload area, the
				// details views become drag sources and the split is placed only when the
				// file-system tree is shown.
				if(getParamBool("Common.UploadMode") && (!getParamBool("Common.ListArea.Visible") || (getParamBool("Upload.FileSystemTree.Visible") && getParamBool("Upload.FileSystemTree.BottomUploadArea.Visible"))) )
				{
					if(getParamBool("Upload.FileSystemTree.Visible"))
					{
						this.enableDragFromDetails(true);
						if(getParamBool("Upload.FileSystemTree.BottomUploadArea.Visible"))
						{
							bottomSplit.setTopComponent(detailsSplit);
							mainPanel.add(bottomSplit, BorderLayout.CENTER);
						}
						else
							mainPanel.add(detailsSplit, BorderLayout.CENTER);
					}
				}
				else
				{
					mainPanel.add(detailsSplit, BorderLayout.CENTER);
				}

			}else{
				// Without a details area, the centre gets the tree tabs, the tree alone, or the
				// list panel, by the same rules as the left side above.
				if(getParamBool("Common.UploadMode") && getParamBool("Upload.FileSystemTree.Visible") && getParamBool("Common.ListArea.Visible")) mainPanel.add(listTabs, BorderLayout.CENTER);
				if(getParamBool("Common.UploadMode") && getParamBool("Upload.FileSystemTree.Visible") && !getParamBool("Common.ListArea.Visible")) mainPanel.add(treeView, BorderLayout.CENTER);
				if(((getParamBool("Common.UploadMode") && !getParamBool("Upload.FileSystemTree.Visible")) || !getParamBool("Common.UploadMode") ) && getParamBool("Common.ListArea.Visible")) mainPanel.add(fileListPanel, BorderLayout.CENTER);
				if(getParamBool("Common.ListArea.Visible") && getParamBool("Common.WindowMode")) fileListPanel.setVisible(true);
			}


			int panelHeight = 0;
			// With a log area, mainPanel becomes the top of a vertical split whose bottom holds a
			// read-only HTML text pane.
			if(getParamBool("Common.LogArea.Visible"))
			{

				logSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);                		
				logSplit.setBorder(BorderFactory.createEmptyBorder());							
				if(!getParam("Common.WindowMode").equalsIgnoreCase("true"))
				{
					this.getContentPane().add( logSplit, BorderLayout.CENTER );
				}
				else
				{
					frame.getContentPane().add( logSplit, BorderLayout.CENTER );
				}
				logSplit.setTopComponent(mainPanel);	        
				logArea = new JTextPane();
				logArea.setEditable( false );
				logArea.setContentType("text/html");
				JScrollPane logPane = new JScrollPane( logArea );
				// The log always shows a vertical scrollbar and can shrink to zero height.
				logPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
				logPane.setPreferredSize(new Dimension(250, 145));
				logPane.setMinimumSize(new Dimension(10, 0));

				logSplit.setBottomComponent(logPane);	
				logSplit.setOneTouchExpandable(true);
				logSplit.setResizeWeight(.5);
				logSplit.setDividerSize(8);
				if(!getParamBool("Common.WindowMode"))                		
				{
					panelHeight = this.getContentPane().getHeight();
				}
				else
				{
					panelHeight = frame.getContentPane().getHeight();                   			
				}
			}
			else{
				if(!getParamBool("Common.WindowMode"))
				{
					this.getContentPane().add( mainPanel );
				}
				else
				{
					frame.getContentPane().add( mainPanel );                   			
				}
			}
		} else {
			// Hidden mode still accepts dropped files, optionally over a centred background image.
			if(getParamBool("Upload.DragAndDrop.Enabled")) {
				if(!getInstance(this.id).getParam("Common.HiddenModeBackgroundImageUrl").equals(""))
				{
					ImageIcon image = getIconParam("Common.HiddenModeBackgroundImageUrl");
					getContentPane().add(new JLabel("", image, JLabel.CENTER));                      
				}
				new DragDropHandler(getContentPane(), BorderFactory.createEmptyBorder(),  AppUtils.createDropListener(id));
			}
		}
	}

	/**
	 * Builds the main details table inside a scroll pane with a background image and no horizontal
	 * scrollbar.
	 */
	private void createDetailsTable() {
		detailsTable = new FileTable(id, new DetailsTableModel(id));
		detailsTable.addKeyListener(new DeleteKeyListener(id));
		if(getParam("Common.DetailsArea.DetailView.ColumnsOrder").toLowerCase().contains("thumbnail"))
			detailsTable.setRowHeight((int)getParamLong("Common.DetailsArea.DetailView.Row.HeightWithThumbnail"));
		else
			detailsTable.setRowHeight((int)getParamLong("Common.DetailsArea.DetailView.Row.HeightWithOutThumbnail"));

		TableMouseListener mouseListener = new TableMouseListener(id, detailsTable);
		detailsTable.addMouseListener(mouseListener);

		detailsScroller = new ImageScrollPane(detailsTable);
		detailsScroller.setBackgroundIcon(getIconParam("Common.DetailsArea.DetailView.BackgroundImageUrl"));
		detailsScroller.getViewport().setBackground(Color.white);                                		                                    		
		detailsScroller.setHorizontalScrollBarPolicy(ImageScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		detailsTable.setBorder(BorderFactory.createEmptyBorder());

		// DetailsResizeListener receives resize events for the scroller, which is where column
		// widths can be refitted.
		detailsScroller.addComponentListener(new DetailsResizeListener(this));
	}

	/**
	 * Builds the thumbnail list with the same selection sync, delete key and cell editing wiring
	 * as the bottom list.
	 */
	private void createThumbnailList() {
		thumbnailList = new TooltipList(id);

		thumbnailList.getSelectionModel().addListSelectionListener(new SelectionSyncListener(id,thumbnailList, null));	

		thumbnailList.addKeyListener(new DeleteKeyListener(id));		
		//build list
		thumbnailList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		thumbnailList.setVisibleRowCount(-1);
		thumbnailList.setModel(new DefaultListModel());

		thumbnailList.setCellRenderer(new FileListCellRenderer(id));

		CellEditMouseHandler mouseHandler = new CellEditMouseHandler(id, thumbnailList);
		thumbnailList.addMouseListener(mouseHandler);
		thumbnailList.addMouseMotionListener(mouseHandler);

		thumbnailScroller = new ImageScrollPane(thumbnailList);
		thumbnailScroller.setAutoscrolls( true );                        	

		thumbnailScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		thumbnailScroller.setBackgroundIcon(getIconParam("Common.DetailsArea.Thumbnails.BackgroundImageUrl"));
		thumbnailList.setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Replaces the log contents with value. The editor kit is set before the text, so the text is
	 * parsed by ParserEditorKit.
	 */
	protected void setLogAreaText2(String value)
	{
		try {                        	
			if(logArea != null)
			{
				logArea.setEditorKit( new ParserEditorKit(this) );
				logArea.setText(value);                       		
			}
		} catch (Exception e) {
			Logger.info("Can't set text in log area: "+e.getMessage());
			Logger.info(value);
			e.printStackTrace();
		}
	}

	/**
	 * Appends one trimmed line to the log in a colour chosen by messageType: 0 regular, 1
	 * information, 2 error, any other value black (#000000).
	 */
	protected void appendLogMessage(String value, int messageType)                
	{
		try{
			if(logArea != null && getParamBool("Common.LogArea.Visible"))
			{
				SimpleAttributeSet sas = new SimpleAttributeSet();

				try{
					String colorS = "#000000";
					switch(messageType)
					{
					case 0:
						colorS = getParam("Common.LogArea.RegularMessageColor");
						break;
					case 1:
						colorS = getParam("Common.LogArea.InformationMessageColor");
						break;
					case 2:
						colorS = getParam("Common.LogArea.ErrorMessageColor");
						break;
					}
					StyleConstants.setForeground(sas, Color.decode(colorS));
					StyleConstants.setFontFamily(sas, getParam("Common.LogArea.FontName"));
					StyleConstants.setFontSize(sas, Integer.parseInt(getParam("Common.LogArea.FontSize")));

					// FontStyle uses java.awt.Font constants: 1 is bold, 2 italic and 3 both, so 3
					// sets both flags.
					int style = Integer.parseInt(getParam("Common.LogArea.FontStyle"));
					if(style == Font.BOLD || style == Font.BOLD+Font.ITALIC)
						StyleConstants.setBold(sas, true );
					if(style == Font.ITALIC || style == Font.BOLD+Font.ITALIC)
						StyleConstants.setItalic(sas, true );                       			
				}catch(Exception e) {                        	
				}                        		
				logArea.setContentType("text/html; charset=UTF-8");
				// Inserting at the document length keeps the log strictly appending.
				logArea.getDocument().insertString(logArea.getDocument().getLength(), value.trim()+"\n", sas);
			}
		}catch(Exception e) {                        	
		}
	}

	protected EventDispatcher getEventDispatcher() {
		return this.eventDispatcher;
	}


	/**
	 * Script-facing aliases; each routes to clickDownload.
	 */
	public void startUpload(final String constraints){clickDownload(constraints);}
	public void startDownload(final String constraints){clickDownload(constraints);}
	public void startUpload(){clickDownload(null);}
	public void startDownload(){clickDownload(null);}
	

	public void clickDownload(){clickDownload(null);}

	/**
	 * Starts a transfer only when the action handler has stopRequested set, that is, no transfer
	 * is running. The start itself runs later on the event thread through AppletPermissionTask.
	 */
	public void clickDownload(final String constraints) {
		if (freeMode)
			return;
		Logger.info("Clicked 'Download' button "+constraints);

		if( this.getControlPanel().getActionHandler().stopRequested )
		{			
			AppletPermissionTask loader = new AppletPermissionTask(this, constraints);			
			Logger.info("press 'Download' button");
			SwingUtilities.invokeLater(loader);  

		}
	}

	public void cancelUpload(){clickStop();}
	public void cancelDownload(){clickStop();}

	/**
	 * Stops a running transfer by sending the action handler the same STOP command the stop button
	 * would send. Nothing happens when a stop was already requested.
	 */
	public void clickStop() 
	{		
		if (freeMode)
			return;
		Logger.info("Clicked 'Stop' button");
		try {
			if(!this.getControlPanel().getActionHandler().stopRequested)
			{
				this.getControlPanel().getActionHandler().actionPerformed( new ActionEvent(getInstance(id).getControlPanel().getDownloadButton(), 1234567, "STOP" ));
				controlPanel.getDownloadButton().updateUI();    			
			}
		} catch (Exception e) {
			// Print the exception
			e.printStackTrace();
		}
	}

	/**
	 * Loads a local translation file under doPrivileged; a SecurityException becomes the
	 * unsigned-applet error.
	 */
	public void setInternationalLocalFile(final String url)
	{
		try {
			AccessController.doPrivileged(new SetBundleAction(this, url));
		}catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
	}

	/**
	 * Returns the file chosen in a dialog run with privileges, or null when the dialog is refused.
	 */
	private String selectInternationalFileDialog() {
		try {
			return (String) AccessController.doPrivileged(new RunTaskAction(this));
		}catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
			return null;
		}
	}

	private String saveInternationalFileDialog() {
		try {
			return (String) AccessController.doPrivileged(new SaveXmlPathAction(this));
		}catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
			return null;
		}
	}

	public void selectInternationalLocalFile()
	{
		String fileUrl = selectInternationalFileDialog();
		if (fileUrl != null) {
			setInternationalLocalFile(fileUrl);
		}
	}

	/**
	 * Asks for a save path and writes the current translation there; a null path, for example from
	 * a cancelled dialog, writes nothing.
	 */
	public void saveInternationalLocalFile()
	{
		try {
			String savePath = saveInternationalFileDialog();
			if (savePath != null) {
				AccessController.doPrivileged(new WriteTranslationAction(this, savePath));			
			}			
		}catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
	}

	public void showProxySettings()
	{
		try
		{
		// The proxy settings dialog is opened later on the event thread.
		SwingUtilities.invokeLater(new FixedCommandTask(this));
		}catch(Exception e)
		{
			Logger.info(e.getMessage());
		}
	}

	public void browseFiles(final String fileFilters){clickBrowse(fileFilters);}
	public void browseFiles(){clickBrowse(null);}
	public void clickBrowse(){clickBrowse(null);}
	
	/**
	 * Opens the browse dialog on the event thread, with optional file filters passed to
	 * LoadFileTask.
	 */
	public void clickBrowse(final String fileFilters)
	{
		try {
			if (freeMode)
				return;
			Logger.info("Clicked 'Browse' button "+fileFilters);                                                
			try{                                         			
				SwingUtilities.invokeLater(new LoadFileTask(this, fileFilters));
			}catch(Exception e) {
				Logger.info(e.getMessage());
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
	}
	public Object getFiles() {return getFiles(false);}
	/**
	 * Collects list items through ActionTask code 2, passing the flag as a string, and converts
	 * each to its script form with cloneToJavaScript. It returns null in free mode or on any
	 * failure.
	 */
	public Object getFiles(final boolean ignoreUnselected)
	{
		try {
			if (freeMode)
				return null;
			Logger.info("Getting Files list.");
			try
			{
				ArrayList injects = new ArrayList();
				ArrayList result = new ArrayList();
				result = (ArrayList)AccessController.doPrivileged(new ActionTask(id, 2, new Object[]{""+ignoreUnselected}));
				for(int i = 0; i < result.size();i++)
				{
					injects.add(((UploadListItem)result.get(i)).cloneToJavaScript());
				}
				return injects;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return null;

	}

	/**
	 * Asks through ActionTask code 22 whether the path exists; null means free mode or a failure,
	 * not "missing".
	 */
	public Boolean isFileExist(final String path)
	{
		try {
			if (freeMode)
				return null;
			Logger.info("Is file exist?");
			try
			{       
				return (Boolean)AccessController.doPrivileged(new ActionTask(id, 22, 
						new Object[]{path}
				));
			}catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return null;

	}

	/**
	 * Looks the item up by path through ActionTask code 13. A missing item makes cloneToJavaScript
	 * throw, the error is printed and null is returned.
	 */
	public Object getItem(final String path) {
		try {
			if (freeMode)
				return null;
			Logger.info("Getting Item by path.");
			try
			{
				UploadListItem fileItem = (UploadListItem)AccessController.doPrivileged(new ActionTask(id, 13, 
						new Object[]{path}
				));
				return fileItem.cloneToJavaScript();

			}catch(Exception e)
			{
				e.printStackTrace();
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return null;

	}    	

	/**
	 * Same lookup by list index through ActionTask code 14.
	 */
	public Object getItem(int index)
	{
		try {
			if (freeMode)
				return null;
			Logger.info("Getting Item by index.");
			try
			{       
				return ((UploadListItem)AccessController.doPrivileged(new ActionTask(id, 14, 
				                      new Object[]{index}
				                      ))).cloneToJavaScript();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return null;
	}

	public Object getItemById(String itemId) { return getItemById(itemId, true); }
	
	/**
	 * Looks an item up by id through ActionTask code 15; toJS false returns the live
	 * UploadListItem instead of its script copy.
	 */
	public Object getItemById(String itemId, boolean toJS)
	{
		try {
			if (freeMode)
				return null;
			Logger.info("Getting Item by id."+itemId);
			try
			{
				UploadListItem fileItem = (UploadListItem)AccessController.doPrivileged(new ActionTask(id, 15,
						new Object[]{itemId}
				));
				return toJS?fileItem.cloneToJavaScript():fileItem;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		} catch(SecurityException se) {
			se.printStackTrace();
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return null;
	}
	
	/**
	 * Appends name=value to the semicolon-separated custom fields. For example, a=1 plus (b, 2)
	 * gives a=1;b=2. An empty value, or the literal !Upload.HttpUpload.CustomPostFields!
	 * placeholder, counts as no fields.
	 */
	public void addPostField(String name, String value) {
		if(!this.freeMode)
		{
			
			String currentFields = getParam("Upload.HttpUpload.CustomPostFields");
			String newFields = "";
			if(currentFields != null && !currentFields.equalsIgnoreCase("") && !currentFields.equalsIgnoreCase("!Upload.HttpUpload.CustomPostFields!"))
			{
				newFields = currentFields+";"+name+"="+value;
			}
			else
			{
				newFields = name+"="+value;
			}
			setParam("Upload.HttpUpload.CustomPostFields", newFields);
		}
	}
	
	/**
	 * Returns the value of the first field whose name matches, splitting on ; and then =. Only the
	 * part between the first and second = is returned, so t=x=y yields x; an unknown name yields
	 * null.
	 */
	public String getPostField(String name)
	{
		
		String[] fields = getParam("Upload.HttpUpload.CustomPostFields").split(";");
		String[] params = null;
		
		for(int i=0; i<fields.length; i++)
		{
			params = fields[i].split("=");
			if(params.length > 1 && params[0].equals(name))
			{
				return params[1];
			}
		}
		
		return null;

	}
	
	
	/**
	 * Empties the custom post fields; free mode leaves them unchanged.
	 */
	public void removePostFields() {
		if(!this.freeMode)
		{
			setParam("Upload.HttpUpload.CustomPostFields", "");    			
		}
	}

	/**
	 * The shorter addFile overloads fill missing arguments with empty strings, a null thumbnail
	 * URL and an empty description.
	 */
	public void addFile(String fileName,String url,String length,String itemId,String uncompress,String delete, String description){addFile(fileName,url,null,length,itemId,uncompress,delete,description);}
	public void addFile(String fileName,String url,String thumbnailUrl,String length,String itemId,String uncompress,String delete, String description)
	{    		
		Logger.info("Adding file "+fileName+".");    		
		try {
			// Adding files from scripts is always allowed in download mode, but in upload mode
			// only with Upload.AllowAddFilesFromJS.
			if(!this.getParamBool("Common.UploadMode") || this.getParamBool("Upload.AllowAddFilesFromJS"))
				AccessController.doPrivileged(new AddFilesAction(this, fileName, length, url, thumbnailUrl, itemId, 
						uncompress, delete, description));
			else
				showError(getParam("ErrorMessage.AddingFileWithJavaScriptInUploadMode"), -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addFile(String fileName,String url,String length,String itemId,String uncompress,String delete)
	{
		addFile(fileName,url,length,itemId,uncompress,delete, "");
	}

	
	public void addFile(String fileName,String url,String length,String itemId,String uncompress)
	{
		addFile(fileName,url,length,itemId,uncompress, "");
	}

	public void addFile(String fileName,String url,String length,String itemId)
	{
		addFile(fileName,url,length,itemId,"","");
	}

	public void addFile(String fileName,String url,String length)
	{
		addFile(fileName,url,length,"","","");
	}

	public void addFile(String fileName,String url)
	{
		addFile(fileName,url,"","","","");
	}

	/**
	 * Deletes a file from disk through ActionTask code 51, only when Upload.AllowRemoveFilesFromJS
	 * is set; false covers free mode, the disabled flag and a SecurityException.
	 */
	public boolean deleteFile(String path)
	{
		try {
			if (freeMode)
				return false;
			if(this.getParamBool("Upload.AllowRemoveFilesFromJS"))
			{
				Logger.info("Delete file from file SYSTEM "+path+".");
				return (Boolean)AccessController.doPrivileged(new ActionTask(id, 51, new Object[]{path}));
			}else
			{
				return false;
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return false;
	}    
	
	/**
	 * Resolves the item by id (code 15), then copies its getUrl2 path to newPath through code 54.
	 * It is gated by the same remove flag as deleteFile.
	 */
	public boolean copyFile(String itemId, String newPath)
	{
		try {
			if (freeMode)
				return false;
			if(this.getParamBool("Upload.AllowRemoveFilesFromJS"))
			{
				UploadListItem uli = (UploadListItem)AccessController.doPrivileged(new ActionTask(id, 15,
						new Object[]{itemId}
				));
				Logger.info("Copy file from file SYSTEM to "+newPath+".");
				return (Boolean)AccessController.doPrivileged(new ActionTask(id, 54, new Object[]{uli.getUrl2(),newPath}));
			}else
			{
				return false;
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return false;
	}
	
	/**
	 * Same as copyFile, but uses ActionTask code 55.
	 */
	public boolean moveFile(String itemId, String newPath)
	{
		try {
			if (freeMode)
				return false;
			if(this.getParamBool("Upload.AllowRemoveFilesFromJS"))
			{
				UploadListItem uli = (UploadListItem)AccessController.doPrivileged(new ActionTask(id, 15,
						new Object[]{itemId}
				));
				Logger.info("Copy file from file SYSTEM to "+newPath+".");
				return (Boolean)AccessController.doPrivileged(new ActionTask(id, 55, new Object[]{uli.getUrl2(),newPath}));
			}else
			{
				return false;
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
		return false;
	}

	/**
	 * Removes the currently selected items through ActionTask code 42.
	 */
	public void removeSelectedFiles(){

		try {
			if (freeMode)
				return;
			Logger.info("Removing selected files");
			try {						    			
				AccessController.doPrivileged(new ActionTask(id, 42, new Object[]{}));
			} catch (Exception e) {
				// Print the exception
				e.printStackTrace();
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}
	}

	/**
	 * Asks ActionTask code 52 to build a thumbnail for the item with this id.
	 */
	public void generateThumbnail(final String itemId)
	{

		try {
			if (freeMode)
				return;
			Logger.info("generateThumbnail for file with id "+itemId+".");
			AccessController.doPrivileged(new ActionTask(id, 52, new Object[]{itemId}));
		}catch (Exception e) {
			// Print the exception
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the item at the given index through ActionTask code 16.
	 */
	public void removeFile(final int index)
	{

		try {
			if (freeMode)
				return;
			Logger.info("Removing file with index "+index+".");
			AccessController.doPrivileged(new ActionTask(id, 16, new Object[]{index}));
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}

	}
    
    /**
     * Removes the item with the given id through ActionTask code 18.
     */
    public void removeFileById(final String itemId)
    {
        
        try {
            if (freeMode)
    			return;
            Logger.info("Removing file with id "+itemId+".");
            AccessController.doPrivileged(new ActionTask(id, 18, new Object[]{itemId}));
            
        } catch(SecurityException se) {
            showError(getParam("ErrorMessage.AppletNotSigned"), -1);
        }
        
    }
    
	/**
	 * The path travels to CommandWithValueTask in its result field, and the removal runs later on
	 * the event thread.
	 */
	public void removeFileByPath(final String itemPath)
	{

		try {
			if (freeMode)
				return;
			Logger.info("Removing file with path "+itemPath+".");
			CommandWithValueTask removeTask = new CommandWithValueTask(this);                                		
			removeTask.result = itemPath;
			try
			{
				SwingUtilities.invokeLater(removeTask);
			}catch (Exception e) {
				Logger.info(e.getMessage());
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}

	}

	public void reloadTree()
	{

		try {
			if (freeMode)
				return;
			// Reloads the tree inside a privileged action.
			AccessController.doPrivileged(new ReloadTreeAction2(this));
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}

	}

	/**
	 * A null skin URL is ignored.
	 */
	public void setSkin(final String skinUrl)
	{

		try {
			if (skinUrl != null) {
				AccessController.doPrivileged(new SetSkinUrlAction(this, skinUrl));    			
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}

	}
	
	/**
	 * Prompts for a new name, renames the node's item, and redraws it in the active view and the
	 * tree. It returns false when the dialog is cancelled or the rename fails.
	 */
	protected boolean renameItemFromTree(FileTreeNode node)
	{
		String name = node.getUserObject() != null ? ((UploadListItem)node.getUserObject()).asString() : "";
		if(RenameDialog.promptRename(id, name))
    	{
			name = RenameDialog.getEditedName();
			if(((UploadListItem)node.getUserObject()).rename(name))
			{
				redrawItemView(node);
				AppUtils.refreshNode(this.id, node);
				return true;
			}    		
    	}
		return false;
	}

	/**
	 * In upload mode, renames the file on disk after a prompt and returns a new CachedFile that
	 * keeps the old cell with an updated title. It returns the original object unchanged outside
	 * upload mode, on cancel, or when renameTo fails.
	 */
	protected CachedFile renameFile(CachedFile file)
	{
		CachedFile oldFile = file;
		if(this.getParamBool("Common.UploadMode"))
		{
			if(RenameDialog.promptRename(id, file.toString()))
	    	{
				
				String newName = RenameDialog.getEditedName();
				try{
					Logger.info("rename file to "+file.getParent()+File.separator+newName);
					if(file.renameTo(new File(file.getParent()+File.separator+newName)))
					{
						oldFile = new CachedFile(file.getParent()+File.separator+newName);
						if(file.getCell() != null)
						{
							oldFile.setCell(file.getCell());
							oldFile.getCell().setTitle(oldFile.toString());
						}
					}
					Logger.info("rename file name after  "+oldFile.getName());
				}catch(Exception e) {
					Logger.info("rename file exception "+e.getMessage());
				}
	    	}
		}		
		return oldFile;
	}

	/**
	 * Clicking the details button reuses its own toggle handler.
	 */
	public void toggleDetailsArea()
	{
		if(headerPanel != null && headerPanel.getDetailsButton() != null)
			headerPanel.getDetailsButton().doClick();                		
	}

	/**
	 * Removes every item from the tree through ActionTask code 19.
	 */
	public void clearTree()
	{
		try {
			if (freeMode)
				return;
			Logger.info("Removing all files from tree.");
			try{
				AccessController.doPrivileged(new ActionTask(id, 19, new Object[]{}));
			}catch (Exception e)
			{
				Logger.info (e.getMessage());
			}
		} catch(SecurityException se) {
			showError(getParam("ErrorMessage.AppletNotSigned"), -1);
		}

	}

	/**
	 * @return the progressInfo
	 */
	public ProgressInfo getProgressInfo() {
		return progressInfo;
	}

	/**
	 * Reports the HTTP status and response body kept by the action handler; free mode returns 0
	 * and null.
	 */
	public int getLastStatusCode() {
		if(!freeMode)
			return controlPanel.getActionHandler().httpStatus;
		else
			return 0;
	}

	public String getLastServerResponse() {
		if(!freeMode)
			return controlPanel.getActionHandler().responseBody;
		else
			return null;
	}

	/**
	 * Lists every message key known to the MessageStore, or returns null before it exists.
	 */
	public ArrayList getTranslationParams()
	{
		if(messages != null)
		{
			ArrayList result = new ArrayList();
			String[] keys = messages.getParamKeys ();
			for(int i = 0; i < keys.length; i++)
			{
				result.add(keys[i]);
			}
			return result;
		}else{
			return null;
		}
	}

	/**
	 * Resolves a setting in this order: the params table, then an alias key, then a MessageStore
	 * override, then the applet tag parameter (while started is false), then the message bundles.
	 * For example, Common.ListArea.TabName missing from params is looked up as
	 * Common.FileView.Tree.TabName. That value wins unless it is NO_VALUE. Alias keys match no
	 * alias prefix, so the recursion stops after one step.
	 */
	public  String getParam(String key)
	{
		if(params.containsKey(key))
		{
			return (String)params.get(key);
		}else{
			String aliasValue = null;
			// The timeout aliases apply only when the Upload.HttpUpload key yields a real value.
			if(key.startsWith("Common.ConnectionTimeOut"))
				aliasValue = getParam("Upload.HttpUpload.ConnectionTimeOut");
			if(key.startsWith("Common.ReadTimeOut"))
				aliasValue = getParam("Upload.HttpUpload.ResponseTimeOut");
			if(key.startsWith("Common.ListArea"))
				aliasValue = getParam(key.replace("Common.ListArea", "Common.FileView.Tree"));
			if(key.startsWith("Download.ListArea"))
				aliasValue = getParam(key.replace("Download.ListArea", "Common.FileView.Tree"));
			if(key.startsWith("Upload.ListArea"))
				aliasValue = getParam(key.replace("Upload.ListArea", "Common.FileView.Tree"));			
			if(key.startsWith("Common.DetailsArea.Thumbnails"))
				aliasValue = getParam(key.replace("Common.DetailsArea.Thumbnails", "Common.FileView.Thumbnails"));
			if(key.startsWith("Common.DetailsArea.DetailView"))
				aliasValue = getParam(key.replace("Common.DetailsArea.DetailView", "Common.FileView.Table"));
			
			if(aliasValue != null && !aliasValue.equals(AppUtils.NO_VALUE))
			{
				return aliasValue;
			}
			// An override beats the applet parameter, so setParam takes effect for every key that
			// is not in the params table.
			if(messages.getOverride(key) == null)
			{
				if(!started && getParameter(key) != null)
					return getParameter(key).trim();
				else
					return messages.resolveMessage(key).trim();
			}
			else
				return messages.getOverride(key).trim();
		}
	}		

	/**
	 * Loads an icon whose path is the setting's value and caches it by that path. Empty or
	 * NO_VALUE settings give null. A failed load stores null, so the next call tries again.
	 */
	protected ImageIcon getIconParam(String key)
	{
		String param = getParam(key);
		if(param != null && !param.equalsIgnoreCase(AppUtils.NO_VALUE) && !param.equals(""))
		{
			if(imageCache.get(param) == null)
			{
				imageCache.put(param, loadIcon(param));
			}
			return (ImageIcon)imageCache.get(param);
		}else
			return null;
	}


	/**
	 * Reads key.Width and key.Height; both must be positive, for example 200 and 20 give
	 * Dimension(200, 20). Otherwise, including when a setting is unparsable, the result is null.
	 */
	protected Dimension getSizeParam(String key)
	{
		long width = getParamLong(key+".Width");
		long height = getParamLong(key+".Height");
		if(width > 0 && height > 0)
			return new Dimension((int)width, (int)height);
		else
			return null;
	}

	/**
	 * Tries a classpath resource first, accepting it only if its URL contains the requested path
	 * and lies outside the package folder. Otherwise it loads the path relative to the code base,
	 * and returns null if both attempts fail.
	 */
	protected ImageIcon loadIcon(String relativePath) {
		URL url = null;
		try {
			url = Manager.class.getResource(relativePath);
			if (url != null && url.toString().indexOf("com/seldator/JavaPowUpload") < 0 && url.toString().indexOf(relativePath) >= 0) {
				return readIcon(url);
			}
			url = null;
			System.err.println("Couldn't find file resources: " + url);
		}
		catch (Exception e) {
			url = null;
			Logger.info("exception while getting icon: "+relativePath);
		}

		try {
			url = new URL(getCodeBase(), relativePath);
			return readIcon(url);					        	 
		}
		catch (Exception e) {
			Logger.info("exception while getting icon: "+relativePath+" url "+url);
		}
		
		return null;
	}
	
	/**
	 * ImageIO.read returns null for formats it cannot decode, which becomes a null icon rather
	 * than an exception.
	 */
	private ImageIcon readIcon(URL url) throws IOException {
		BufferedImage image = null;
		image = ImageIO.read(url);
		if (image != null) {
			return new ImageIcon(image);		
		}
		return null;
	}

	/**
	 * Unparsable or missing values become 0, so callers treat 0 as "not set".
	 */
	public long getParamLong(String key) {
		try {
			return Long.parseLong(getParam(key));
		}catch(Exception e) {
			return 0;
		}
	}
	public double getParamDouble(String key) {
		try {
			return Double.parseDouble(getParam(key));
		}catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Only the text true, in any case, counts as true; a null value throws inside the try and
	 * yields false.
	 */
	public boolean getParamBool(String key) {
		try {
			if(!getParam(key).equalsIgnoreCase("true"))
			{
				return false;
			}
			else
			{
				return true;
			}
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * Stores the value as an override and immediately applies it to live components through
	 * applyParamChange.
	 */
	public void setParam(String key, String value)
	{
		messages.putOverride(key, value);
		applyParamChange(key);
	}
	
	public void setLogAreaText(String value)
	{
		setLogAreaText2(value);
	}
	
	protected void showDocument(String url) {
		showDocumentInTarget(url, "_self");
	}
	
	/**
	 * The URL is resolved against the document base only while started is false; otherwise destUrl
	 * stays null and nothing is shown.
	 */
	protected void showDocumentInTarget(String url, String target) {
		
	        	URL destUrl = null;
	        	if(!started)
	        	try {
					destUrl = new URL(getDocumentBase(), url);
				} catch (MalformedURLException e) {					
					destUrl = null;
				}
	        	if(destUrl != null)
	        	{
	        		this.getAppletContext().showDocument(destUrl, target);
	        	}
	
    }
	
	
	/**
	 * Logs the message and fires event 40. A non-negative operation also writes it to the status
	 * log through the error template. With Common.ShowErrorMessages on, it shows a dialog through
	 * ActionTask code 20, falling back to a plain option pane on the applet or frame when that is
	 * refused.
	 */
	protected void showError(String message, int operation) {
		String errorMess = message;
		Logger.info(errorMess);
		if(getEventDispatcher() != null)
			getEventDispatcher().fireEvent(40, new Object[]{errorMess});
		if(operation >=0)
		{
			AppUtils.showMessage(id, operation, AppUtils.replaceTokens(getParam("Common.LogArea.StatusMessage.Error"), "#ERRORMESSAGE#", errorMess), 2);
		}
		if(getParamBool("Common.ShowErrorMessages"))
		{
			try{
				AccessController.doPrivileged(new ActionTask(id, 20, new Object[]{errorMess}));
			}catch(SecurityException se) {
				if(!getParamBool("Common.WindowMode"))				
				{
					JOptionPane.showMessageDialog(this, errorMess);
				}
				else
				{
					JOptionPane.showMessageDialog(frame, errorMess);
				}
			}
		}

	}

	protected void showTrialDialog() {
		String productUrl = "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx";

		try{
			// A refused permission is ignored and no dialog appears.
			AccessController.doPrivileged(new ActionTask(id, 21, new Object[]{"JavaPowUpload trial.",
					new LinkLabel(this.id, productUrl, productUrl, true, "url", null, Color.BLACK, false)}));
		}catch (SecurityException e)
		{
		}
	}

	protected void showRegistrationDialog() {
		String productUrl = "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx";
		String domain = "unknown";
		// The domain shown defaults to unknown when the code base has no host.
		if(this.getCodeBase() != null && this.getCodeBase().getHost() != null && this.getCodeBase().getHost() != "" )
		{
			domain = this.getCodeBase().getHost();
		}
		try{

			AccessController.doPrivileged(new ActionTask(id, 21, new Object[]{"This copy of JavaPowUpload software registered to another domain. \n" +
					"You can't use it on "+domain+" domain.\nIf you have single domain license and changed your domain you should \n" +
					"buy another license or pay domain change fee at the purchase page" +
					"\n or upgrade single domain license to the enterprise (unlimited domains)\n at the upgrade page.",
					new LinkLabel(this.id, "Upgrade page", "http://www.vendor.example/upgrade.aspx", true, "url", null, Color.BLACK, false),
					new LinkLabel(this.id, "Purchase page", "http://www.vendor.example/purchase.aspx", true, "url", null, Color.BLACK, false),
					new LinkLabel(this.id, "Product page", productUrl, true, "url", null, Color.BLACK, false)}));      	
		}catch (SecurityException e)
		{
		}
	}

	/**
	 * Parses a colour such as #FF0000 with Color.decode; NO_VALUE, null or text it cannot decode
	 * give null, which callers treat as "keep the current colour".
	 */
	protected Color getColorParam(String key)
	{
		try {
			if(getParam(key) == AppUtils.NO_VALUE)
				return null;
			return Color.decode(getParam(key));
		}catch (Exception e) {  				
			return null;
		}
	}

	/**
	 * Stacks the status label and progress bar vertically, left-aligned, on a 0 to 100 scale. In
	 * window mode the bar is as wide as the window setting, and in applet mode it uses the
	 * TotalProgress size.
	 */
	private void layoutProgressArea() {                 
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));        
		progressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);                
		statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setAlignmentY(Component.TOP_ALIGNMENT);

		totalProgress.setAlignmentY(Component.CENTER_ALIGNMENT);                
		totalProgress.setAlignmentX(Component.LEFT_ALIGNMENT);
		totalProgress.setMaximum(100);
		Dimension progressSize = null;
		if(getParamBool("Common.WindowMode"))		
			progressSize = new Dimension((int)getParamLong("Common.WindowMode.Width"), (int)getParamLong("Common.ProgressArea.TotalProgress.Height"));		
		else
			progressSize = getSizeParam("Common.ProgressArea.TotalProgress");
		totalProgress.setMinimumSize(new Dimension(50,5));
		totalProgress.setPreferredSize(progressSize);
		totalProgress.setMaximumSize(progressSize);

		brandLabel.setAlignmentY(Component.TOP_ALIGNMENT);

		fileListPanel.setMinimumSize(new Dimension(100, 100));
		fileListPanel.setPreferredSize(new Dimension(430, 200));

		if(getParamBool("Common.WindowMode"))
		{                
			// The window layout gets a taller minimum control panel, 55 against 30, to leave room
			// for the show/hide checkbox.
			controlPanel.setMinimumSize(new Dimension(100,55));	                               
		}else
		{                	
			controlPanel.setMinimumSize(new Dimension(100,30));
		}

		controlPanel.getDownloadButton().setAlignmentX(Component.LEFT_ALIGNMENT);
		controlPanel.getDownloadButton().setAlignmentY(Component.CENTER_ALIGNMENT);
	}

	/**
	 * Re-applies every colour setting by sending each key through applyParamChange.
	 */
	final void refreshColors()
	{
		applyParamChange("Common.BackgroundColor");   	
		applyParamChange("Common.ProgressArea.ShowHideLabel.TextColor");   	
		applyParamChange("Common.ProgressArea.TotalProgress.BackgroundColor");
		applyParamChange("Common.ProgressArea.TotalProgress.ForegroundColor");
		applyParamChange("Common.ProgressArea.TotalProgress.TextColorBackground");
		applyParamChange("Common.ProgressArea.TotalProgress.TextColorForeground");
		applyParamChange("Common.ProgressArea.DownloadButton.BackgroundColor");
		applyParamChange("Common.ProgressArea.DownloadButton.TextColor");   	
		applyParamChange("Common.ProgressArea.StatusLabel.TextColor");
		applyParamChange("Common.TopArea.BrowseButton.BackgroundColor");   	
		applyParamChange("Common.TopArea.BrowseButton.TextColor");   	
		applyParamChange("Upload.TopArea.RemoveButton.BackgroundColor");   	
		applyParamChange("Upload.TopArea.RemoveButton.TextColor");   	
		applyParamChange("Upload.TopArea.ClearButton.BackgroundColor");   	
		applyParamChange("Upload.TopArea.ClearButton.TextColor");   

		applyParamChange("Download.TopArea.UserPath.BackgroundColor");   	
		applyParamChange("Download.TopArea.UserPath.TextColor");   	
		applyParamChange("Download.TopArea.BrowseLabel.TextColor");   	                
		applyParamChange("Common.ListArea.BackgroundColor");                

		applyParamChange("Common.DetailsArea.Thumbnails.BackgroundColor");                
		applyParamChange("Common.DetailsArea.DetailView.BackgroundColor");

		applyParamChange("Common.LogArea.BackgroundColor");  

	}

	/**
	 * Re-applies fonts to the labels, buttons and fields. Both popup menus, their submenu items
	 * and the details tabs take the browse button's font.
	 */
	final void refreshFonts()
	{
		applyFont(statusLabel, "Common.ProgressArea.StatusLabel.");   	
		applyFont(headerPanel.browseButton, "Common.TopArea.BrowseButton.");				
		
		// Option panes and internal frame titles created later use the browse button's font.
		UIManager.put("OptionPane.font", headerPanel.browseButton.getFont());
		UIManager.put("InternalFrame.titleFont", headerPanel.browseButton.getFont());
		
		if(popupMenu  != null)
		{
			applyFont(popupMenu, "Common.TopArea.BrowseButton."); 
			popupMenu.setFont(headerPanel.browseButton.getFont());
			for(int i=0; i<popupMenu.getComponentCount(); i++)
			{
				if(popupMenu.getComponent(i) instanceof JMenuItem)
					popupMenu.getComponent(i).setFont(headerPanel.browseButton.getFont());
				
				if(popupMenu.getComponent(i) instanceof JMenu) {
					JMenu menu = (JMenu)popupMenu.getComponent(i);
					for(int j=0; j<menu.getMenuComponentCount(); j++) {
		                if(menu.getMenuComponent(j) instanceof JMenuItem)
							menu.getMenuComponent(j).setFont(headerPanel.browseButton.getFont());
					}
				}
			}
		}
		if(headerPanel.getPopupMenu() != null)
		{
			headerPanel.getPopupMenu().setFont(headerPanel.browseButton.getFont());
			for(int i=0; i<headerPanel.getPopupMenu().getComponentCount(); i++)
			{
				if(
						headerPanel.getPopupMenu().getComponent(i) instanceof JMenuItem
						)
					headerPanel.getPopupMenu().getComponent(i).setFont(headerPanel.browseButton.getFont());
			}
		}
		if(detailsTabs != null)
		{
			detailsTabs.setFont(headerPanel.browseButton.getFont());
		}

		applyFont(headerPanel.removeButton, "Upload.TopArea.RemoveButton.");
		applyFont(headerPanel.clearButton, "Upload.TopArea.ClearButton.");
		applyFont(controlPanel.getDownloadButton(), "Common.ProgressArea.DownloadButton.");
		applyFont(headerPanel.pathField, "Download.TopArea.UserPath.");
		applyFont(headerPanel.browseLabel, "Download.TopArea.BrowseLabel.");
		applyFont(totalProgress, "Common.ProgressArea.TotalProgress.");


	}

	/**
	 * Builds a font from base+FontName, base+FontStyle and base+FontSize. For Swing J components
	 * and buttons, missing values keep the current font's style, size and name. For example,
	 * FontSize 14 with no style or name gives the current font at size 14. Any other error falls
	 * back to a new font with the gathered values.
	 */
	protected void applyFont(JComponent component, String base)
	{
		if(component != null)
		{
			Font oldFont = component.getFont();
			int style = Font.PLAIN;
			int size = 12;
			String name = "Default";

			if(component.getClass().getName().startsWith("javax.swing.J") || component instanceof AbstractButton)
			{
				try{
					style = oldFont.getStyle();
					size = oldFont.getSize();
					name = oldFont.getName();
				}catch(Exception e) {
					oldFont = null;
				}
			}else
			{
				// Other component types are only logged, and start from plain style, size 12 and
				// the Default name.
				Logger.info(component.getClass().getName());
			}
			Font newFont = null;
			try
			{
				try{
					style = Integer.parseInt(getParam(base+"FontStyle"));
				}catch(Exception e) {
				}

				try{                		        	                		        	                		        	                		
					size = Integer.parseInt(getParam(base+"FontSize"));
				}catch(Exception e) {
				}
				if(!getParam(base+"FontName").equals(AppUtils.NO_VALUE))
					newFont = new Font(getParam(base+"FontName"), style, size);
				else if(oldFont == null)
					newFont = new Font(name, style, size);
				else
					newFont = oldFont.deriveFont(style, size);                		        	
			}catch(Exception e) { // error in params
				newFont = new Font(name, style, size);
			}
			if(newFont != null)
			{
				component.setFont(newFont);
			}
		}
	}
	/**
	 * Creates a font from the base+Font settings, using Arial when no font name is set.
	 */
	protected Font getFontParam(String base)
	{
		int style = Font.PLAIN;
		int size = 12;
		String name = "Arial";
		try{
			style = (int)getParamLong(base+"FontStyle");
		}catch(Exception e) {
		}

		try{                		        	                		        	                		        	                		
			size = (int)getParamLong(base+"FontSize");
		}catch(Exception e) {
		}
		Font newFont = null;
		if(getParam(base+"FontName") != AppUtils.NO_VALUE)
			newFont = new Font(getParam(base+"FontName"), style, size);
		else
			newFont = new Font(name, style, size);                		        	
		return newFont;		 
	}

	/**
	 * Re-registers the folder and file row icons through applyParamChange.
	 */
	private void refreshIcons() {   	        	
		applyParamChange("Common.ListArea.Row.Folder.IconUrl");
		applyParamChange("Common.ListArea.Row.File.IconUrl");
	}

	/**
	 * Installs the icon under uiKey only if it loaded completely and is at most 100 by 100 pixels;
	 * otherwise the current UI icon stays.
	 */
	private void registerIcon(String iconUrl, String uiKey) {
		ImageIcon newIcon = null;    						
		try {
			URL iconURL = new URL(getCodeBase(), iconUrl);
			newIcon = new ImageIcon( iconURL );                			                			
		}catch(Exception e){
			newIcon = null;
		}

		if(newIcon != null && newIcon.getImageLoadStatus() >= MediaTracker.COMPLETE && newIcon.getIconHeight() <= 100 && newIcon.getIconWidth() <= 100)
			UIManager.put(uiKey, newIcon);                		
	}

	/**
	 * Pushes one changed setting into the live interface; each key or prefix has its own branch,
	 * and unknown keys do nothing. Settings read only at build time are not refreshed here. A
	 * SecurityException from a privileged step is caught and logged.
	 */
	private void applyParamChange(String paramName)
	{ 		
		try{
			if(paramName.equals("Common.BackgroundColor"))
			{   	

				// The background colour goes to every container, and the tree rows are refreshed
				// so their cells repaint with it.
				this.setBackground( getColorParam("Common.BackgroundColor"));        			        			
				getContentPane().setBackground( getColorParam("Common.BackgroundColor"));
				frame.getContentPane().setBackground( getColorParam("Common.BackgroundColor"));
				mainPanel.setBackground( getColorParam("Common.BackgroundColor"));
				statusLabel.setBackground(getColorParam("Common.BackgroundColor"));
				progressPanel.setBackground( getColorParam("Common.BackgroundColor"));                			         			
				controlPanel.setBackground( getColorParam("Common.BackgroundColor"));
				controlPanel.getShowHideCheckBox().setBackground( getColorParam("Common.BackgroundColor"));
				headerPanel.setBackground( getColorParam("Common.BackgroundColor"));

				if(fileListPanel != null)
				{
					fileListPanel.setBackground( getColorParam("Common.BackgroundColor"));
					fileListPanel.getTree().setBackground( getColorParam("Common.BackgroundColor"));
					fileListPanel.refreshItems(null, "COLORS");
				}                			                			
				if(detailsSplit != null)
				{
					detailsSplit.setBackground( getColorParam("Common.BackgroundColor"));
				}                			                			
				if(logSplit != null)
				{
					logSplit.setBackground( getColorParam("Common.BackgroundColor"));
				}                			                			

				if(detailsTable != null)
				{
					detailsTable.setBackground(getColorParam("Common.BackgroundColor"));
					detailsScroller.setBackground(getColorParam("Common.BackgroundColor"));
					detailsScroller.getViewport().setBackground(getColorParam("Common.BackgroundColor"));
				}                                                            	      
				if(thumbnailList != null)
				{
					thumbnailList.setBackground( getColorParam("Common.BackgroundColor"));
					thumbnailScroller.getViewport().setBackground(getColorParam("Common.BackgroundColor"));

					if(fileListPanel != null)
					{
						FileTreeNode oDropNode = fileListPanel.getDropTarget(true);
						if(oDropNode != null && oDropNode.getUserObject() instanceof UploadListItem)
							AppUtils.refreshNode(id, oDropNode);
					}
				}


				if(logArea != null)
				{
					logArea.setBackground( getColorParam("Common.BackgroundColor"));
				}
			}
			else if(paramName.equals("Common.ProgressArea.ShowHideLabel.TextColor")){
				if(getColorParam("Common.ProgressArea.ShowHideLabel.TextColor") != null)
				{
					controlPanel.getShowHideCheckBox().setForeground( getColorParam("Common.ProgressArea.ShowHideLabel.TextColor"));                				
				}
			}
			else if(paramName.equals("Common.ProgressArea.TotalProgress.BackgroundColor")){
				if(getColorParam("Common.ProgressArea.TotalProgress.BackgroundColor") != null)
				{
					totalProgress.setBackground(getColorParam("Common.ProgressArea.TotalProgress.BackgroundColor"));
					UIManager.put("ProgressBar.background",getColorParam("Common.ProgressArea.TotalProgress.BackgroundColor") );


				}
			}
			else if(paramName.equals("Common.ProgressArea.TotalProgress.ForegroundColor")){
				if(getColorParam("Common.ProgressArea.TotalProgress.ForegroundColor") != null)
				{

					totalProgress.setForeground(getColorParam("Common.ProgressArea.TotalProgress.ForegroundColor"));
					UIManager.put("ProgressBar.foreground",getColorParam("Common.ProgressArea.TotalProgress.ForegroundColor") );
				}
			}
			else if(paramName.equals("Common.ProgressArea.TotalProgress.TextColorBackground") ||
					paramName.equals("Common.ProgressArea.TotalProgress.TextColorForeground")
			){
				// Both text colours are installed together, and the progress bar UI is rebuilt so
				// it picks them up.
				UIManager.put("ProgressBar.selectionBackground",this.getColorParam("Common.ProgressArea.TotalProgress.TextColorBackground") );
				UIManager.put("ProgressBar.selectionForeground",this.getColorParam("Common.ProgressArea.TotalProgress.TextColorForeground") );

				applyProgressBarUI();
			}
			else if(paramName.equals("Common.ProgressArea.DownloadButton.BackgroundColor")){
				if(getColorParam("Common.ProgressArea.DownloadButton.BackgroundColor") != null)
				{
					controlPanel.getDownloadButton().setBackground( getColorParam("Common.ProgressArea.DownloadButton.BackgroundColor"));
				}
			}
			else if(paramName.equals("Common.ProgressArea.DownloadButton.TextColor")){
				if(getColorParam("Common.ProgressArea.DownloadButton.TextColor") != null)
				{
					controlPanel.getDownloadButton().setForeground(getColorParam("Common.ProgressArea.DownloadButton.TextColor") );
				}                			        
			}
			else if(paramName.equals("Common.ProgressArea.StatusLabel.TextColor")){
				if(getColorParam("Common.ProgressArea.StatusLabel.TextColor") != null)
				{
					statusLabel.setForeground(getColorParam("Common.ProgressArea.StatusLabel.TextColor"));
				}
			}
			else if(paramName.equals("Common.TopArea.BrowseButton.BackgroundColor")){
				if(getColorParam("Common.TopArea.BrowseButton.BackgroundColor") != null)
				{
					headerPanel.browseButton.setBackground( getColorParam("Common.TopArea.BrowseButton.BackgroundColor"));
				}
			}      
			else if(paramName.equals("Common.TopArea.BrowseButton.TextColor")){
				if(getColorParam("Common.TopArea.BrowseButton.TextColor") != null)
				{
					headerPanel.browseButton.setForeground( getColorParam("Common.TopArea.BrowseButton.TextColor"));
				}
			}
			else if(paramName.equals("Upload.TopArea.RemoveButton.BackgroundColor")){
				if(getColorParam("Upload.TopArea.RemoveButton.BackgroundColor") != null)
				{
					headerPanel.removeButton.setBackground( getColorParam("Upload.TopArea.RemoveButton.BackgroundColor"));
				}
			}
			else if(paramName.equals("Upload.TopArea.RemoveButton.TextColor")){
				if(getColorParam("Upload.TopArea.RemoveButton.TextColor") != null)
				{
					headerPanel.removeButton.setForeground( getColorParam("Upload.TopArea.RemoveButton.TextColor"));
				}
			}
			else if(paramName.equals("Upload.TopArea.ClearButton.BackgroundColor")){
				if(getColorParam("Upload.TopArea.ClearButton.BackgroundColor") != null)
				{
					headerPanel.clearButton.setBackground( getColorParam("Upload.TopArea.ClearButton.BackgroundColor"));
				}
			}
			else if(paramName.equals("Upload.TopArea.ClearButton.TextColor")){
				if(getColorParam("Upload.TopArea.ClearButton.TextColor") != null)
				{
					headerPanel.clearButton.setForeground( getColorParam("Upload.TopArea.ClearButton.TextColor"));
				}
			}      
			else if(paramName.equals("Download.TopArea.UserPath.BackgroundColor")){
				if(getColorParam("Download.TopArea.UserPath.BackgroundColor") != null)
				{
					headerPanel.pathField.setBackground( getColorParam("Download.TopArea.UserPath.BackgroundColor"));
				}
			}      
			else if(paramName.equals("Download.TopArea.UserPath.TextColor")){
				if(getColorParam("Download.TopArea.UserPath.TextColor") != null)
				{
					headerPanel.pathField.setForeground( getColorParam("Download.TopArea.UserPath.TextColor"));
				}
			}      
			else if(paramName.equals("Download.TopArea.BrowseLabel.TextColor")){
				if(getColorParam("Download.TopArea.BrowseLabel.TextColor") != null)
				{
					headerPanel.browseLabel.setForeground( getColorParam("Download.TopArea.BrowseLabel.TextColor"));
				}
			}      
			else if(paramName.equals("Common.ListArea.BackgroundColor")){
				if(getColorParam("Common.ListArea.BackgroundColor") != null)
				{
					fileListPanel.setBackground( getColorParam("Common.ListArea.BackgroundColor"));
					fileListPanel.getTree().setBackground( getColorParam("Common.ListArea.BackgroundColor"));
				}
			}
			else if(paramName.equals("Common.ListArea.Row.Progress.BackgroundColor") || paramName.equals("Common.ListArea.Row.Progress.ForegroundColor")
					|| paramName.equals("Common.ListArea.Row.Progress.TextColorBackground") || paramName.equals("Common.ListArea.Row.Progress.TextColorForeground"))
			{
				fileListPanel.repaint();                                                    

			}
			else if(paramName.equals("Common.ListArea.Row.Progress.TextColorBackground") || paramName.equals("Common.ListArea.Row.Progress.TextColorForeground")
					|| paramName.equals("Common.ListArea.Row.Progress.ForegroundColor") || paramName.equals("Common.ListArea.Row.Progress.BackgroundColor") 
					|| paramName.startsWith("Common.ListArea.Row.Progress.Font"))
			{
				if(fileListPanel.getItems(true) != null)
				{
					for(int j = fileListPanel.getItems(true).size() - 1; j >= 0; j--) {
						UploadListItem listItem = (UploadListItem)fileListPanel.getItems(true).get(j);
						if(listItem != null) {
							listItem.getPanel().updateLabel();
						}
					}
				}
			}
			else if((paramName.startsWith("Common.ListArea.Row.File") && (paramName.indexOf("Color") != -1 || paramName.indexOf("Font") != -1)) ||
					(paramName.startsWith("Common.ListArea.Row.Folder") && (paramName.indexOf("Color") != -1 | paramName.indexOf("Font") != -1)))
			{
				fileListPanel.refreshItems(null,"COLORS");
			}
			else if(paramName.equals("Common.ListArea.Row.Folder.IconUrl") || paramName.equals("Common.ListArea.Row.File.IconUrl") ||
					paramName.equals("Common.ListArea.Row.Folder.Label") || paramName.equals("Common.ListArea.Row.File.Label"))
			{
				if(!getParam("Common.ListArea.Row.Folder.IconUrl").equals(AppUtils.NO_VALUE))
					registerIcon(getParam("Common.ListArea.Row.Folder.IconUrl"), "FileView.directoryIcon");
				if(!getParam("Common.ListArea.Row.File.IconUrl").equals(AppUtils.NO_VALUE))
					registerIcon(getParam("Common.ListArea.Row.File.IconUrl"), "FileView.fileIcon");
				if(!getParam(paramName).equals(AppUtils.NO_VALUE))
				{
					fileListPanel.refreshItems(null, "PANELUI");
					repaint();
				}
			} else if(paramName.equals("Common.ListArea.Row.BorderColor"))
			{
				this.getControlPanel().getActionHandler().applyBorderColor();
			} else if(paramName.equals("Common.DetailsArea.Thumbnails.BackgroundColor"))
			{
				if(thumbnailList != null && getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor") != null)
				{
					thumbnailList.setBackground( getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor"));
					thumbnailScroller.getViewport().setBackground(getColorParam("Common.DetailsArea.Thumbnails.BackgroundColor"));
				}
			}
			else if(paramName.equals("Common.DetailsArea.DetailView.BackgroundColor"))
			{
				if(detailsTable != null && getColorParam("Common.DetailsArea.DetailView.BackgroundColor") != null)
				{
					detailsTable.setBackground( getColorParam("Common.DetailsArea.DetailView.BackgroundColor"));
					detailsScroller.setBackground(getColorParam("Common.DetailsArea.DetailView.BackgroundColor"));
					detailsScroller.getViewport().setBackground(getColorParam("Common.DetailsArea.DetailView.BackgroundColor"));
				}
			}
			else if(paramName.startsWith("Common.DetailsArea.Thumbnails.Cell."))
			{
				if(thumbnailList != null)
					thumbnailList.repaint();               		
			}
			else if(paramName.startsWith("Common.DetailsArea.FileDetails."))
			{
				FileTreeNode oDropNode = this.getFileListPanel().getDropTarget(true);
				if(oDropNode != null && oDropNode.getUserObject() instanceof UploadListItem &&
						((UploadListItem)oDropNode.getUserObject()).isFile() && thumbnailList != null)
					AppUtils.refreshNode(id, oDropNode);
			}
			else if(paramName.equals("Common.LogArea.BackgroundColor"))
			{
				if(logArea != null)
				{
					logArea.setBackground( getColorParam("Common.LogArea.BackgroundColor"));
				}
			}
			else if(paramName.startsWith("Common.ProgressArea.StatusLabel.Font"))
			{
				applyFont(statusLabel, "Common.ProgressArea.StatusLabel.");                		        	
			}
			else if(paramName.startsWith("Common.TopArea.BrowseButton.Font"))
			{
				applyFont(headerPanel.browseButton, "Common.TopArea.BrowseButton.");                		        	
			}
			else if(paramName.startsWith("Upload.TopArea.RemoveButton.Font"))
			{
				applyFont(headerPanel.removeButton, "Upload.TopArea.RemoveButton.");
			}
			else if(paramName.startsWith("Upload.TopArea.ClearButton.Font"))
			{
				applyFont(headerPanel.clearButton, "Upload.TopArea.ClearButton.");
			}
			else if(paramName.startsWith("Common.ProgressArea.DownloadButton.Font"))
			{                		        	                		        	
				applyFont(controlPanel.getDownloadButton(), "Common.ProgressArea.DownloadButton.");                		        	
			}
			else if(paramName.startsWith("Download.TopArea.UserPath.Font"))
			{                		        	                		        	
				applyFont(headerPanel.pathField, "Download.TopArea.UserPath.");            		
			}
			else if(paramName.startsWith("Download.TopArea.BrowseLabel.Font"))
			{                		        	                		        	
				applyFont(headerPanel.browseLabel, "Download.TopArea.BrowseLabel.");            		
			}
			else if(paramName.startsWith("Common.ProgressArea.TotalProgress.Font"))
			{                		        	                		        	
				applyFont(totalProgress, "Common.ProgressArea.TotalProgress.");            		
			}
			else if(paramName.equals("Download.TopArea.BrowseLabel.Label"))
			{
				if(!getParam("Download.TopArea.BrowseLabel.Label").equals(AppUtils.NO_VALUE))
					headerPanel.browseLabel.setText(getParam("Download.TopArea.BrowseLabel.Label"));
			}
			else if(paramName.equals("Common.TopArea.BrowseButton.Label"))
			{
				if(!getParam("Common.TopArea.BrowseButton.Label").equals(AppUtils.NO_VALUE))
					headerPanel.browseButton.setText(getParam("Common.TopArea.BrowseButton.Label"));
			}
			else if(paramName.equals("Upload.TopArea.BrowseDialog.Title") || paramName.equals("Download.TopArea.BrowseDialog.Title"))
			{
				if(headerPanel.browseDialog != null)
					headerPanel.browseDialog.setDialogTitle(getParam(paramName));
			}
			else if(paramName.equals("Download.ProgressArea.DownloadButton.Label"))
			{
				if(!getParam("Download.ProgressArea.DownloadButton.Label").equals(AppUtils.NO_VALUE))
				{
					if(controlPanel.getDownloadButton().getActionCommand().equals("DOWNLOAD"))
						controlPanel.getDownloadButton().setText(getParam("Download.ProgressArea.DownloadButton.Label"));
				}
			}
			else if(paramName.equals("Upload.ProgressArea.DownloadButton.Label"))
			{		        		
				if(!getParam("Upload.ProgressArea.DownloadButton.Label").equals(AppUtils.NO_VALUE))
				{
					if(controlPanel.getDownloadButton().getActionCommand().equals("DOWNLOAD"))
						controlPanel.getDownloadButton().setText(getParam("Upload.ProgressArea.DownloadButton.Label"));
				}
			}
			else if(paramName.equals("Common.ProgressArea.DownloadButton.StopLabel"))
			{
				if(!getParam("Common.ProgressArea.DownloadButton.StopLabel").equals(AppUtils.NO_VALUE))
				{
					if(controlPanel.getDownloadButton().getActionCommand().equals("STOP"))
						controlPanel.getDownloadButton().setText(" "+getParam("Common.ProgressArea.DownloadButton.StopLabel"));
				}
			}
			else if(paramName.equals("Common.ProgressArea.ShowHideLabel.Show"))
			{
				if(!getParam("Common.ProgressArea.ShowHideLabel.Show").equals(AppUtils.NO_VALUE))
				{
					if(controlPanel.getShowHideCheckBox().getActionCommand().equals("SHOW"))
						controlPanel.getShowHideCheckBox().setText(getParam("Common.ProgressArea.ShowHideLabel.Show"));
				}
			}
			else if(paramName.equals("Common.ListArea.Row.Folder.Label") || paramName.equals("Common.ListArea.Row.File.Label") || paramName.equals("Common.ListArea.RootNodeLabel")
					|| paramName.startsWith("Common.ListArea.Row.File.Font") || paramName.startsWith("Common.ListArea.Row.Folder.Font")
					|| paramName.startsWith("Common.ListArea.Row.File.SelectedFont") || paramName.startsWith("Common.ListArea.Row.Folder.SelectedFont"))
			{
				fileListPanel.getTree().updateUI(); 
			}
			else if(paramName.equals("Common.WindowMode"))
			{
				if(!getParam("Common.WindowMode").equalsIgnoreCase("true") && !getParam("Common.WindowMode").equalsIgnoreCase("false"))                			
					return;                	
				if(getParam("Common.WindowMode").equalsIgnoreCase("true"))
				{                			
					progressPanel.add(controlPanel.getShowHideCheckBox());                			
				}
				else
				{                			
					progressPanel.remove(controlPanel.getShowHideCheckBox());                			
				}
				if(getParam("Common.TopArea.Visible") == null || !getParam("Common.TopArea.Visible").equalsIgnoreCase("false"))
				{
					if(!getParam("Common.WindowMode").equalsIgnoreCase("true"))
					{
						mainPanel.add(headerPanel, BorderLayout.NORTH);            			            	
					}
					else
					{
						mainPanel.remove(headerPanel);
					}
				}  

				if(getParamBool("Common.ProgressArea.Visible"))
				{

					if(getParamBool("Common.WindowMode"))
					{
						frame.getContentPane().add(controlPanel, BorderLayout.NORTH);	               			
					}
					else
					{                            	
						mainPanel.add(controlPanel, BorderLayout.SOUTH);
					}                			            	
				}  
				if(getParamBool("Common.WindowMode"))
				{
					mainPanel.add(fileListPanel, BorderLayout.CENTER);
					if(controlPanel.getShowHideCheckBox().getActionCommand().equals("SHOW"))
						fileListPanel.setVisible(false);
					else
						fileListPanel.setVisible(true);
				}                        		
				else
				{
					mainPanel.add(fileListPanel, BorderLayout.CENTER);
					fileListPanel.setVisible(true);
				}

				if(getParamBool("Common.WindowMode"))
				{                			            	
					frame.pack();
					frame.setVisible(true);
					frame.toFront();
					frame.setLocationRelativeTo(null);
				}
				else                		
				{
					frame.setVisible(false);
					this.doLayout();
					SwingUtilities.updateComponentTreeUI(this);
				}
				this.repaint();                			
			}    			        			       		
			else if(paramName.equals("Common.UploadMode"))
			{
				resetViewComponents();
				buildLayout(true);
			}
			else if(paramName.equals("Upload.FileFilter.Types"))
			{
				AccessController.doPrivileged(new ActionTask(id, 31, null));                			
			}
			else if(paramName.equals("Common.TopArea.Visible"))
			{
				if(getParam("Common.TopArea.Visible").equalsIgnoreCase("true"))
				{
					if(!getParam("Common.WindowMode").equalsIgnoreCase("true"))
					{
						mainPanel.add(headerPanel, BorderLayout.NORTH);            			            	
					}
					else
					{
						mainPanel.remove(headerPanel);
					}
				}
				else
				{
					mainPanel.remove(headerPanel);
				}
				SwingUtilities.updateComponentTreeUI(this);

			}    
			else if(paramName.equals("Common.ProgressArea.Visible"))
			{
				if(getParamBool("Common.ProgressArea.Visible"))
				{

					if(getParamBool("Common.WindowMode"))
						mainPanel.add(controlPanel, BorderLayout.NORTH);
					else
						mainPanel.add(controlPanel, BorderLayout.SOUTH);
				}else
				{
					mainPanel.remove(controlPanel);                			
				}
				refreshTitles();
			}  
			else if(paramName.equals("Common.ListArea.Visible"))
			{ 
				// The list area is shown or hidden only while no transfer is running.
				if(this.getControlPanel().getActionHandler().stopRequested)
				{
					fileListPanel.setVisible(getParamBool("Common.ListArea.Visible"));
					controlPanel.getShowHideCheckBox().setVisible(getParamBool("Common.ListArea.Visible"));
				}	    			
				this.refreshDetailsVisibility();
			}  
			else if(paramName.equals("Common.RunHidden"))
			{                			
				// In applet mode, hidden mode turns the top, list and progress areas on or off
				// through setParam, which re-enters this method for each key.
				if(!getParamBool("Common.WindowMode"))
				{
					if(getParamBool("Common.RunHidden"))
					{
						this.setParam("Common.TopArea.Visible", "false");
						this.setParam("Common.ListArea.Visible", "false");
						this.setParam("Common.ProgressArea.Visible", "false");
					}
					else
					{
						this.setParam("Common.TopArea.Visible", "true");
						this.setParam("Common.ListArea.Visible", "true");
						this.setParam("Common.ProgressArea.Visible", "true");                				
					}                			
				}                		
			}       
			else if(paramName.equals("Common.ProgressArea.StatusLabel.Visible"))
			{   
				statusLabel.setVisible(getParamBool("Common.ProgressArea.StatusLabel.Visible"));                			       
			}
			else if(paramName.equals("Common.ProgressArea.TotalProgress.Visible"))
			{   
				totalProgress.setVisible(getParamBool("Common.ProgressArea.TotalProgress.Visible"));
			}
			else if(paramName.equals("Common.ProgressArea.DownloadButton.Visible"))
			{   
				controlPanel.getDownloadButton().setVisible(getParamBool("Common.ProgressArea.DownloadButton.Visible"));                			       
			}        
			else if(paramName.equals("Common.TopArea.BrowseButton.Visible"))
			{   
				headerPanel.browseButton.setVisible(getParamBool("Common.TopArea.BrowseButton.Visible"));
			}
			else if(paramName.equals("Upload.TopArea.RemoveButton.Visible"))
			{   
				headerPanel.removeButton.setVisible(getParamBool("Upload.TopArea.RemoveButton.Visible"));                			       
			}    
			else if(paramName.equals("Upload.TopArea.ClearButton.Visible"))
			{   
				headerPanel.clearButton.setVisible(getParamBool("Upload.TopArea.ClearButton.Visible"));                			       
			} 
			else if(paramName.equals("Common.TopArea.FileViewButton.Visible"))
			{   
				if(headerPanel != null && headerPanel.viewButton != null)
					headerPanel.viewButton.setVisible(getParamBool("Common.TopArea.FileViewButton.Visible"));                			       
			} 

			else if(paramName.equals("Common.SkinLF.ThemepackURL"))
			{   
				// A new theme is applied only while idle, followed by icon and font refreshes,
				// since a new look and feel resets them.
				if(this.getControlPanel().getActionHandler().stopRequested && !getParam("Common.SkinLF.ThemepackURL").equals(AppUtils.NO_VALUE))
				{
					applyLookAndFeel();
					refreshIcons(); 
					refreshFonts();
				}                			       
			}

			else if(paramName.equals("Download.DataURL"))
			{  
				reloadTree();
			}
			else if(paramName.equals("Common.DetailsArea.Visible"))
			{  
				if(detailsTabs != null)
					detailsTabs.setVisible(getParamBool("Common.DetailsArea.Visible"));
				if(thumbnailList != null)
					thumbnailList.setVisible(getParamBool("Common.DetailsArea.Visible"));
				if(detailsTable != null)
					detailsTable.setVisible(getParamBool("Common.DetailsArea.Visible"));
				this.refreshDetailsVisibility();
			}
			else if(paramName.equals("Common.TopArea.DisplayDetailsButton.Visible"))
			{  
				if(this.headerPanel != null && headerPanel.getDetailsButton() != null)
					headerPanel.getDetailsButton().setVisible(getParamBool("Common.TopArea.DisplayDetailsButton.Visible"));
			}
			else if(paramName.startsWith("fileFilter"))
			{
				if(headerPanel.browseDialog != null)
					headerPanel.applyFileFilters();                    			            			
			}
			else if((paramName.equals("Upload.Thumbnails.Height") || paramName.equals("Upload.Thumbnails.Width")) && fileListPanel != null  && fileListPanel.getItems() != null) // thumbnails
			{
				for(int j = 0; j < fileListPanel.getItems().size(); j++){
					if(((UploadListItem)fileListPanel.getItems().get(j)).thumbnailDirty)
						((UploadListItem)fileListPanel.getItems().get(j)).thumbnailStale = true;
				}
			}
			else if(paramName.equals("Upload.Thumbnails.UploadOriginalFile") && progressInfo != null && fileListPanel != null) // thumbnails
			{
				for(int j = 0; j < fileListPanel.getItems().size(); j++){
					UploadListItem item = (UploadListItem)fileListPanel.getItems().get(j);
					if(item.getThumbnailPath() != null)
					{
						if(this.getParamBool("Upload.Thumbnails.UploadOriginalFile"))
						{
							// Each item with a thumbnail counts either the original file plus the
							// thumbnail or only the thumbnail, and the total is then recomputed.
							item.setLength(item.getUploadLength() + item.getUploadThumbnailLength());
						}
						else
						{
							item.setLength(item.getUploadThumbnailLength());
						}
					}
				}
				progressInfo.setTotalBytes(fileListPanel.calcTotalSize(getControlPanel().getActionHandler().recheckRequested,null,false));
			} 
			else if(paramName.indexOf("Upload.Thumbnails.Watermark.") >= 0 && fileListPanel != null) // thumbnails
			{
				for(int j = 0; j < fileListPanel.getItems().size(); j++){
					UploadListItem item = (UploadListItem)fileListPanel.getItems().get(j);
					if(item.thumbnailDirty)
						item.thumbnailStale = true;
				}
			} 
			else if(paramName.indexOf("Common.InternationalFile") >= 0 || paramName.indexOf("Common.Language.") >= 0)
			{
				// A language change reloads the translation and rebuilds both popup menus and all
				// titles so they show the new text.
				setInternationalBundle(null);
				headerPanel.buildPopupMenu();
				buildPopupMenu();
				refreshTitles();
				refreshTabTitles();
			} 
			else if(paramName.equals("Upload.BrowseDialog.DefaultPath") && headerPanel != null) 
			{
				AccessController.doPrivileged(new ActionTask(id, 43, new Object[]{}));
			}
			else if(paramName.equals("Upload.FileFilter.SelectionMode") && headerPanel != null) 
			{
				headerPanel.configureFileChooser();
			}
		}
		catch(SecurityException se){
			se.printStackTrace();
			Logger.info("Security exception: user do not accept certificate.");
		} 
	}

	/**
	 * Tab titles are set by position, matching the order buildLayout used: thumbnails then detail
	 * view, and list then tree. A single details tab gets the detail view title.
	 */
	private void refreshTabTitles() {
		if(detailsTabs != null) {
			if(detailsTabs.getTabCount() > 1) {
				detailsTabs.setTitleAt(0, getParam("Common.DetailsArea.Thumbnails.TabName"));
				detailsTabs.setTitleAt(1, getParam("Common.DetailsArea.DetailView.TabName"));
			}
			if(detailsTabs.getTabCount() == 1)
				detailsTabs.setTitleAt(0, getParam("Common.DetailsArea.DetailView.TabName"));
		}
		if(listTabs != null && listTabs.getTabCount() > 1) {
			listTabs.setTitleAt(0, getParam("Common.ListArea.TabName"));
			listTabs.setTitleAt(1, getParam("Upload.FileSystemTree.TabName"));
		}
	}

	private void refreshDetailsVisibility() {
		// The details split stays visible while either the list area or the details area is on.
		if(detailsSplit != null)
			detailsSplit.setVisible(getParamBool("Common.ListArea.Visible") || getParamBool("Common.DetailsArea.Visible"));
	}

	private void refreshTitles() {
		AccessController.doPrivileged(new RefreshUiAction(this));
	}

	/**
	 * Dialogs use this as their parent: the frame in window mode, the applet otherwise.
	 */
	public Component whoIsParent() {
		if(this.getParamBool("Common.WindowMode"))
			return getFrame();
		else
			return this;
	}

	protected void applyProgressBarUI() {
		try {
			// The skin's own progress bar UI is left in place; any other UI is replaced.
			if(!totalProgress.getUI().getClass().getName().equalsIgnoreCase("com.l2fprod.gui.plaf.skin.SkinProgressBarUI"))
			{
				totalProgress.setUI(new ManagerProgressBarUI(this));
			}
		}catch(Exception e) {e.printStackTrace();}
	}


	/**
	 * Puts the table, thumbnails or tree under the bottom split by substring match, and sets the
	 * view button icon to match. If the text matches several views the last match wins. Without a
	 * bottom split only the icon changes, to the tree icon.
	 */
	public void changeBottomView(String view) {
		String iconParam = "Common.PopupMenu.View.Tree.Icon";	                	
		if(bottomSplit != null) {
			if(view.contains("table")) {
				bottomSplit.setBottomComponent(bottomTableScroller);
				iconParam =  "Common.PopupMenu.View.Table.Icon";
			}
			if(view.contains("thumbnails")) {
				bottomSplit.setBottomComponent(bottomListScroller);
				iconParam = "Common.PopupMenu.View.Thumbnails.Icon";
			}
			if(view.contains("tree")) {
				bottomSplit.setBottomComponent(fileListPanel);
				iconParam = "Common.PopupMenu.View.Tree.Icon";
			}
		}
		if (headerPanel.getViewButton() != null) {
			headerPanel.getViewButton().setIcon(getIconParam(iconParam));
		}
	}

	/**
	 * Clears the centre of mainPanel and adds the view named by substring. BorderLayout keeps one
	 * centre child, so when several names match, tree beats thumbnails and thumbnails beat table.
	 * Text that matches nothing leaves the centre empty.
	 */
	public void changeView(String view) {		
		fileListPanel.setVisible(false);
		mainPanel.remove(fileListPanel);
		mainPanel.remove(detailsScroller);
		mainPanel.remove(thumbnailScroller);

		String iconParam = "Common.PopupMenu.View.Tree.Icon";	                        
		if(view.contains("table"))
		{
			mainPanel.add(detailsScroller, BorderLayout.CENTER);
			detailsTable.setVisible(true);
			mainPanel.updateUI();
			iconParam =  "Common.PopupMenu.View.Table.Icon";
		}

		if(view.contains("thumbnails"))
		{
			mainPanel.add(thumbnailScroller, BorderLayout.CENTER);
			thumbnailList.setVisible(true);
			mainPanel.updateUI();
			iconParam =  "Common.PopupMenu.View.Thumbnails.Icon";
		}
		if(view.contains("tree"))
		{
			mainPanel.add(fileListPanel, BorderLayout.CENTER);
			fileListPanel.setVisible(true);
			mainPanel.updateUI();
			iconParam = "Common.PopupMenu.View.Tree.Icon";
		}

		if (headerPanel.getViewButton() != null) {
			headerPanel.getViewButton().setIcon(getIconParam(iconParam));
		}
	}

	/**
	 * Returns the first visible view, checked in this order: 0 list tree, 3 bottom table, 4 bottom
	 * thumbnails, 1 details table, 2 thumbnails. It returns -1 when none is showing.
	 */
	public int getActiveView() {
		int curView = -1;
		if(fileListPanel.isShowing()) { curView = 0; }
		else if(bottomTable != null && bottomTable.isShowing()) { curView = 0+3; }
		else if(bottomFileList != null && bottomFileList.isShowing()) { curView = 0 +4; }
		else if(detailsTable != null && detailsTable.isShowing()) {curView = 0 + 1;}
		else if(thumbnailList != null && thumbnailList.isShowing()) {curView = 0 + 2;}
		return curView;

	}

	public void redrawItemView(FileTreeNode node) {
		redrawItemView(node, null);
	}
	
	/**
	 * Repaints one item in whichever view is showing. A missing node is looked up from the item,
	 * and a missing item is taken from the node.
	 */
	public void redrawItemView(FileTreeNode node, UploadListItem item) {
		try {
			UploadListItem resolvedItem = item == null? (UploadListItem)node.getUserObject() : item;
			if(node == null && resolvedItem != null) {
				node = fileListPanel.findNodeByItem(null, resolvedItem);
			}
			if(resolvedItem == null && node == null) {
				return;
			}
			// Outside the tree view, the item's parent folder is selected first so the details
			// views show the folder that holds the item.
			if(getActiveView() != 0 && node.getParent() != null && !node.getParent().equals(fileListPanel.getDropTarget(false)))
			{
				fileListPanel.selectNode((FileTreeNode)node.getParent(), "table");
			}
			int index = -1;               			
			switch(getActiveView())
			{
			case(0):
				fileListPanel.getTreeModel().nodeChanged(node);
				break;
			case (0 + 1): // detail view                			     
				index = ((DetailsTableModel)detailsTable.getModel()).indexOfObject(resolvedItem);
				if(index >= 0)
					((DetailsTableModel)detailsTable.getModel()).fireTableRowsUpdated(index, index);
				break;
			case (0 + 2): // thumbnails
				// The cell bounds are also used to scroll the thumbnail so it is in view.
				index = ((ItemListModel)thumbnailList.getModel()).indexOf(resolvedItem);
				thumbnailList.repaint(thumbnailList.getCellBounds(index, index));
				thumbnailList.scrollRectToVisible(thumbnailList.getCellBounds(index, index));
				break;

			case (0 + 3): // bottom detail view 
				index = ((DetailsTableModel)bottomTable.getModel()).indexOfObject(resolvedItem);
				if(index >= 0)
					((DetailsTableModel)bottomTable.getModel()).fireTableRowsUpdated(index, index);
				break;
			case (0 + 4): // bottom thumbnails
				index = ((ItemListModel)bottomFileList.getModel()).indexOf(resolvedItem);
				if(index >= 0) {
					bottomFileList.repaint(bottomFileList.getCellBounds(index, index));
					bottomFileList.scrollRectToVisible(bottomFileList.getCellBounds(index, index));
				}
				break;
			}
		}catch(Exception e) {			
			Logger.info("redrawItemView exception: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Fits table columns to the scroller width, subtracting the vertical scrollbar when the rows
	 * are taller than the view. For example, 30 rows of 20 pixels (600) in a 400-pixel view leave
	 * the width minus the scrollbar width.
	 */
	public void setTableColumnsWidth()
	{
		if(detailsTable != null && detailsScroller != null)
			((FileTable)detailsTable).adjustColumnWidths(false, 
					detailsScroller.getWidth() - (((detailsTable.getRowHeight()*detailsTable.getModel().getRowCount()) > detailsScroller.getHeight()) ? detailsScroller.getVerticalScrollBar().getWidth() : 0));               			

		if(bottomTable != null && bottomTableScroller != null)
			((FileTable)bottomTable).adjustColumnWidths(false, 
					bottomTableScroller.getWidth() - (((bottomTable.getRowHeight()*bottomTable.getModel().getRowCount()) > bottomTableScroller.getHeight()) ? bottomTableScroller.getVerticalScrollBar().getWidth() : 0));
	}
	
	/**
	 * Tries to focus the applet window and then moves focus to the list panel when it exists.
	 */
	public void tryRequestFocus()  {
		Logger.info("request requestFocusInWindow: "+requestFocusInWindow());
        requestFocus();
        if(fileListPanel != null)
        	fileListPanel.requestFocus();
	}

}
