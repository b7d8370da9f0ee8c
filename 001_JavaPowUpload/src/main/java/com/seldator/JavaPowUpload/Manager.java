/*
 * Hosts a Swing file transfer client that runs either as an applet or, through main, as a
 * standalone window, and works in upload or download mode depending on configuration. Each
 * instance registers itself in a static list under a random id. The helper objects it builds
 * receive only that id and look the instance up again through getInstance. Configuration flows
 * through getParam, which puts runtime values ahead of applet parameters and applet parameters
 * ahead of loaded property bundles; setParam stores a value and at once pushes it into the live
 * interface through applyParameter. The required order is init, which loads properties and builds
 * the component tree, then start, which finishes setup on the event dispatch thread.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dnd.FileDrop;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;
import com.l2fprod.gui.plaf.skin.SkinProgressBarUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreePath;

   /**
   * This is the main JApplet class
   * @see javax.swing.JApplet
   * */
public class Manager extends JApplet 
{
	private static final long	serialVersionUID	= 3257854272614708279L;
	/**
	 * Registry shared by every instance in the JVM. It is created by the first init, so
	 * getInstance and destroy need at least one init to have run before them. Lookups match
	 * entries by their uid string.
	 */
	private static ArrayList instanceList = null;
	
	/**
    * Returns a brief description of this applet.  The returned
    * string may be displayed in the "About the Applet" and Applet Information
    * dialog boxes of Web browsers.
    *
    * @return  a string containing the applet name and version
    * @see  java.applet.Applet#getAppletInfo()
    */
	@Override
	public String getAppletInfo()
	{
		return "JavaPowUpload v1.0 (contact@uploader.example)";
	}
	
	protected 	MyAuthenticator auth;
	/**
	 * Set to true by main before init. When true, getParam never reads applet parameters, goToUrl
	 * does nothing, and init reports running as an application instead of the code base and skips
	 * showStatus.
	 */
	protected	boolean isApp=false;
	
	/**
	 * When true, buildInterface adds the link panel to the status area even if the serial check
	 * passes.
	 */
	protected boolean isFree=false;
	
	/**
    * Returns the thumbnails list
    */
	protected JList getList() {return thumbs;}
	private Explorer explorer; //tree
	private ControlPanel controlpanel;
	private HeaderPanel header; //browse btn
	protected ProgressInfo progress; //progress
	protected LiveConnect liveConnect; //liveconnect
	private javax.swing.JLabel stat; //status label
	private JLinkLabel linkToUs; //link to our site
	private JProgressBar progressbar; //progressbar
	private EventDispatcher eventDispatcher; //instance for firing events
	private JSplitPane splitPane;
	private JSplitPane splitPaneTop;
	/**
	 * Thumbnail list shown on the right of the details split pane. It stays null unless
	 * Common.DetailsArea.Visible read true when the interface was built, so the styling code here
	 * checks it for null first.
	 */
	private JList thumbs;
	/**
	 * Separate top-level window used in window mode. It is hidden, not disposed, on close, so
	 * applyParameter can show it again later.
	 */
	private JFrame frame;
	private JPanel status;
	/**
	 * Context menu rebuilt on every buildInterface call. Its items are found again later by their
	 * visible text, so the label parameters it uses should stay distinct.
	 */
	private JPopupMenu popupMenu;
	//for add files option
	private Thread addFiles;
	//main panel
	private JPanel mainPanel;
	/**
	 * Read-only HTML log pane. It exists only when Common.LogArea.Visible was true at build time,
	 * and both log writers do nothing while it is null.
	 */
	private JTextPane editorPane; 	
	protected boolean isTrial = true;
	
	/**
	 * Random per-instance key. Every helper built here receives it instead of a reference, and
	 * getInstance resolves it back to this object.
	 */
	private String uid = UUID.randomUUID().toString();
	
	protected void setAddFilesThread(Thread aft)
	{
		//set thread
		this.addFiles = aft;
	}
	
	protected Thread getAddFilesThread()
	{
		return addFiles;
	}
	
	/*static add instance methods*/
	protected static Manager getInstance(String id)
	{
		// Linear scan of the shared registry comparing ids with equals; the first match wins. When
		// nothing matches, it logs the id and the registry size and returns null, so a caller that
		// chains a method onto the result needs the instance to still be registered.
		int i = 0;
		for(i=0;i<Manager.instanceList.size();i++)
		{
			if (((Manager)Manager.instanceList.get(i)).getId().equals(id))
			{
				return (Manager)Manager.instanceList.get(i);
			}
		}
		
		Debug.println("Manager with id " + id + " not found. Count: " + instanceList.size());
		return null;
	}
	
	protected String getId()
	{
		return this.uid;
	}
	
	protected JFrame getFrame()
	{
		return this.frame;
	}
	
	protected JPanel getMainPanel()
	{
		return this.mainPanel;
	}
	
	protected Explorer getExplorer()
	{
		return this.explorer;
	}
	
	protected ControlPanel getControlPanel()
	{
		return this.controlpanel;
	}
	
	protected HeaderPanel getHeaderPanel()
    {
		return this.header;
	}
	
	protected JSplitPane getSplitPane()
	{
		return this.splitPane;
	}
	
	protected JSplitPane getSplitPaneTop()
	{
		return this.splitPaneTop;
	}
	
	protected JProgressBar getProgressBar()
	{
		return this.progressbar;
	}
	
	protected Messages getMessages() {return this.messages;}

	protected MouseListener getPopupListener() {
        return popupListener;
    }
	
    private MouseListener popupListener;
    protected Messages messages;
	
	/**
	 * Rebuilds the whole component set with fresh objects, then runs start again. start schedules
	 * the explorer setup only if the new explorer reports it is not initialized, and repaint shows
	 * the result.
	 */
	public void reload()
	{
		//reload all 
		this.initIterface(true);
		this.start();
		this.repaint();
	}
	
	  public static void main(String[] args)
	  { 

		// Application launch path. isApp must be set before init because init and getParam branch
		// on it. The applet's content pane, already filled by init, becomes the content of a plain
		// frame, which is packed and brought to the front.
		final Manager manager = new Manager();
	    final JFrame mainFrame = new JFrame();
	    manager.isApp = true;
	    manager.init();
	    manager.start();
	    mainFrame.setContentPane(manager.getContentPane());
	    mainFrame.pack();
	    mainFrame.setVisible(true);
	    mainFrame.toFront();
	  }
	
	/**
    * Applet initialization method
    * @see java.applet.Applet#init()
    */
	@Override
	public void init()
	{
		// The registry is created on first use and shared by later instances. This instance is
		// added before anything else so that helpers constructed below can already find it by uid.
		if (instanceList == null)
		{
			instanceList = new ArrayList();
		}
		
		instanceList.add(Manager.this);
		// Messages must exist before any getParam call, because getParam reads runtime and bundle
		// values from it.
		messages = new Messages(this.uid);
		
		//print environment properties
		Debug.println("Runs at jre: " + System.getProperty("java.version") + " We need jre version > 1.5.0 to start. OS: " + 
				System.getProperty("os.name") + " " + System.getProperty("os.version") +
				" Browser:" + System.getProperty("browser") +
				" Browser vendor:" +System.getProperty("browser.vendor")
		);
		
		// Turns on look-and-feel window decorations for frames and dialogs created afterwards,
		// including the frame that buildInterface creates later.
		JDialog.setDefaultLookAndFeelDecorated(true);
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		messages.clearRuntimeParams();
		
		//call super.init
		try{super.init();}
		catch(Exception any)
		{
			//destroy the manager
			this.destroy();
			// If the base init throws, the instance is torn down and the rest of init is skipped.
			return;
		}
		
		String infoString = getAppletInfo();
		// Applet mode appends the code base to the info string; application mode has no code base
		// to report.
		if(!isApp)
		{
			infoString += " running at " + getCodeBase();	
		}else
		{
			infoString += " running as application. ";
		}
		
		System.out.println(infoString);
		if(!isApp)
		{
			showStatus( infoString );
		}
		//init the login dialog here
	    new LoginDialog();
		
		//try to load properties from a file
		boolean externalLoaded = false;
		try
		{
			// First optional source is a properties file named by the Common.PropertiesFile
			// parameter, resolved against the code base and fetched with caching off. Any failure,
			// such as a missing parameter or an unreachable URL, is logged and defaults stay in
			// place. externalLoaded records success for the fallback further down.
			URL context = this.getCodeBase();
		    URL url = new URL(context, getParameter("Common.PropertiesFile"));
		    URLConnection conn = url.openConnection();
		    conn.setUseCaches(false);
		    this.messages.setExternalBundle(new XMLBundle(conn.getInputStream()));
		    externalLoaded = true;
		}
		catch(Exception e)
		{
			Debug.println("Could not load properties from external file (propertiesFile parameter). Use default values.\n " + e.getMessage());
		}
		
		//try to load properties from a File (used when localization is needed)
		try
		{
			// Second optional source holds localized strings; it is named by
			// Common.InternationalFile and loaded the same way, and a failure is only logged.
			URL context = this.getCodeBase();
			 
			URL url = new URL(context, getParameter("Common.InternationalFile"));
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			this.messages.setExternalBundle2(new XMLBundle(conn.getInputStream()));
		}
		catch(Exception e)
		{
			Debug.println("Could not load properties from external file (InternationalFile parameter).\n " + e.getMessage());
		}
		
		//try to load properties from a local file properties
		try
		{	
			//check if local file exists
			File file = new File(System.getProperty("user.home") + "/.JavaPowUpload.properties");
			// Per-user settings live in a file in the user's home directory. It is created empty
			// when absent so the bundle can always be read. The proxy entries found in it are
			// copied with setString, the same call setParam uses, so getParam returns them ahead
			// of other sources.
			if (!file.exists())
			{
				file.createNewFile();
			}
			
			this.messages.setLocalBundle(new XMLBundle(new FileInputStream(file)));
			//init proxy parameters if there was one in local file
			messages.setString("proxy.type", messages.getLocalParam("proxy.type"));
			messages.setString("proxy.host", messages.getLocalParam("proxy.host"));
			messages.setString("proxy.port", messages.getLocalParam("proxy.port"));
			messages.setString("proxy.login", messages.getLocalParam("proxy.login"));
			messages.setString("proxy.password", messages.getLocalParam("proxy.password"));
			messages.setString("proxy.domain", messages.getLocalParam("proxy.domain"));
			messages.setString("proxy.useproxy", messages.getLocalParam("proxy.useproxy"));
			messages.setString("proxy.usebrowser", messages.getLocalParam("proxy.usebrowser"));
		}
		catch(Exception e)
		{
			// The default resource bundle becomes the external bundle only when the local file
			// fails and no external file was loaded, so a successfully loaded external file is
			// never replaced here.
			if (!externalLoaded) this.messages.setExternalBundle(ResourceBundle.getBundle(this.messages.getBundleName())); //get default param if we can't load properties
			Debug.println("Could not load properties from local file.");
		}
		
		//put authenticator init here
	    auth = new MyAuthenticator(this.uid); //set the autenticator instance
	    
		//init eventDispatcher
		eventDispatcher = new EventDispatcher(this.uid);
		//create an instance of the browser link for javascript
		liveConnect = new LiveConnect(this.uid);
		//init the event logging
		if (this.getParam("Common.EventLogging").equalsIgnoreCase("true"))
		{
			// Event logging is attached only when Common.EventLogging reads true, ignoring case.
			// It listens through the dispatcher created just above, so the dispatcher must be
			// built first.
			EventLogger ev = new EventLogger(this.uid);
			this.getEventDispatcher().addListener(ev);
		}
		
		//try to set the default look and feel
		try 
		{
            // The system look and feel is applied first. initSkinLF replaces it only when a theme
            // pack is configured and loads, so a failure there leaves the system look in place.
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());
        }
		catch (Exception e) 
		{
            e.printStackTrace();
        }
		this.initSkinLF();
		
		//if jre <= 1.4 show the error message
		try
		{
			// Version gate on java.version split at dots. "1.4.2" gives major 1 and minor 4, so
			// the error is shown, event code 8 is fired, the instance is switched to hidden and
			// torn down. "1.6.0" passes on its minor part. "11.0.2" fails the first test, so the
			// second index is never read. A parse failure is only logged and startup continues.
			if( Integer.parseInt(System.getProperty("java.version").split("\\.")[0]) <= 1 &&
				Integer.parseInt(System.getProperty("java.version").split("\\.")[1]) <= 4)
			{
				this.showError(this.getParam("ErrorMessage.OldJREVersionAlert").replaceAll("#JREVERSION#", System.getProperty("java.version")), -1);
				this.eventDispatcher.fireEvent(8, new Object[]{System.getProperty("java.version")});
				//destroy
				this.messages.setString("Common.RunHidden", "true");				
				this.destroy();
				return;
			}
		}catch(Exception e) //something was wrong
		{
			Debug.println(e.getMessage());
		}
		
		//init the interface
		this.initIterface(true);
	}
	
	/**
	 * Builds the components, sets their sizes and lays them out. In window mode it packs the frame
	 * so its content size is known before divider positions are computed from fractions. Example:
	 * a content width of 430 and Common.DetailsArea.StartupDeviderLocation of 0.5 put the top
	 * divider at 215.
	 */
	protected void initIterface(boolean create)
	{
		//init all items
		this.buildInterface(create);
		
		//init layout
		this.setLayout();
	    this.doLayout();
		
	    //pack the frame
	    //if we need window
	    if(this.getParamBool("Common.WindowMode"))
	    {
	    	frame.pack();
	    	int w = 0;
	    	w = frame.getContentPane().getWidth();
	    	if (splitPaneTop != null) 
	    	{
	    		splitPaneTop.setDividerLocation((int)(w * this.getParamDouble("Common.DetailsArea.StartupDeviderLocation")));
	    	}
	    	int h = 0;
	    	h = frame.getContentPane().getHeight();
			if( splitPane != null )	
			{
				// The log divider uses the control panel's minimum height plus 40 rather than the
				// frame height. setLayout ran first and set that minimum to 55 in window mode, so
				// a fraction of 0.5 gives (55 + 40) × 0.5 = 47.
				splitPane.setDividerLocation((int)((controlpanel.getMinimumSize().height + 40) * this.getParamDouble("Common.LogArea.StartupDeviderLocation")));
			}	
	    }
	    
	    // Icon parameters are applied last, once the explorer exists.
	    this.setIcons();
	}
	
	protected void initSkinLF()
	{
		//try this only if the skinlf class is on the classpath
		try
		{
			// Presence check for the optional skin library. A missing class lands in the
			// ClassNotFoundException handler and the method ends quietly with only a log line.
			Class skinLF = Class.forName("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
			if(skinLF == null)
			{
				return;
			}
			
			//try to set skin
			try
			{
			    //Load the themepack located at
			    //the URL given by Common.SkinLF.ThemepackURL
				if(!this.getParam("Common.SkinLF.ThemepackURL").equalsIgnoreCase("!Common.SkinLF.ThemepackURL!"))
				{
					// A value equal to the key wrapped in exclamation marks is this class's marker
					// for an unset parameter, so a theme is loaded only when one is configured.
					// The URL is resolved against the code base and the skin is installed. Then
					// the existing component tree is refreshed, and a throwaway option pane is
					// created and updated.
					URL themeurl = new URL(this.getCodeBase(), this.getParam("Common.SkinLF.ThemepackURL"));
				    SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themeurl.toString()));
				    UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
				    SwingUtilities.updateComponentTreeUI(this);
				    JOptionPane sample = new JOptionPane();
				    sample.updateUI();
				}
	
			}catch(Exception e){Debug.println("Could not load skinlf theme.");} //never mind if there was some error with theme loading	
		}catch(ClassNotFoundException e){Debug.println("Could not initialize skinlf.");}
		catch(java.lang.SecurityException se){Debug.println("Could not initialize skinlf.");}//never mind
	}
	
	/**
     * Disposes all files and unregisters this instance
     */
	public void destroy()
	{
		//clear all files
		for (int i=Manager.getInstance(Manager.this.uid).getExplorer().getFiles().size()-1;i>=0;i--)
		{
			((ListItem)Manager.getInstance(Manager.this.uid).getExplorer().getFiles().get(i)).dispose();
		}
		
		//remove id
		for(int i=0;i<instanceList.size();i++)
		{
			// Entries carrying this id are dropped from the shared registry only after the files
			// are disposed. The file loop above finds the instance through getInstance, walking
			// from the last index down and re-reading the list each step, so it must run while the
			// instance is still registered.
			if( ((Manager)instanceList.get(i)).getId() == this.uid )
				instanceList.remove(i);
		}
		
		Debug.println("Manager with id " + this.uid + "was stopped");
	}
	
	/**
     * Starts and initializes all components
     */
	public void start()
	{
		try{
			// The base start runs first; if it throws, the instance is destroyed and nothing else
			// is set up.
			super.start();
			Debug.println("Manager with id " + this.uid + "was started");
		}
		catch(Exception any)
		{
			//destroy the manager
			this.destroy();
			return;
		}
		
		//start further only if the explorer was not initialized before
		if(!this.explorer.isInited())
		{
			// Explorer setup, colours, fonts, frame display and popup wiring run later on the
			// event dispatch thread, and only while the explorer reports it is not initialized.
			// Until this runs, getPopupListener returns null.
			Runnable initExplorer = new Runnable()
		    {
		        public void run()
		        {
		        	// Colours and fonts are applied after explorer init and go through the same
		        	// applyParameter path used for runtime changes.
		        	explorer.init(); //set values and repaint
			        //set colors and fonts
			        setColors();
			        setFonts();

			        //hide the progress if the total size is unknown in download mode
			        if(progress.totalBytes<0 && !getParamBool("Common.UploadMode"))
			        {
			        	// Only download mode hides the bar for a negative total; upload mode keeps
			        	// it visible.
			        	progressbar.setVisible(false);
			        }
			        
			        //show the frame only the main frame is visible
					if (getParamBool("Common.WindowMode"))
					{
						// The frame is shown, raised, and then centred on screen by passing null
						// to setLocationRelativeTo.
						frame.setVisible(true);
						frame.toFront();
						//center the dialog
					    frame.setLocationRelativeTo(null);
					}
			        
		        	//add mouseListener for right click menu
					popupListener = new PopupListener();
			        // One shared PopupListener serves the explorer, control panel, header, tree
			        // and thumbnail list. Its source field therefore holds whichever of tree or
			        // list was last right-clicked, and MenuActionListener reads it.
			        explorer.addMouseListener(popupListener);
			        //listen for the header and progress toolbar
			        controlpanel.addMouseListener(popupListener);
			        header.addMouseListener(popupListener);
			        explorer.getTree().addMouseListener(popupListener);
			        if (thumbs != null)
			        {
			        	thumbs.addMouseListener(popupListener);
			        }
			        
			        //fire event that we can fill the whole list
					getEventDispatcher().fireEvent(2,null);
			        //after this event is fired we check for autostart
					if (getParam("Common.AutoStart").equalsIgnoreCase("true") && header.jfc != null)
					{
						//get download button and click it
						controlpanel.getButtonDownload().doClick();
					}
		        }
			};
			// The runnable is queued rather than run directly, so everything above happens on the
			// event dispatch thread after start returns. Inside it, autostart clicks the download
			// button only after event code 2 is fired, and only when Common.AutoStart is true and
			// the header has a file chooser.
			SwingUtilities.invokeLater(initExplorer);
		}
		
		//call doLayout
		this.doLayout();
		
		if (this.getParamBool("Common.WindowMode"))
		{
			//hide or show the list by default
			if (!this.getParamBool("Common.WindowMode.DefaultShowList"))
			{
				// In window mode, unless Common.WindowMode.DefaultShowList reads true, the
				// show/hide button is clicked once. The initial list state therefore comes from
				// the same handler a user click runs.
				this.controlpanel.getShowHide().doClick();
			}
		}
	}
	
	/**
     * Sets status message
     * @param newStatus
     */
	protected void setStatus( String newStatus )
	{
		// Tokens in the message are expanded by the progress object before display. Calls made
		// before buildInterface created the label are ignored.
		if ( this.stat!=null ) this.stat.setText( progress.replaceTokens( newStatus ) );
	}
	
	protected void disableAll()
	{
		// Disables the download and browse buttons, the explorer and its tree. The clear and
		// remove buttons are null-checked because the header may not have created them.
		this.controlpanel.getButtonDownload().setEnabled(false);
		this.header.btn1.setEnabled(false);
		this.explorer.setEnabled(false);
		if (this.explorer.getTree() != null)
		{
			this.explorer.getTree().setEnabled(false);
		}
		//upload mode enable/disable
		if (this.header.btnClear != null)
		{
			this.header.btnClear.setEnabled(false);
		}
		if (this.header.btnRemove != null)
		{
			this.header.btnRemove.setEnabled(false);
		}
	}
	
	protected void enableAll()
	{
		// Re-enables the download and browse buttons, the explorer, its tree, and the clear button
		// when present.
		this.controlpanel.getButtonDownload().setEnabled(true);
		this.header.btn1.setEnabled(true);
		this.explorer.setEnabled(true);
		if (this.explorer.getTree() != null)
		{
			this.explorer.getTree().setEnabled(true);
		}
		//upload mode enable/disable
		if (this.header.btnClear != null)
		{
			this.header.btnClear.setEnabled(true);
		}
	}
	
	private void clearInterface()
	{
		//clear interface layout
		if (!this.getParamBool("Common.WindowMode"))
		{
			this.mainPanel.remove(this.header);
			this.mainPanel.remove(this.controlpanel);
			this.mainPanel.remove(this.explorer);
		}
		else
		{
			//the top area exists in window mode only in upload mode
			if (this.getParam("Common.UploadMode").equalsIgnoreCase("true"))
			{
				this.mainPanel.remove(this.explorer);
				this.mainPanel.remove(this.header);
				this.mainPanel.remove(this.controlpanel);
			}
		}
	}
	
	private void buildInterface(boolean create)
	{
		//add all items
		if (create)
		{
			// Closing the frame only hides it, keeping its components so that window mode can show
			// it again.
			this.frame = new JFrame("JavaPowUpload");
			this.frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			
			Debug.println("Crteate progress");
			this.progress = new ProgressInfo(this.uid); //progress
			
			this.controlpanel = new ControlPanel(this.uid);
			
			this.header = new HeaderPanel(this.uid); //browse btn
			this.explorer = new Explorer(this.uid); //tree
			this.status = new JPanel();
			this.stat = new JLabel(this.messages.getString("Common.ProgressArea.StatusMessage.Waiting")); //status label
			this.linkToUs= new JLinkLabel(this.uid, "JavaPowUpload 1.0", "http://www.uploader.example/product.aspx", false); //link to our site
			this.progressbar = new JProgressBar(); //progressbar
			this.mainPanel = new JPanel();
		}
		
		// Create a popup menu
		popupMenu = new JPopupMenu();
		
	    // Remove starts disabled and exists only in upload mode. PopupListener enables items on
	    // each right click.
	    JMenuItem menuItem = new JMenuItem(this.getParam("Common.PopupMenu.Remove"));
	    menuItem.addActionListener(new MenuActionListener(this.uid));
	    menuItem.setEnabled(false);
	    if(this.getParamBool("Common.UploadMode")) popupMenu.add(menuItem);
	    
	    // Check and uncheck are offered in upload mode, or in download mode when
	    // Download.AllowCheckFiles is true.
	    if(this.getParamBool("Common.UploadMode") ||
	    	(!this.getParamBool("Common.UploadMode") && this.getParamBool("Download.AllowCheckFiles"))
	    )
	    {
	    	menuItem = new JMenuItem(this.getParam("Common.PopupMenu.Check"));
		    menuItem.addActionListener(new MenuActionListener(this.uid));
		    popupMenu.add(menuItem);
		    menuItem = new JMenuItem(this.getParam("Common.PopupMenu.Uncheck"));
		    menuItem.addActionListener(new MenuActionListener(this.uid));
		    popupMenu.add(menuItem);
	    }
	    
	    // The process-selected item takes its label from the upload or download parameter
	    // according to the mode. MenuActionListener accepts either text.
	    if(this.getParamBool("Common.UploadMode"))
	    {
	    	menuItem = new JMenuItem(this.getParam("Upload.PopupMenu.UploadSelected"));
	    }
	    else
	    {
	    	menuItem = new JMenuItem(this.getParam("Download.PopupMenu.DownloadSelected"));
	    }
	    
	    // Every item gets the same listener class. It tells items apart by comparing the action
	    // command, which defaults to the item text, with the current label parameters, so two
	    // items with equal labels would trigger each other's actions.
	    menuItem.addActionListener(new MenuActionListener(this.uid));
	    menuItem.setEnabled(false);
	    popupMenu.add(menuItem);
	    popupMenu.addSeparator();
	    
	    menuItem = new JMenuItem(this.getParam("Common.PopupMenu.ProxySettings"));
		menuItem.addActionListener(new MenuActionListener(this.uid));
		popupMenu.add(menuItem);
		
	    //progress
	    //set if we have to display total progress and status label
	    this.stat.setVisible(this.getParamBool("Common.ProgressArea.StatusLabel.Visible"));
	    // The status column stacks the label, the total bar, a 1-pixel strut and, in window mode,
	    // the show/hide button.
	    this.status.add(this.stat);
		// The bar is added unless the parameter reads exactly false, ignoring case, so an unset
		// parameter still adds it.
		if (!this.getParam("Common.ProgressArea.TotalProgress.Visible").equalsIgnoreCase("false"))
		{
			this.status.add(this.progressbar);
		}
		this.status.add(Box.createVerticalStrut(1));
		
	    //show/hide list button in window mode
	    if (this.getParamBool("Common.WindowMode"))
	    {
	    	this.status.add(this.controlpanel.getShowHide());
    	}

	    // The link panel appears when the serial check fails or isFree is set. The filler can grow
	    // horizontally up to Short.MAX_VALUE, which pushes the link to the right end of the X-axis
	    // box.
	    if(!Common.isValidSerial(this.uid, this.getParam("Common.SerialNumber"))||this.isFree)
		{
		    //add link to our site
		  JPanel linkPanel = new JPanel();
		  linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.X_AXIS));
		  Dimension minSize = new Dimension(5, 5);
		  Dimension prefSize = new Dimension(5, 10);
		  Dimension maxSize = new Dimension(Short.MAX_VALUE, 100);
		  linkPanel.add(new Box.Filler(minSize, prefSize, maxSize));
		  linkPanel.add(this.linkToUs);
		  linkPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		  linkPanel.setBackground(this.getColor("Common.BackgroundColor"));
		  
		  this.status.add(linkPanel);
		}
	    
	    //add components
	    //add header panel, control panel and explorer
		this.mainPanel.setLayout(new BorderLayout());
		
	    //add controlpanel and status bar
	  
	    //add gaps over and under the status panel
	    this.controlpanel.add(Box.createHorizontalStrut(10));
	    // The status panel sits inside the control panel between two 10-pixel struts. It is shown
	    // when at least one of the status label or total bar parameters reads true.
	    this.controlpanel.add(this.status);
	    this.status.setVisible(this.getParamBool("Common.ProgressArea.TotalProgress.Visible") || this.getParamBool("Common.ProgressArea.StatusLabel.Visible") );
	    this.controlpanel.add(Box.createHorizontalStrut(10));
		  
	    //add dragndrop support
	    new FileDrop(this.mainPanel, BorderFactory.createEmptyBorder(), Common.CreateDNDListenerWithNullPoint(this.uid));
		
	    //if no runhidden
		if (!this.getParamBool("Common.RunHidden"))
	    {
		    //if header is visible and it is not in window mode
    		if (!this.getParam("Common.TopArea.Visible").equalsIgnoreCase("false"))
    		{
			    //will be enabled if not window mode or in upload mode
    			if (!this.getParamBool("Common.WindowMode"))
    			{
    				// The header goes to the north edge in embedded mode and in window upload
    				// mode; in window download mode it is left out.
    				this.mainPanel.add(this.header, BorderLayout.NORTH);
    			}
    			else if (this.getParam("Common.UploadMode").equalsIgnoreCase("true"))
			    {
    				this.mainPanel.add(this.header, BorderLayout.NORTH);
			    }
    		}
    	
    		//if status area is visible
    		if (!this.getParam("Common.ProgressArea.Visible").equalsIgnoreCase("false"))
    		{
    			// Control panel placement: window upload mode uses the south edge, window download
    			// mode the north edge, and embedded mode the south edge.
    			if (this.getParamBool("Common.WindowMode"))
    			{
    				if (this.getParam("Common.UploadMode").equalsIgnoreCase("true"))
				    {
    				this.mainPanel.add(this.controlpanel, BorderLayout.SOUTH);
				    }
    				else
    				{
    					this.mainPanel.add(this.controlpanel, BorderLayout.NORTH);
    				}
    				
    			}
    			else
    			{
    				this.mainPanel.add(this.controlpanel, BorderLayout.SOUTH);
    			}
	    			
    		}
    	
    		//add explorer
    		if (this.getParamBool("Common.DetailsArea.Visible"))
    		{
    			// Details layout puts the explorer on the left and the thumbnail list on the right
    			// of a horizontal split. The list wraps cells horizontally, and a visible row
    			// count of -1 lets it fit as many cells per row as the width allows.
    			this.splitPaneTop = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    			splitPaneTop.setBorder(BorderFactory.createEmptyBorder());
    			thumbs = new JList();
    			thumbs.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    			thumbs.setVisibleRowCount(-1);
    			thumbs.setCellRenderer(new MyListCellrender(this.uid));
    			thumbs.addMouseListener(new ListCellSelectionListener(this.uid, thumbs));
    			//add drag and drop support
    			new FileDrop( thumbs, BorderFactory.createEmptyBorder(), new FileDrop.Listener()
        		{	
        			public void filesDropped( File[] files, Point coord ) //point parameter represents mouse drop location
        			   {   
        				// Files dropped on thumbnails are accepted only in upload mode. The work
        				// is handed to a new AddFilesInThread, which is stored so other classes
        				// can reach it.
        				if (Manager.this.getParam("Common.UploadMode").equalsIgnoreCase("true"))
        				{
        					Manager.this.setAddFilesThread(new AddFilesInThread(Manager.this.uid, files, null));
        				}
        			   } 
        		});
	    		JScrollPane listScroller = new JScrollPane(thumbs);
	    		listScroller.setHorizontalScrollBarPolicy(
	    				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    		
    			// The explorer joins the split unless the list parameter reads exactly false;
    			// otherwise the thumbnails alone occupy it.
    			if (!this.getParam("Common.ListArea.Visible").equalsIgnoreCase("false"))
    			{
    				splitPaneTop.setLeftComponent(this.explorer);
    				if (this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
				    {
    					this.explorer.setVisible(true);
				    }
    			}
    			//else the user will see only the interface without the list
    			splitPaneTop.setRightComponent(listScroller);
    			
    			splitPaneTop.setOneTouchExpandable(true);
    			splitPaneTop.setResizeWeight(0.5);
    			
    			splitPaneTop.setDividerSize(8);
    			int w = 0;
    			if (!this.getParamBool("Common.WindowMode"))
    			{
    				w = this.getContentPane().getWidth();
    			}
    			else
    			{
    				w = frame.getContentPane().getWidth();
    			}
    			// The divider is the width times the fraction; for example, 600 and 0.3 give 180.
    			// The width comes from the applet's content pane in embedded mode and from the
    			// frame in window mode, and initIterface sets the divider again after packing the
    			// frame.
    			splitPaneTop.setDividerLocation((int)(w * this.getParamDouble("Common.DetailsArea.StartupDeviderLocation")));
    			
    			//add drag and drop support
    			new FileDrop( splitPaneTop, BorderFactory.createEmptyBorder(), Common.CreateDNDListenerWithNullPoint(this.uid));
    			
    			// The split enters the centre only when both flags read true through getParamBool,
    			// so an unset value counts as false here, unlike the test above.
    			if(this.getParamBool("Common.ListArea.Visible") && this.getParamBool("Common.DetailsArea.Visible"))
    			{
    				this.mainPanel.add(splitPaneTop, BorderLayout.CENTER);
    			}
    		}
    		else if (this.getParamBool("Common.ListArea.Visible"))
    		{
    			// Without the details area, the explorer alone fills the centre when
    			// Common.ListArea.Visible is true.
    			this.mainPanel.add(this.explorer, BorderLayout.CENTER);
    				
			    if (this.getParamBool("Common.WindowMode"))
			    {
			    	this.explorer.setVisible(true);
			    }
    		}
    		
    		if(this.getParamBool("Common.LogArea.Visible"))
    		{
    			//attach splitPane to the main JFame
    			this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    			// With the log area, a vertical split becomes the centre of the applet or the
    			// frame, with the main panel on top and the log pane below.
    			splitPane.setBorder(BorderFactory.createEmptyBorder());
    			if (!this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
    			{
    				this.getContentPane().add(splitPane, BorderLayout.CENTER);
    			}
    			else
    			{
    				frame.getContentPane().add(splitPane, BorderLayout.CENTER);
    			}
    			//main panel on top, log area below
    			splitPane.setTopComponent(mainPanel);
    			// The log pane holds HTML and cannot be edited. Its 250 by 145 preferred size and
    			// zero minimum height let the divider close it completely.
    			editorPane = new JTextPane();
    			editorPane.setEditable(false);
    			editorPane.setContentType("text/html");
    			JScrollPane editorScrollPane = new JScrollPane(editorPane);
    			editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    			
    			editorScrollPane.setPreferredSize(new Dimension(250, 145));
    			editorScrollPane.setMinimumSize(new Dimension(10, 0));
    			
    			splitPane.setBottomComponent(editorScrollPane);
    			splitPane.setOneTouchExpandable(true);
    			splitPane.setResizeWeight(0.5);
    			
    			splitPane.setDividerSize(8);
    			int h = 0;
    			if (!this.getParamBool("Common.WindowMode"))
    			{
    				h = this.getContentPane().getHeight();
    			}
    			else
    			{
    				h = frame.getContentPane().getHeight();
    			}
    			// The divider is the height times the fraction; for example, a height of 400 and
    			// 0.75 give 300.
    			splitPane.setDividerLocation((int)(h * this.getParamDouble("Common.LogArea.StartupDeviderLocation")));
    		}
    		else
    		{
    			// Without the log area, the main panel is added directly to the applet or the
    			// frame.
    			if (!this.getParamBool("Common.WindowMode"))
    			{
    				this.getContentPane().add(mainPanel);
    			}
    			else
    			{
    				frame.getContentPane().add(mainPanel);
    			} 			
    		}
	    }
	    else
	    {
	    	//we have hidden and only awaiting for items
	    	new FileDrop(this.getContentPane(), BorderFactory.createEmptyBorder(), Common.CreateDNDListenerWithNullPoint(this.uid));
	    }
	}
	
	  /**
    * Sets the log area's content
    * @param str html text to set
    */
	//used if editorPane is visible
	protected void setEditorPaneText(String str)
	{
		// A new HTMLEditorKit is installed before each replacement, so the text is parsed as HTML
		// into a fresh document. Nothing happens without a log pane.
		if (editorPane!=null)
		{
			editorPane.setEditorKit(new HTMLEditorKit());
			editorPane.setText(str);
		}
	}
	
	protected void appendEditorPaneText(String str, int messageType)
	{
		try 
		{
			if (editorPane!=null)
			{
				SimpleAttributeSet attr = new SimpleAttributeSet();
				try
				{
					String color = "#000000";
					// Message types 0, 1 and 2 select the regular, information and error colour
					// parameters; any other type keeps black.
					switch(messageType)
					{
						case 0:
							color = this.getParam("Common.LogArea.RegularMessageColor");
							break;
						case 1:
							color = this.getParam("Common.LogArea.InformationMessageColor");
							break;
						case 2:
							color = this.getParam("Common.LogArea.ErrorMessageColor");
							break;
					}
					
					// A colour that Color.decode rejects throws into the catch below and skips the
					// font settings. The line is still appended with whatever attributes were set
					// before the failure.
					StyleConstants.setForeground(attr, Color.decode(color));
					// Font
					StyleConstants.setFontFamily(attr, this.getParam("Common.LogArea.FontName"));
					//size
					StyleConstants.setFontSize(attr, Integer.parseInt(this.getParam("Common.LogArea.FontSize")));
					
					/*italic and bold settings*/
					int style = Integer.parseInt(this.getParam("Common.LogArea.FontStyle"));
					// The style parameter uses the Font constants: 1 is bold, 2 italic and 3 both,
					// so "3" sets bold and italic. 0 or any other value leaves plain text.
					if(style == Font.BOLD || style == Font.BOLD + Font.ITALIC)
					{
						try
						{
							// Make it bold
							StyleConstants.setBold(attr, true);
						}catch(Exception e){}
					}
					if(style == Font.ITALIC || style == Font.BOLD + Font.ITALIC)
					{
						try
						{
							// Make it itallic
							StyleConstants.setItalic(attr, true);
						}catch(Exception e){}
					}
					
				}catch(Exception e){}
		    	
				// The text is trimmed and ends with a newline. It is inserted at the current
				// document length, so lines accumulate in order.
				this.editorPane.getDocument().insertString(
						this.editorPane.getDocument().getLength(), str.trim() + "\n", attr);
			}
		}
		catch (Exception ex) 
		{
			//never mind
		}
	}
	
	  /**
    * Returns event dispatcher
    * @return event dispatcher instance
    */
	protected EventDispatcher getEventDispatcher()
	{
		return this.eventDispatcher;
	}
	
	/**
     * Method for click action on the download button
     * @see com.seldator.JavaPowUpload.ActionDownload
     */
	public void clickDownload()
	{
		Debug.println("Clicked 'Download' button");
		try
		{
			// Acts only while the download action reports stopped. Clearing process_selected makes
			// the run cover the whole list rather than a stored selection, and updateUI refreshes
			// the toggled button.
			if (this.controlpanel.getActionDownload().stopped)
			{
				this.controlpanel.getActionDownload().process_selected = false;
				this.controlpanel.getButtonDownload().doClick();
				this.controlpanel.getButtonDownload().updateUI();
			}
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
     * Method for click action on the stop button
     * @see com.seldator.JavaPowUpload.ActionDownload
     */
	public void clickStop()
	{
		Debug.println("Clicked 'Stop' button");
		try
		{
			// One button both starts and stops, so stop is a click issued only while the action is
			// running.
			if (!this.controlpanel.getActionDownload().stopped)
			{
				this.controlpanel.getButtonDownload().doClick();
				this.controlpanel.getButtonDownload().updateUI();
			}
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	  /**
    * Method for click action on the browse button
    * @see com.seldator.JavaPowUpload.HeaderPanel
    */
	public void clickBrowse()
	{
		Debug.println("Clicked 'Browse' button");
		// Has the same effect as a user click on the header's browse button.
		this.header.btn1.doClick();
	}
	
	  /**
    * Returns the files list from the explorer
    * @return the files in the explorer tree
    */
	public Object getFiles()
	{
		Debug.println("Getting Files list.");
		try
		{
			// The work runs inside AccessController.doPrivileged, so it executes with this code's
			// own permissions. The action is picked by code 2; any exception is printed and null
			// is returned.
			return AccessController.doPrivileged(new CustomPrivilegedAction(this.uid, 2, new Object[]{}));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        
		return null;
	}
	
	/**
	 * Returns an item from the explorer by its path
	 * @return the item
	 **/
	public Object getItem(String path)
	{
		Debug.println("Getting Item by path.");
		try
		{
			// Same privileged pattern, with code 13 and the path as the only argument.
			return AccessController.doPrivileged(new CustomPrivilegedAction(this.uid, 13, new Object[]{path}));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns an item from the explorer by its index
	 * @return the item
	 **/
	public Object getItem(int index)
	{
		Debug.println("Getting Item by index.");
		try
		{
			// Code 14, with the index boxed into the argument array.
			return AccessController.doPrivileged(new CustomPrivilegedAction(this.uid, 14, new Object[]{index}));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	
  /**
    * Adds a post field dynamically
	* @param name field name
	* @param value field value
    */
	public void addPostField(String name, String value)
	{
		String customFields = this.getParam("Upload.HttpUpload.CustomPostFields");
		// A null, empty or unset current value starts a new list; otherwise the pair is appended
		// after a semicolon. Example: adding a=1 then b=2 yields "a=1;b=2". Names and values are
		// inserted as given, and setParam stores the result as a runtime value.
		if (customFields == null || customFields.equalsIgnoreCase("") || customFields.equalsIgnoreCase("!Upload.HttpUpload.CustomPostFields!"))
		{
			customFields = name + "=" + value;
		}
		else
		{
			customFields = customFields + ";" + name + "=" + value;
		}
		this.setParam("Upload.HttpUpload.CustomPostFields", customFields);
	}
	
	/**
     * Removes all custom post fields
     */
	public void removePostFields()
	{
		this.setParam("Upload.HttpUpload.CustomPostFields", "");
	}
	
	  /**
    * Adds a file to the explorer list
    * @param filePath full path to the file
    * @param url file url
    * @param length file size
    * @param id file id
    * @param uncompress set whether we have to uncompress this file
    * @param delete set whether we have to delete this file after the uncompression
    */
	public void addFile(String filePath, String url, String length, String id, String uncompress, String delete)
	{
		Debug.println("Adding file " + filePath + ".");
		try
		{
			// Files can be added this way only in download mode. In upload mode the call shows the
			// configured error, and the code -1 keeps it out of the user log.
			if (!this.getParamBool("Common.UploadMode"))
			{
				explorer.addFile(filePath, length, url, id, uncompress, delete, true);
			}
			else //adding files from JavaScript is not allowed in upload mode
			{
				this.showError(this.getParam("ErrorMessage.AddingFileWithJavaScriptInUploadMode"), -1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addFile(String filePath, String url, String length, String id, String uncompress)
	{
		// The shorter overloads fill each missing argument with an empty string.
		addFile(filePath, url, length, id, uncompress, "");
	}
	
	public void addFile(String filePath, String url, String length, String id)
	{
		addFile(filePath, url, length, id, "", "");
	}
	
	public void addFile(String filePath, String url, String length)
	{
		addFile(filePath, url, length, "", "", "");
	}
	
	public void addFile(String filePath, String url)
	{
		addFile(filePath, url, "", "", "", "");
	}
	
	  /**
    * Removes a file from the explorer list
    * @param index index of the file
    */
	public void removeFile(int index)
	{
		Debug.println("Removing file with index " + index + ".");
		try
		{
			// Removes by index and then repaints the tree; any exception is printed and not passed
			// on.
			explorer.removeFile(index);
			explorer.getTree().repaint();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	  /**
    * Removes a file from the explorer list by path
    * @param path file full path
    */
	public void removeFile(String path)
	{
		Debug.println("Removing file with path " + path + ".");
		try
		{
			explorer.removeFile(path);
			explorer.getTree().repaint();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	* Clear the whole tree
	*/
	public void clearTree()
	{
		Debug.println("Removing all files from tree.");
		try
		{
			explorer.clearTree();
			explorer.getTree().repaint();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	  /**
    * Returns the progress information instance
    * @return progress information class
    * @see com.seldator.JavaPowUpload.ProgressInfo
    * */
	public ProgressInfo getProgressInfo()
	{
		return progress;
	}
	
	  /**
    * Returns last status code from the server
    * @return status code
    * */
	public int getLastStatusCode()
	{
		// Reads the field straight from the download action held by the control panel.
		return this.controlpanel.getActionDownload().last_StatusCode;
	}
	
	  /**
     * Returns last server response from the server
     * @return string
     * */
	public String getLastServerResponse()
	{
		return this.controlpanel.getActionDownload().last_Response;
	}
	
	  /**
    * Returns a parameter
    * @return parameter string
    * */
	public String getParam(String key)
	{
		// Lookup order: a value set at runtime wins. Otherwise, in applet mode, a non-null applet
		// tag parameter is used; failing that, the bundle value from Messages. Example: after
		// setParam("Common.WindowMode", "true"), the tag parameter is never consulted for that
		// key.
		if(this.messages.getRuntimeParam(key)==null)
		{
			if (!this.isApp && getParameter(key)!= null) //dynamically invoke getParameter if there is a param
			{
				return getParameter(key);
			}
			return this.messages.getNotRuntimeParam(key); //get the string from propertes,
		}
		return this.messages.getRuntimeParam(key); //we have a setParam
	}
	
	  /**
     * Returns a parameter as long
     * @return parameter long
     * */
	public long getParamLong(String key)
	{
		try
		{
			// Any parse failure, including a null value, returns 0.
			return Long.parseLong(getParam(key));
		}
		catch(Exception e){ return 0; }
	}
	
	  /**
    * Returns a parameter as double
    * @return parameter double
    * */
	public double getParamDouble(String key)
	{
		try 
		{
			// Returns 0 on failure, so a missing divider fraction puts that divider at position 0.
			return Double.parseDouble(getParam(key));
		} 
		catch (Exception ed) 
		{ 
			 return 0;
		}
	}
	
	/**
	* Returns a parameter as boolean
	* @return parameter boolean
	**/
	public boolean getParamBool(String key)
	   {
	       //"true"/"false"
	       try
	       {
	        // Only the text true, in any letter case, gives true. null, "yes", "1" or the unset
	        // marker all give false.
	        if (getParam(key).equalsIgnoreCase("true"))
	        {
	        	return true;
	        }
	        else
	        {
	        	return false;
	        }
	       }catch(Exception e){ return false; }
	   }
	
	  /**
    * Sets a parameter
    * @param key parameter's name
    * @param val parameter's value
    * */
	public void setParam(String key, String val)
	{
		// The value is stored first so that applyParameter sees it when it queries getParam again.
		// A key with no branch in applyParameter is only stored.
		messages.setString(key, val);
		//apply the new value to the interface
    	this.applyParameter(key);
	}
	
	  /**
    * Method for go to url action -- _self target
    * @param destinationUrl url to go to
    */
	protected void goToUrl(String destinationUrl)
	{
		this.goToUrl(destinationUrl, "_self");
	}

	
	  /**
    * Method for go to url action
    * @param destinationUrl url to go to
    * @param target
    * see {@see java.applet.AppletContext#showDocument} in {@see java.applet.AppletContext}.
    */
	protected void goToUrl(String destinationUrl, String target)
	{
        URL url = null;
        // Navigation works only in applet mode. The URL is resolved against the document base, and
        // a malformed one is dropped without notice.
        if(!this.isApp)
        {
	        try
	        {
	            url = new URL(getDocumentBase(), destinationUrl);
	        }  
	        catch (MalformedURLException ex)
	        {
	            url = null;
	        }
	        
	        if (url != null) getAppletContext().showDocument(url, target);
        }
	}
	
	  /**
    * Shows an error message
    * @param message message to show
    * @param logCode see {@link Common} log message codes
    */
	protected void showError(String message, int logCode)
	{
		Debug.println(message);
		// A negative logCode, as used by the JRE check and addFile, skips the user log. Otherwise
		// the message is placed into the error template at #ERRORMESSAGE# and logged with message
		// type 2.
		if(logCode>=0)
		{
			Common.logForUser(
					this.uid,
					logCode, 
					Common.strReplace(this.getParam("Common.LogArea.StatusMessage.Error"), "#ERRORMESSAGE#", message), 
					2
			);
		}
	
		// A dialog appears only when Common.ShowErrorMessages reads true. The text is wrapped for
		// HTML rendering and shown through the privileged action with code 20.
		if (this.getParam("Common.ShowErrorMessages").equalsIgnoreCase("true"))
		{
			message = "<html>" + message + "<html>"; 
			AccessController.doPrivileged(new CustomPrivilegedAction(this.uid, 20, new Object[]{message}));
		}
	}
	
	  /**
     * Shows a trial message
     */
	protected void showTrialMessage()
	{
		String link = "http://www.uploader.example/product.aspx"; 
		JLinkLabel linkL = new JLinkLabel(this.uid, link, link, true ); //link to our site 
		// Shows the trial notice together with a clickable link label through the privileged
		// action with code 21.
		AccessController.doPrivileged(new CustomPrivilegedAction(this.uid, 21, new Object[]{"<html><center>JavaPowUpload 30 days trial.</center><html>", linkL}));
	}
	
  /**
    * Get a color
    * @param clrName color parameter
    * @return {@link java.awt.Color} instance
    */
	protected Color getColor( String clrName )
	{
		try
		{
			// Color.decode accepts numeric forms such as "#FF0000" or "0xFF0000". Names like
			// "red", the unset marker or null give null, which most callers check before applying
			// a colour.
			return Color.decode(this.getParam(clrName));	   		
		}
	    catch ( Exception e )
	    {
	    	return null;
	    }
	}
	
	private void setLayout()
	{
		//set layout for progress panel            
	    this.status.setLayout(new BoxLayout(this.status,BoxLayout.Y_AXIS));
	    
	    this.status.setAlignmentY(Component.CENTER_ALIGNMENT);
	    this.status.setAlignmentX(Component.LEFT_ALIGNMENT);
	    
	    //progress
	    this.stat.setAlignmentX(Component.LEFT_ALIGNMENT); //status bar
	    this.stat.setAlignmentY(Component.TOP_ALIGNMENT); //status bar
	 
	    this.progressbar.setAlignmentY(Component.TOP_ALIGNMENT); //progress bar
	    this.progressbar.setAlignmentX(Component.LEFT_ALIGNMENT); //progress bar
	    // A maximum of 100 makes the bar's value a percentage.
	    this.progressbar.setMaximum(100);
	    this.progressbar.setPreferredSize(new Dimension(100, 20)); //minimum height
	    
	    //link
	    this.linkToUs.setAlignmentY(Component.TOP_ALIGNMENT);
	    
	    //explorer
	    this.explorer.setMinimumSize( new Dimension(100, 100));
	    this.explorer.setPreferredSize( new Dimension(430, 200));
	    
	    //controls size
	    if(this.getParamBool("Common.WindowMode"))
	    {
	    	// Window mode gives the control panel a minimum height of 55 pixels, embedded mode 35.
	    	this.controlpanel.setMinimumSize(new Dimension(100, 55));
	    }
	    else
	    {
	    	this.controlpanel.setMinimumSize(new Dimension(100, 35));
	    }
	    
	    //init frame size
	    this.frame.setSize(new Dimension(430, 130));
		
	    ///download button
	    this.controlpanel.getButtonDownload().setAlignmentX(Component.LEFT_ALIGNMENT);
	    this.controlpanel.getButtonDownload().setAlignmentY(Component.CENTER_ALIGNMENT);
	    this.controlpanel.getButtonDownload().setPreferredSize(new Dimension(120, 30));
	}
	
	private void setColors()
	{
		//apply all colors
    	this.applyParameter("Common.BackgroundColor");
    	this.applyParameter("Common.ProgressArea.ShowHideLabel.TextColor");
    	this.applyParameter("Common.ProgressArea.TotalProgress.BackgroundColor");
    	this.applyParameter("Common.ProgressArea.TotalProgress.ForegroundColor");
    	this.applyParameter("Common.ProgressArea.TotalProgress.TextColorBackground");
    	this.applyParameter("Common.ProgressArea.TotalProgress.TextColorForeground");
    	this.applyParameter("Common.ProgressArea.DownloadButton.BackgroundColor");
    	this.applyParameter("Common.ProgressArea.DownloadButton.TextColor");
    	this.applyParameter("Common.ProgressArea.StatusLabel.TextColor");
    	
    	this.applyParameter("Common.TopArea.BrowseButton.BackgroundColor");
    	this.applyParameter("Common.TopArea.BrowseButton.TextColor");
    	this.applyParameter("Upload.TopArea.RemoveButton.BackgroundColor");
    	this.applyParameter("Upload.TopArea.RemoveButton.TextColor");
    	this.applyParameter("Upload.TopArea.ClearButton.BackgroundColor");
    	this.applyParameter("Upload.TopArea.ClearButton.TextColor");
    	this.applyParameter("Download.TopArea.UserPath.BackgroundColor");
    	this.applyParameter("Download.TopArea.UserPath.TextColor");
    	this.applyParameter("Download.TopArea.BrowseLabel.TextColor");
    	
    	this.applyParameter("Common.ListArea.BackgroundColor");
    	
    	this.applyParameter("Common.DetailsArea.Thumbnails.BackgroundColor");
    	this.applyParameter("Common.LogArea.BackgroundColor");
	}
	
	private void setFonts()
	{
		// Each component gets its font from a parameter prefix plus FontName, FontStyle and
		// FontSize, for example Common.TopArea.BrowseButton.FontSize.
		this.setTextFont(this.stat, "Common.ProgressArea.StatusLabel.");
	    this.setTextFont(this.header.btn1, "Common.TopArea.BrowseButton.");
	    this.setTextFont(this.header.btnRemove, "Upload.TopArea.RemoveButton.");
		this.setTextFont(this.header.btnClear, "Upload.TopArea.ClearButton.");
	    this.setTextFont(this.controlpanel.getButtonDownload(), "Common.ProgressArea.DownloadButton.");
	    this.setTextFont(this.header.edt1, "Download.TopArea.UserPath.");
	    this.setTextFont(this.header.lbl1, "Download.TopArea.BrowseLabel.");
	    this.setTextFont(this.progressbar, "Common.ProgressArea.TotalProgress.");
	}
	
	protected void setTextFont(JComponent comp, String paramName)
	{
		// Starts from a plain 12-point "Default" font. It replaces these values with the
		// look-and-feel font for the component's class when there is one, then lets parameters
		// override each part. Example: a JButton maps to the UIManager key "Button.font", and
		// FontSize "14" with no FontName yields that font's family and style at size 14.
		int style = 0;
		int size = 12;
		String nam = "Default";
		Font newFont = null;
		
		// Null components, such as buttons the header did not create, are skipped.
		if(comp != null)
		{
			//get class name, cut javax.swing._J_ part
			//then form a uiManager param name
			if(comp.getClass().getName().startsWith("javax.swing.J"))
			{
				//get class name of the component
				String uistr = comp.getClass().getName().replaceFirst("javax.swing.J", "") + ".font";
				//take the defaults from the font defined in ui manager
				try
				{
					// Only exact javax.swing J-classes get a look-and-feel default; a subclass
					// from another package keeps the plain defaults. A missing UIManager font
					// throws on getStyle and is caught here.
					newFont = UIManager.getFont(uistr); //don't set the font yet
					style = newFont.getStyle();
					size = newFont.getSize();
					nam = newFont.getName();
				}
				catch(Exception e)
				{
					newFont = null;
				}
			}
			
			try
			{
				try
				{
					style = Integer.parseInt(this.getParam(paramName + "FontStyle"));
				}catch(Exception e){}
				try
				{
					size = Integer.parseInt(this.getParam(paramName + "FontSize"));
				}catch(Exception e){}
				
				// An unset FontName keeps the default family. A failure while reading the
				// parameters still builds a font from the current name, style and size.
				if(!this.getParam(paramName + "FontName").equals("!" + paramName + "FontName!"))
				{
					newFont = new Font(this.getParam(paramName + "FontName"), style, size);
				}
				else
				{
					//use default if we have a !Param! equality
					newFont = new Font(nam, style, size);
				}
				
			}catch(Exception e)
			{
				newFont = new Font(nam, style, size);
			}
			
			if(newFont != null) comp.setFont(newFont);
		}
	}
	
	private void setIcons()
	{
		//folder and file icons
		this.applyParameter("Common.ListArea.Row.Folder.IconUrl");
		this.applyParameter("Common.ListArea.Row.File.IconUrl");
	}
	
	private void storeIcon(String url, String paramName)
	{
		ImageIcon img = null;
	    try 
	    {
	    	URL imgUrl = new URL(this.getCodeBase(), url);
	    	img = new ImageIcon(imgUrl);
	    }catch(Exception e){img=null;}
	    
	    // MediaTracker.COMPLETE is the highest of its status flags, so only fully loaded images
	    // pass. Images wider or taller than 100 pixels are ignored, and the icon already in
	    // UIManager stays.
	    if (img != null && //img must not be null
	    	img.getImageLoadStatus() >= MediaTracker.COMPLETE && //it must be loaded
	    	img.getIconHeight() <= 100 && img.getIconWidth() <= 100) //the size must be only 100x100
	    {
	    	UIManager.put(paramName, img);
	    }
	}
	
	private void applyParameter(String key)
	{
		// Dispatches on one key, and the first matching branch wins, so a key that fits several
		// tests is handled only by the earliest one. Keys with no matching branch are ignored, and
		// colour branches apply only colours that decode.
		if (key.equals("Common.BackgroundColor"))
    	{
    		// The common background is spread over the applet, frame, panels, explorer, tree and
    		// log pane. Explorer nodes are redrawn, and when a thumbnail list exists, the details
    		// of the selected list item are regenerated.
    		this.setBackground(this.getColor("Common.BackgroundColor"));
    		this.getContentPane().setBackground(this.getColor("Common.BackgroundColor"));
    		
    		this.frame.getContentPane().setBackground(this.getColor("Common.BackgroundColor"));
    		
    		this.mainPanel.setBackground(this.getColor("Common.BackgroundColor"));
    		
    		this.stat.setBackground(this.getColor("Common.BackgroundColor"));
    		this.status.setBackground(this.getColor("Common.BackgroundColor"));
    		this.controlpanel.setBackground(this.getColor("Common.BackgroundColor"));
    		this.controlpanel.getShowHide().setBackground(this.getColor("Common.BackgroundColor"));
    		
    		this.header.setBackground(this.getColor("Common.BackgroundColor"));
    		if(this.explorer!=null)
    		{
    			this.explorer.setBackground(this.getColor("Common.BackgroundColor"));
    			this.explorer.getTree().setBackground(this.getColor("Common.BackgroundColor"));
    			this.explorer.redrawAllNodes(null, "COLORS");
    		}
    		if(this.thumbs!=null)
    		{
    			this.thumbs.setBackground(this.getColor("Common.BackgroundColor"));
    			//repaint selected node info
    			if(this.explorer!=null)
    			{
    				DownloadTreeNode dtn = this.explorer.getSelectedNode(true);
    				if(dtn!=null && dtn.getUserObject() instanceof ListItem)
    				{
    					Common.generateList(this.uid, dtn);
    				}
    			}
    		}

    		if(this.editorPane!=null)
    		{
    			this.editorPane.setBackground(this.getColor("Common.BackgroundColor"));
    		}
    	}
    	else if (key.equals("Common.ProgressArea.ShowHideLabel.TextColor"))
    	{
    		if( this.getColor("Common.ProgressArea.ShowHideLabel.TextColor") != null )
    			this.controlpanel.getShowHide().setForeground(this.getColor("Common.ProgressArea.ShowHideLabel.TextColor"));
    	}
    	else if (key.equals("Common.ProgressArea.TotalProgress.BackgroundColor"))
    	{
    		if( this.getColor("Common.ProgressArea.TotalProgress.BackgroundColor") != null )
    			this.progressbar.setBackground(this.getColor("Common.ProgressArea.TotalProgress.BackgroundColor"));
    	}
    	else if (key.equals("Common.ProgressArea.TotalProgress.ForegroundColor"))
    	{
    		if( this.getColor("Common.ProgressArea.TotalProgress.ForegroundColor") != null )
    			this.progressbar.setForeground(this.getColor("Common.ProgressArea.TotalProgress.ForegroundColor"));
    	}
    	else if(key.equals("Common.ProgressArea.TotalProgress.TextColorBackground") || 
    		key.equals("Common.ProgressArea.TotalProgress.TextColorForeground")
    	)
    	{
    		// Either text colour key reinstalls the progress UI, whose getters read both
    		// parameters each time they are called.
    		this.applyProgressTextColors();
    	}
    	else if (key.equals("Common.ProgressArea.DownloadButton.BackgroundColor"))
    	{
    		if( this.getColor("Common.ProgressArea.DownloadButton.BackgroundColor") != null )
    			this.controlpanel.getButtonDownload().setBackground(this.getColor("Common.ProgressArea.DownloadButton.BackgroundColor"));
    	}
    	else if (key.equals("Common.ProgressArea.DownloadButton.TextColor"))
    	{
    		if( this.getColor("Common.ProgressArea.DownloadButton.TextColor") != null )
    			this.controlpanel.getButtonDownload().setForeground(this.getColor("Common.ProgressArea.DownloadButton.TextColor"));
    	}
    	else if (key.equals("Common.ProgressArea.StatusLabel.TextColor"))
    	{
    		if( this.getColor("Common.ProgressArea.StatusLabel.TextColor") != null )
    			this.stat.setForeground(this.getColor("Common.ProgressArea.StatusLabel.TextColor"));
    	}
    	else if (key.equals("Common.TopArea.BrowseButton.BackgroundColor"))
    	{
    		if( this.getColor("Common.TopArea.BrowseButton.BackgroundColor") != null )
    			this.header.btn1.setBackground(this.getColor("Common.TopArea.BrowseButton.BackgroundColor"));
    	}
    	else if (key.equals("Common.TopArea.BrowseButton.TextColor"))
    	{
    		if( this.getColor("Common.TopArea.BrowseButton.TextColor") != null )
    			this.header.btn1.setForeground(this.getColor("Common.TopArea.BrowseButton.TextColor"));
    	}
    	else if (key.equals("Upload.TopArea.RemoveButton.BackgroundColor"))
    	{
    		if( this.getColor("Upload.TopArea.RemoveButton.BackgroundColor") != null )
    			this.header.btnRemove.setBackground(this.getColor("Upload.TopArea.RemoveButton.BackgroundColor"));
    	}
    	else if (key.equals("Upload.TopArea.RemoveButton.TextColor"))
    	{
    		if( this.getColor("Upload.TopArea.RemoveButton.TextColor") != null )
    			this.header.btnRemove.setForeground(this.getColor("Upload.TopArea.RemoveButton.TextColor"));
    	}
    	else if (key.equals("Upload.TopArea.ClearButton.BackgroundColor"))
    	{
    		if( this.getColor("Upload.TopArea.ClearButton.BackgroundColor") != null )
    			this.header.btnClear.setBackground(this.getColor("Upload.TopArea.ClearButton.BackgroundColor"));
    	}
    	else if (key.equals("Upload.TopArea.ClearButton.TextColor"))
    	{
    		if( this.getColor("Upload.TopArea.ClearButton.TextColor") != null )
    			this.header.btnClear.setForeground(this.getColor("Upload.TopArea.ClearButton.TextColor"));
    	}
    	else if (key.equals("Download.TopArea.UserPath.BackgroundColor"))
    	{
    		if( this.getColor("Download.TopArea.UserPath.BackgroundColor") != null )
    			this.header.edt1.setBackground(this.getColor("Download.TopArea.UserPath.BackgroundColor"));
    	}
    	else if (key.equals("Download.TopArea.UserPath.TextColor"))
    	{
    		if( this.getColor("Download.TopArea.UserPath.TextColor") != null )
    			this.header.edt1.setForeground(this.getColor("Download.TopArea.UserPath.TextColor"));
    	}
    	else if (key.equals("Download.TopArea.BrowseLabel.TextColor"))
    	{
    		if( this.getColor("Download.TopArea.BrowseLabel.TextColor") != null)
    			this.header.lbl1.setForeground(this.getColor("Download.TopArea.BrowseLabel.TextColor"));
    	}
    	else if (key.equals("Common.ListArea.BackgroundColor"))
    	{
    		if(this.getColor("Common.ListArea.BackgroundColor") != null)
    		{
    			this.explorer.setBackground(this.getColor("Common.ListArea.BackgroundColor"));
    			this.explorer.getTree().setBackground(this.getColor("Common.ListArea.BackgroundColor"));
    		}
    	}
    	else if (
    		key.equals("Common.ListArea.Row.Progress.BackgroundColor") || 
    		key.equals("Common.ListArea.Row.Progress.ForegroundColor") || 
    		key.equals("Common.ListArea.Row.Progress.TextColorBackground") || 
    		key.equals("Common.ListArea.Row.Progress.TextColorForeground")
    	)
    	{
    		//rendered only when node is drawn, just repaint
    		this.explorer.repaint();
    	}
    	else if (key.equals("Common.ListArea.Row.Progress.TextColorBackground") || 
    		key.equals("Common.ListArea.Row.Progress.TextColorForeground") ||
    		key.equals("Common.ListArea.Row.Progress.ForegroundColor") || 
    		key.equals("Common.ListArea.Row.Progress.BackgroundColor") ||
    		key.startsWith("Common.ListArea.Row.Progress.Font")
    	)
    	{
    		//apply tree cell info
			ListItem di;
			// Reapplies the progress UI on each item's cell component, walking from the last index
			// and skipping null entries.
			if (this.explorer.getFiles() != null)
			{
				for (int i=this.explorer.getFiles().size()-1;i>=0;i--)
				{
					di = (ListItem)this.explorer.getFiles().get(i);
					if (di != null) di.getCellComponent().applyProgressUI();
				}
			}
    	}
    	else if (
			(key.startsWith("Common.ListArea.Row.File") && (key.indexOf("Color") != -1  || key.indexOf("Font") != -1)) || 
			(key.startsWith("Common.ListArea.Row.Folder") && (key.indexOf("Color") != -1  | key.indexOf("Font") != -1))
		)
    	{
    		//redraw all
    		this.explorer.redrawAllNodes(null, "COLORS");
    	}
    	else if (
    		key.equals("Common.ListArea.Row.Folder.IconUrl") || 
    		key.equals("Common.ListArea.Row.File.IconUrl") ||
    		key.equals("Common.ListArea.Row.Folder.Label") || 
    		key.equals("Common.ListArea.Row.File.Label")
    	)
    	{
    		// Both icons are refreshed whichever of the four keys changed. The tree is redrawn and
    		// the applet repainted so the new icons appear.
    		if(!this.getParam("Common.ListArea.Row.Folder.IconUrl").equals("!Common.ListArea.Row.Folder.IconUrl!"))
    		{
    			this.storeIcon(this.getParam("Common.ListArea.Row.Folder.IconUrl"), "FileView.directoryIcon");
    		}
    		if(!this.getParam("Common.ListArea.Row.File.IconUrl").equals("!Common.ListArea.Row.File.IconUrl!"))
    		{
    			this.storeIcon(this.getParam("Common.ListArea.Row.File.IconUrl"), "FileView.fileIcon");
    		}
    		//redraw tree with PANELUI new icons
    		this.explorer.redrawAllNodes(null, "PANELUI");
    		this.repaint();
    	}
    	else if (key.equals("Common.ListArea.Row.BorderColor"))
    	{
    		// The border colour is applied through the download action rather than here.
    		this.controlpanel.getActionDownload().setBorderColor();
    	}
    	else if (key.equals("Common.DetailsArea.Thumbnails.BackgroundColor"))
    	{
    		if(this.thumbs != null)
    		{
		    	this.thumbs.setBackground(this.getColor("Common.DetailsArea.Thumbnails.BackgroundColor"));
    		}
    	}

    	else if (key.startsWith("Common.DetailsArea.Thumbnails.Cell."))
    	{
    		//request custom rendered background & custom border
    		if(this.thumbs != null)
    		{
    			this.thumbs.repaint();
    		}
    	}	
    	else if (key.startsWith("Common.DetailsArea.FileDetails."))
    	{
    		DownloadTreeNode dtn = this.getExplorer().getSelectedNode(true);
			// Details are regenerated only for a downloadable selected item when a thumbnail list
			// exists.
			if(dtn != null && dtn.getUserObject() instanceof ListItem && ((ListItem)dtn.getUserObject()).isDownloadable() && this.thumbs != null)
			{
				Common.generateList(this.uid, dtn);
			}
    	}	
    	else if (key.equals("Common.LogArea.BackgroundColor"))
    	{
    		if(this.editorPane!=null)
    		{
    			this.editorPane.setBackground(this.getColor("Common.LogArea.BackgroundColor"));
    		}
    	}	
    	else if (key.startsWith("Common.ProgressArea.StatusLabel.Font"))
    	{
    		//we have changed the property
    	    this.setTextFont(this.stat, "Common.ProgressArea.StatusLabel.");
    	}
    	else if (key.startsWith("Common.TopArea.BrowseButton.Font"))
    	{
    		//we have changed the property
    		this.setTextFont(this.header.btn1, "Common.TopArea.BrowseButton.");
    	}
    	else if (key.startsWith("Upload.TopArea.RemoveButton.Font"))
    	{
    		//we have changed the property
    		this.setTextFont(this.header.btnRemove, "Upload.TopArea.RemoveButton.");
    	}
    	else if (key.startsWith("Upload.TopArea.ClearButton.Font"))
    	{
    		//we have changed the property
    		this.setTextFont(this.header.btnClear, "Upload.TopArea.ClearButton.");
    	}
    	else if (key.startsWith("Common.ProgressArea.DownloadButton.Font"))
    	{
    		//we have changed the property
    	    this.setTextFont(this.controlpanel.getButtonDownload(), "Common.ProgressArea.DownloadButton.");
    	}
    	else if (key.startsWith("Download.TopArea.UserPath.Font"))
    	{
    		//we have changed the property
    	    this.setTextFont(this.header.edt1, "Download.TopArea.UserPath.");
    	}
    	else if (key.startsWith("Download.TopArea.BrowseLabel.Font"))
    	{
    		//we have changed the property
    	    this.setTextFont(this.header.lbl1, "Download.TopArea.BrowseLabel.");
    	}
    	else if (key.startsWith("Common.ProgressArea.TotalProgress.Font"))
    	{
    		//we have changed the property
    	    this.setTextFont(this.progressbar, "Common.ProgressArea.TotalProgress.");
    	}
    	else if (key.equals("Download.TopArea.BrowseLabel.Label"))
    	{
    		if(!this.getParam("Download.TopArea.BrowseLabel.Label").equals("!Download.TopArea.BrowseLabel.Label!"))
    		{
    			this.header.lbl1.setText(this.getParam("Download.TopArea.BrowseLabel.Label"));
    		}
    	}
    	else if (key.equals("Common.TopArea.BrowseButton.Label"))
    	{
    		if(!this.getParam("Common.TopArea.BrowseButton.Label").equals("!Common.TopArea.BrowseButton.Label!"))
    		{
    			this.header.btn1.setText(this.getParam("Common.TopArea.BrowseButton.Label"));
    		}
    	}
    	else if (key.equals("Upload.TopArea.BrowseDialog.Title") ||
    		key.equals("Download.TopArea.BrowseDialog.Title")
    	)
    	{
    		if(this.header.jfc != null)
    		{
    			this.header.jfc.setDialogTitle(this.getParam(key));
    		}
    	}
    	else if (key.equals("Download.ProgressArea.DownloadButton.Label"))
    	{
    		if(!this.getParam("Download.ProgressArea.DownloadButton.Label").equals("!Download.ProgressArea.DownloadButton.Label!"))
    		{
    			// The label is applied only while the button is in its DOWNLOAD state, so a button
    			// showing its stop label keeps it.
    			if(this.controlpanel.getButtonDownload().getActionCommand().equals("DOWNLOAD"))
    			{
    				this.controlpanel.getButtonDownload().setText(this.getParam("Download.ProgressArea.DownloadButton.Label"));
    			}
    		}
    	}
    	else if (key.equals("Upload.ProgressArea.DownloadButton.Label"))
    	{
    		if(!this.getParam("Upload.ProgressArea.DownloadButton.Label").equals("!Upload.ProgressArea.DownloadButton.Label!"))
    		{
    			if(this.controlpanel.getButtonDownload().getActionCommand().equals("DOWNLOAD"))
    			{
    				this.controlpanel.getButtonDownload().setText(this.getParam("Upload.ProgressArea.DownloadButton.Label"));
    			}
    		}
    	}
    	else if (key.equals("Common.ProgressArea.DownloadButton.StopLabel"))
    	{
    		if(!this.getParam("Common.ProgressArea.DownloadButton.StopLabel").equals("!Common.ProgressArea.DownloadButton.StopLabel!"))
    		{
    			// The stop label is applied only while the button is in its STOP state.
    			if(this.controlpanel.getButtonDownload().getActionCommand().equals("STOP"))
    			{
    				this.controlpanel.getButtonDownload().setText(this.getParam("Common.ProgressArea.DownloadButton.StopLabel"));
    			}
    		}
    	}
    	else if (key.equals("Common.ProgressArea.ShowHideLabel.Show"))
    	{
    		if(!this.getParam("Common.ProgressArea.ShowHideLabel.Show").equals("!Common.ProgressArea.ShowHideLabel.Show!"))
    		{
    			// The show label is applied only while the toggle currently offers SHOW.
    			if(this.controlpanel.getShowHide().getActionCommand().equals("SHOW"))
    			{
    				this.controlpanel.getShowHide().setText(this.getParam("Common.ProgressArea.ShowHideLabel.Show"));
    			}
    		}
    	}
    	else if (key.equals("Common.ListArea.Row.Folder.Label") ||
    		key.equals("Common.ListArea.Row.File.Label") ||
    		key.equals("Common.ListArea.RootNodeLabel") || 
    		key.startsWith("Common.ListArea.Row.File.Font") ||
    		key.startsWith("Common.ListArea.Row.Folder.Font") || 
    		key.startsWith("Common.ListArea.Row.File.SelectedFont") ||
    		key.startsWith("Common.ListArea.Row.Folder.SelectedFont")
    	)
    	{
    		//force the UI update so the label or the text will be updated
    		this.explorer.getTree().updateUI();
    	}
    	else if (key.equals("Common.WindowMode"))
    	{
    		//create interface layout
    		if(this.getParam("Common.WindowMode").equalsIgnoreCase("true") || this.getParam("Common.WindowMode").equalsIgnoreCase("false"))
    		{
	    		//show or hide dialog
	    		if(this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
	    		{
	    			// Only the exact values true or false are acted on. Entering window mode moves
	    			// the show/hide button into the status column and takes the header out;
	    			// leaving it reverses both.
	    			this.status.add(this.controlpanel.getShowHide());
	    		}
	    		else
	    		{
	    			this.status.remove(this.controlpanel.getShowHide());
	    		}
			    //top area is shown only when not in window mode
	    		if (this.getParam("Common.TopArea.Visible") == null || !this.getParam("Common.TopArea.Visible").equalsIgnoreCase("false"))
	    		{
	    			if (!this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
		    		{
		    			this.mainPanel.add(this.header, BorderLayout.NORTH);
		    		}
		    		else
		    		{
		    			this.mainPanel.remove(this.header);
		    		}
	    		}
	    		
		    	//we will allow the state area when using or not using window mode
	    		if (this.getParam("Common.ProgressArea.Visible") == null || !this.getParam("Common.ProgressArea.Visible").equalsIgnoreCase("false"))
	    		{
	    			if (this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
	    			{
	    				// In window mode the control panel goes to the frame's north edge instead
	    				// of the main panel.
	    				this.frame.getContentPane().add(this.controlpanel, BorderLayout.NORTH);
	    			}
	    			else
	    			{
	    				this.mainPanel.add(this.controlpanel, BorderLayout.SOUTH);
	    			}
	    		}
	    		
	    		if (this.getParam("Common.ListArea.Visible") == null || !this.getParam("Common.ListArea.Visible").equalsIgnoreCase("false"))
	    		{
	    			if (this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
	    			{
	    				//visibility follows the show/hide button state
	    				mainPanel.add(this.explorer, BorderLayout.CENTER);
	    				// In window mode the list's visibility follows the show/hide button: a
	    				// SHOW command means the list is currently hidden.
	    				if (this.controlpanel.getShowHide().getActionCommand().equals("SHOW"))
	    				{
	    					this.explorer.setVisible(false);
	    				}
	    				else
	    				{
	    					this.explorer.setVisible(true);
	    				}
	    				
	    			}
	    			else
	    			{
	    				this.mainPanel.add(this.explorer, BorderLayout.CENTER);
	    				this.explorer.setVisible(true);
	    			}
	    		}
	    		
	    		if (this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
	    		{
	    			// Entering window mode packs, shows, raises and centres the frame. Leaving it
	    			// hides the frame and relays out the applet so the moved components appear
	    			// there.
	    			this.frame.pack();
		    		//show the frame only the main frame is visible
					this.frame.setVisible(true);
					this.frame.toFront();
					//center the dialog
				    this.frame.setLocationRelativeTo(null);
	    		}
	    		else
	    		{
	    			this.frame.setVisible(false);
	    			this.doLayout();
	    			SwingUtilities.updateComponentTreeUI(this);
	    		}
	    		this.repaint();
    		}
    	}	
    	else if (key.equals("Common.UploadMode"))
    	{
    		//clear inteface in all cases
    		this.clearInterface();
    		//rebuild it
    		this.buildInterface(true);
    	}	
    	//all related to show or hide
    	else if (key.equals("Common.TopArea.Visible"))
    	{    		
		    // The header is shown only when the value is true and window mode is off; otherwise it
		    // is removed. The applet's component tree is then refreshed.
		    if (this.getParam("Common.TopArea.Visible").equalsIgnoreCase("true"))
		    {
		    	if(!this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
		    	{
		    		this.mainPanel.add(this.header, BorderLayout.NORTH);
		    	}
		    	else
		    	{
		    		this.mainPanel.remove(this.header);
		    	}
		    }
			else
			{
				this.mainPanel.remove(this.header);
			}
			SwingUtilities.updateComponentTreeUI(this);
    	}
    	else if (key.equals("Common.ProgressArea.Visible"))
    	{
    		if (this.getParam("Common.ProgressArea.Visible").equalsIgnoreCase("true"))
		    {
    			// When shown, the control panel goes to the north edge in window mode and the
    			// south edge otherwise.
    			if (this.getParam("Common.WindowMode").equalsIgnoreCase("true"))
				{
					this.mainPanel.add(this.controlpanel, BorderLayout.NORTH);
				}
				else
				{
					this.mainPanel.add(this.controlpanel, BorderLayout.SOUTH);
				}
		    }
			else
			{
				this.mainPanel.remove(this.controlpanel);
			}
    		
			// Refreshes whichever container holds the interface, the frame or the applet.
			this.updateComponentTreeUI();
    	}	
    	else if (key.equals("Common.ListArea.Visible"))
    	{
    		//Explorer will be always initialized
    		//the only thing which is changed is the visiblity
    		if (this.controlpanel.getActionDownload().stopped)
    		{
	    		// Visibility changes are honoured only while the download action is stopped;
	    		// during a run the request does nothing.
	    		if (this.getParam("Common.ListArea.Visible").equalsIgnoreCase("true"))
			    {
	    			this.explorer.setVisible(true);
	    			this.controlpanel.getShowHide().setVisible(true);
			    }
				else
				{
					this.explorer.setVisible(false);
					this.controlpanel.getShowHide().setVisible(false);
				}
    		}
    	}	
    	//run hidden
    	else if (key.equals("Common.RunHidden"))
    	{
    		if (this.getParam("Common.WindowMode").equalsIgnoreCase("false"))
    		{
	    		// Hidden mode applies only when WindowMode reads exactly false. It calls setParam
	    		// for the three area keys, and each call runs its own branch above.
	    		if (this.getParamBool("Common.RunHidden"))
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
    	else if (key.equals("Common.ProgressArea.StatusLabel.Visible"))
    	{
    		this.stat.setVisible(this.getParamBool("Common.ProgressArea.StatusLabel.Visible"));
    	}
    	else if (key.equals("Common.ProgressArea.TotalProgress.Visible"))
    	{
    		this.progressbar.setVisible(this.getParamBool("Common.ProgressArea.TotalProgress.Visible"));
    	}
    	else if (key.equals("Common.ProgressArea.DownloadButton.Visible"))
    	{
    		this.controlpanel.getButtonDownload().setVisible(this.getParamBool("Common.ProgressArea.DownloadButton.Visible"));
    	}	
    	else if (key.equals("Common.TopArea.BrowseButton.Visible"))
    	{
    		this.header.btn1.setVisible(this.getParamBool("Common.TopArea.BrowseButton.Visible"));
    	}	
    	else if (key.equals("Upload.TopArea.RemoveButton.Visible"))
    	{
    		this.header.btnRemove.setVisible(this.getParamBool("Upload.TopArea.RemoveButton.Visible"));
    	}	
    	else if (key.equals("Upload.TopArea.ClearButton.Visible"))
    	{
    		this.header.btnClear.setVisible(this.getParamBool("Upload.TopArea.ClearButton.Visible"));
    	}
    	else if (key.equals("Common.SkinLF.ThemepackURL"))
    	{
    		//reset the skinLF and restyle all components
    		//allow only if stopped
    		if (this.controlpanel.getActionDownload().stopped && !this.getParam("Common.SkinLF.ThemepackURL").equals("!Common.SkinLF.ThemepackURL!"))
    		{
    			// Applied only while stopped and when a theme is set. After the new look is
    			// installed, icons, fonts and colours are applied again on top of it.
    			this.initSkinLF();
    			//we must restyle all components
    			this.setIcons();
    			
    			this.setFonts();
    			this.setColors();
    			
    			this.repaint();
    		}
    	}
    	else if (key.equals("Download.DataURL"))
    	{
			// A new data URL makes the explorer run its init again.
			this.explorer.init();
    	}
    	else if (key.startsWith("fileFilter"))
    	{
    		//only if the file chooser exists
    		if(this.header.jfc != null)
    		{
    			// Any key starting with fileFilter rebuilds the chooser's filter when a chooser
    			// exists.
    			this.header.setFileFilter();
    		}
    	}
	}
	
	private void updateComponentTreeUI()
    {
    	//updates the component tree
		if(this.getParam("Common.WindowMode").equalsIgnoreCase("true") )
		{
			SwingUtilities.updateComponentTreeUI(this.frame);	
		}
		else
		{
			SwingUtilities.updateComponentTreeUI(this);
		}
    }
	
	protected Component whoIsParent()
	{
		// Returns the top container that holds the interface: the frame in window mode, otherwise
		// the applet.
		if(this.getParamBool("Common.WindowMode") )
		{
			return this.getFrame();
		}
		else
		{
			return this;
		}
	}
	
	protected void applyProgressTextColors()
	{
		//check for skinUI if not, apply by this way
		Class skin = null;
		try
		{
			// The class lookup checks that the skin library is available before the bar's UI is
			// tested against its class.
			skin = Class.forName("com.l2fprod.gui.plaf.skin.SkinProgressBarUI");
		}catch(Exception e){skin = null;} //can't find this class
		
		boolean isSkin = false;
		if(skin != null)
		{
			if(this.progressbar.getUI() instanceof SkinProgressBarUI)
			{
				isSkin = true;
			}
		}
		
		if(!isSkin)
		{
			// A skin UI is left as it is. Otherwise a basic UI is installed in which
			// selectionBackground colours text over the unfilled part and selectionForeground text
			// over the filled part. Both are read from parameters on every call and fall back to
			// UIManager defaults.
			BasicProgressBarUI ui = new BasicProgressBarUI() 
			{
				protected Color getSelectionBackground() 
				{
					if(Manager.this.getColor("Common.ProgressArea.TotalProgress.TextColorBackground") != null)
					{
						return Manager.this.getColor("Common.ProgressArea.TotalProgress.TextColorBackground");
					}
					return UIManager.getColor("ProgressBar.selectionBackground");
				}
			
				protected Color getSelectionForeground() 
				{
					if(Manager.this.getColor("Common.ProgressArea.TotalProgress.TextColorForeground") != null)
					{
						return Manager.this.getColor("Common.ProgressArea.TotalProgress.TextColorForeground");
					}
					return UIManager.getColor("ProgressBar.selectionForeground");
				}
			};
			this.progressbar.setUI(ui);
		}//skin
	}
	
	//right click actions, remove or check all 1 level checkboxes
	class MenuActionListener implements ActionListener, ItemListener
	{
		/**
		 * Instance id used for getInstance lookups and passed to the settings dialog.
		 */
		private String uid = null;
		protected MenuActionListener(String id)
		{
			uid = id;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The branches are independent ifs compared against the current label parameters. The
			// popup listener's source field, set on the last right click, decides whether the tree
			// selection or the thumbnail selection is used.
			if (e.getActionCommand().equals(Manager.this.getParam("Common.PopupMenu.ProxySettings")))
			{
				//show proxy dialog
				SettingsWindow.showDialog(this.uid, null);
			}
			if (e.getActionCommand().equals(Manager.this.getParam("Common.PopupMenu.Remove")) && 
				Manager.this.getExplorer() != null && 
				Manager.this.getPopupListener() != null)
			{
				//if this is a tree
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("tree"))
				{
					//get selected nodes and remove them
					Manager.this.getExplorer().removeSelectedNodes(true);
				}
				
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("list"))
				{
					// List index n maps to child n of the selected tree node, so the thumbnail
					// order must match the getItemChilds order. Items are removed from the last
					// selected index to the first, and only the final removal passes true.
					Object[] di_arr = Manager.getInstance(this.uid).getExplorer().getItemChilds(Manager.this.getExplorer().getSelectedNode(true));
					boolean flag = false;
					for (int i = Manager.this.getList().getSelectedIndices().length-1; i>=0; i--)
					{
						//if this is the last
						if (i == 0) flag = true;
						Manager.this.explorer.removeNode(Manager.this.explorer.getNodeByItem(Manager.this.explorer.getSelectedNode(true), (ListItem)di_arr[Manager.this.getList().getSelectedIndices()[i]]), flag);
					}
				}
			}
			// Processing selected items is allowed only while stopped. process_selected is set and
			// stopped cleared before the click, so the download action runs on the chosen items
			// only.
			if ((e.getActionCommand().equals(Manager.this.getParam("Download.PopupMenu.DownloadSelected")) ||
				e.getActionCommand().equals(Manager.this.getParam("Upload.PopupMenu.UploadSelected")))
				&& Manager.this.controlpanel.getActionDownload().stopped
			)
			{
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("tree"))
				{
					// For the tree, the explorer stores the current selection before the click.
					Manager.this.explorer.storeSelection();
					//we click on download button, it will use action download
					Manager.this.controlpanel.getActionDownload().process_selected = true;
					Manager.this.controlpanel.getActionDownload().stopped = false;
					Manager.this.controlpanel.getButtonDownload().doClick();
				}
				
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("list"))
				{
					Object[] di_arr = Manager.getInstance(this.uid).getExplorer().getItemChilds(Manager.this.getExplorer().getSelectedNode(true));
					// Each selected thumbnail index becomes its tree node, and those nodes are
					// made the explorer selection before the click.
					DownloadTreeNode[] dtn_arr = new DownloadTreeNode[Manager.this.getList().getSelectedIndices().length];
					for (int i = Manager.this.getList().getSelectedIndices().length-1; i>=0; i--)
					{	
						dtn_arr[i] = Manager.this.explorer.getNodeByItem(Manager.this.explorer.getSelectedNode(true), (ListItem)di_arr[Manager.this.getList().getSelectedIndices()[i]]);
					}
					Manager.this.explorer.setSelection(dtn_arr);
					//we click on download button, it will use action download
					Manager.this.controlpanel.getActionDownload().process_selected = true;
					Manager.this.controlpanel.getActionDownload().stopped = false;
					Manager.this.controlpanel.getButtonDownload().doClick();
				}
				
			}
			if (e.getActionCommand().equals(Manager.this.getParam("Common.PopupMenu.Check")))
			{
				//if this is a tree
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("tree"))
				{
					//check selected nodes
					Manager.this.explorer.toggleSelected(true);
				}
				
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("list"))
				{
					Object[] di_arr = Manager.getInstance(this.uid).getExplorer().getItemChilds(Manager.this.getExplorer().getSelectedNode(true));
					// Each selected thumbnail's node is toggled to checked; the Uncheck branch
					// below does the same with false.
					for (int i = Manager.this.getList().getSelectedIndices().length-1; i>=0; i--)
					{
						Manager.this.explorer.getNodeByItem(Manager.this.explorer.getSelectedNode(true), (ListItem)di_arr[Manager.this.getList().getSelectedIndices()[i]]).toggle(this.uid, true, true);
					}
				}
			}
			if (e.getActionCommand().equals(Manager.this.getParam("Common.PopupMenu.Uncheck")))
			{
				//if this is a tree
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("tree"))
				{
					//uncheck selected nodes
					Manager.this.explorer.toggleSelected(false);
				}
				
				if (((PopupListener)Manager.this.getPopupListener()).source.equals("list"))
				{
					Object[] di_arr = Manager.getInstance(this.uid).getExplorer().getItemChilds(Manager.this.getExplorer().getSelectedNode(true));
					for (int i = Manager.this.getList().getSelectedIndices().length-1; i>=0; i--)
					{
						Manager.this.explorer.getNodeByItem(Manager.this.explorer.getSelectedNode(true), (ListItem)di_arr[Manager.this.getList().getSelectedIndices()[i]]).toggle(this.uid, false, true);
					}
				}
			}
		}

		public void itemStateChanged(ItemEvent e) 
		{
			
		}
		
	}
	
	//Pop up invoke
	   class PopupListener extends MouseAdapter 
	   {
		   //where the popup was invoked: "tree" or "list"
		  protected String source = null;
		  /**
		   * Both press and release are checked because platforms differ on which event reports
		   * isPopupTrigger.
		   */
		  public void mousePressed(MouseEvent e) 
		  {
		      maybeShowPopup(e);
		  }

		  public void mouseReleased(MouseEvent e) 
		  {
		      maybeShowPopup(e);
		  }
		  
		  private void setEnabledMenuItem(String name, boolean enabled)
		  {
			  // Items are matched by visible text, so after a label parameter changes, the old
			  // item no longer matches until buildInterface runs again.
			  for (int i = 0; i<Manager.this.popupMenu.getComponentCount();i++)
			  {
				 if (Manager.this.popupMenu.getComponent(i) instanceof JMenuItem && 
		    			((JMenuItem)Manager.this.popupMenu.getComponent(i)).getText().equals(name))
		    	 {
		    		 Manager.this.popupMenu.getComponent(i).setEnabled(enabled);
		    	 }
			  }
		  }

		  private void maybeShowPopup(MouseEvent e) 
		  {
			  
		      // On a popup trigger, every action item is first disabled, then enabled according to
		      // what is under or selected at the pointer, and the menu is shown there.
		      if (e.isPopupTrigger()) 
		      {
		    	  boolean du_selectedEnabled = false;
		    	  boolean checkEnabled = false;
		    	  boolean uncheckEnabled = false;
		    	  
		    	  //we have to set all to inactive state again
		    	  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Remove"), false);
		    	  this.setEnabledMenuItem(Manager.this.getParam("Download.PopupMenu.DownloadSelected"), false);
		    	  this.setEnabledMenuItem(Manager.this.getParam("Upload.PopupMenu.UploadSelected"), false);
		    	  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Check"), false);
		    	  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Uncheck"), false);
		    	  
		    	  
		    	  if (e.getSource() instanceof JTree)
		    	  {
		    		  // Example: with two selected nodes, one checked and one not, the check,
		    		  // uncheck and process-selected items all become available.
		    		  TreePath path = ((JTree)e.getSource()).getPathForLocation(e.getX(), e.getY());
		    		  if (path != null)
		    		  {
		    			  boolean alreadyInselection = false;
		    			  if (Manager.this.explorer.getTree().getSelectionPaths() != null)
		    			  {
		    				  for (int i =0; i< Manager.this.explorer.getTree().getSelectionPaths().length; i++)
			    			  {
			    				  if (Manager.this.explorer.getTree().getSelectionPaths()[i].equals(path))
			    				  {
			    					  alreadyInselection = true;
			    				  }
			    				  if (((DownloadTreeNode)Manager.this.explorer.getTree().getSelectionPaths()[i].getLastPathComponent()).isSelected())
			    			       {
			    					  uncheckEnabled = true;
			    					  du_selectedEnabled = true;
			    			       }
			    			       else
			    			       {
			    			    	  checkEnabled = true;
			    			       }
			    			  }
		    			  }
		    			  
		    			  //we add a new selection
		    			  if (!alreadyInselection)
		    			  {
		    				  // When the clicked row lies outside the current selection, the
		    				  // selection becomes that row alone and the flags are recomputed from
		    				  // it.
		    				  Manager.this.explorer.getTree().setSelectionPath(path);
		    				  if (((DownloadTreeNode)path.getLastPathComponent()).isSelected())
		    				  {
		    					  uncheckEnabled = true;
		    	    			  checkEnabled = false;
		    	    			  du_selectedEnabled = true;
		    				  }
		    				  else
		    				  {
		    					  uncheckEnabled = false;
		    					  checkEnabled = true;
		    				  }
		    				
		    				  
		    			  }
		    		  }
		    		  
		    		  // Items are enabled only for a right click on a DownloadTreeNode. A popup
		    		  // trigger from another button still shows the menu, with the action items
		    		  // disabled and source unchanged.
		    		  if (path != null &&
		    			  path.getLastPathComponent() instanceof DownloadTreeNode && 
					      e.getButton() == MouseEvent.BUTTON3
		    		  )
			    	  {
			    		  this.source = "tree";
			    		  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Remove"), true);

			    		  if (uncheckEnabled)
			    		  {
			    			  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Uncheck"), true);
			    		  }
			    		  if (checkEnabled)
			    		  {
			    			  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Check"), true);
			    		  }
			    		  if (du_selectedEnabled)
			    		  {
			    			  this.setEnabledMenuItem(Manager.this.getParam("Download.PopupMenu.DownloadSelected"), true);
			    			  this.setEnabledMenuItem(Manager.this.getParam("Upload.PopupMenu.UploadSelected"), true);
			    		  }
			    	   }
		    	  }
		    	  
		    	  if (e.getSource() instanceof JList)
		    	  {
		    		  // For the thumbnail list, source is set to list on every trigger, and the
		    		  // flags come from the nodes behind all selected thumbnails. With nothing
		    		  // selected, every action item stays disabled.
		    		  this.source = "list";
		    		  DownloadTreeNode dtn = null;
		    		   Object[] di_arr = Manager.getInstance(Manager.this.uid).getExplorer().getItemChilds(Manager.this.getExplorer().getSelectedNode(true));
		    		   for (int i = Manager.this.getList().getSelectedIndices().length-1; i>=0; i--)
				       {
		    			   dtn = Manager.this.explorer.getNodeByItem(Manager.this.explorer.getSelectedNode(true), (ListItem)di_arr[Manager.this.getList().getSelectedIndices()[i]]);
		    			   if (dtn.isSelected())
					       {
		    				  uncheckEnabled = true;
		    				  du_selectedEnabled = true;
					       }
					       else
					       {
					    	  checkEnabled = true;
					       }
				       }
		    		   
		    		  
		    		  if (((JList)e.getSource()).getSelectedIndices().length > 0)
		    		  {
		    			  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Remove"), true);
		    			  
		    			  if (uncheckEnabled)
		    			  {
		    				  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Uncheck"), true);
		    			  }
		    			  if (checkEnabled)
		    			  {
		    				  this.setEnabledMenuItem(Manager.this.getParam("Common.PopupMenu.Check"), true);
		    			  }
		    			  if (du_selectedEnabled)
		    			  {
		    				  this.setEnabledMenuItem(Manager.this.getParam("Download.PopupMenu.DownloadSelected"), true);
			    			  this.setEnabledMenuItem(Manager.this.getParam("Upload.PopupMenu.UploadSelected"), true);
		    			  }
		    			  
		    		  }
		    	  }
		    	  
		          // The menu is shown for every trigger, including on the header or control panel,
		          // where only the proxy settings item stays enabled.
		          Manager.this.popupMenu.show(e.getComponent(),
		                      e.getX(), e.getY());
		      }
		  }
	}
}
