/*
 * Drives the applet's views with real Swing mouse events and manager calls. Each test opens a page
 * with parameters and adds files made in its own temporary folder. It then acts on the event
 * thread and waits on a condition before asserting. The helpers at the end build the mouse events:
 * one press, release and click at a computed point, or a press, two drags and a release for a crop
 * rectangle. Each helper calls Pages.settle once its events are dispatched.
 */
package com.seldator.JavaPowUpload;

import static com.seldator.JavaPowUpload.Pages.add;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletHost;
import stubs.PageWindow;
import stubs.WebServer;

/** The details table, the thumbnails, the views and the details area. */
@ExtendWith(Pages.KeepSettings.class)
class ViewTest {

    /**
     * A new folder for each test, so file names can repeat across tests.
     */
    @TempDir
    Path dir;

    // ------------------------------------------------------------------ jobs

    @Test
    void detailsTableHasTheConfiguredColumnsChecksRowsAndFollowsTheSelection() throws Exception {
        // Columns are configured as Name, Check, Size, Status, and the header assert below shows
        // Check titled Select.
        AppletHost host = Pages.open("upload", "Common.DetailsArea.Visible", "true", "Common.DetailsArea.DefaultActiveTab", "detail",
                "Common.DetailsArea.DetailView.ColumnsOrder", "Name|Check|Size|Status");
        try {
            Manager m = Pages.manager(host);
            // b.txt is added before a.txt so the name sort can be seen. The sizes are 20, 10 and
            // 30 bytes, and the 30 is the size of c.txt inside sub.
            add(m, file(dir, "b.txt", 20), file(dir, "a.txt", 10), folder(dir, "sub", "c.txt", 30));
            JTable table = m.getDetailsTable();
            Pages.await("the table shows", table::isShowing);
            assertEquals(List.of("Name", "Select", "Size", "Status"), headers(table));
            assertEquals(List.of("sub", "a.txt", "b.txt"), column(table, 0), "folders first, then by name");
            // The folder row shows 30 B, the size of its only file.
            assertEquals(List.of("30 B", "10 B", "20 B"), column(table, 2));
            // Row 1 is a.txt and column 1 is its check box, ticked once the file is added.
            assertEquals(Boolean.TRUE, table.getValueAt(1, 1));

            // A single click on the check cell of a.txt.
            clickCell(table, 1, 1, 1);
            assertFalse(node(m, "a.txt").isChecked(), "the check column unchecks the file in the list");
            assertEquals(Boolean.FALSE, table.getValueAt(1, 1));

            // The page's call log is cleared so only the calls made by the next click are counted.
            PageWindow page = PageWindow.of(host.applet);
            page.calls.clear();
            // Row 2 is b.txt, and clicking its name cell selects exactly one row.
            clickCell(table, 2, 0, 1);
            assertEquals(1, table.getSelectedRowCount());
            assertTrue(page.calledNames().contains("JavaPowUpload_onSelectionChanged"), "the page hears of the selection");

            select(m, node(m, "sub"));
            // Selecting the folder in the tree replaces the rows with its contents, headed by a
            // [..] row.
            Pages.await("the table shows the folder", () -> column(table, 0).equals(List.of("[..]", "c.txt")));
        } finally {
            host.close();
        }
    }

    @Test
    void thumbnailsAreRotatedAndCroppedAndTheEditsAreSentWithTheUpload() throws Exception {
        AppletHost host = Pages.open("upload", "Common.DetailsArea.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            PageWindow.of(host.applet).cookie = "v2=thumbs";
            // An 80 by 40 image is wider than tall, so each quarter turn swaps which side is
            // longer. a.txt gives a cell that is not an image.
            add(m, Pages.image(dir, "v2-wide.png", 80, 40), file(dir, "a.txt", 10));
            UploadListItem wide = item(m, "v2-wide.png");
            JList list = m.getList();
            // The edit buttons are found through the cell and its icon, so the wait covers their
            // creation, the item's place in the list, and GenerateThumbs no longer running.
            Pages.await("the thumbnails are made", () -> wide.getCell() != null && wide.getCell().getSourceIcon() != null && index(list, wide) >= 0
                    && !Pages.running("GenerateThumbs"));
            assertTrue(wide.getCell().isEditable(), "an image has the edit buttons");
            assertFalse(item(m, "a.txt").getCell().isEditable(), "a text file has none");
            assertTrue(icon(wide).getIconWidth() > icon(wide).getIconHeight());
            // Button 2 turns right, so 0 becomes 90 and the icon becomes taller than wide.
            clickButton(list, wide, 2);
            Pages.await("rotated right", () -> icon(wide).getIconHeight() > icon(wide).getIconWidth());
            assertEquals(90, wide.getRotateAngle());
            clickButton(list, wide, 1);
            Pages.await("rotated back", () -> icon(wide).getIconWidth() > icon(wide).getIconHeight());
            assertEquals(0, wide.getRotateAngle());
            // A left turn from 0 gives 270, not -90.
            clickButton(list, wide, 1);
            Pages.await("rotated left", () -> icon(wide).getIconHeight() > icon(wide).getIconWidth());
            assertEquals(270, wide.getRotateAngle());

            // Bounds are read after the rotations. The drag runs from (40,30) to (60,60) inside
            // the cell, which is a 20 by 30 rectangle.
            Rectangle cell = list.getCellBounds(index(list, wide), index(list, wide));
            drag(list, new Point(cell.x + 40, cell.y + 30), new Point(cell.x + 60, cell.y + 60));
            // Kept so the check can see that applying the crop puts a new, shorter icon in its
            // place.
            ImageIcon before = icon(wide);
            clickButton(list, wide, 3);
            assertTrue(wide.getCell().isCropMode(), "the crop is applied");
            assertTrue(icon(wide) != before && icon(wide).getIconHeight() < before.getIconHeight(), "the thumbnail shows the cropped part");
            // Button 4 resets the crop. The same rectangle is then drawn and applied again, so the
            // upload carries a crop.
            clickButton(list, wide, 4);
            assertFalse(wide.getCell().isCropMode(), "the crop is reset");
            drag(list, new Point(cell.x + 40, cell.y + 30), new Point(cell.x + 60, cell.y + 60));
            clickButton(list, wide, 3);
            assertTrue(wide.getCell().isCropMode());

            transfer(m);
            WebServer.Request r = awaitUpload("v2-wide.png");
            // The two files may be sent in either order. If FilePath_0 ends with v2-wide.png then
            // n is 0, otherwise n is 1, and the image's fields use that suffix.
            int n = r.field("FilePath_0").endsWith("v2-wide.png") ? 0 : 1;
            assertEquals("270", r.field("ThumbnailRotateAngle_" + n));
            // The request's text is the failure message, so a zero or missing value prints
            // everything that was sent.
            assertTrue(Integer.parseInt(r.field("ThumbnailCropWidth_" + n)) > 0, r.toString());
            assertTrue(Integer.parseInt(r.field("ThumbnailCropHeight_" + n)) > 0, r.toString());
        } finally {
            host.close();
        }
    }

    @Test
    void viewsSwitchFromTheViewButtonTheMenuAndThePage() throws Exception {
        AppletHost host = Pages.open("upload");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10), file(dir, "b.txt", 20));
            AbstractButton view = m.getHeaderPanel().getViewButton();
            assertTrue(view.isShowing(), "without a details area the header has the view button");

            // Clicked on the event thread; the header's popup menu must be showing afterwards.
            SwingUtilities.invokeAndWait(view::doClick);
            assertTrue(m.getHeaderPanel().getPopupMenu().isShowing());
            clickMenu(m, menuItem(m.getHeaderPanel().getPopupMenu(), "viewtable"));
            Pages.await("the table shows", () -> m.getDetailsTable().isShowing() && !m.getFileListPanel().isShowing());
            // Going by these asserts, the views are numbered 0 for the tree, 1 for the table and 2
            // for thumbnails.
            assertEquals(1, m.getActiveView());
            // With the default column order, the names are in column 1, unlike the first test
            // where Name was placed first.
            assertEquals(List.of("a.txt", "b.txt"), column(m.getDetailsTable(), 1));

            // The same switch, called directly by its action name.
            m.changeView("viewthumbnails");
            Pages.await("the thumbnails show", () -> m.getList().isShowing() && !m.getDetailsTable().isShowing());
            assertEquals(2, m.getActiveView());
            assertEquals(2, m.getList().getModel().getSize());

            Rectangle first = m.getList().getCellBounds(0, 0);
            // A right-button press with popupTrigger set, at (50,40) inside the first cell, which
            // is meant to open the manager's popup menu.
            SwingUtilities.invokeAndWait(() -> m.getList().dispatchEvent(new MouseEvent(m.getList(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, first.x + 50, first.y + 40, 1, true, MouseEvent.BUTTON3)));
            clickMenu(m, menuItem(m.popupMenu, "viewtree"));
            Pages.await("the tree shows", () -> m.getFileListPanel().isShowing() && !m.getList().isShowing());
            assertEquals(0, m.getActiveView());
        } finally {
            host.close();
        }
    }

    @Test
    void detailsAreaIsHiddenAndShownAndAFileSelectionShowsItsDetails() throws Exception {
        // This parameter lets a single selected file show its details in the list.
        AppletHost host = Pages.open("upload", "Common.DetailsArea.Visible", "true", "Common.DetailsArea.ShowFileDetailsOnSingleFileSelection", "true");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10));
            AbstractButton details = m.getHeaderPanel().getDetailsButton();
            // A width above 50 pixels shows the area is laid out and not collapsed.
            Pages.await("the details area shows", () -> m.getList().isShowing() && m.getList().getWidth() > 50);

            SwingUtilities.invokeAndWait(details::doClick);
            // Hidden means the divider location plus the divider size reaches the split's full
            // width, leaving the area no room. The button must also be unselected.
            Pages.await("the details area is hidden", () -> m.getDetailsSplit().getDividerLocation() + m.getDetailsSplit().getDividerSize() >= m.getDetailsSplit().getWidth()
                    && !details.isSelected());
            // Shown again through the manager method rather than the button, and the button's
            // selection must follow.
            m.toggleDetailsArea();
            Pages.await("the details area shows again", () -> m.getDetailsSplit().getDividerLocation() + m.getDetailsSplit().getDividerSize() < m.getDetailsSplit().getWidth()
                    && m.getList().getWidth() > 50 && details.isSelected());

            select(m, node(m, "a.txt"));
            // With details shown, the list holds two entries: a panel of text lines, then the back
            // link.
            Pages.await("the file's details show", () -> m.getList().getModel().getSize() == 2 && m.getList().getModel().getElementAt(0) instanceof JPanel);
            List<String> lines = texts((JPanel) m.getList().getModel().getElementAt(0));
            // Each line is the parameter's label, a space and the value; the size line, for
            // example, ends in 10 B.
            assertTrue(lines.contains(m.getParam("Common.DetailsArea.FileDetails.FileNameLabel") + " a.txt"), lines.toString());
            assertTrue(lines.contains(m.getParam("Common.DetailsArea.FileDetails.FileSizeLabel") + " 10 B"), lines.toString());
            assertTrue(m.getList().getModel().getElementAt(1) instanceof LinkLabel, "with the back link");
        } finally {
            host.close();
        }
    }

    @Test
    void fileSystemTabChecksAllFilesOfAFolderIntoTheListAndTheBottomViewSwitches() throws Exception {
        // A photos folder holding p1.txt of 1 byte and p2.txt of 2 bytes.
        File photos = folder(dir, "photos", "p1.txt", 1, "p2.txt", 2);
        AppletHost host = Pages.open("upload", "Upload.FileSystemTree.Visible", "true", "Upload.FileSystemTree.BottomUploadArea.Visible", "true",
                "Upload.FileSystemTree.ActiveByDefault", "true", "Common.DetailsArea.DefaultActiveTab", "thumbnails");
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // With ActiveByDefault true, the file-system tab must be the active one, at index 1.
            Pages.await("the file system tab", () -> m.getActiveTabIndex() == 1 && m.getTreeView().isShowing());
            // Opens the folder in the file-system tree on the event thread; the list should then
            // show its two files.
            SwingUtilities.invokeAndWait(() -> m.getTreeView().openDirectory(photos));
            JList list = m.getList();
            Pages.await("the folder's files show", () -> list.getModel().getSize() == 2 && list.isShowing());

            Rectangle first = list.getCellBounds(0, 0);
            SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, first.x + 50, first.y + 40, 1, true, MouseEvent.BUTTON3)));
            assertFalse(menuItem(m.popupMenu, "remove").isVisible(), "files of the disk are not removed from here");
            // checkall brings every file of the shown folder into the upload list.
            clickMenu(m, menuItem(m.popupMenu, "checkall"));
            Pages.await("both files are in the list", () -> names(m).equals(List.of("p1.txt", "p2.txt")));

            // A fresh right-click, because choosing an item closes the menu.
            SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON3_DOWN_MASK, first.x + 50, first.y + 40, 1, true, MouseEvent.BUTTON3)));
            clickMenu(m, menuItem(m.popupMenu, "uncheckall"));
            Pages.await("both files left the list", () -> names(m).isEmpty());

            // The bottom area switches between table and thumbnails with the same action names as
            // the main view.
            m.changeBottomView("viewtable");
            Pages.await("the bottom table shows", () -> m.getBottomTable().isShowing());
            m.changeBottomView("viewthumbnails");
            Pages.await("the bottom thumbnails show", () -> m.getBottomList().isShowing() && !m.getBottomTable().isShowing());
        } finally {
            host.close();
        }
    }

    @Test
    void withoutListAndBottomAreaTheFileSystemTreeAndDetailsShow() throws Exception {
        AppletHost host = Pages.open("upload", "Common.ListArea.Visible", "false", "Upload.FileSystemTree.Visible", "true",
                "Upload.FileSystemTree.BottomUploadArea.Visible", "false", "Common.DetailsArea.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            // The split is null-checked because with these parameters it may not have been built.
            Pages.await("the details area shows beside the file system tree", () -> m.getDetailsSplit() != null && m.getDetailsSplit().isShowing()
                    && m.getTreeView().isShowing() && m.getList().isShowing());
        } finally {
            host.close();
        }
    }

    @Test
    void withoutFileDetailsASelectedFileShowsItsFolder() throws Exception {
        AppletHost host = Pages.open("upload", "Common.DetailsArea.Visible", "true");
        try {
            Manager m = Pages.manager(host);
            add(m, file(dir, "a.txt", 10), folder(dir, "sub", "b.txt", 20, "c.txt", 30));
            // Expanded so that c.txt has a tree node that can be selected.
            expand(m, node(m, "sub"));
            select(m, node(m, "c.txt"));
            // Without the file-details parameter, a selected file makes the list show its folder,
            // with b.txt first.
            Pages.await("the folder of the file shows", () -> m.getList().getModel().getSize() == 2
                    && m.getList().getModel().getElementAt(0) == item(m, "b.txt"));
            JList list = m.getList();
            // Selecting the second thumbnail must move the tree selection to c.txt.
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
            assertEquals(node(m, "c.txt"), m.getFileListPanel().getTree().getLastSelectedPathComponent(), "the tree follows the thumbnails");
            assertEquals(1, list.getSelectedIndex(), "and the thumbnails keep their selection");
        } finally {
            host.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    static List<String> headers(JTable table) {
        List<String> names = new ArrayList<>();
        // getColumnName takes the view index, so names come out in the order shown on screen.
        for (int c = 0; c < table.getColumnCount(); c++)
            names.add(table.getColumnName(c));
        return names;
    }

    static List<String> column(JTable table, int c) {
        List<String> values = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++)
            values.add(String.valueOf(table.getValueAt(r, c)));
        return values;
    }

    /** Press, release and click on a table cell, as the mouse does. */
    static void clickCell(JTable table, int row, int col, int count) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle r = table.getCellRect(row, col, true);
            // The middle of the cell rectangle, spacing included; a cell at x 100 that is 80 wide
            // gives x 140.
            int x = r.x + r.width / 2, y = r.y + r.height / 2;
            // All three events share one timestamp and the same click count.
            long t = System.currentTimeMillis();
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, t, 0, x, y, count, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, t, 0, x, y, count, false, MouseEvent.BUTTON1));
        });
        Pages.settle();
    }

    static int index(JList list, Object o) {
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (list.getModel().getElementAt(i) == o)
                return i;
        return -1;
    }

    static ImageIcon icon(UploadListItem item) {
        return item.getCell().getSourceIcon();
    }

    /** A click on one of the cell's edit buttons (1 rotate left, 2 rotate right, 3 crop, 4 reset crop). */
    static void clickButton(JList list, UploadListItem item, int button) throws Exception {
        Pages.settle();
        // An array, so the event-thread lambda can report whether the button was found.
        boolean[] found = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = list.getCellBounds(index(list, item), index(list, item));
            // Scans the cell row by row and pixel by pixel. The click goes to the first point
            // where getButtonAt reports the wanted button, shifted into list coordinates by the
            // cell's origin.
            for (int y = 0; y < cell.height && !found[0]; y++)
                for (int x = 0; x < cell.width && !found[0]; x++)
                    if (item.getCell().getButtonAt(new Point(x, y)) == button) {
                        found[0] = true;
                        int px = cell.x + x, py = cell.y + y;
                        long t = System.currentTimeMillis();
                        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, px, py, 1, false, MouseEvent.BUTTON1));
                        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, t, 0, px, py, 1, false, MouseEvent.BUTTON1));
                        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, t, 0, px, py, 1, false, MouseEvent.BUTTON1));
                    }
        });
        // Fails when no point of the cell maps to the button, as for a cell without edit buttons.
        assertTrue(found[0], "the cell has button " + button);
        Pages.settle();
    }

    /** Draws a crop rectangle in a cell: press, drag, release. */
    static void drag(JList list, Point from, Point to) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
            // Two drags, first to the midpoint and then to the end; a drag from (40,30) to (60,60)
            // passes through (50,45).
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, (from.x + to.x) / 2, (from.y + to.y) / 2, 0, false, MouseEvent.NOBUTTON));
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, to.x, to.y, 0, false, MouseEvent.NOBUTTON));
            // The release at the end point completes the rectangle.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, t, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
        });
        Pages.settle();
    }
}
