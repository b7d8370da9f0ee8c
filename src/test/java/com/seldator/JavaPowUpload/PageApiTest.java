/*
 * Drives the applet the way page script does and checks what reaches the page and the server.
 * Tests call Manager's public methods directly: addFile, getItem, copy, move and delete, removal,
 * post fields and startUpload. They then inspect the request that Servers.web recorded, found
 * through Pages.awaitUpload. PageWindow.of(host.applet) gives the page side: its cookie, its
 * forms, functions that answer event calls, and calledNames, which lists the events that fired.
 * Parameters such as the event prefix, ignored events, logging and debug switches are set when the
 * page opens or later through setParam. Each host is closed in finally.
 */
package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.PageWindow;
import stubs.WebServer;

/** The page's side: the public JavaScript API of the applet and the events it sends to the page. */
@ExtendWith(Pages.KeepSettings.class)
class PageApiTest {

    @TempDir
    Path dir;

    /**
     * Casts the file list so that the tests can take its size and its elements.
     */
    private static List<?> files(Manager m) {
        return (List<?>) m.getFiles();
    }

    @Test
    void pageScriptWorksTheListAndTheUploadThroughTheApi() throws Exception {
        File a = Pages.file(dir, "d2-api-a.txt", "alpha");
        File b = Pages.file(dir, "d2-api-b.txt", "bravo");
        File c = Pages.file(dir, "d2-api-c.txt", "charlie");
        File d = Pages.file(dir, "d2-api-d.txt", "delta");
        // The page enables adding and removing files from script, and the test uses addFile and
        // the remove calls below.
        AppletHost host = Pages.open("upload", "Upload.AllowAddFilesFromJS", "true", "Upload.AllowRemoveFilesFromJS", "true");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // filling the list: files named by the page, and one picked in the browse dialog
            m.addFile("d2-api-a.txt", a.getPath(), "-1");
            m.addFile("d2-api-b.txt", b.getPath(), "-1");
            m.addFile("d2-api-c.txt", c.getPath(), "-1");
            // browseFiles opens the dialog, Pages.choose picks d, and awaitFiles waits for all
            // four files with no add thread still running.
            m.browseFiles();
            Pages.choose(d);
            Pages.awaitFiles(m, 4);
            ((JSListItem) m.getItem(2)).setChecked(false);
            assertEquals(3, ((List<?>) m.getFiles(true)).size(), "getFiles(true) leaves the unchecked file out");
            // reading it
            JSListItem first = (JSListItem) m.getItem(0);
            assertEquals("d2-api-a.txt", first.getFileName());
            // 5 is the byte length of "alpha".
            assertEquals(5, (long) first.getLength());
            assertEquals(a.getPath(), first.getFileSystemPath());
            assertEquals(first.getId(), ((JSListItem) m.getItemById(first.getId())).getId());
            assertEquals(first.getId(), ((JSListItem) m.getItem(first.getFullPath())).getId());
            // Passing false makes the lookup return the UploadItem itself rather than the
            // JSListItem that the other lookups give.
            assertTrue(m.getItemById(first.getId(), false) instanceof UploadItem);
            assertTrue(m.isFileExist(a.getPath()));
            assertFalse(m.isFileExist(dir.resolve("none.txt").toString()));
            // the files on disk
            JSListItem second = (JSListItem) m.getItem(1);
            File copy = dir.resolve("copies/d2-api-a.txt").toFile();
            // The copy target's folder is created first; copyFile is only asked to write the file.
            copy.getParentFile().mkdirs();
            assertTrue(m.copyFile(first.getId(), copy.getPath()));
            assertEquals("alpha", Files.readString(copy.toPath()));
            File moved = dir.resolve("moved/d2-api-b.txt").toFile();
            assertTrue(m.moveFile(second.getId(), moved.getPath()));
            assertTrue(moved.exists() && !b.exists());
            assertTrue(m.deleteFile(moved.getPath()));
            assertFalse(moved.exists());
            // taking items out: by id, by list path, by index
            m.removeFileById(second.getId());
            m.removeFileByPath(((JSListItem) m.getItem(1)).getFullPath());
            Pages.settle();
            assertEquals(2, files(m).size());
            JSListItem picked = (JSListItem) m.getItem(1);
            assertEquals("d2-api-d.txt", picked.getFileName());
            // d sits at index 1, and removing it by that index leaves only a.
            m.removeFile((int) picked.getIndex());
            assertEquals(1, files(m).size());
            // what goes with the upload: the item's description and field, the page's fields
            first.setDescription("first file");
            first.addPostField("album", "summer");
            m.addPostField("site", "d2");
            m.addPostField("user", "7");
            assertEquals("7", m.getPostField("user"));
            m.startUpload();
            Pages.awaitFinished(m);
            WebServer.Request r = Pages.awaitUpload("d2-api-a.txt");
            assertEquals(1, r.files.size());
            assertEquals("first file", r.field("FileDescription_0"));
            assertEquals("summer", r.field("album_0"));
            assertEquals("d2", r.field("site"));
            assertEquals("7", r.field("user"));
            assertEquals("OK", m.getLastServerResponse());
            ProgressInfo progress = m.getProgressInfo();
            assertEquals(1, progress.getFilesCount());
            // 5 bytes read is the whole of "alpha", the only file sent.
            assertEquals(5, (long) progress.getBytesRead());
            assertEquals(2, ((JSListItem) m.getItemById(first.getId())).getStatus());
            // removePostFields drops the page fields, so the lookup afterwards returns null.
            m.removePostFields();
            assertNull(m.getPostField("user"));
        } finally {
            host.close();
        }
    }

    @Test
    void eventsReachThePageUnderItsPrefixAndThePagesCookieAndFormGoWithTheUpload() throws Exception {
        File f = Pages.file(dir, "d2-events.txt", "events");
        AppletHost host = Pages.open("upload", "Common.JavaScriptEventsPrefix", "Page_", "Upload.HttpUpload.FormName", "details");
        try {
            Manager m = Pages.manager(host);
            PageWindow page = PageWindow.of(host.applet);
            page.cookie = "session=d2";
            // From the assertions: each row is name, value, type and a checked flag. A checked box
            // is sent, an unchecked box is left out, and a null text value is sent empty.
            page.forms.put("details", List.of(new String[] {"title", "Holiday", "text", "false"},
                    new String[] {"public", "yes", "checkbox", "true"}, new String[] {"draft", "yes", "checkbox", "false"},
                    new String[] {"note", null, "text", "false"}));
            List<Object[]> finished = new ArrayList<>();
            // The handler records each call's arguments; the first argument is the finished
            // JSListItem.
            page.functions.put("Page_onFileFinished", args -> finished.add(args));
            Pages.awaitList(m);
            // The start-up events have already reached the page under the prefix by the time the
            // list is loaded.
            assertTrue(page.calledNames().containsAll(List.of("Page_onEventListenerInitialized", "Page_onAppletInit")), page.calledNames().toString());
            Pages.add(m, f);
            Pages.clickStart(m);
            // The upload runs on another thread, so the test waits for the finish event before
            // checking the other events.
            Pages.await("the page hears that the upload finished", () -> page.calledNames().contains("Page_onUploadFinish"));
            assertTrue(page.calledNames().containsAll(List.of("Page_onAddFile", "Page_onUploadStart", "Page_onPrepareRequest",
                    "Page_onBeforeAddToRequest", "Page_onFileStart", "Page_onServerResponse")), page.calledNames().toString());
            assertFalse(page.calledNames().contains("JavaPowUpload_onUploadStart"));
            assertEquals("d2-events.txt", ((JSListItem) finished.get(0)[0]).getFileName());
            WebServer.Request r = Pages.awaitUpload("d2-events.txt");
            // String.valueOf turns a missing header into "null" instead of throwing, so the
            // assertion message still prints the headers.
            assertTrue(String.valueOf(r.header("Cookie")).contains("session=d2"), r.headers.toString());
            assertEquals("Holiday", r.field("title"));
            assertEquals("yes", r.field("public"));
            assertNull(r.field("draft"), "an unchecked box is not sent");
            assertEquals("", r.field("note"), "a field with no value is sent empty");
        } finally {
            host.close();
        }
    }

    @Test
    void anIgnoredEventIsNotCalledAndHandlerAnswersShapeTheRequest() throws Exception {
        File keep = Pages.file(dir, "d2-keep.txt", "keep");
        File drop = Pages.file(dir, "d2-drop.txt", "drop");
        // onFileStart is never called, while the other events, onFileFinished among them, still
        // reach the page.
        AppletHost host = Pages.open("upload", "Common.JavaScriptIgnoreEvents", "onFileStart");
        try {
            Manager m = Pages.manager(host);
            PageWindow page = PageWindow.of(host.applet);
            // The handler answers false only for d2-drop.txt, which keeps that file out of the
            // list.
            page.functions.put("JavaPowUpload_onAddFile", args -> !((JSListItem) args[0]).getFileName().equals("d2-drop.txt"));
            // A field added to the item here arrives in the request as tag_0; the handler returns
            // null.
            page.functions.put("JavaPowUpload_onBeforeAddToRequest", args -> {
                ((JSListItem) args[0]).addPostField("tag", "from-page");
                return null;
            });
            Pages.add(m, keep, drop);
            assertEquals(1, m.getFileListPanel().getItems().size(), "the page refused one file");
            Pages.clickStart(m);
            Pages.await("the upload finished", () -> page.calledNames().contains("JavaPowUpload_onUploadFinish"));
            assertFalse(page.calledNames().contains("JavaPowUpload_onFileStart"));
            assertTrue(page.calledNames().contains("JavaPowUpload_onFileFinished"));
            WebServer.Request r = Pages.awaitUpload("d2-keep.txt");
            assertEquals(1, r.files.size());
            assertEquals("from-page", r.field("tag_0"));
        } finally {
            host.close();
        }
    }

    @Test
    void pageScriptReadsTheDownloadListThroughTheApi() throws Exception {
        // The download page comes with a two-entry list. getFiles puts readme.txt first while
        // getItem(0) gives examples, so the two calls order the list differently.
        AppletHost host = Pages.open("download");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            assertEquals(2, files(m).size());
            JSListItem readme = (JSListItem) files(m).get(0);
            assertEquals("readme.txt", readme.getFileName());
            assertEquals("examples", ((JSListItem) m.getItem(0)).getFileName());
            assertEquals("files/readme.txt", readme.getUrl());
            assertEquals("A text file", readme.getDescription());
            assertEquals(72, (long) readme.getLength());
            assertFalse(readme.getUncompress());
            // Unchecking through the JSListItem shows on the DownloadItem and on a fresh lookup,
            // so both act on the same item.
            DownloadItem item = (DownloadItem) m.getItemById(readme.getId(), false);
            assertEquals("files/readme.txt", item.getUrl());
            readme.setChecked(false);
            assertFalse(item.isChecked());
            assertFalse(((JSListItem) m.getItemById(readme.getId())).isChecked());
        } finally {
            host.close();
        }
    }

    @Test
    void anUnknownParameterReadsAsUnset() throws Exception {
        // A key the applet does not define, given by the page, is still stored and read back.
        AppletHost host = Pages.open("upload", "Page.Own.Key", "given");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // An unknown key yields the NO_VALUE object itself; the typed getters give false, 0
            // and null.
            assertSame(AppUtils.NO_VALUE, m.getParam("Common.NoSuchKey"));
            assertFalse(m.getParamBool("Common.NoSuchKey"));
            assertEquals(0, m.getParamLong("Common.NoSuchKey"));
            assertNull(m.getColorParam("Common.NoSuchKey"));
            assertNull(m.getIconParam("Common.NoSuchKey"));
            assertEquals("given", m.getParam("Page.Own.Key"));
            // setParam also stores a key the applet does not define.
            m.setParam("Common.NoSuchKey", "set by the page");
            assertEquals("set by the page", m.getParam("Common.NoSuchKey"));
        } finally {
            host.close();
        }
    }

    @Test
    void eventLogAndDebugOutputFollowTheirSwitches() throws Exception {
        File f = Pages.file(dir, "d2-log.txt", "log");
        File g = Pages.file(dir, "d2-log2.txt", "log2");
        // Reflection reaches EventLogger's private static logger so that a handler can capture its
        // messages.
        java.lang.reflect.Field field = EventLogger.class.getDeclaredField("logger");
        field.setAccessible(true);
        java.util.logging.Logger eventLog = (java.util.logging.Logger) field.get(null);
        // The list is synchronized because records may be published from the add thread while the
        // test reads it.
        List<String> records = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        eventLog.addHandler(handler);
        PrintStream out = System.out;
        // Logger.enabled is static and the page turns it off, so its value is saved here and
        // restored in finally.
        boolean debug = Logger.enabled;
        AppletHost host = Pages.open("upload", "Common.EventLogging", "true", "Common.DebugOutput", "false");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            assertFalse(Logger.enabled);
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Standard output is captured only around the add and restored straight after, so
            // later assertion output prints normally.
            System.setOut(new PrintStream(printed, true));
            Pages.add(m, f);
            System.setOut(out);
            assertFalse(printed.toString().contains("Received event 6"), printed.toString());
            assertTrue(records.stream().anyMatch(r -> r.startsWith("Event 6 Parameters:")), records.toString());
            records.clear();
            // Turning event logging off through setParam stops new records; the count of 2 shows
            // that the second add did run.
            m.setParam("Common.EventLogging", "false");
            Pages.add(m, g);
            assertEquals(2, m.getFileListPanel().getItems().size());
            assertTrue(records.isEmpty(), records.toString());
        } finally {
            // Every global that was changed is restored even when an assertion fails, so it does
            // not leak into other tests.
            System.setOut(out);
            eventLog.removeHandler(handler);
            host.close();
            Logger.enabled = debug;
        }
    }
}
