/*
 * Checks that the applet starts in upload mode and in download mode. Each test waits for the file
 * tree and compares the control panel button's trimmed text with that mode's label parameter. The
 * upload test also stops and restarts the applet, then looks the manager up again by its id.
 */
package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.AppletHost;

@ExtendWith(Pages.KeepSettings.class)
class StartTest {

    @Test
    void startsInUploadModeWithTreeBrowseAndUploadButton() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.await("the tree shows", () -> m.getFileListPanel().getTree().isShowing());
            assertTrue(m.getHeaderPanel().browseButton.isShowing());
            assertTrue(m.getControlPanel().getDownloadButton().isShowing());
            assertEquals(m.getParam("Upload.ProgressArea.DownloadButton.Label"), m.getControlPanel().getDownloadButton().getText().trim());
            assertTrue(m.trialMode, "no serial is accepted: the run is a trial");

            // Stop and start on the same applet object, after which the lookup must return this
            // same manager instance.
            host.applet.stop();
            host.applet.start();
            assertSame(m, Manager.getInstance(m.getId()), "a restarted applet is registered again");
        } finally {
            host.close();
        }
    }

    @Test
    void startsInDownloadMode() throws Exception {
        AppletHost host = Pages.open("download");
        try {
            Manager m = Pages.manager(host);
            Pages.await("the tree shows", () -> m.getFileListPanel().getTree().isShowing());
            // The same button takes the Download label key in this mode.
            assertEquals(m.getParam("Download.ProgressArea.DownloadButton.Label"), m.getControlPanel().getDownloadButton().getText().trim());
        } finally {
            host.close();
        }
    }
}
