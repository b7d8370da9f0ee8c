/*
 * Exercises every route by which files enter the upload list of a hosted page: the browse dialog,
 * Pages.add, drops on the list or on the area around it, the file-system tab's popup menu and
 * drag, entries given as page parameters, JavaScript addFile, and a list saved between visits.
 * Each test opens an upload page with parameter key/value pairs, gets its Manager, drives Swing
 * components on the event thread, then compares the sorted item paths from paths(). The settings
 * file and the saved list file in the home folder are deleted before each test, so no result
 * depends on an earlier run.
 */
package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;

@ExtendWith(Pages.KeepSettings.class)
class AddFilesTest {

    /**
     * JUnit creates a new folder for each test and removes it afterwards; every test file is built
     * under it with Pages.file or Pages.image.
     */
    @TempDir
    Path dir;

    /**
     * The file a page writes into the home folder when Upload.PersistFilesList is true;
     * listIsKeptForTheNextVisitWithoutTheUploadedFiles checks that it exists after the host is
     * closed.
     */
    private static final File SAVED_LIST = new File(System.getProperty("user.home"), ".JavaPowUpload.ser");

    /** The user's settings start without a last path; the list file starts absent. */
    @BeforeEach
    void freshHome() throws Exception {
        // With no settings file there is no LastPath entry, which the file-system tab test asserts
        // before it selects a folder.
        Pages.SETTINGS.delete();
        SAVED_LIST.delete();
    }

    @AfterEach
    void removeList() throws Exception {
        // Removed again afterwards so a list saved here cannot bring up the restore question when
        // a later page opens.
        SAVED_LIST.delete();
    }

    private static String settings() throws Exception {
        // An absent file reads as "", so contains checks on it fail instead of throwing.
        return Pages.SETTINGS.exists() ? Pages.read(Pages.SETTINGS) : "";
    }

    /** The list paths of the file items, sorted. */
    private static List<String> paths(Manager m) throws Exception {
        List<String> out = new ArrayList<>();
        // The items are read on the event thread because the panel is a Swing component. They are
        // sorted afterwards so the assertions do not depend on tree order. Paths use backslashes,
        // e.g. "sub\\inner\\c.txt".
        SwingUtilities.invokeAndWait(() -> {
            for (Object o : m.getFileListPanel().getItems()) {
                out.add(((UploadItem) o).getFullPath());
            }
        });
        Collections.sort(out);
        return out;
    }

    /** A drop of text data of that type. */
    private static Transferable text(String mime, String data) throws Exception {
        // The MIME string may carry a class parameter, as in
        // "text/uri-list;class=java.lang.String", which sets the flavor's representation class.
        // The Transferable offers just this flavor and returns the same string whatever flavor is
        // asked for.
        DataFlavor flavor = new DataFlavor(mime);
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(flavor);
            }

            public Object getTransferData(DataFlavor f) {
                return data;
            }
        };
    }

    @Test
    void browseAddsChosenFilesAndFoldersWithImagePreview() throws Exception {
        File text = Pages.file(dir, "a.txt", 10);
        File picture = Pages.image(dir, "b.png", 40, 20);
        Pages.file(dir, "sub/inner/c.txt", 5);
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // invokeLater rather than invokeAndWait: the click shows a modal chooser whose show
            // call does not return until the dialog closes, so waiting for it here would block the
            // test thread.
            SwingUtilities.invokeLater(() -> m.getHeaderPanel().getBrowseButton().doClick());
            JFileChooser chooser = m.getHeaderPanel().browseDialog;
            Pages.await("the file dialog shows", chooser::isShowing);
            // Selecting the single picture makes the chooser's accessory read it; the expected "40
            // x 20 px" matches the size given to Pages.image above.
            SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(picture));
            ImagePreview preview = (ImagePreview) chooser.getAccessory();
            Pages.await("the preview", () -> "40 x 20 px".equals(preview.dimensionText));
            SwingUtilities.invokeAndWait(() -> {
                // Two files plus the folder "sub" are approved; the folder is added with its
                // nested content, so the list ends with three items including sub\inner\c.txt.
                chooser.setSelectedFiles(new File[] {text, picture, dir.resolve("sub").toFile()});
                chooser.approveSelection();
            });
            Pages.awaitFiles(m, 3);
            assertEquals(List.of("a.txt", "b.png", "sub\\inner\\c.txt"), paths(m));
            assertTrue(!chooser.isShowing(), "the file dialog is closed");
        } finally {
            host.close();
        }
    }

    @Test
    void typeIgnoreListNamePatternAndSizeFiltersReject() throws Exception {
        File ok = Pages.file(dir, "ok.txt", 10);
        File exe = Pages.file(dir, "tool.exe", 10);
        File upper = Pages.file(dir, "Upper.txt", 10);
        File big = Pages.file(dir, "big.txt", 200);
        // Each bad file trips one filter: tool.exe is an ignored type, Upper.txt fails the
        // lowercase-only name pattern, and big.txt (200) exceeds the maximum size of 100. Only
        // ok.txt stays. The report is checked for the size and type lines only.
        AppletHost host = Pages.open("upload", "Upload.FileFilter.IgnoreTypes", "exe",
                "Upload.FileFilter.FileNamePattern", "[a-z]+\\.[a-z]+", "Upload.FileFilter.MaxFileSize", "100",
                "Upload.AllowAddFilesFromJS", "true");
        try {
            Manager m = Pages.manager(host);
            // Pages.add returns the text of the report shown for the batch.
            String report = Pages.add(m, ok, exe, upper, big);
            assertEquals(List.of("ok.txt"), paths(m));
            assertTrue(report.contains("1 file(s) were not added: a file may not be larger than"), report);
            assertTrue(report.contains("1 file(s) were not added because of their type"), report);
            // the page's JS addFile of a good file does not report the type reject of that batch again
            File js = Pages.file(dir, "js.txt", 10);
            // The call runs on its own thread because a report dialog would block it. If the
            // thread is still alive after the 5-second join, a dialog is waiting for an answer.
            // The "-1" length is read from the disk.
            Thread page = new Thread(() -> m.addFile("js.txt", js.getPath(), "-1", "", "", "", ""));
            page.start();
            page.join(5000);
            assertTrue(!page.isAlive(), "no report is shown");
            assertEquals(List.of("js.txt", "ok.txt"), paths(m));
        } finally {
            host.close();
        }
    }

    @Test
    void countAndTotalSizeLimitsReject() throws Exception {
        File a = Pages.file(dir, "a.txt", 10);
        File b = Pages.file(dir, "b.txt", 10);
        File c = Pages.file(dir, "c.txt", 10);
        File png = Pages.file(dir, "e.png", 1);
        File d = Pages.file(dir, "d.txt", 1);
        File f = Pages.file(dir, "f.txt", 1);
        // Worked limits: e.png fails the txt-only type; a (10) plus b (10) is 20, and c would make
        // 30, over 25, so c is rejected. In the second batch, d (1) brings the count to 3 and the
        // total to 21; f would be a fourth file, so it hits the count limit.
        AppletHost host = Pages.open("upload", "Upload.FileFilter.Types", "txt",
                "Upload.FileFilter.MaxFileCount", "3", "Upload.FileFilter.MaxFileTotalSize", "25");
        try {
            Manager m = Pages.manager(host);
            String report = Pages.add(m, a, b, c, png);
            assertEquals(List.of("a.txt", "b.txt"), paths(m));
            assertTrue(report.contains("1 file(s) were not added: the total size may not exceed"), report);
            assertTrue(report.contains("1 file(s) were not added because of their type (allowed: txt"), report);
            report = Pages.add(m, d, f);
            assertEquals(List.of("a.txt", "b.txt", "d.txt"), paths(m));
            assertTrue(report.startsWith("1 file(s) were not added: the list may hold at most 3 files."), report);
        } finally {
            host.close();
        }
    }

    @Test
    void subDirectoriesSwitchAndSelectionModeDecideWhatIsAdded() throws Exception {
        File loose = Pages.file(dir, "loose.txt", 3);
        Pages.file(dir, "sub/d.txt", 3);
        Pages.file(dir, "sub/inner/c.txt", 3);
        // DIRS turns the chooser into DIRECTORIES_ONLY (checked below). With sub-folders off,
        // adding loose.txt and sub yields just sub\d.txt: the loose file and sub\inner\c.txt are
        // both left out.
        AppletHost host = Pages.open("upload", "Upload.FileFilter.SelectionMode", "DIRS",
                "Upload.FileFilter.IncludeSubDirectories", "false");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            assertEquals(JFileChooser.DIRECTORIES_ONLY, m.getHeaderPanel().browseDialog.getFileSelectionMode());
            Pages.add(m, loose, dir.resolve("sub").toFile());
            assertEquals(List.of("sub\\d.txt"), paths(m));
        } finally {
            host.close();
        }
    }

    @Test
    void droppedFilesGoToTheFolderUnderTheDropPoint() throws Exception {
        Pages.file(dir, "docs/a.txt", 3);
        File x = Pages.file(dir, "x.txt", 3);
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            JTree tree = m.getFileListPanel().getTree();
            // The point (300, 300) lies outside any row, so the docs folder lands at the list's
            // top level. The second drop, on the docs row, nests x.txt under docs.
            Pages.drop(tree, new Point(300, 300), Pages.fileList(dir.resolve("docs").toFile()));
            Pages.awaitFiles(m, 1);
            Rectangle docsRow = rowOf(tree, "docs");
            Pages.drop(tree, new Point(docsRow.x + 5, docsRow.y + 2), Pages.fileList(x));
            Pages.awaitFiles(m, 2);
            assertEquals(List.of("docs\\a.txt", "docs\\x.txt"), paths(m));
        } finally {
            host.close();
        }
    }

    /** The bounds of the list row showing the named item (its parents expanded). */
    private static Rectangle rowOf(JTree tree, String name) throws Exception {
        // A one-element array lets the lambda hand the result back. getRowCount is read again on
        // each pass, so the rows uncovered by expanding are visited too. A name that is not found
        // gives null; if several rows match, the last one wins.
        Rectangle[] row = new Rectangle[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
                Object item = ((FileTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
                if (name.equals(((UploadListItem) item).getFilename())) {
                    row[0] = tree.getRowBounds(i);
                }
            }
        });
        return row[0];
    }

    @Test
    void linuxUriListDropKeepsOnlyFileUris() throws Exception {
        File spaced = Pages.file(dir, "my file.txt", 3);
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // Lines are separated by CRLF. The list holds a comment line, an http URI and a file
            // URI. toURI percent-encodes the space, and the expected "my file.txt" shows it is
            // decoded. The drop goes to the list panel's parent, and only the file URI becomes an
            // item.
            String uris = "# dropped from a file manager\r\nhttp://127.0.0.1/page.html\r\n" + spaced.toURI() + "\r\n";
            Pages.drop(m.getFileListPanel().getParent(), new Point(1, 1), text("text/uri-list;class=java.lang.String", uris));
            Pages.awaitFiles(m, 1);
            assertEquals(List.of("my file.txt"), paths(m));
        } finally {
            host.close();
        }
    }

    @Test
    void dragAndDropOffLeavesNoDropTarget() throws Exception {
        AppletHost host = Pages.open("upload", "Upload.DragAndDrop.Enabled", "false");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            JTree tree = m.getFileListPanel().getTree();
            // With drag and drop disabled, neither the tree nor the area around it has a
            // DropTarget.
            assertEquals(null, tree.getDropTarget(), "the list takes no drop");
            assertEquals(null, m.getFileListPanel().getParent().getDropTarget(), "the applet area takes no drop");
        } finally {
            host.close();
        }
    }

    @Test
    void fileSystemTabAddsFoldersByMenuAndDragAndRemembersTheLastPath() throws Exception {
        File docs = Pages.file(dir, "docs/a.txt", 3).getParentFile();
        File more = Pages.file(dir, "more/c.txt", 1).getParentFile();
        AppletHost host = Pages.open("upload", "Upload.FileSystemTree.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            FileTreePane pane = m.getTreeView();
            // Tab 1 holds the disk tree. The wait below also needs the "Loaddata" thread to be
            // gone before the tree is used.
            SwingUtilities.invokeAndWait(() -> m.getTabsPanel().setSelectedIndex(1));
            Pages.await("the disk shows", () -> pane.tree.isShowing() && !Pages.running("Loaddata"));
            assertTrue(!settings().contains("LastPath"), settings());
            // browse the disk down to the folder and open the popup menu on it
            SwingUtilities.invokeAndWait(() -> pane.selectNode(docs));
            Pages.await("the last path is saved", () -> settingsHave("<entry key=\"LastPath\">" + docs.getPath() + "</entry>"));
            SwingUtilities.invokeAndWait(() -> {
                Rectangle row = pane.tree.getPathBounds(pane.tree.getSelectionPath());
                // A right-button press with popupTrigger set to true, placed inside the selected
                // row, opens the tree's popup menu.
                pane.tree.dispatchEvent(new MouseEvent(pane.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
            });
            Pages.await("the popup shows", () -> pane.popupMenu.isShowing());
            // The first menu entry adds the selected folder, so docs\a.txt becomes the first item.
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) pane.popupMenu.getComponent(0)).doClick());
            Pages.awaitFiles(m, 1);
            // drag the other folder from the disk into the list
            SwingUtilities.invokeAndWait(() -> pane.selectNode(more));
            // The transferable is built the way the tree's handler builds it for a drag, then
            // dropped on the list, which stands in for a real drag gesture.
            Transferable dragged = ((FileTransferHandler) pane.tree.getTransferHandler()).createTransferable(pane.tree);
            Pages.drop(m.getFileListPanel().getTree(), new Point(300, 300), dragged);
            Pages.awaitFiles(m, 2);
            assertEquals(List.of("docs\\a.txt", "more\\c.txt"), paths(m));
        } finally {
            host.close();
        }
        // A new page on the same settings selects "more" again, the last folder chosen in the disk
        // tree before closing.
        host = Pages.open("upload", "Upload.FileSystemTree.Visible", "true");
        try {
            FileTreePane pane = Pages.manager(host).getTreeView();
            Pages.await("the last folder is selected again", () -> more.equals(pane.getSelectedDirectory()));
        } finally {
            host.close();
        }
    }

    /**
     * A read error, for example while the file is being written, counts as "not yet", so the await
     * keeps polling.
     */
    private static boolean settingsHave(String text) {
        try {
            return settings().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Answers with the button each question shown while the page's list loads (at the start the
     * list is built, then read again by the loader thread); returns how many were shown.
     */
    private static int answerWhileLoading(String button) throws Exception {
        // The loop polls every 50 ms. Each visible option pane is answered and counted, which
        // resets quiet. A poll with no dialog raises quiet only while no "Loaddata" thread runs.
        // Six quiet polls in a row, about 300 ms, end the loop.
        int shown = 0;
        int quiet = 0;
        while (quiet < 6) {
            boolean[] asking = new boolean[1];
            SwingUtilities.invokeAndWait(() -> asking[0] = Pages.showing(JOptionPane.class, p -> true) != null);
            boolean loading = Pages.running("Loaddata");
            if (asking[0]) {
                Pages.answer("", button);
                shown++;
                quiet = 0;
            } else {
                quiet = loading ? 0 : quiet + 1;
            }
            Thread.sleep(50);
        }
        return shown;
    }

    @Test
    void pageListIsAddedWhenTheWarningIsAllowedAndThePageAddsMore() throws Exception {
        File a = Pages.file(dir, "a.txt", 10);
        File b = Pages.file(dir, "docs/b.txt", 4);
        File c = Pages.file(dir, "c.txt", 7);
        // File_1.parent names Folder_0, "docs", so b.txt is listed as docs\b.txt. JS adding is
        // allowed, so the later addFile shows nothing.
        AppletHost host = Pages.open("upload", "File_0", "a.txt", "File_0.url", a.getPath(), "File_0.length", "10",
                "Folder_0", "docs", "File_1", "b.txt", "File_1.url", b.getPath(), "File_1.length", "4", "File_1.parent", "Folder_0",
                "Upload.AllowAddFilesFromJS", "true");
        try {
            Manager m = Pages.manager(host);
            assertTrue(answerWhileLoading("Yes") > 0, "the page's files are announced");
            assertEquals(List.of("a.txt", "docs\\b.txt"), paths(m));
            // JS addFile(name, url, length, ...): a length of -1 is read from the disk
            m.addFile("docs\\c.txt", c.getPath(), "-1", "", "", "", "");
            assertEquals(List.of("a.txt", "docs\\b.txt", "docs\\c.txt"), paths(m));
            assertEquals(7, ((UploadListItem) m.getFileListPanel().findItemByUrl(c.getPath())).getLength());
        } finally {
            host.close();
        }
    }

    @Test
    void refusedWarningEmptiesThePageListAndJsAddFileNeedsPermission() throws Exception {
        File a = Pages.file(dir, "a.txt", 10);
        // Without Upload.AllowAddFilesFromJS, the JS call below is refused with a message.
        AppletHost host = Pages.open("upload", "File_0", "a.txt", "File_0.url", a.getPath(), "File_0.length", "10");
        try {
            Manager m = Pages.manager(host);
            // Answering No removes the page's entries, so the list is empty.
            assertTrue(answerWhileLoading("No") > 0, "the page's file is announced");
            assertEquals(List.of(), paths(m));
            Thread page = new Thread(() -> m.addFile("a.txt", a.getPath(), "-1", "", "", "", ""));
            page.start();
            // Pages.answer returns the text of the message it answers, so it can be compared as a
            // whole.
            assertEquals("Adding files from JavaScript is not allowed in upload mode.", Pages.answer("", null));
            page.join();
            assertEquals(List.of(), paths(m));
        } finally {
            host.close();
        }
    }

    @Test
    void listIsKeptForTheNextVisitWithoutTheUploadedFiles() throws Exception {
        File sent = Pages.file(dir, "sent.txt", 5);
        File kept = Pages.file(dir, "kept.txt", 6);
        AppletHost host = Pages.open("upload", "Upload.PersistFilesList", "true");
        try {
            Manager m = Pages.manager(host);
            Pages.add(m, sent);
            // After the transfer, status 2 marks the file as uploaded. kept.txt is added after
            // that and is never sent.
            Pages.transfer(m);
            assertEquals(2, m.getFileListPanel().findItemByUrl(sent.getPath()).getStatus(), "the file is uploaded");
            Pages.add(m, kept);
            assertEquals(List.of("kept.txt", "sent.txt"), paths(m));
        } finally {
            host.close();
        }
        assertTrue(SAVED_LIST.isFile());
        host = Pages.open("upload", "Upload.PersistFilesList", "true");
        try {
            Manager m = Pages.manager(host);
            // The saved list leaves out the uploaded file, so the restore question counts 1 file
            // and only kept.txt comes back.
            assertEquals("1 file(s) from your last visit are still in the list. Do you want to restore them?", Pages.answer("", "Yes"));
            Pages.awaitList(m);
            assertEquals(List.of("kept.txt"), paths(m));
        } finally {
            host.close();
        }
    }
}
