package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.add;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.awaitRequest;
import static com.seldator.JavaPowUpload.Pages.awaitUpload;
import static com.seldator.JavaPowUpload.Pages.clickStart;
import static com.seldator.JavaPowUpload.Pages.logText;
import static com.seldator.JavaPowUpload.Pages.read;
import static com.seldator.JavaPowUpload.Pages.requests;
import static com.seldator.JavaPowUpload.Pages.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.PageWindow;
import stubs.Servers;
import stubs.WebServer;

@ExtendWith(Pages.KeepSettings.class)
class HttpUploadTest {

    @TempDir
    Path dir;

    @Test
    void uploadsFilesWithTheirFieldsPostFieldsHeadersAndCookie() throws Exception {
        File f = Pages.file(dir, "t1-fields.txt", "hello fields");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.CustomPostFields", "site=one",
                "Upload.HttpUpload.CustomHeaders", "X-Page=two", "Upload.HttpUpload.SendFileMD5", "true");
        try {
            Manager m = Pages.manager(host);
            PageWindow.of(host.applet).cookie = "session=t1; sid=YWJjZA==";
            add(m, f);
            UploadListItem item = m.getFileListPanel().findItemByName("t1-fields.txt");
            SwingUtilities.invokeAndWait(() -> item.getPanel().getDescriptionField().setText("my note"));
            m.addPostField("js", "three");
            clickStart(m);
            WebServer.Request r = awaitUpload("t1-fields.txt");
            awaitFinished(m);
            assertEquals("File_0", r.files.get(0).field);
            assertEquals("hello fields", read(r.files.get(0).stored));
            assertEquals("t1-fields.txt", r.field("FilePath_0"));
            assertEquals(f.getAbsolutePath(), r.field("RealFilePath_0"));
            assertEquals("12", r.field("FileSize_0"));
            assertEquals("my note", r.field("FileDescription_0"));
            assertEquals(md5("hello fields"), r.field("FileMD5_0"));
            assertEquals("one", r.field("site"));
            assertEquals("three", r.field("js"));
            assertEquals("two", r.header("X-Page"));
            assertEquals(m.getId(), r.header("X-JavaPowUpload-Id"));
            assertEquals("session=t1; sid=YWJjZA==", r.header("Cookie"), "a value with \"=\" is kept whole");
            assertEquals(2, item.getStatus(), "the row is complete");
        } finally {
            host.close();
        }
    }

    @Test
    void serverResponseReachesThePageThenResultAndFinishUrlAndUploadedFileIsDeleted() throws Exception {
        File f = Pages.file(dir, "t1-result.txt", "result");
        AppletHost host = Pages.open("upload", "Common.ResultUrl", "t1-result", "Common.FinishUrl", "t1-wrong.html",
                "Upload.DeleteUploadedFiles", "true");
        try {
            Servers.web.responseBody = "<html><javapowupload><response>Saved</response>"
                    + "<param name=\"Common.FinishUrl\">t1-done.html</param>"
                    + "<function name=\"showAlert\" param1=\"Saved\"/></javapowupload></html>";
            Manager m = Pages.manager(host);
            PageWindow page = PageWindow.of(host.applet);
            add(m, f);
            clickStart(m);
            assertEquals("Saved", Pages.answer("Saved", null), "the alert shows its text, not the function name");
            awaitFinished(m);
            WebServer.Request result = awaitRequest(q -> q.path.equals("/t1-result"));
            assertEquals("POST", result.method);
            assertEquals(f.getPath(), result.field("FilePath_0"));
            assertEquals("2", result.field("FileStatus_0"));
            Object[] response = Pages.call(page, "JavaPowUpload_onServerResponse");
            assertEquals(200, ((Number) response[0]).intValue());
            assertEquals("Saved", response[1]);
            assertEquals("Saved", m.getLastServerResponse());
            assertTrue(host.shownDocuments.contains(Servers.web.baseUrl() + "t1-done.html _self"), host.shownDocuments.toString());
            Pages.await("the uploaded file is deleted", () -> !f.exists());
            assertNull(m.getFileListPanel().findItemByName("t1-result.txt"), "and leaves the list");
        } finally {
            Servers.web.responseBody = "OK";
            host.close();
        }
    }

    @Test
    void autoStartUploadsThePagesFilesAndThenTheFilesAdded() throws Exception {
        File listed = Pages.file(dir, "t1-auto-page.txt", "from the page");
        File added = Pages.file(dir, "t1-auto-added.txt", "added later");
        AppletHost host = Pages.open("upload", "Common.AutoStart", "true", "Upload.AutoStartOnFilesAdd", "true",
                "Upload.ShowAutoAddWarning", "false", "File_0", "t1-auto-page.txt", "File_0.url", listed.getPath(),
                "File_0.length", String.valueOf(listed.length()));
        try {
            Manager m = Pages.manager(host);
            WebServer.Request first = awaitUpload("t1-auto-page.txt");
            assertEquals("from the page", read(first.files.get(0).stored));
            awaitFinished(m);
            add(m, added);
            WebServer.Request second = awaitUpload("t1-auto-added.txt");
            assertEquals(1, second.files.size(), "the uploaded page file is not sent again");
            awaitFinished(m);
        } finally {
            host.close();
        }
    }

    @Test
    void chunkedUploadSendsTheFileInChunksWithTheirChecksums() throws Exception {
        File f = Pages.file(dir, "t1-chunked.txt", "abcdefghijklmnopqrstuvwxy");
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.ChunkedUpload.Enabled", "true",
                "Upload.HttpUpload.ChunkedUpload.ChunkSize", "10", "Upload.HttpUpload.ChunkedUpload.MD5", "true",
                "Upload.HttpUpload.CustomPostFields", "site=one");
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            transfer(m);
            List<WebServer.Request> chunks = requests(q -> "t1-chunked.txt".equals(q.field("fileName")));
            assertEquals(Arrays.asList(null, "0", "10", "20"), chunks.stream().map(q -> q.field("offset")).collect(Collectors.toList()));
            assertEquals("check", chunks.get(0).field("action"));
            assertEquals("upload", chunks.get(1).field("action"));
            assertEquals("25", chunks.get(1).field("totalSize"));
            assertEquals("one", chunks.get(3).field("site"));
            assertEquals(md5("uvwxy"), chunks.get(3).field("ChunkMD5"));
            assertEquals("abcdefghijklmnopqrstuvwxy", read(chunks.get(3).files.get(0).stored));
            assertEquals(2, m.getFileListPanel().findItemByName("t1-chunked.txt").getStatus());
        } finally {
            host.close();
        }
    }

    @Test
    void amazonS3UploadSendsThePolicyFieldsBeforeTheFile() throws Exception {
        File f = Pages.file(dir, "t1-s3.txt", "to the bucket");
        AppletHost host = Pages.open("upload", "Upload.AmazonS3.AccessKeyId", "AKIDT1", "Upload.AmazonS3.Policy", "cG9saWN5",
                "Upload.AmazonS3.Signature", "c2ln", "Upload.AmazonS3.Key", "t1-s3/#FILENAME#", "Upload.AmazonS3.Acl", "public-read",
                "Upload.HttpUpload.CustomPostFields", "site=one");
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            clickStart(m);
            WebServer.Request r = awaitUpload("t1-s3.txt");
            awaitFinished(m);
            assertEquals(201, r.status, "S3 answers with the success_action_status");
            assertEquals("file", r.files.get(0).field);
            assertEquals("t1-s3/t1-s3.txt", r.field("key"));
            assertEquals("t1-s3.txt", r.field("Filename"));
            assertEquals("AKIDT1", r.field("AWSAccessKeyId"));
            assertEquals("cG9saWN5", r.field("policy"));
            assertEquals("c2ln", r.field("signature"));
            assertEquals("public-read", r.field("acl"));
            assertEquals("text/plain", r.field("Content-Type"));
            assertNull(r.field("FileMD5_0"));
            assertNull(r.field("FilePath_0"), "S3 gets no file info fields");
            assertTrue(r.files.get(0).stored.getPath().endsWith("t1-s3" + File.separator + "t1-s3.txt"), "stored at the key");
            assertEquals("to the bucket", read(r.files.get(0).stored));
            assertEquals(2, m.getFileListPanel().findItemByName("t1-s3.txt").getStatus());
        } finally {
            host.close();
        }
    }

    @Test
    void compressesTheFilesIntoOneZipBeforeUpload() throws Exception {
        File a = Pages.file(dir, "t1-zip-a.txt", "alpha");
        File b = Pages.file(dir, "t1-zip-b.txt", "bravo bravo");
        AppletHost host = Pages.open("upload", "Upload.Compress.Enabled", "true", "Upload.Compress.Format", "zip",
                "Upload.Compress.ArchiveFileName", "t1-pack_#COUNTER#");
        try {
            Manager m = Pages.manager(host);
            add(m, a, b);
            clickStart(m);
            WebServer.Request r = awaitRequest(q -> q.files.stream().anyMatch(u -> u.name.startsWith("t1-pack")));
            awaitFinished(m);
            assertEquals(1, r.files.size());
            assertEquals("2", r.field("FilesInArchive_0"));
            Map<String, String> entries = new TreeMap<>();
            try (ZipFile zip = new ZipFile(r.files.get(0).stored)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals("{t1-zip-a.txt=alpha, t1-zip-b.txt=bravo bravo}", entries.toString());
            assertEquals(2, m.getFileListPanel().findItemByName("t1-zip-a.txt").getStatus());
        } finally {
            host.close();
        }
    }

    @Test
    void uploadsAGeneratedThumbnailWithTheImage() throws Exception {
        File image = Pages.image(dir, "t1-photo.png", 400, 200);
        AppletHost host = Pages.open("upload", "Upload.Thumbnails.Upload", "true", "Upload.Thumbnails.Width", "100",
                "Upload.Thumbnails.Height", "100");
        try {
            Manager m = Pages.manager(host);
            add(m, image);
            clickStart(m);
            WebServer.Request r = awaitUpload("t1-photo.png");
            awaitFinished(m);
            assertEquals(2, r.files.size(), r.toString());
            assertEquals(image.length(), r.files.get(0).size, "the original goes first");
            WebServer.Upload thumb = r.files.get(1);
            assertEquals("Thumbnail_0", thumb.field);
            assertEquals("thumb_t1-photo.jpg", thumb.name);
            BufferedImage small = ImageIO.read(thumb.stored);
            assertEquals(100, small.getWidth());
            assertEquals(50, small.getHeight());
            assertEquals("100", r.field("ThumbnailWidth_0"));
            assertEquals("50", r.field("ThumbnailHeight_0"));
            assertEquals(String.valueOf(thumb.size), r.field("ThumbnailFileSize_0"));
        } finally {
            host.close();
        }
    }

    @Test
    void stopButtonStopsTheRunningUpload() throws Exception {
        File f = Pages.file(dir, "t1-stop.bin", 300000);
        AppletHost host = Pages.open("upload");
        CountDownLatch progressing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try {
            Manager m = Pages.manager(host);
            PageWindow page = PageWindow.of(host.applet);
            // the page's progress handler holds the upload until the user has clicked Stop
            page.functions.put("JavaPowUpload_onFileProgress", args -> {
                progressing.countDown();
                await(release);
                return null;
            });
            add(m, f);
            clickStart(m);
            JButton button = m.getControlPanel().getDownloadButton();
            assertEquals(m.getParam("Common.ProgressArea.DownloadButton.StopLabel"), button.getText().trim(), "the start button turns into Stop");
            Pages.await("the upload runs", () -> progressing.getCount() == 0);
            SwingUtilities.invokeAndWait(button::doClick);
            release.countDown();
            awaitFinished(m);
            assertEquals(m.getParam("Upload.ProgressArea.DownloadButton.Label"), button.getText().trim());
            assertEquals(3, m.getFileListPanel().findItemByName("t1-stop.bin").getStatus(), "the row is stopped");
            assertTrue(page.calledNames().contains("JavaPowUpload_onUploadStopped"));
            assertTrue(requests(q -> q.status == 200 && q.files.stream().anyMatch(u -> u.name.equals("t1-stop.bin"))).isEmpty(),
                    "no complete file reached the server");
        } finally {
            release.countDown();
            host.close();
        }
    }

    @Test
    void retriesTheUploadWhenTheConnectionComesBack() throws Exception {
        File f = Pages.file(dir, "t1-retry.txt", "sent again");
        AppletHost host = Pages.open("upload", "Common.RetryWhenConnectionLost", "true",
                "Common.RetryWhenConnectionLost.CheckInterval", "1", "Common.ShowErrorMessages", "false");
        int port = Servers.web.getPort();
        try {
            Manager m = Pages.manager(host);
            add(m, f);
            Servers.web.stop();
            clickStart(m);
            Pages.await("the connection check is shown", () -> showsLabel(m, "Connection lost. Check"));
            restartWebServer(port);
            WebServer.Request r = awaitUpload("t1-retry.txt");
            awaitFinished(m);
            assertEquals("sent again", read(r.files.get(0).stored));
            assertEquals(2, m.getFileListPanel().findItemByName("t1-retry.txt").getStatus());
        } finally {
            restartWebServer(port);
            host.close();
        }
    }

    @Test
    void showsTheProgressOfRowTotalStatusAndLogWithinTheBandwidthLimit() throws Exception {
        File f = Pages.file(dir, "t1-progress.bin", 120000);
        AppletHost host = Pages.open("upload", "Common.LogArea.Visible", "true", "Common.BandwidthLimit", "20000",
                "Common.ItemProgressEventTimeout", "0");
        try {
            Manager m = Pages.manager(host);
            Servers.web.responseBody = "Stored.";
            PageWindow page = PageWindow.of(host.applet);
            String[] logWhileSending = new String[1];
            // the page's progress handler takes 5 ms for each 4 KB block: some 700 KB/s without the limit
            page.functions.put("JavaPowUpload_onFileProgress", args -> {
                logWhileSending[0] = logText(m);
                sleep(5);
                return null;
            });
            add(m, f);
            UploadListItem item = m.getFileListPanel().findItemByName("t1-progress.bin");
            long start = System.currentTimeMillis();
            clickStart(m);
            awaitUpload("t1-progress.bin");
            awaitFinished(m);
            assertTrue(System.currentTimeMillis() - start > 800, "the limit holds the upload back");
            assertEquals(100, item.getPanel().getProgressBar().getValue(), "the row's bar is full");
            assertEquals(100, m.getTotalProgress().getValue(), "the total bar is full");
            assertTrue(host.statusTexts.stream().anyMatch(t -> t != null && t.startsWith("Uploading 1/1: t1-progress.bin - ")), host.statusTexts.toString());
            assertTrue(logWhileSending[0].contains("Starting t1-progress.bin"), logWhileSending[0]);
            assertEquals("Stored.", logText(m).trim(), "the log area shows the server's response");
        } finally {
            Servers.web.responseBody = "OK";
            host.close();
        }
    }

    // helpers

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether a label of the applet shows a text that starts so (the status label of the progress area). */
    private static boolean showsLabel(Manager m, String start) {
        return Pages.find(m.getContentPane(), JLabel.class, l -> l.isShowing() && l.getText() != null && l.getText().startsWith(start)) != null;
    }

    /** Starts the stand-in web server again on its port, if it is stopped. */
    private static void restartWebServer(int port) throws Exception {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return;
        } catch (IOException stopped) {
            Servers.web = WebServer.start(port, new File(System.getProperty("site.dir", "stubs/site")),
                    new File(System.getProperty("upload.dir", "target/uploads")));
        }
    }
}
