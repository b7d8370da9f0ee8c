package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.add;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.awaitRequest;
import static com.seldator.JavaPowUpload.Pages.clickStart;
import static com.seldator.JavaPowUpload.Pages.requests;
import static com.seldator.JavaPowUpload.Pages.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.PageWindow;
import stubs.Servers;
import stubs.WebServer;

/** The rules and error paths of the HTTP upload: error answers, retries, request limits, resuming, tar archives. */
@ExtendWith(Pages.KeepSettings.class)
class HttpUploadRulesTest {

    @TempDir
    Path dir;

    /** The error text a row shows, or null. */
    private static String rowError(UploadListItem item) throws Exception {
        JLabel label = Pages.find(item.getPanel(), JLabel.class, l -> l.getText() != null && l.getText().startsWith("Error: "));
        return label == null ? null : label.getText();
    }

    @Test
    void errorStatusMarksTheRowTellsTheUserAndKeepsTheFinishPageClosed() throws Exception {
        File f = Pages.file(dir, "t1-error.txt", "refused");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.SendBrowserCookie", "false",
                "Common.FinishUrl", "t1-finish.html", "Common.FinishUrl.LoadOnlyWithoutErrors", "true");
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            Servers.web.failNext(1, 500);
            clickStart(m);
            Pages.answer("HTTP error: 500", "OK");
            awaitFinished(m);
            UploadListItem item = m.getFileListPanel().findItemByName("t1-error.txt");
            assertEquals(4, item.getStatus());
            assertEquals("Error: HTTP 500-Internal Server Error", rowError(item));
            assertEquals(500, ((Number) Pages.call(PageWindow.of(host.applet), "JavaPowUpload_onServerResponse")[0]).intValue());
            assertEquals(500, m.getLastStatusCode());
            assertTrue(host.shownDocuments.isEmpty(), "no finish page after an error");
        } finally {
            Servers.web.failNext(0, 500);
            host.close();
        }
    }

    @Test
    void listedHttpErrorIsRetriedAndOtherErrorsFromTheServersAnswerAreShown() throws Exception {
        File retried = Pages.file(dir, "t1-503.txt", "later");
        File refused = Pages.file(dir, "t1-quota.txt", "too much");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.SendBrowserCookie", "false", "Common.RetryOnHttpErrors", "502,503",
                "Common.RetryWhenConnectionLost.CheckInterval", "1");
        try {
            Manager m = Pages.manager(host);
            add(m, retried);
            Servers.web.failNext(1, 503);
            clickStart(m);
            WebServer.Request r = awaitRequest(q -> q.status == 200 && q.files.stream().anyMatch(u -> u.name.equals("t1-503.txt")));
            awaitFinished(m);
            assertEquals("later", Pages.read(r.files.get(0).stored));
            assertEquals(2, m.getFileListPanel().findItemByName("t1-503.txt").getStatus());

            Servers.web.responseBody = "<javapowupload><error message=\"Quota exceeded\"/></javapowupload>";
            add(m, refused);
            clickStart(m);
            Pages.answer("Quota exceeded", "OK");
            awaitFinished(m);
            UploadListItem item = m.getFileListPanel().findItemByName("t1-quota.txt");
            assertEquals(4, item.getStatus());
        } finally {
            Servers.web.failNext(0, 500);
            Servers.web.responseBody = "OK";
            host.close();
        }
    }

    @Test
    void requestsHoldAsManyFilesAsTheLimitsAllow() throws Exception {
        File a = Pages.file(dir, "t1-limit-a.txt", "aaaa");
        File b = Pages.file(dir, "t1-limit-b.txt", "bbbb");
        File big = Pages.file(dir, "t1-limit-big.txt", "0123456789");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.MaxFilesCountPerRequest", "1",
                "Upload.HttpUpload.MaxFilesSizePerRequest", "10", "Common.ShowErrorMessages", "false");
        try {
            Manager m = Pages.manager(host);
            add(m, a, b, big);
            transfer(m);
            List<WebServer.Request> sent = requests(q -> q.files.stream().anyMatch(u -> u.name.startsWith("t1-limit-")));
            assertEquals("[[t1-limit-a.txt], [t1-limit-b.txt]]", sent.stream()
                    .map(q -> q.files.stream().map(u -> u.name).collect(Collectors.toList())).collect(Collectors.toList()).toString());
            UploadListItem tooBig = m.getFileListPanel().findItemByName("t1-limit-big.txt");
            assertEquals(4, tooBig.getStatus());
            assertEquals("Error: " + m.getParam("ErrorMessage.FileSizeMoreThanAllowedRequestSize"), rowError(tooBig));
        } finally {
            host.close();
        }
    }

    @Test
    void stoppedChunkedUploadResumesWhereTheServerStopped() throws Exception {
        File f = Pages.file(dir, "t1-resume.txt", "abcdefghijklmnopqrstuvwxy");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.ChunkedUpload.Enabled", "true",
                "Upload.HttpUpload.ChunkedUpload.ChunkSize", "10");
        try {
            Manager m = Pages.manager(host);
            PageWindow page = PageWindow.of(host.applet);
            // the page cancels the upload while the first chunk is sent
            page.functions.put("JavaPowUpload_onFileProgress", args -> {
                m.cancelUpload();
                return null;
            });
            add(m, f);
            transfer(m);
            UploadListItem item = m.getFileListPanel().findItemByName("t1-resume.txt");
            assertEquals(3, item.getStatus(), "the row is stopped");
            assertEquals("[null, 0]", offsets().toString(), "one chunk was sent");

            page.functions.remove("JavaPowUpload_onFileProgress");
            transfer(m);
            assertEquals("[null, 0, null, 10, 20]", offsets().toString(), "the second run goes on at the server's size");
            WebServer.Request last = requests(q -> "t1-resume.txt".equals(q.field("fileName"))).get(4);
            assertEquals("abcdefghijklmnopqrstuvwxy", Pages.read(last.files.get(0).stored));
            assertEquals(2, item.getStatus());
        } finally {
            host.close();
        }
    }

    @Test
    void compressedTarIsUploadedAsOneGzipFile() throws Exception {
        File a = Pages.file(dir, "t1-tar-a.txt", "alpha");
        File b = Pages.file(dir, "t1-tar-b.txt", "bravo bravo");
        AppletHost host = Pages.open("upload", "Upload.Compress.Enabled", "true", "Upload.Compress.Format", "tar-gzip",
                "Upload.Compress.ArchiveFileName", "t1-tar_#COUNTER#");
        try {
            Manager m = Pages.manager(host);
            add(m, a, b);
            clickStart(m);
            WebServer.Request r = awaitRequest(q -> q.files.stream().anyMatch(u -> u.name.startsWith("t1-tar_")));
            awaitFinished(m);
            assertEquals("t1-tar_0.tar.gz", r.files.get(0).name);
            List<String> entries = new ArrayList<>();
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(r.files.get(0).stored)))) {
                for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                    entries.add(e.getName() + "=" + new String(tar.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals("[t1-tar-a.txt=alpha, t1-tar-b.txt=bravo bravo]", entries.toString());
            assertEquals(2, m.getFileListPanel().findItemByName("t1-tar-b.txt").getStatus());
        } finally {
            host.close();
        }
    }

    private static List<String> offsets() {
        return requests(q -> "t1-resume.txt".equals(q.field("fileName"))).stream().map(q -> q.field("offset")).collect(Collectors.toList());
    }
}
