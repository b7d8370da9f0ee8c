/*
 * Drives the upload applet through a host window to check its display modes: window mode in its
 * own captioned frame with a checkbox that hides and shows the file list, window mode that starts
 * with the list hidden, hidden mode that still takes a dropped file, a trial run's brand link and
 * trial notice, and the free edition's link and its ignoring of the page methods. Each test opens
 * a page with name/value parameters, gets the Manager, waits for it and closes everything in a
 * finally block.
 */
package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.Servers;

@ExtendWith(Pages.KeepSettings.class)
class WindowModeTest {

    @TempDir
    Path dir;

    /**
     * Page that both the brand link and the trial notice link are expected to open with the
     * "_blank" target; the free edition expects "?freemode=true" appended.
     */
    private static final String PRODUCT = "http://www.vendor.example/multiple-file-upload-applet/java-uploader.aspx";

    /**
     * host.close stops and destroys the applet and disposes the host frame, but in window mode the
     * Manager shows its own frame, so that frame is disposed here as well, on the event thread.
     * The Manager is looked up before the host closes.
     */
    private static void close(AppletHost host) throws Exception {
        Manager m = Pages.manager(host);
        host.close();
        SwingUtilities.invokeAndWait(() -> m.getFrame().dispose());
    }

    /** The brand link shown in the applet area. */
    private static LinkLabel brand(AppletHost host) {
        // Takes a LinkLabel from the host window that passes isShowing, which is the brand link
        // the applet area shows.
        return Pages.find(host.frame, LinkLabel.class, Component::isShowing);
    }

    private static void click(LinkLabel link) throws Exception {
        // A single left-button MOUSE_CLICKED at (2,2), dispatched on the event thread so the
        // label's listeners have run when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void windowModeShowsTheAppletInItsOwnWindowAndTheListSwitchHidesAndShowsTheList() throws Exception {
        AppletHost host = Pages.open("upload", "Common.WindowMode", "true", "Common.WindowMode.Caption", "Uploads");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            assertTrue(m.getFrame().isShowing());
            assertEquals("Uploads", m.getFrame().getTitle());
            // The list panel's top window is the Manager's frame, so in window mode the list lives
            // there and not in the host window.
            assertEquals(m.getFrame(), SwingUtilities.getWindowAncestor(m.getFileListPanel()));
            JCheckBox showList = m.getControlPanel().getShowHideCheckBox();
            assertTrue(showList.isShowing());
            // Each doClick toggles the checkbox; the list's visibility is polled afterwards rather
            // than checked at once.
            SwingUtilities.invokeAndWait(showList::doClick);
            Pages.await("the list is hidden", () -> !m.getFileListPanel().isShowing());
            SwingUtilities.invokeAndWait(showList::doClick);
            Pages.await("the list shows again", () -> m.getFileListPanel().isShowing());
        } finally {
            close(host);
        }
    }

    @Test
    void windowModeCanStartWithTheListHidden() throws Exception {
        AppletHost host = Pages.open("upload", "Common.WindowMode", "true", "Common.WindowMode.DefaultShowList", "false");
        try {
            Manager m = Pages.manager(host);
            Pages.await("the window shows", () -> m.getFrame().isShowing());
            Pages.settle();
            // The hidden state is asserted after Pages.settle instead of awaited, since waiting
            // for isShowing to be false would pass at once.
            assertFalse(m.getFileListPanel().isShowing());
            SwingUtilities.invokeAndWait(m.getControlPanel().getShowHideCheckBox()::doClick);
            Pages.await("the list shows", () -> m.getFileListPanel().isShowing());
        } finally {
            close(host);
        }
    }

    @Test
    void hiddenModeShowsNothingButTakesDroppedFiles() throws Exception {
        File dropped = Pages.file(dir, "dropped.txt", 3);
        AppletHost host = Pages.open("upload", "Common.RunHidden", "true");
        try {
            Manager m = Pages.manager(host);
            // Waits for the tree and for "Loaddata" to stop running, so the drop lands on a loaded
            // list.
            Pages.await("the list is loaded", () -> m.getFileListPanel().getTree() != null && !Pages.running("Loaddata"));
            assertFalse(m.getHeaderPanel().isShowing());
            assertFalse(m.getFileListPanel().isShowing());
            assertFalse(m.getControlPanel().isShowing());
            // The drop goes to the content pane at (10,10) even though no panel is showing.
            Pages.drop(m.getContentPane(), new Point(10, 10), Pages.fileList(dropped));
            Pages.awaitFiles(m, 1);
            assertEquals(dropped.getPath(), ((UploadItem) m.getFileListPanel().getItems().get(0)).getFileSystemPath());
        } finally {
            close(host);
        }
    }

    @Test
    void trialRunShowsTheProductLinkAndTheTrialNotice() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // No Common.FreeMode parameter is given, so the applet runs in trial mode.
            assertTrue(m.trialMode);
            LinkLabel link = brand(host);
            assertTrue(link.getText().startsWith("JavaPowUpload "), link.getText());
            click(link);
            // Each shownDocuments entry is the URL and the target joined by a space.
            assertTrue(host.shownDocuments.contains(PRODUCT + " _blank"), host.shownDocuments.toString());
            // the notice an upload may show in a trial run
            Thread upload = new Thread(m::showTrialDialog);
            upload.start();
            // The dialog's message is an array: the notice text first, then a LinkLabel to the
            // product page.
            Object[] message = (Object[]) Pages.awaitDialog("trial").getMessage();
            assertEquals("JavaPowUpload trial.", message[0]);
            LinkLabel noticeLink = (LinkLabel) message[1];
            click(noticeLink);
            // Two opens are expected: one from the brand link, one from the notice link.
            assertEquals(2, host.shownDocuments.stream().filter(d -> d.equals(PRODUCT + " _blank")).count());
            Pages.answer("trial", null);
            upload.join();
        } finally {
            close(host);
        }
    }

    @Test
    void freeEditionShowsItsLinkAndIgnoresThePageMethods() throws Exception {
        File listed = Pages.file(dir, "free.txt", 3);
        AppletHost host = Pages.open("upload", "Common.FreeMode", "true");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            assertFalse(m.trialMode);
            LinkLabel link = brand(host);
            assertTrue(link.getText().endsWith(" Free Edition"), link.getText());
            click(link);
            assertTrue(host.shownDocuments.contains(PRODUCT + "?freemode=true _blank"), host.shownDocuments.toString());
            // In the free edition the page-callable methods addPostField and clickDownload are
            // expected to do nothing: no "from" field, no request carrying free.txt, and the
            // item's status still 0.
            Pages.add(m, listed);
            m.addPostField("from", "page");
            m.clickDownload();
            // An absence cannot be awaited, so a fixed pause gives an upload time to start before
            // checking nothing happened.
            Thread.sleep(1000);
            assertEquals(null, m.getPostField("from"));
            assertTrue(Servers.web.requests.stream().noneMatch(r -> r.files.stream().anyMatch(u -> u.name.equals("free.txt"))),
                    "nothing was sent");
            assertEquals(0, ((UploadListItem) m.getFileListPanel().getItems().get(0)).getStatus());
        } finally {
            close(host);
        }
    }
}
