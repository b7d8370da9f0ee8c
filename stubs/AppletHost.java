/*
 * Stand-in for the browser's applet host (the Java plug-in). It reads the page's applet
 * parameters from a properties file (keys "codebase", "documentbase", "width" and "height"
 * are the applet tag's attributes; "${name}" is replaced by the system property of that
 * name), loads the applet classes through a URLClassLoader, gives the applet an AppletStub
 * and AppletContext, puts it in a window and calls init() and start(); stop() and destroy()
 * run when the window closes. showDocument is logged (no browser is here). With "servers=true"
 * the page first starts the stand-in servers (stubs.Servers).
 *
 * Start: java stubs.AppletHost stubs/upload.properties
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {

    public static final String APPLET_CLASS = "com.seldator.JavaPowUpload.Manager";

    public final Properties params = new Properties();
    public final List<String> shownDocuments = Collections.synchronizedList(new ArrayList<>());
    public final List<String> statusTexts = Collections.synchronizedList(new ArrayList<>());
    public Applet applet;
    public JFrame frame;
    private URL codeBase;
    private URL documentBase;
    private boolean active;
    private boolean exitOnClose;
    private final Map<String, InputStream> streams = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String page = args.length > 0 ? args[0] : "stubs/upload.properties";
        if (!(AppletHost.class.getClassLoader() instanceof URLClassLoader)) {
            // The applet casts its class loader to URLClassLoader: load it (and this host) again through one.
            ClassLoader loader = new URLClassLoader(HostClassLoader.classPath(), ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(AppletHost.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        open(page).exitOnClose = true;
    }

    /** Reads the page, then creates, shows, initialises and starts the applet. */
    public static AppletHost open(String page) throws Exception {
        AppletHost host = new AppletHost();
        try (InputStream in = new FileInputStream(page)) {
            host.params.load(in);
        }
        if (Boolean.parseBoolean(host.params.getProperty("servers"))) {
            Servers.startAll();
        }
        for (String key : host.params.stringPropertyNames()) {
            host.params.setProperty(key, expand(host.params.getProperty(key)));
        }
        URL here = new File(".").getCanonicalFile().toURI().toURL();
        host.codeBase = new URL(here, host.params.getProperty("codebase", "stubs/site/"));
        host.documentBase = new URL(host.codeBase, host.params.getProperty("documentbase", "index.html"));
        ClassLoader loader = AppletHost.class.getClassLoader();
        host.applet = (Applet) loader.loadClass(APPLET_CLASS).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        SwingUtilities.invokeAndWait(() -> {
            host.frame = new JFrame(page);
            host.frame.getContentPane().add(host.applet);
            host.frame.setSize(Integer.parseInt(host.params.getProperty("width", "800")),
                    Integer.parseInt(host.params.getProperty("height", "600")));
            host.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            host.frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    host.close();
                }
            });
            host.frame.setVisible(true);
        });
        host.applet.init();
        host.active = true;
        host.applet.start();
        SwingUtilities.invokeAndWait(() -> host.frame.validate());
        return host;
    }

    /** What the browser does when the page is left. */
    public void close() {
        if (active) {
            active = false;
            applet.stop();
            applet.destroy();
        }
        SwingUtilities.invokeLater(() -> frame.dispose());
        if (exitOnClose) {
            Servers.stopAll();
            System.exit(0);
        }
    }

    private static String expand(String value) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return params.getProperty(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    // AppletContext

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return applet;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        shownDocuments.add(url + " " + target);
        System.out.println("[host] showDocument " + url + " target " + target);
    }

    @Override
    public void showStatus(String status) {
        statusTexts.add(status);
        System.out.println("[host] status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) throws IOException {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
