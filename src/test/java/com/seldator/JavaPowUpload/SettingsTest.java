package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.FtpStandIn;
import stubs.Servers;
import stubs.WebServer;

@ExtendWith(Pages.KeepSettings.class)
class SettingsTest {

    /**
     * Shared by every test and kept across them, so its request list holds uploads from all tests
     * and each check filters by file name.
     */
    private static WebServer https;

    /**
     * A fresh folder for each test, holding the uploaded files and the keytool output.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startHttps() throws Exception {
        Servers.startAll();
        // The site and upload folders come from system properties and fall back to the given
        // relative paths when those are unset.
        https = WebServer.startHttps(0, new File(System.getProperty("site.dir", "stubs/site")),
                new File(System.getProperty("upload.dir", "target/uploads")));
    }

    @AfterAll
    static void stopHttps() {
        https.stop();
    }

    /** Adds a file of that name once the list is loaded, and clicks Upload. */
    private void addAndUpload(AppletHost host, String name) throws Exception {
        Pages.add(Pages.manager(host), Pages.file(dir, name, "content of " + name));
        Pages.clickStart(Pages.manager(host));
    }

    private static void check(JDialog d, String label, boolean selected) throws Exception {
        // Finds the checkbox whose text equals the label exactly and sets it, waiting on the event
        // thread until this is done.
        SwingUtilities.invokeAndWait(() -> Pages.find(d, JCheckBox.class, b -> b.getText().equals(label)).setSelected(selected));
    }

    @Test
    void selfSignedCertificateIsAcceptedWhenSwitchedOn() throws Exception {
        // Captured before the page opens so the finally block can restore these values after the
        // switch changes them.
        String algorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        AppletHost host = Pages.open("upload", "Upload.UploadUrl", https.baseUrl() + "upload",
                "Upload.HttpUpload.AcceptSelfSignedCertificates", "true");
        try {
            addAndUpload(host, "https-accept.txt");
            // The request list is copied first, so the stream walks a snapshot and not the live
            // list the server keeps adding to.
            Pages.await("the file reaches the https server", () -> List.copyOf(https.requests).stream()
                    .anyMatch(r -> r.files.stream().anyMatch(u -> u.name.equals("https-accept.txt"))));
            // the trust is JVM-wide, yet a certificate that an unknown authority issued is still refused
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // getDefaultAlgorithm reads the ssl.TrustManagerFactory.algorithm security property,
            // so this factory follows whatever the page set up. Passing a null KeyStore loads the
            // default trust store.
            factory.init((KeyStore) null);
            X509TrustManager trust = (X509TrustManager) factory.getTrustManagers()[0];
            X509Certificate[] chain = issuedByAnUnknownAuthority();
            // The assertion fails if the manager accepts a chain whose root is in no trust store.
            assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain, "RSA"));
        } finally {
            host.close();
            // the trust provider and host name check are JVM-wide: put back what was there
            Security.removeProvider("NaiveTrustProvider");
            Security.setProperty("ssl.TrustManagerFactory.algorithm", algorithm);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    /** A certificate for 127.0.0.1 and the one of the authority that issued it, made by the JDK's keytool. */
    private X509Certificate[] issuedByAnUnknownAuthority() throws Exception {
        String keystore = dir.resolve("ca.p12").toString();
        String request = dir.resolve("leaf.csr").toString();
        String leaf = dir.resolve("leaf.cer").toString();
        // Appended to all four keytool calls, so they all work on one PKCS12 file with one
        // password.
        String[] store = { "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "unknown-ca" };
        // bc:c adds a basic-constraints extension that marks this key as a certificate authority.
        keytool(store, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Unknown CA", "-ext", "bc:c");
        keytool(store, "-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-dname", "CN=127.0.0.1");
        keytool(store, "-certreq", "-alias", "leaf", "-file", request);
        // The leaf's request is signed with the ca alias, so leaf.cer is issued by Unknown CA
        // rather than being self-signed.
        keytool(store, "-gencert", "-alias", "ca", "-infile", request, "-outfile", leaf);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream ks = new FileInputStream(keystore); InputStream cert = new FileInputStream(leaf)) {
            keys.load(ks, "unknown-ca".toCharArray());
            // Leaf first and issuer second, which is the order checkServerTrusted expects in a
            // chain.
            return new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cert),
                    (X509Certificate) keys.getCertificate("ca") };
        }
    }

    private static void keytool(String[] store, String... args) throws Exception {
        // Builds one argument array in order: the command and its options, then the shared store
        // options, for example -certreq -alias leaf -file <csr> -keystore <ca.p12> -storetype
        // PKCS12.
        FtpStandIn.keytool(Stream.concat(Stream.of(args), Stream.of(store)).toArray(String[]::new));
    }

    @Test
    void selfSignedCertificateIsRefusedWhenSwitchedOff() throws Exception {
        // No AcceptSelfSignedCertificates parameter is given here.
        AppletHost host = Pages.open("upload", "Upload.UploadUrl", https.baseUrl() + "upload");
        try {
            Manager m = Pages.manager(host);
            addAndUpload(host, "https-refuse.txt");
            // Answers OK to the prompt matched by certif, so the run can reach its end.
            Pages.answer("certif", "OK");
            Pages.awaitFinished(m);
            // Absence is checked only after the run has finished; checking earlier would pass
            // before the upload had even been tried.
            assertTrue(List.copyOf(https.requests).stream().noneMatch(r -> r.files.stream().anyMatch(u -> u.name.equals("https-refuse.txt"))));
        } finally {
            host.close();
        }
    }

    @Test
    void proxyChosenInTheSettingsIsStoredUsedForTheUploadAndShownOnTheNextStart() throws Exception {
        // Used both in the upload address and as the proxy port.
        String port = String.valueOf(Servers.web.getPort());
        // a host name that does not resolve: only the proxy (the stand-in web server) can carry the request
        AppletHost host = Pages.open("upload", "Upload.UploadUrl", "http://proxied.invalid:" + port + "/upload");
        try {
            Manager m = Pages.manager(host);
            JMenuItem item = Pages.menuItem(m.popupMenu, "settings");
            // The click is queued, not awaited, so the test thread stays free to find and drive
            // the dialog even if showing it blocks the click.
            SwingUtilities.invokeLater(item::doClick);
            JDialog d = Pages.awaitWindow("Settings");
            check(d, "Use the browser's proxy settings", false);
            check(d, "Use a proxy server", true);
            SwingUtilities.invokeAndWait(() -> {
                // The fields are taken by position as host, port and login; if the dialog
                // reordered them, the wrong fields would be filled.
                List<JTextField> fields = Pages.all(d, JTextField.class);
                fields.get(0).setText("127.0.0.1");
                fields.get(1).setText(port);
                fields.get(2).setText("proxyuser");
                Pages.all(d, JPasswordField.class).get(0).setText("proxypw");
            });
            Pages.click(d, "OK");
            Pages.await("the dialog closes", () -> !d.isShowing());
            String text = Pages.read(Pages.SETTINGS);
            // The whole file text is the failure message, so a mismatch prints every stored entry.
            assertTrue(text.contains("<entry key=\"proxy.host\">127.0.0.1</entry>") && text.contains("<entry key=\"proxy.useproxy\">true</entry>")
                    && text.contains("<entry key=\"proxy.usebrowser\">false</entry>") && text.contains("<entry key=\"proxy.login\">proxyuser</entry>"), text);
            assertFalse(text.contains("proxypw"), "without Save password the password stays in the session only");

            addAndUpload(host, "via-proxy.txt");
            WebServer.Request r = Pages.awaitUpload("via-proxy.txt");
            assertEquals("proxied.invalid:" + port, r.header("Host"));
        } finally {
            host.close();
        }
        // A second start with no parameters, so the dialog can only show what the first start
        // stored.
        host = Pages.open("upload");
        try {
            Pages.manager(host).showProxySettings();
            JDialog d = Pages.awaitWindow("Settings");
            // An array, because the event-thread lambda cannot assign local variables.
            String[] shown = new String[2];
            SwingUtilities.invokeAndWait(() -> {
                shown[0] = Pages.all(d, JTextField.class).get(0).getText();
                shown[1] = Pages.all(d, JTextField.class).get(1).getText();
            });
            // Closed before the asserts, so a failing assert does not leave the dialog open.
            Pages.click(d, "Cancel");
            assertEquals("127.0.0.1", shown[0]);
            assertEquals(port, shown[1]);
        } finally {
            host.close();
        }
    }

    @Test
    void languageChosenOnTheMainTabChangesTheTextsAndIsKeptForTheNextStart() throws Exception {
        // A properties XML with a single translated key, the browse button label, which is the
        // only text the test then watches.
        File german = Pages.file(dir, "de.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"Common.TopArea.BrowseButton.Label\">Durchsuchen</entry></properties>\n");
        // The language list is label|file pairs separated by ;, and the German entry is given as a
        // file URI.
        String[] page = {"Common.SettingsWindow.MainTab.Visible", "true",
                "Common.SettingsWindow.MainTab.LanguageList", "English|en.xml;Deutsch|" + german.toURI()};
        AppletHost host = Pages.open("upload", page);
        try {
            Manager m = Pages.manager(host);
            m.showProxySettings();
            JDialog d = Pages.awaitWindow("Settings");
            // The second combo box in the dialog is taken as the language list.
            SwingUtilities.invokeAndWait(() -> Pages.all(d, JComboBox.class).get(1).setSelectedItem("Deutsch"));
            Pages.click(d, "OK");
            Pages.await("the browse button is translated", () -> m.getHeaderPanel().browseButton.getText().trim().equals("Durchsuchen"));
            // What is stored is the URI from the list, not the label Deutsch.
            assertTrue(Pages.read(Pages.SETTINGS).contains("<entry key=\"language\">" + german.toURI() + "</entry>"), Pages.read(Pages.SETTINGS));
        } finally {
            host.close();
        }
        // Reopened with the same parameters so the list still offers the file, and the button must
        // start translated from the stored choice.
        host = Pages.open("upload", page);
        try {
            Manager m = Pages.manager(host);
            Pages.await("the browse button starts translated", () -> m.getHeaderPanel().browseButton.getText().trim().equals("Durchsuchen"));
        } finally {
            host.close();
        }
    }
}
