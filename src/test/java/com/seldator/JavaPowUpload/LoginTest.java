/*
 * Covers how uploads handle a server or proxy that asks for a login. The cases are NTLM with a
 * domain, Basic with credentials stored and read back by a second host, a wrong password followed
 * by a cancel and a retry, and a proxy that demands Basic proxy authentication. The tests set the
 * web stub's auth requirement after starting the servers and reset it with noAuth in finally, so
 * later tests meet an open server. The login dialog is found by its title prefix and filled by
 * field position.
 */
package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.answer;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.awaitUpload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.AppletHost;
import stubs.Servers;
import stubs.WebServer;

@ExtendWith(Pages.KeepSettings.class)
class LoginTest {

    @TempDir
    Path dir;

    /** A file to upload, named so, added once the list is loaded; then Upload is clicked. */
    private void addAndUpload(AppletHost host, String name) throws Exception {
        // The file's content is "content of " followed by its name.
        Manager m = Pages.manager(host);
        Pages.add(m, Pages.file(dir, name, "content of " + name));
        Pages.clickStart(m);
    }

    /** Answers the login dialog: user, password (and domain if shown), then the button. */
    private static void answerLogin(String user, String password, String button) throws Exception {
        JDialog d = Pages.awaitWindow("Log in to ");
        SwingUtilities.invokeAndWait(() -> {
            // The first text field takes the user and the first password field takes the password.
            // Because JPasswordField extends JTextField, the text field list also includes the
            // password field, which is why the NTLM test sets the password at index 1.
            Pages.all(d, JTextField.class).get(0).setText(user);
            Pages.all(d, JPasswordField.class).get(0).setText(password);
        });
        Pages.click(d, button);
    }

    @Test
    void ntlmLoginWithDomainThroughJcifs() throws Exception {
        Servers.startAll();
        Servers.web.requireNtlmAuth("bob", "pass1");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.SendBrowserCookie", "false");
        try {
            addAndUpload(host, "login-ntlm.txt");
            JDialog d = Pages.awaitWindow("Log in to ");
            SwingUtilities.invokeAndWait(() -> {
                List<JTextField> fields = Pages.all(d, JTextField.class); // login, password, domain
                fields.get(0).setText("bob");
                fields.get(1).setText("pass1");
                fields.get(2).setText("WORKGROUP");
            });
            Pages.click(d, "OK");
            WebServer.Request r = awaitUpload("login-ntlm.txt");
            // The Authorization header must use the NTLM scheme.
            assertTrue(r.header("Authorization").startsWith("NTLM "));
        } finally {
            Servers.web.noAuth();
            host.close();
        }
    }

    @Test
    void savedPasswordIsStoredEncryptedAndReadBackOnTheNextStart() throws Exception {
        Servers.startAll();
        Servers.web.requireBasicAuth("carol", "stored-pw");
        try {
            AppletHost host = Pages.open("upload", "Upload.HttpUpload.Auth.StoreCredentials", "true");
            try {
                addAndUpload(host, "login-store1.txt");
                answerLogin("carol", "stored-pw", "OK");
                awaitUpload("login-store1.txt");
            } finally {
                host.close();
            }
            // The settings file is read only after the host has closed. It must contain the user
            // name but not the plain password.
            String text = Pages.read(Pages.SETTINGS);
            assertTrue(text.contains("carol"), text);
            assertFalse(text.contains("stored-pw"), "the password is not stored in plain text: " + text);

            // The second host gets no login answered; the upload can only succeed if the stored
            // credentials were read back.
            host = Pages.open("upload", "Upload.HttpUpload.Auth.StoreCredentials", "true");
            try {
                addAndUpload(host, "login-store2.txt");
                awaitUpload("login-store2.txt");
            } finally {
                host.close();
            }
        } finally {
            Servers.web.noAuth();
        }
    }

    @Test
    void wrongPasswordFailsAndIsAskedAgainOnTheNextTryCancelSendsNothing() throws Exception {
        Servers.startAll();
        Servers.web.requireBasicAuth("dave", "right");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.SendBrowserCookie", "false");
        try {
            Manager m = Pages.manager(host);
            addAndUpload(host, "login-wrong.txt");
            answerLogin("dave", "wrong", "OK");
            // The 401 message shown after the failed try is acknowledged before waiting for the
            // upload to finish.
            answer("401", "OK");
            awaitFinished(m);
            assertEquals(401, m.getLastStatusCode());

            // The request count is recorded first so that only requests made after the cancel are
            // inspected.
            int before = Servers.web.requests.size();
            Pages.clickStart(m);
            answerLogin("dave", "right", "Cancel");
            answer("401", "OK");
            awaitFinished(m);
            // The list is copied before taking subList, so the check works on a fixed snapshot.
            List<WebServer.Request> after = List.copyOf(Servers.web.requests);
            assertTrue(after.subList(before, after.size()).stream().allMatch(r -> r.files.isEmpty()), "cancel sends no file");

            Pages.clickStart(m);
            answerLogin("dave", "right", "OK");
            assertEquals(200, awaitUpload("login-wrong.txt").status);
        } finally {
            Servers.web.noAuth();
            host.close();
        }
    }

    @Test
    void proxyThatAsksForALoginGetsItFromTheDialog() throws Exception {
        Servers.startAll();
        List<String> passed = Collections.synchronizedList(new ArrayList<>());
        String expected = "Basic " + Base64.getEncoder().encodeToString("erin:proxy-pw".getBytes(StandardCharsets.UTF_8));
        // a proxy that wants Basic proxy authentication and then answers the request itself
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        proxy.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            boolean ok = expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"));
            if (ok) {
                passed.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            } else {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            ex.sendResponseHeaders(ok ? 200 : 407, -1);
            ex.close();
        });
        proxy.start();
        // The proxy settings are written as XML properties to the settings file before the host
        // opens, so the program starts with them.
        Properties stored = new Properties();
        stored.setProperty("proxy.type", "0");
        stored.setProperty("proxy.host", "127.0.0.1");
        stored.setProperty("proxy.port", String.valueOf(proxy.getAddress().getPort()));
        stored.setProperty("proxy.useproxy", "true");
        stored.setProperty("proxy.usebrowser", "false");
        try (OutputStream out = new FileOutputStream(Pages.SETTINGS)) {
            stored.storeToXML(out, null);
        }
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            addAndUpload(host, "login-proxy.txt");
            answerLogin("erin", "proxy-pw", "OK");
            awaitFinished(m);
            // Exactly one request got through: the POST. It carries the absolute upload URL, the
            // form HTTP uses for requests sent through a proxy.
            assertEquals(List.of("POST " + Servers.web.baseUrl() + "upload"), passed);
        } finally {
            host.close();
            proxy.stop(0);
        }
    }
}
