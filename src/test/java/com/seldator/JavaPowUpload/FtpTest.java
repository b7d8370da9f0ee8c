package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.add;
import static com.seldator.JavaPowUpload.Pages.answer;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.logText;
import static com.seldator.JavaPowUpload.Pages.read;
import static com.seldator.JavaPowUpload.Pages.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.seldator.JavaPowUpload.dialog.LoginDialog;

import stubs.AppletHost;
import stubs.Servers;

@ExtendWith(Pages.KeepSettings.class)
class FtpTest {

    /** A test-only folder in the FTP user's home; removed after each test. */
    private File remote;
    /** The local folder: files to upload, or the download target. */
    private File local;

    @BeforeEach
    void setUp() throws Exception {
        Servers.startAll();
        remote = new File(System.getProperty("ftp.home", "target/ftp"), "t2-ftp");
        remote.mkdirs();
        local = Files.createTempDirectory("t2-local").toFile();
    }

    @AfterEach
    void tearDown() {
        FileUtils.deleteQuietly(remote);
        FileUtils.deleteQuietly(local);
    }

    @Test
    void uploadsOverFtpWithTheLoginOfThePage() throws Exception {
        File f = Pages.file(local.toPath(), "up.txt", "uploaded over ftp");
        AppletHost host = Pages.open("upload", "Upload.UploadUrl", "ftp://127.0.0.1:" + Servers.ftp.getPort() + "/t2-ftp/",
                "Common.Ftp.UserName", "user", "Common.Ftp.Password", "password");
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            transfer(m);
            assertEquals("uploaded over ftp", read(new File(remote, "up.txt")));
        } finally {
            host.close();
        }
    }

    @Test
    void downloadsOverImplicitFtpsAndShowsTheTranscript() throws Exception {
        Pages.file(remote.toPath(), "down.txt", "fetched over ftps");
        AppletHost host = openDownload("ftps://user:password@127.0.0.1:" + Servers.ftp.getFtpsPort() + "/t2-ftp/down.txt",
                "Common.Ftp.ImplictSSL", "true");
        try {
            Manager m = Pages.manager(host);
            transfer(m);
            assertEquals("fetched over ftps", read(new File(local, "down.txt")));
            String log = logText(m);
            assertTrue(log.contains("USER user") && log.contains("RETR /t2-ftp/down.txt") && log.contains("226"), log);
        } finally {
            host.close();
        }
    }

    @Test
    void resumesPartialFilesInBothDirections() throws Exception {
        File f = Pages.file(local.toPath(), "up.txt", "0123456789");
        Pages.file(remote.toPath(), "up.txt", "0123");
        AppletHost host = Pages.open("upload", "Upload.UploadUrl", "ftp://user:password@127.0.0.1:" + Servers.ftp.getPort() + "/t2-ftp/",
                "Common.ExistanceBehaviour", "resume", "Common.LogArea.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            transfer(m);
            assertEquals("0123456789", read(new File(remote, "up.txt")));
            assertTrue(logText(m).contains("APPE up.txt"), "the rest is appended");
        } finally {
            host.close();
        }
        Pages.file(remote.toPath(), "down.txt", "abcdefghij");
        Pages.file(local.toPath(), "down.txt", "abcd");
        host = openDownload("ftp://user:password@127.0.0.1:" + Servers.ftp.getPort() + "/t2-ftp/down.txt",
                "Common.ExistanceBehaviour", "resume");
        try {
            Manager m = Pages.manager(host);
            transfer(m);
            assertEquals("abcdefghij", read(new File(local, "down.txt")));
            assertTrue(logText(m).contains("REST 4"), "the download restarts at the local length");
        } finally {
            host.close();
        }
    }

    @Test
    void aRejectedLoginAsksTheUser() throws Exception {
        File f = Pages.file(local.toPath(), "up.txt", "after login");
        String[] page = {"Upload.UploadUrl", "ftp://127.0.0.1:" + Servers.ftp.getPort() + "/t2-ftp/",
            "Common.Ftp.UserName", "user", "Common.Ftp.Password", "wrong"};
        AppletHost host = Pages.open("upload", page);
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            Pages.clickStart(m);
            JOptionPane login = Pages.awaitDialog("Authentication is required");
            SwingUtilities.invokeAndWait(() -> {
                Pages.all(login, JTextField.class).get(0).setText("user");
                Pages.all(login, JPasswordField.class).get(0).setText("password");
            });
            Pages.click(login, "OK");
            awaitFinished(m);
            assertEquals("after login", read(new File(remote, "up.txt")));
        } finally {
            host.close();
            new LoginDialog(); // forgets the login entered in the dialog
        }
        FileUtils.deleteQuietly(new File(remote, "up.txt"));
        host = Pages.open("upload", page);
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            Pages.clickStart(m);
            answer("Authentication is required", "Cancel");
            answer("530", "OK");
            awaitFinished(m);
            assertFalse(new File(remote, "up.txt").exists());
            List<JLabel> labels = Pages.all(((UploadListItem) m.getFileListPanel().getItems().get(0)).getPanel(), JLabel.class);
            assertTrue(labels.stream().anyMatch(l -> l.getText().contains("530")), "the row shows the refusal");
        } finally {
            host.close();
            new LoginDialog();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the download page with one file at the URL and the local folder as target. */
    private AppletHost openDownload(String url, String... keyValues) throws Exception {
        String[] page = Arrays.copyOf(new String[] {"Download.DataURL", "", "Common.LogArea.Visible", "true", "File_0", "down.txt",
            "File_0.url", url}, 8 + keyValues.length);
        System.arraycopy(keyValues, 0, page, 8, keyValues.length);
        AppletHost host = Pages.open("download", page);
        Manager m = Pages.manager(host);
        Pages.awaitList(m);
        SwingUtilities.invokeAndWait(() -> m.getHeaderPanel().pathField.setText(local.getPath()));
        return host;
    }
}
