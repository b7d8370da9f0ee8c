/*
 * Starts the stand-in servers of the example pages: the web site (WebServer) and the FTP/FTPS
 * server (FtpStandIn), from system properties:
 *   http.port (8089), ftp.port (2121), ftps.port (2990), site.dir (stubs/site),
 *   upload.dir (target/uploads), ftp.home (target/ftp), ftp.user (user), ftp.password (password).
 * A port of 0 takes any free port; the ports in use are written back to the port properties, so
 * a page can name them as ${http.port}, ${ftp.port}, ${ftps.port}.
 *
 * Start: java stubs.Servers   (or a page with servers=true, through AppletHost)
 */
package stubs;

import java.io.File;

public class Servers {

    public static WebServer web;
    public static FtpStandIn ftp;

    public static void main(String[] args) throws Exception {
        startAll();
        Runtime.getRuntime().addShutdownHook(new Thread(Servers::stopAll));
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void startAll() throws Exception {
        if (web != null) {
            return;
        }
        web = WebServer.start(Integer.getInteger("http.port", 8089), new File(System.getProperty("site.dir", "stubs/site")),
                new File(System.getProperty("upload.dir", "target/uploads")));
        ftp = FtpStandIn.start(Integer.getInteger("ftp.port", 2121), Integer.getInteger("ftps.port", 2990),
                new File(System.getProperty("ftp.home", "target/ftp")), System.getProperty("ftp.user", "user"),
                System.getProperty("ftp.password", "password"));
        System.setProperty("http.port", String.valueOf(web.getPort()));
        System.setProperty("ftp.port", String.valueOf(ftp.getPort()));
        System.setProperty("ftps.port", String.valueOf(ftp.getFtpsPort()));
    }

    public static synchronized void stopAll() {
        if (web != null) {
            web.stop();
            web = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
        }
    }
}
