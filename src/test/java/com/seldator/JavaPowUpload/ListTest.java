/*
 * Exercises the file list of a hosted applet by sending real Swing events and then checking both
 * what is painted and the model behind it. Each test opens an AppletHost with setting name/value
 * pairs and takes its Manager. It adds files built in the temp directory, acts through mouse and
 * key events dispatched on the event thread, and closes the host in a finally block. The helpers
 * at the end turn a tree node into screen coordinates through rowBounds; clickRowCheckbox and
 * popupOn build their clicks on those coordinates. Shared server state changed by a test, such as
 * failNext, is put back in the same finally block.
 */
package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.add;
import static com.seldator.JavaPowUpload.Pages.awaitFinished;
import static com.seldator.JavaPowUpload.Pages.awaitUpload;
import static com.seldator.JavaPowUpload.Pages.clickMenu;
import static com.seldator.JavaPowUpload.Pages.expand;
import static com.seldator.JavaPowUpload.Pages.file;
import static com.seldator.JavaPowUpload.Pages.folder;
import static com.seldator.JavaPowUpload.Pages.item;
import static com.seldator.JavaPowUpload.Pages.menuItem;
import static com.seldator.JavaPowUpload.Pages.names;
import static com.seldator.JavaPowUpload.Pages.node;
import static com.seldator.JavaPowUpload.Pages.select;
import static com.seldator.JavaPowUpload.Pages.texts;
import static com.seldator.JavaPowUpload.Pages.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.Servers;
import stubs.WebServer;

/** The upload list: rows, checking, removing, renaming, descriptions and opening files. */
@ExtendWith(Pages.KeepSettings.class)
class ListTest {

    /**
     * JUnit gives each test its own fresh directory. Every file and folder the tests add lives
     * here, and the rename and download tests check the disk under it.
     */
    @TempDir
    Path dir;

    // ------------------------------------------------------------------ jobs

    @Test
    void rowsShowIconNameSizeTotalsProgressAndError() throws Exception {
        // One file per request is configured so that failing a single request fails exactly one
        // file, which the status checks below rely on.
        AppletHost host = Pages.open("upload", "Upload.HttpUpload.MaxFilesCountPerRequest", "1", "Common.ShowErrorMessages", "false");
        try {
            Manager m = Pages.manager(host);
            stubs.PageWindow.of(host.applet).cookie = "v2=rows";
            // Sizes are chosen so the totals can be traced: sub holds 200 + 300 = 500 B, and the
            // root holds 100 + 500 = 600 B across 3 files.
            add(m, file(dir, "a.txt", 100), folder(dir, "sub", "b.txt", 200, "c.txt", 300));
            assertEquals("a.txt (100 B)", rowText(node(m, "a.txt")));
            assertEquals("sub (2 files, 500 B)", rowText(node(m, "sub")));
            assertEquals("Files to upload (3 files, 600 B)", rowText(m.getFileListPanel().getRootNode()));
            assertNotNull(rowLabel(node(m, "a.txt")).getIcon(), "a file row has an icon");
            assertNotNull(rowLabel(node(m, "sub")).getIcon(), "a folder row has an icon");
            assertFalse(item(m, "a.txt").getPanel().getProgressBar().isVisible(), "no progress before the upload");

            // The stub answers the next single request with 500; the finally block sets the count
            // back to 0 so later tests see a working server.
            Servers.web.failNext(1, 500);
            transfer(m);
            List<UploadListItem> files = m.getFileListPanel().getItems();
            // The item with status 4 is taken as the failed one. orElse(null) lets the assertion
            // below print the whole list when no such item exists.
            UploadListItem failed = files.stream().filter(u -> u.getStatus() == 4).findFirst().orElse(null);
            assertNotNull(failed, "one upload failed: " + files);
            assertTrue(texts(failed.getPanel()).stream().anyMatch(t -> t.startsWith("Error: ")), texts(failed.getPanel()).toString());
            // Every other item must end with status 2 and a bar whose value equals its maximum.
            for (UploadListItem u : files) {
                if (u != failed) {
                    assertEquals(2, u.getStatus(), u.getFilename());
                    JProgressBar bar = u.getPanel().getProgressBar();
                    assertTrue(bar.isVisible() && bar.getValue() == bar.getMaximum(), u.getFilename() + " shows a full bar");
                }
            }
        } finally {
            Servers.web.failNext(0, 500);
            host.close();
        }
    }

    @Test
    void checkAndUncheckFromTheMenuAndTheRowCheckbox() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10), folder(dir, "sub", "b.txt", 20, "c.txt", 30));
            // The folder is expanded so that b.txt and c.txt get rows of their own for the clicks
            // below.
            expand(m, node(m, "sub"));

            // This is a right-click on the still-checked folder: "check" is disabled there, and
            // unchecking it clears both of its children while leaving a.txt checked.
            JMenuItem uncheck = popupOn(m, node(m, "sub"), "uncheck");
            assertFalse(menuItem(m.popupMenu, "check").isEnabled(), "a checked row cannot be checked again");
            clickMenu(m, uncheck);
            assertChecked(m, false, "sub", "b.txt", "c.txt");
            assertChecked(m, true, "a.txt");

            // Checking one child of an unchecked folder leaves the folder unchecked. The folder
            // only becomes checked again once c.txt is checked as well.
            clickRowCheckbox(m, node(m, "b.txt"));
            assertChecked(m, true, "b.txt");
            assertChecked(m, false, "sub", "c.txt");
            clickRowCheckbox(m, node(m, "c.txt"));
            assertChecked(m, true, "sub", "b.txt", "c.txt");

            clickMenu(m, popupOn(m, node(m, "a.txt"), "uncheck"));
            assertChecked(m, false, "a.txt");
            clickMenu(m, popupOn(m, node(m, "a.txt"), "check"));
            assertChecked(m, true, "a.txt");
            // With all files checked again, the total is 10 + 20 + 30 = 60.
            assertEquals(60, m.progressInfo.getTotalSize(), "the total follows the checked files");
        } finally {
            host.close();
        }
    }

    @Test
    void uploadSelectedFromTheMenuSendsOnlyTheSelection() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "v2-sel-a.txt", 10), file(dir, "v2-sel-b.txt", 20));
            // The request count is recorded first so that only requests made by this upload are
            // inspected below.
            int before = Servers.web.requests.size();
            clickMenu(m, popupOn(m, node(m, "v2-sel-b.txt"), "startSelected"));
            awaitFinished(m);
            List<String> sent = new ArrayList<>();
            // The lock is held while iterating a subList view of the stub's shared request list.
            synchronized (Servers.web.requests) {
                for (WebServer.Request r : Servers.web.requests.subList(before, Servers.web.requests.size()))
                    r.files.forEach(u -> sent.add(u.name));
            }
            assertEquals(List.of("v2-sel-b.txt"), sent);
            assertEquals(0, item(m, "v2-sel-a.txt").getStatus(), "the other file waits");
        } finally {
            host.close();
        }
    }

    @Test
    void removeWithMenuButtonsAndDeleteKeyLeavesTheFilesOnDisk() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            File a = file(dir, "a.txt", 10);
            add(m, a, file(dir, "d.txt", 10), folder(dir, "sub", "b.txt", 20, "c.txt", 30));
            expand(m, node(m, "sub"));
            JTree tree = m.getFileListPanel().getTree();

            // The Remove button starts disabled and is enabled by selecting a row.
            assertFalse(m.getHeaderPanel().getRemoveButton().isEnabled(), "nothing selected yet");
            select(m, node(m, "a.txt"));
            assertTrue(m.getHeaderPanel().getRemoveButton().isEnabled());
            // doClick runs on the event thread, and invokeAndWait returns only after the removal
            // handler has finished.
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) m.getHeaderPanel().getRemoveButton()).doClick());
            assertNull(node(m, "a.txt"));
            // Removing a row only drops the list entry; the file stays on disk.
            assertTrue(a.exists(), "only the list entry goes");

            select(m, node(m, "b.txt"));
            // A KEY_PRESSED event for VK_DELETE is sent straight to the tree, as a keyboard would
            // send it.
            SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
            assertNull(node(m, "b.txt"));
            // After b.txt is gone, the folder's label counts only c.txt: 1 file and 30 B.
            assertEquals("sub (1 files, 30 B)", rowText(node(m, "sub")));

            // Removing the folder row also removes its child rows.
            clickMenu(m, popupOn(m, node(m, "sub"), "remove"));
            assertNull(node(m, "sub"));
            assertNull(node(m, "c.txt"));
            assertEquals(names(m), List.of("d.txt"));

            // Clear empties the list, and the root label drops to zero files and 0 B.
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) m.getHeaderPanel().getClearButton()).doClick());
            assertEquals(List.of(), names(m));
            assertEquals("Files to upload (0 files, 0 B)", rowText(m.getFileListPanel().getRootNode()));
        } finally {
            host.close();
        }
    }

    @Test
    void pageRemovesFilesByIndexIdPathSelectionAndClearsTheList() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10), file(dir, "b.txt", 10), file(dir, "c.txt", 10), file(dir, "d.txt", 10),
                    folder(dir, "sub", "e.txt", 10, "f.txt", 10));
            UploadListItem a = item(m, "a.txt");
            // The page-facing removal methods are used in turn: by queue position, by id, by a
            // path relative to the list root written with a backslash, and by the current
            // selection. Pages.settle runs between them before the next lookup.
            m.removeFile(a.getQueuePosition());
            Pages.settle();
            m.removeFileById(item(m, "b.txt").getId());
            Pages.settle();
            m.removeFileByPath("sub\\e.txt");
            Pages.settle();
            select(m, node(m, "c.txt"));
            m.removeSelectedFiles();
            Pages.settle();
            // The expected order lists the folder's remaining file ahead of the top-level d.txt.
            assertEquals(List.of("f.txt", "d.txt"), names(m));
            m.clearTree();
            Pages.settle();
            assertEquals(List.of(), names(m));
        } finally {
            host.close();
        }
    }

    @Test
    void renameFromTheMenuRenamesTheFileAndItsRow() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            File a = file(dir, "a.txt", 10);
            add(m, a, folder(dir, "sub", "b.txt", 20));
            // Rename is disabled on a folder. The popup stays open after popupOn, so it is hidden
            // by hand.
            assertFalse(popupOn(m, node(m, "sub"), "rename").isEnabled(), "a folder cannot be renamed");
            hidePopup(m);

            // clickLater is used because the rename dialog is modal; invokeAndWait here would
            // block until the dialog closed.
            clickLater(m, popupOn(m, node(m, "a.txt"), "rename"));
            JOptionPane d = Pages.awaitDialog("");
            JTextField name = Pages.find(d, JTextField.class, f -> true);
            assertEquals("a.txt", name.getText());
            SwingUtilities.invokeAndWait(() -> name.setText("renamed.txt"));
            // The button is found by the text configured for the rename dialog, not by a fixed
            // label.
            Pages.click(d, m.getParam("Common.RenameDialog.Ok"));
            Pages.await("the row is renamed", () -> node(m, "renamed.txt") != null);
            // Confirming a rename moves the file on disk and updates the path held by the item.
            assertFalse(a.exists());
            assertTrue(dir.resolve("renamed.txt").toFile().exists());
            assertEquals(dir.resolve("renamed.txt").toFile().getPath(), item(m, "renamed.txt").getUrl2());
            assertEquals("renamed.txt (10 B)", rowText(node(m, "renamed.txt")));

            // The second round types a new name but cancels, so neither the disk nor the row may
            // change.
            clickLater(m, popupOn(m, node(m, "renamed.txt"), "rename"));
            JOptionPane d2 = Pages.awaitDialog("");
            SwingUtilities.invokeAndWait(() -> Pages.find(d2, JTextField.class, f -> true).setText("other.txt"));
            Pages.click(d2, m.getParam("Common.RenameDialog.Cancel"));
            Pages.settle();
            assertTrue(dir.resolve("renamed.txt").toFile().exists(), "cancel keeps the name");
            assertNotNull(node(m, "renamed.txt"));
        } finally {
            host.close();
        }
    }

    @Test
    void descriptionTypedInTheRowIsSentWithTheUpload() throws Exception {
        // Rows get a description field only when this setting is on.
        AppletHost host = Pages.open("upload", "Common.ListArea.Row.File.Description.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "v2-desc.txt", 10));
            FileTreeNode n = node(m, "v2-desc.txt");
            JTextField field = item(m, "v2-desc.txt").getPanel().getDescriptionField();
            // The field starts with the configured default text.
            assertEquals(m.getParam("Common.ListArea.Row.File.Description.DefaultText"), field.getText());
            Rectangle row = rowBounds(m, n);
            JTree tree = m.getFileListPanel().getTree();
            SwingUtilities.invokeAndWait(() -> {
                // This is a press with click count 2, placed 5 pixels above the bottom edge of the
                // row, which starts editing the row.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        row.x + row.width / 2, row.y + row.height - 5, 2, false, MouseEvent.BUTTON1));
            });
            Pages.await("the row is edited", tree::isEditing);
            // Entering edit mode empties the default text so the user types into an empty field.
            assertEquals("", field.getText(), "the default text is cleared for typing");
            SwingUtilities.invokeAndWait(() -> {
                field.setText("holiday photos");
                // Editing is cancelled after typing; the assertions below show the typed text is
                // still sent.
                tree.cancelEditing();
            });
            assertFalse(tree.isEditing());
            transfer(m);
            WebServer.Request r = awaitUpload("v2-desc.txt");
            // The description arrives in a form field indexed for the first file, 0.
            assertEquals("holiday photos", r.field("FileDescription_0"));
        } finally {
            host.close();
        }
    }

    @Test
    void openFromTheMenuHandsTheFileToTheSystem() throws Exception {
        File a = file(dir, "a.txt", 10);
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            add(m, a);
            // The file goes to java.awt.Desktop; under Xvfb no program shows it, Desktop.open
            // throws, and the program logs that instead of failing.
            String log = openLog(m, "a.txt");
            assertTrue(log.contains("Could not open " + a.getPath()), log);
        } finally {
            host.close();
        }
        host = Pages.open("download"); // the example list: examples/readme.txt, examples/notes.txt
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // Downloads go under the temp directory, so the example files land in dir/examples.
            SwingUtilities.invokeAndWait(() -> m.getHeaderPanel().pathField.setText(dir.toString()));
            transfer(m);
            String log = openLog(m, "notes.txt");
            assertTrue(log.contains("Could not open " + dir.resolve("examples").resolve("notes.txt")), log);

            clickLater(m, popupOn(m, node(m, "notes.txt"), "rename")); // a downloaded file renamed, then opened
            JOptionPane d = Pages.awaitDialog("");
            SwingUtilities.invokeAndWait(() -> Pages.find(d, JTextField.class, f -> true).setText("renamed.txt"));
            Pages.click(d, m.getParam("Common.RenameDialog.Ok"));
            Pages.await("the row is renamed", () -> node(m, "renamed.txt") != null);
            assertTrue(dir.resolve("examples").resolve("renamed.txt").toFile().exists());
            log = openLog(m, "renamed.txt");
            assertTrue(log.contains("Could not open " + dir.resolve("examples").resolve("renamed.txt")), log);
        } finally {
            host.close();
        }
    }

    @Test
    void openFromTheTableMenuInAFolderOpensTheSelectedRowsFile() throws Exception {
        // The details table is shown and its columns are ordered with Name first, so column 0
        // holds the names.
        AppletHost host = Pages.open("upload", "Common.DetailsArea.Visible", "true", "Common.DetailsArea.DefaultActiveTab", "detail",
                "Common.DetailsArea.DetailView.ColumnsOrder", "Name|Check|Size|Status");
        try {
            Manager m = Pages.manager(host);
            File sub = folder(dir, "sub", "b.txt", 20, "c.txt", 30);
            add(m, sub);
            JTable table = m.getDetailsTable();
            select(m, node(m, "sub"));
            Pages.await("the table shows the folder", () -> ViewTest.column(table, 0).equals(List.of("[..]", "b.txt", "c.txt")));
            ViewTest.clickCell(table, 1, 0, 1); // b.txt: table row 1, but list row 0 (the table has "[..]" first)
            Rectangle row = table.getCellRect(1, 0, true);
            // A right-click with the popup-trigger flag set on table row 1 opens the shared popup,
            // whose Open item must act on b.txt.
            SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, row.x + row.width / 2, row.y + row.height / 2, 1, true, MouseEvent.BUTTON3)));
            String log = openLog(m, menuItem(m.popupMenu, "open"));
            assertTrue(log.contains("Could not open " + new File(sub, "b.txt").getPath()), log);
        } finally {
            host.close();
        }
    }

    /** What the program prints while the named row's Open menu item runs. */
    private static String openLog(Manager m, String name) throws Exception {
        return openLog(m, popupOn(m, node(m, name), "open"));
    }

    /**
     * System.out is swapped for an in-memory stream while the item is clicked and restored in
     * finally, even if the click throws. The text printed in between is returned.
     */
    private static String openLog(Manager m, JMenuItem open) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // The stream is created with autoflush on, so the captured text is complete when it is
            // read.
            System.setOut(new PrintStream(log, true));
            clickMenu(m, open);
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    // ------------------------------------------------------------------ rules

    @Test
    void checkStatePropagatesToParentsAndChildrenAcrossLevels() throws Exception {
        File top = folder(dir, "top", "x.txt", 1);
        folder(top.toPath(), "inner", "y.txt", 2, "z.txt", 3);
        AppletHost host = Pages.open("upload", "Common.ListArea.DefaultExpandLevel", "-1");
        try {
            Manager m = Pages.manager(host);
            add(m, top, file(dir, "w.txt", 4));
            FileTreeNode root = m.getFileListPanel().getRootNode();
            // Unchecking top clears every descendant on both levels. The root stays checked while
            // w.txt is still checked.
            clickRowCheckbox(m, node(m, "top"));
            assertChecked(m, false, "top", "x.txt", "inner", "y.txt", "z.txt");
            assertTrue(root.isChecked(), "the other file keeps the root checked");
            // Once every child of the root is unchecked, the root is unchecked too.
            clickRowCheckbox(m, node(m, "w.txt"));
            assertFalse(root.isChecked(), "every child unchecked unchecks the root");
            // Checking both of inner's files checks inner, but top waits for x.txt as well.
            clickRowCheckbox(m, node(m, "y.txt"));
            clickRowCheckbox(m, node(m, "z.txt"));
            assertChecked(m, true, "inner");
            assertChecked(m, false, "top");
            clickRowCheckbox(m, node(m, "x.txt"));
            assertChecked(m, true, "top");
            assertFalse(root.isChecked());
            // collectItems returns inner's files before top's own x.txt.
            assertEquals(List.of("y.txt", "z.txt", "x.txt"), checkedNames(m), "the folders' files first");
        } finally {
            host.close();
        }
    }

    @Test
    void withoutCheckingAllowedRowsHaveNoCheckboxAndTheMenuNoCheckItems() throws Exception {
        AppletHost host = Pages.open("upload", "Upload.AllowCheckFiles", "false");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10));
            JCheckBox box = item(m, "a.txt").getPanel().getCheckBox();
            // With checking switched off, the checkbox is never placed in the row.
            assertNull(box.getParent(), "the row has no checkbox");
            popupOn(m, node(m, "a.txt"), "remove");
            assertFalse(menuItem(m.popupMenu, "check").isVisible());
            assertFalse(menuItem(m.popupMenu, "uncheck").isVisible());
            hidePopup(m);
            // A click where the box would be changes nothing; the row stays checked.
            clickRowCheckbox(m, node(m, "a.txt"));
            assertChecked(m, true, "a.txt");
        } finally {
            host.close();
        }
        // In download mode the same switch leaves the box in place but disabled, and the menu
        // builds no check items at all, so menuItem returns null.
        host = Pages.open("download", "Download.AllowCheckFiles", "false");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            FileTreeNode first = firstFile(m.getFileListPanel().getRootNode());
            assertNotNull(first, "the download list is loaded");
            assertFalse(((UploadListItem) first.getUserObject()).getPanel().getCheckBox().isEnabled());
            assertNull(menuItem(m.popupMenu, "check"), "no check items in download mode");
            // Clicking the disabled box keeps the file checked.
            clickRowCheckbox(m, first);
            assertTrue(first.isChecked());
        } finally {
            host.close();
        }
    }

    @Test
    void removingTheLastFileOfAFolderKeepsOrDropsTheFolder() throws Exception {
        // The folder is built once on disk and added in both rounds, first with empty folders
        // allowed and then without.
        File sub = folder(dir, "sub", "b.txt", 20);
        for (String allow : new String[] {"true", "false"}) {
            AppletHost host = Pages.open("upload", "Common.AllowEmptyFolders", allow);
            try {
                Manager m = Pages.manager(host);
                add(m, sub);
                expand(m, node(m, "sub"));
                clickMenu(m, popupOn(m, node(m, "b.txt"), "remove"));
                assertNull(node(m, "b.txt"));
                // Removing the only file keeps the now empty folder only when AllowEmptyFolders is
                // true.
                assertEquals(Boolean.parseBoolean(allow), node(m, "sub") != null, "empty folder kept: " + allow);
            } finally {
                host.close();
            }
        }
    }

    @Test
    void menuRenameIsHiddenWhenSwitchedOff() throws Exception {
        // Both Rename and Open are switched off. Remove is only used to open the menu, and neither
        // item is built.
        AppletHost host = Pages.open("upload", "Common.PopupMenu.Rename.Visible", "false", "Common.PopupMenu.Open.Visible", "false");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10));
            popupOn(m, node(m, "a.txt"), "remove");
            assertNull(menuItem(m.popupMenu, "rename"));
            assertNull(menuItem(m.popupMenu, "open"));
            hidePopup(m);
        } finally {
            host.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    static FileTreeNode firstFile(FileTreeNode n) {
        // This is a depth-first, pre-order search for the first node whose item is a file; it
        // returns null when the subtree holds no file. Every node's user object is cast to
        // UploadListItem.
        if (((UploadListItem) n.getUserObject()).isFile())
            return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            FileTreeNode f = firstFile((FileTreeNode) n.getChildAt(i));
            if (f != null)
                return f;
        }
        return null;
    }

    /**
     * Returns the filenames of the items that collectItems(false, true) yields, in that order; the
     * rules test uses this to list the checked files.
     */
    static List<String> checkedNames(Manager m) {
        List<String> names = new ArrayList<>();
        for (Object o : m.getFileListPanel().collectItems(false, true))
            names.add(((UploadListItem) o).getFilename());
        return names;
    }

    /**
     * For each name, the node, its item and the painted checkbox must all agree. A missing name
     * fails with a NullPointerException instead of an assertion.
     */
    static void assertChecked(Manager m, boolean checked, String... names) {
        for (String name : names) {
            FileTreeNode n = node(m, name);
            assertEquals(checked, n.isChecked(), name);
            assertEquals(checked, ((UploadListItem) n.getUserObject()).isChecked(), name + " item");
            assertEquals(checked, ((UploadListItem) n.getUserObject()).getPanel().getCheckBox().isSelected(), name + " box");
        }
    }

    static JLabel rowLabel(FileTreeNode n) {
        // The predicate accepts any label, so the first JLabel found in the row panel is used.
        return Pages.find(((UploadListItem) n.getUserObject()).getPanel(), JLabel.class, l -> true);
    }

    /** The row's label as painted. */
    static String rowText(FileTreeNode n) throws Exception {
        CheckBoxComponent panel = ((UploadListItem) n.getUserObject()).getPanel();
        // The label is refreshed on the event thread before it is read, so counts and sizes
        // reflect the latest change.
        SwingUtilities.invokeAndWait(panel::updateLabel);
        return rowLabel(n).getText();
    }

    static Rectangle rowBounds(Manager m, FileTreeNode n) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Rectangle[] r = new Rectangle[1];
        SwingUtilities.invokeAndWait(() -> {
            JTree tree = m.getFileListPanel().getTree();
            // The path is scrolled into view first, which also expands its parents so
            // getPathBounds has a laid-out row to measure.
            tree.scrollPathToVisible(new TreePath(n.getPath()));
            r[0] = tree.getPathBounds(new TreePath(n.getPath()));
        });
        return r[0];
    }

    /** A left click on the row's checkbox, as the tree receives it. */
    static void clickRowCheckbox(Manager m, FileTreeNode n) throws Exception {
        Rectangle row = rowBounds(m, n);
        // The box bounds are relative to the row panel; adding the row origin gives tree
        // coordinates. For example, a row at (20, 40) and a box at (2, 3) sized 16x16 give a click
        // at (30, 51).
        Rectangle box = ((UploadListItem) n.getUserObject()).getPanel().getCheckBox().getBounds();
        JTree tree = m.getFileListPanel().getTree();
        // A MOUSE_CLICKED event is sent, not a press.
        SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                row.x + box.x + box.width / 2, row.y + box.y + box.height / 2, 1, false, MouseEvent.BUTTON1)));
    }

    /** A right click on the row; returns the menu item of that name, which must be visible. */
    static JMenuItem popupOn(Manager m, FileTreeNode n, String name) throws Exception {
        Rectangle row = rowBounds(m, n);
        JTree tree = m.getFileListPanel().getTree();
        // This is a button-3 press at the row's centre with the popup-trigger flag set. The item
        // is returned without being clicked, so callers must click it or call hidePopup.
        SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                MouseEvent.BUTTON3_DOWN_MASK, row.x + row.width / 2, row.y + row.height / 2, 1, true, MouseEvent.BUTTON3)));
        assertTrue(m.popupMenu.isShowing(), "the menu shows");
        JMenuItem item = menuItem(m.popupMenu, name);
        assertNotNull(item, name);
        assertTrue(item.isVisible(), name + " is visible");
        return item;
    }

    /** As clickMenu, for an item that opens a modal dialog. */
    static void clickLater(Manager m, JMenuItem item) throws Exception {
        // The enabled check runs on the calling thread before anything is queued.
        assertTrue(item.isEnabled(), item.getName() + " is enabled");
        // Hiding the popup and clicking run later on the event thread, which leaves the calling
        // thread free to wait for the modal dialog the item opens.
        SwingUtilities.invokeLater(() -> {
            m.popupMenu.setVisible(false);
            item.doClick();
        });
    }

    static void hidePopup(Manager m) throws Exception {
        SwingUtilities.invokeAndWait(() -> m.popupMenu.setVisible(false));
    }
}
