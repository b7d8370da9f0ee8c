/*
 * Exercises download mode: the page reads an XML list of folders and files (name, length, url)
 * from the web server, a target folder is chosen, and the files are fetched into it with the
 * list's folder nesting. Tests cover Range resume, a server ignoring Range, bodies without a
 * length, basic auth, zip uncompression, questions about existing files, errors, and list
 * reloading. Each test serves its files from its own temporary folder under stubs/site through the
 * shared Servers.web. Switches set on that server are reset in finally blocks so later tests see
 * the defaults. Row statuses seen here are 2 complete, 4 error and 5 skipped.
 */
package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.answer;
import static com.seldator.JavaPowUpload.Pages.awaitDialog;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.find;
import static com.seldator.JavaPowUpload.Pages.item;
import static com.seldator.JavaPowUpload.Pages.names;
import static com.seldator.JavaPowUpload.Pages.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.AppletHost;
import stubs.Servers;
import stubs.WebServer;

@ExtendWith(Pages.KeepSettings.class)
class DownloadTest {

    /** A test-only folder of the stand-in web site; removed after each test. */
    private File site;
    /** The folder the files are downloaded into. */
    private File target;

    @BeforeEach
    void setUp() throws Exception {
        // a folder of its own: other test runs may serve the same site folder at the same time
        site = Files.createTempDirectory(new File("stubs/site").toPath(), "t2-").toFile();
        // Kept outside the site folder, so downloads never touch the served files.
        target = Files.createTempDirectory("t2-target").toFile();
        // the choice is static: a retry in an earlier test leaves "resume" pending
        com.seldator.JavaPowUpload.dialog.OverwriteDialog.setPendingChoice(-2);
    }

    @AfterEach
    void tearDown() {
        // deleteQuietly ignores failures, so a locked file cannot fail the teardown.
        FileUtils.deleteQuietly(site);
        FileUtils.deleteQuietly(target);
    }

    @Test
    void downloadsTheListedFilesIntoTheChosenFolder() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("b.bin", "bravo");
        // sub sits inside docs, so the files are expected at docs/a.txt and docs/sub/b.bin under
        // the target.
        serve("list.xml", "<download><folder name=\"docs\">" + file("a.txt", 11, "")
                + "<folder name=\"sub\">" + file("b.bin", 5, "") + "</folder></folder></download>");
        AppletHost host = open("Download.DataURL", list());
        try {
            Manager m = Pages.manager(host);
            FileChooserPanel header = m.getHeaderPanel();
            // invokeLater because the button opens a modal folder chooser; Pages.choose picks the
            // target in it.
            SwingUtilities.invokeLater(() -> header.browseButton.doClick());
            Pages.choose(target);
            Pages.await("the chosen folder is the target", () -> header.pathField.getText().equals(target.getPath()));
            assertEquals(target.getPath(), m.getParam("targetPath"), "the page reads the chosen folder as targetPath");
            m.startDownload();
            // Status 2 marks a complete row, as the check on a.txt below states.
            Pages.await("the last row completes", () -> item(m, "b.bin").getStatus() == 2);
            awaitFinished(m);
            assertEquals("alpha alpha", read(new File(target, "docs/a.txt")));
            assertEquals("bravo", read(new File(target, "docs/sub/b.bin")));
            assertEquals(2, item(m, "a.txt").getStatus(), "the row is complete");
        } finally {
            host.close();
        }
    }

    @Test
    void resumesAPartialFileWithARangeRequest() throws Exception {
        resumeAlpha();
        // The partial file holds the 5 bytes of "alpha" out of 11, so the request asks for bytes 5
        // through 10 (the end is inclusive: 11 - 1), and the server answers 206.
        WebServer.Request get = Servers.web.await(r -> r.path.equals(path("a.txt")) && r.header("Range") != null, 1000);
        assertNotNull(get, "a Range request was sent");
        assertEquals("bytes=5-10", get.header("Range"));
        assertEquals(206, get.status);
    }

    @Test
    void aServerThatIgnoresTheRangeHeaderHasItsWholeFileWrittenAnew() throws Exception {
        // Reset in finally because the server is shared. If the 200 body were appended to the part
        // on disk, the content check would see "alphaalpha alpha" instead.
        Servers.web.ignoreRange = true;
        try {
            resumeAlpha(); // the 200 answer replaces the part on disk
        } finally {
            Servers.web.ignoreRange = false;
        }
    }

    /** Downloads "alpha alpha" over a partial "alpha" on disk, with the existing file resumed. */
    private void resumeAlpha() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("list.xml", "<download>" + file("a.txt", 11, "") + "</download>");
        // The 5-byte partial file that the resume starts from.
        Pages.file(target.toPath(), "a.txt", "alpha");
        AppletHost host = open("Download.DataURL", list(), "Common.ExistanceBehaviour", "resume");
        try {
            download(Pages.manager(host));
            assertEquals("alpha alpha", read(new File(target, "a.txt")));
        } finally {
            host.close();
        }
    }

    @Test
    void aFileSentWithoutALengthIsReadToItsEnd() throws Exception {
        serve("a.txt", "alpha alpha");
        // No length attribute, and chunkedFiles makes the server send no Content-Length, so the
        // size is known only at the body's end.
        serve("list.xml", "<download><file name=\"a.txt\"><url>" + site.getName() + "/a.txt</url></file></download>");
        Servers.web.chunkedFiles = true;
        AppletHost host = open("Download.DataURL", list());
        try {
            download(Pages.manager(host));
            assertEquals("alpha alpha", read(new File(target, "a.txt")));
        } finally {
            Servers.web.chunkedFiles = false;
            host.close();
        }
    }

    @Test
    void sendsTheBasicAuthLoginOfThePage() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("list.xml", "<download>" + file("a.txt", 11, "") + "</download>");
        AppletHost host = open("Download.DataURL", list(), "Download.BasicAuth", "true",
                "Download.BasicAuth.Login", "dl", "Download.BasicAuth.Password", "secret");
        try {
            // Set after open, which has already loaded the list without credentials; only the file
            // request needs the login.
            Servers.web.requireDownloadAuth("dl", "secret");
            download(Pages.manager(host));
            assertEquals("alpha alpha", read(new File(target, "a.txt")));
        } finally {
            Servers.web.noAuth();
            host.close();
        }
    }

    @Test
    void uncompressesAnArchiveGivenInFileParamsAndDeletesIt() throws Exception {
        File zip = new File(site, "pack.zip");
        // Closing the stream writes the archive's directory. File_0 takes the exact zip size as
        // its length, and the flags ask for unpacking and deletion.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner/x.txt"));
            out.write("x-ray".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("y.txt"));
            out.write("yankee".getBytes(StandardCharsets.UTF_8));
        }
        AppletHost host = open("File_0", "pack.zip", "File_0.url", site.getName() + "/pack.zip", "File_0.length", String.valueOf(zip.length()),
                "File_0.uncompress", "true", "File_0.delete", "true");
        try {
            download(Pages.manager(host));
            assertEquals("x-ray", read(new File(target, "inner/x.txt")));
            assertEquals("yankee", read(new File(target, "y.txt")));
            assertFalse(new File(target, "pack.zip").exists(), "the archive is deleted after uncompressing");
        } finally {
            host.close();
        }
    }

    @Test
    void asksWhatToDoWithEachExistingFile() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("b.txt", "bravo");
        serve("c.txt", "charlie");
        serve("list.xml", "<download>" + file("a.txt", 11, "") + file("b.txt", 5, "") + file("c.txt", 7, "") + "</download>");
        Pages.file(target.toPath(), "a.txt", "alpha");
        Pages.file(target.toPath(), "b.txt", "old");
        Pages.file(target.toPath(), "c.txt", "old-old");
        AppletHost host = open("Download.DataURL", list());
        try {
            Manager m = Pages.manager(host);
            // start does not wait for the end, because the questions below must be answered first.
            start(m);
            answer("a.txt already exists", "Resume");
            answer("b.txt already exists", "Skip");
            JOptionPane third = awaitDialog("c.txt already exists");
            // The existing "old-old" is 7 bytes, equal to the listed length 7, so there is nothing
            // left to resume; a.txt, at 5 of 11 bytes, did offer Resume.
            assertNull(find(third, AbstractButton.class, b -> b.getText().equals("Resume")), "a file of the listed length cannot be resumed");
            Pages.click(third, "Overwrite");
            awaitFinished(m);
            assertEquals("alpha alpha", read(new File(target, "a.txt")));
            assertEquals("bytes=5-10", Servers.web.await(r -> r.path.equals(path("a.txt")) && r.header("Range") != null, 1000).header("Range"));
            assertEquals("old", read(new File(target, "b.txt")));
            assertEquals(5, item(m, "b.txt").getStatus(), "the skipped row is marked skipped");
            assertEquals("charlie", read(new File(target, "c.txt")));
        } finally {
            host.close();
        }
    }

    @Test
    void anAnswerForAllOrTheExistanceBehaviourIsNotAskedAgain() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("b.txt", "bravo");
        serve("list.xml", "<download>" + file("a.txt", 11, "") + file("b.txt", 5, "") + "</download>");
        Pages.file(target.toPath(), "a.txt", "old");
        Pages.file(target.toPath(), "b.txt", "old");
        AppletHost host = open("Download.DataURL", list());
        try {
            Manager m = Pages.manager(host);
            start(m);
            // "Overwrite all" also covers b.txt, so no second question appears before the end.
            answer("a.txt already exists", "Overwrite all");
            awaitFinished(m);
            assertEquals("alpha alpha", read(new File(target, "a.txt")));
            assertEquals("bravo", read(new File(target, "b.txt")));
        } finally {
            host.close();
        }
        // The second page answers by parameter: a.txt is reset to "old" and b.txt still exists, so
        // both are skipped.
        Pages.file(target.toPath(), "a.txt", "old");
        // The request count before this page lets the check look only at the requests it made.
        int before = Servers.web.requests.size();
        host = open("Download.DataURL", list(), "Common.ExistanceBehaviour", "skip");
        try {
            download(Pages.manager(host));
            assertEquals("old", read(new File(target, "a.txt")));
            // Server threads append to the list; the subList view is iterated under its lock.
            synchronized (Servers.web.requests) {
                assertTrue(Servers.web.requests.subList(before, Servers.web.requests.size()).stream()
                        .noneMatch(r -> r.path.endsWith(".txt")), "skipped files are not fetched");
            }
        } finally {
            host.close();
        }
    }

    @Test
    void aMissingFileOrAWrongLoginIsReportedAndLeavesNoFile() throws Exception {
        serve("a.txt", "alpha alpha");
        serve("list.xml", "<download>" + file("a.txt", 11, "") + file("gone.txt", 4, "") + "</download>");
        AppletHost host = open("Download.DataURL", list());
        try {
            Manager m = Pages.manager(host);
            // gone.txt is never served, so its request gets the 404, and the error dialog names
            // that code.
            Servers.web.responseStatus = 404; // the answer to paths that are no file of the site
            start(m);
            answer("404", "OK");
            awaitFinished(m);
            assertEquals(4, item(m, "gone.txt").getStatus(), "the row shows the error");
            assertFalse(new File(target, "gone.txt").exists());
            assertEquals("alpha alpha", read(new File(target, "a.txt")), "the other file is still fetched");
        } finally {
            Servers.web.responseStatus = 200;
            host.close();
        }
        // Removed so the wrong-login check below can show that no file is left behind.
        FileUtils.deleteQuietly(new File(target, "a.txt"));
        serve("list.xml", "<download>" + file("a.txt", 11, "") + "</download>");
        host = open("Download.DataURL", list(), "Download.BasicAuth", "true",
                "Download.BasicAuth.Login", "dl", "Download.BasicAuth.Password", "wrong");
        try {
            Manager m = Pages.manager(host);
            Servers.web.requireDownloadAuth("dl", "secret");
            start(m);
            // With the wrong password the server asks again and the page shows a login window;
            // cancelling it leads to the 401 report.
            Pages.click(Pages.awaitWindow("Log in to "), "Cancel"); // the server asks again
            answer("401", "OK");
            awaitFinished(m);
            assertEquals(4, item(m, "a.txt").getStatus());
            assertFalse(new File(target, "a.txt").exists());
        } finally {
            Servers.web.noAuth();
            host.close();
        }
    }

    @Test
    void reloadsTheListPeriodicallyAndOnRequest() throws Exception {
        serve("list.xml", "<download>" + file("a.txt", 11, "") + "</download>");
        AppletHost host = open("Download.DataURL", list(), "Download.ReloadTreeInterval", "1");
        try {
            Manager m = Pages.manager(host);
            // The list is replaced after the first load, so b.txt can only appear through the
            // timer.
            serve("list.xml", "<download>" + file("a.txt", 11, "") + file("b.txt", 5, "") + "</download>");
            Pages.await("the timer reloads the list", () -> names(m).contains("b.txt"));
        } finally {
            host.close();
        }
        serve("list.xml", "<download>" + file("a.txt", 11, "") + "</download>");
        host = open("Download.DataURL", list());
        try {
            Manager m = Pages.manager(host);
            serve("list.xml", "<download>" + file("c.txt", 7, "") + "</download>");
            // The new list replaces the old one: c.txt appears and a.txt disappears.
            m.reloadTree();
            Pages.await("the page's reloadTree reloads the list", () -> names(m).contains("c.txt") && !names(m).contains("a.txt"));
        } finally {
            host.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    private AppletHost open(String... keyValues) throws Exception {
        // Waits for the first list load, so every test starts with the list in place.
        AppletHost host = Pages.open("download", keyValues);
        Pages.awaitList(Pages.manager(host));
        return host;
    }

    /** Puts a file into the test folder of the web site (replaced at once: the list may be read meanwhile). */
    private void serve(String name, String content) throws Exception {
        File tmp = Pages.file(site.toPath(), name + ".tmp", content);
        // The content is first written to name.tmp in the same folder, then moved atomically, so a
        // list read during the swap sees either the old file or the new one.
        Files.move(tmp.toPath(), new File(site, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The address of the test's download list. */
    private String list() {
        // Relative to the server root; it is passed as Download.DataURL.
        return site.getName() + "/list.xml";
    }

    /** The path of a file of the test folder on the server. */
    private String path(String name) {
        return "/" + site.getName() + "/" + name;
    }

    private String file(String name, int length, String attributes) {
        return "<file name=\"" + name + "\" length=\"" + length + "\"" + attributes + "><url>" + site.getName() + "/" + name + "</url></file>";
    }

    /** Types the target folder into the header's path field and presses Download. */
    private void start(Manager m) throws Exception {
        // The field is set on the event thread before Download is pressed, so the files go to the
        // target.
        SwingUtilities.invokeAndWait(() -> m.getHeaderPanel().pathField.setText(target.getPath()));
        Pages.clickStart(m);
    }

    private void download(Manager m) throws Exception {
        // For runs where no question is expected: start, then wait until the download has
        // finished.
        start(m);
        Pages.awaitFinished(m);
    }
}
