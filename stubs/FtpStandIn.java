/*
 * Stand-in for the customer's FTP server: Apache FtpServer on 127.0.0.1 with one user (name and
 * password given, write permission) whose home is the given folder. Plain FTP listens on one port,
 * implicit FTPS (TLS from the first byte) on another, with a self-signed certificate made by the
 * JDK's keytool at start in a temporary folder. Passive data connections use 127.0.0.1.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Runs a real Apache FtpServer, not an imitation of one, so it takes only local connections, holds
 * a single account and keeps its certificate in a temporary folder that stop deletes. Start it
 * with start, read the actual ports from getPort and getFtpsPort when 0 was passed, and call stop
 * when done.
 */
public class FtpStandIn {

    private static final String KEYSTORE_PASSWORD = "stubs-ftps";

    private final FtpServer server;
    private final Listener plain;
    private final Listener implicitTls;
    private final File tempDir;

    private FtpStandIn(FtpServer server, Listener plain, Listener implicitTls, File tempDir) {
        this.server = server;
        this.plain = plain;
        this.implicitTls = implicitTls;
        this.tempDir = tempDir;
    }

    /** A self-signed certificate for 127.0.0.1 in dir/alias.p12, made by the JDK's keytool (also for WebServer.startHttps). */
    static File selfSignedKeystore(File dir, String alias, String password) throws IOException, InterruptedException {
        File keystore = new File(dir, alias + ".p12");
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", password, "-keypass", password);
        return keystore;
    }

    /** Runs the JDK's keytool with args; its output is in the exception when it fails. */
    public static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(List.of(args));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** Port 0 for either port = any free port (see getPort, getFtpsPort). */
    public static FtpStandIn start(int port, int ftpsPort, File home, String user, String password)
            throws IOException, InterruptedException, FtpException {
        home.mkdirs();
        File tempDir = Files.createTempDirectory("stubs-ftps").toFile();
        File keystore = selfSignedKeystore(tempDir, "ftps", KEYSTORE_PASSWORD);

        FtpServerFactory factory = new FtpServerFactory();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        // In Apache FtpServer a ConcurrentLoginPermission of 0 and 0 sets no limit on concurrent
        // logins, for the account or per IP.
        account.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
        userManager.save(account);
        factory.setUserManager(userManager);

        Listener plain = listener(port, null);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(KEYSTORE_PASSWORD);
        ssl.setKeyPassword(KEYSTORE_PASSWORD);
        Listener implicitTls = listener(ftpsPort, ssl);
        factory.addListener("default", plain);
        factory.addListener("ftps", implicitTls);
        FtpServer server = factory.createServer();
        server.start();
        FtpStandIn ftp = new FtpStandIn(server, plain, implicitTls, tempDir);
        System.out.println("[ftp] ftp://127.0.0.1:" + ftp.getPort() + " ftps://127.0.0.1:" + ftp.getFtpsPort()
                + " user " + user + " home " + home.getAbsolutePath());
        return ftp;
    }

    private static Listener listener(int port, SslConfigurationFactory ssl) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        if (ssl != null) {
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(true);
        }
        return listener.createListener();
    }

    public int getPort() {
        return plain.getPort();
    }

    public int getFtpsPort() {
        return implicitTls.getPort();
    }

    public void stop() {
        server.stop();
        FileUtils.deleteQuietly(tempDir);
    }
}
