package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;

import stubs.AppletHost;
import stubs.PageWindow;
import stubs.Servers;
import stubs.WebServer;

/**
 * Opens the applet through the host stand-in, with an example page and some changed parameters;
 * and the helpers the tests share. Every wait answers the trial notice, which a trial run shows at
 * random when a transfer starts.
 */
final class Pages {

    /** The user's settings file. */
    static final File SETTINGS = new File(System.getProperty("user.home"), ".JavaPowUpload.properties");

    private Pages() {
    }

    // ------------------------------------------------------------------ the applet

    /** Opens stubs/NAME.properties with the given key=value pairs set on top. */
    static AppletHost open(String name, String... keyValues) throws Exception {
        Properties page = new Properties();
        try (InputStream in = new FileInputStream("stubs/" + name + ".properties")) {
            page.load(in);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            page.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File file = File.createTempFile(name, ".properties", new File("target"));
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            page.store(out, null);
        }
        return AppletHost.open(file.getPath());
    }

    static Manager manager(AppletHost host) {
        return (Manager) host.applet;
    }

    /** Waits until the event queue has run what is queued so far. */
    static void settle() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Whether a thread of that name runs ("Loaddata" reads the page's list again and builds a new tree). */
    static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    /** Waits until the list shows and is loaded (files added before the loader ends are lost). */
    static void awaitList(Manager m) throws Exception {
        await("the list is loaded", () -> m.getFileListPanel().getTree() != null && m.getFileListPanel().getTree().isShowing() && !running("Loaddata"));
    }

    /** Waits up to 15 s until the condition holds (checked on the event thread), answering the trial notice meanwhile. */
    static void await(String what, BooleanSupplier condition) throws Exception {
        await(what, condition, true);
    }

    private static void await(String what, BooleanSupplier condition, boolean closeTrial) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        boolean[] ok = new boolean[1];
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                ok[0] = condition.getAsBoolean();
                JOptionPane notice = ok[0] || !closeTrial ? null : showing(JOptionPane.class, p -> message(p).contains("trial"));
                if (notice != null) {
                    find(notice, AbstractButton.class, b -> true).doClick();
                }
            });
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting: " + what);
    }

    /** Keeps the user's settings file as it was around each test: @ExtendWith(Pages.KeepSettings.class). */
    static final class KeepSettings implements BeforeEachCallback, AfterEachCallback {
        @Override
        public void beforeEach(ExtensionContext test) throws Exception {
            test.getStore(Namespace.GLOBAL).put(SETTINGS, Optional.ofNullable(SETTINGS.isFile() ? Files.readAllBytes(SETTINGS.toPath()) : null));
        }

        @Override
        public void afterEach(ExtensionContext test) throws Exception {
            Optional<?> saved = (Optional<?>) test.getStore(Namespace.GLOBAL).get(SETTINGS);
            if (saved.isPresent()) {
                Files.write(SETTINGS.toPath(), (byte[]) saved.get());
            } else {
                SETTINGS.delete();
            }
        }
    }

    // ------------------------------------------------------------------ files and the list

    /** Writes a file (and its folders) with the text. */
    static File file(Path dir, String name, String text) throws Exception {
        File f = dir.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A file of size bytes. */
    static File file(Path dir, String name, int size) throws Exception {
        return file(dir, name, "x".repeat(size));
    }

    /** A folder with files: name, size, name, size... */
    static File folder(Path dir, String name, Object... files) throws Exception {
        File d = dir.resolve(name).toFile();
        d.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            file(d.toPath(), (String) files[i], (Integer) files[i + 1]);
        }
        return d;
    }

    /** A PNG image, its left half red and its right half blue. */
    static File image(Path dir, String name, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.BLUE);
        g.fillRect(w / 2, 0, w - w / 2, h);
        File f = dir.resolve(name).toFile();
        ImageIO.write(img, "png", f);
        return f;
    }

    /** The text of a file, which must exist. */
    static String read(File f) throws Exception {
        assertTrue(f.isFile(), f + " exists");
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Adds the files as Browse and a drop do (the list's add thread) once the list is loaded and
     * waits until that ends; answers the report of rejected files and returns it (null: none).
     */
    static String add(Manager m, File... files) throws Exception {
        awaitList(m);
        AddFilesThread adding = new AddFilesThread(m.getId(), files, null, true);
        String report = null;
        JOptionPane[] pane = new JOptionPane[1];
        while (true) {
            await("the files are added", () -> (pane[0] = showing(JOptionPane.class, p -> true)) != null || !adding.isAlive());
            if (pane[0] == null) {
                break;
            }
            report = answer("", null);
        }
        settle();
        return report;
    }

    /** Waits until the list holds that many files and no add thread ("AddFiles") runs. */
    static void awaitFiles(Manager m, int count) throws Exception {
        await(count + " files are listed", () -> m.getFileListPanel().getItems().size() == count && !running("AddFiles"));
    }

    /** The list node of the named item, or null. */
    static FileTreeNode node(Manager m, String name) {
        return node(m.getFileListPanel().getRootNode(), name);
    }

    private static FileTreeNode node(FileTreeNode n, String name) {
        UploadListItem u = (UploadListItem) n.getUserObject();
        if (u != null && name.equals(u.getFilename())) {
            return n;
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            FileTreeNode f = node((FileTreeNode) n.getChildAt(i), name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The named item of the list, or null. */
    static UploadListItem item(Manager m, String name) {
        FileTreeNode n = node(m, name);
        return n == null ? null : (UploadListItem) n.getUserObject();
    }

    /** The file names of the list, in list order. */
    static List<String> names(Manager m) {
        List<String> names = new ArrayList<>();
        for (Object o : m.getFileListPanel().getItems()) {
            names.add(((UploadListItem) o).getFilename());
        }
        return names;
    }

    static void expand(Manager m, FileTreeNode n) throws Exception {
        SwingUtilities.invokeAndWait(() -> m.getFileListPanel().getTree().expandPath(new TreePath(n.getPath())));
    }

    static void select(Manager m, FileTreeNode n) throws Exception {
        SwingUtilities.invokeAndWait(() -> m.getFileListPanel().getTree().setSelectionPath(new TreePath(n.getPath())));
    }

    /** A drop at the point, as AWT hands it to the component's drop target. */
    static void drop(Component target, Point at, Transferable t) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            DropTarget dt = target.getDropTarget();
            dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public Transferable getTransferable() {
                    return t;
                }
            });
        });
    }

    /** The files as a file manager drags them. */
    static Transferable fileList(File... files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor f) {
                return Arrays.asList(files);
            }
        };
    }

    // ------------------------------------------------------------------ transfers

    /** Clicks the Upload / Download button. */
    static void clickStart(Manager m) throws Exception {
        SwingUtilities.invokeAndWait(() -> m.getControlPanel().getDownloadButton().doClick());
    }

    /**
     * Waits until the pass has ended: the worker is idle, the button reads Upload / Download again
     * and the worker sleeps (after the finish page and the events that follow the pass).
     */
    static void awaitFinished(Manager m) throws Exception {
        TransferWorker worker = m.getControlPanel().getActionHandler();
        await("the transfer ends", () -> worker.stopRequested && worker.ready && worker.getState() == Thread.State.TIMED_WAITING
                && m.getControlPanel().getDownloadButton().getActionCommand().equals("DOWNLOAD"));
    }

    /** Clicks the start button and waits until the pass has ended. */
    static void transfer(Manager m) throws Exception {
        clickStart(m);
        awaitFinished(m);
    }

    /** The requests the web server has recorded that pass the test. */
    static List<WebServer.Request> requests(Predicate<WebServer.Request> test) {
        synchronized (Servers.web.requests) {
            return Servers.web.requests.stream().filter(test).collect(Collectors.toList());
        }
    }

    /** Waits for the first recorded request that passes the test. */
    static WebServer.Request awaitRequest(Predicate<WebServer.Request> test) throws Exception {
        WebServer.Request[] found = new WebServer.Request[1];
        await("a request among " + Servers.web.requests.size(), () -> (found[0] = requests(test).stream().findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Waits for the request that carried the named file. */
    static WebServer.Request awaitUpload(String name) throws Exception {
        return awaitRequest(q -> q.files.stream().anyMatch(u -> u.name.equals(name)));
    }

    /** The arguments of the last call of that page function. */
    static Object[] call(PageWindow page, String name) {
        synchronized (page.calls) {
            for (int i = page.calls.size() - 1; i >= 0; i--) {
                if (page.calls.get(i)[0].equals(name)) {
                    return (Object[]) page.calls.get(i)[1];
                }
            }
        }
        throw new AssertionError("the page's " + name + " was not called");
    }

    /** The plain text of the log area. */
    static String logText(Manager m) {
        JTextPane pane = find(m.getContentPane(), JTextPane.class, p -> true);
        assertNotNull(pane, "the log area");
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ components and dialogs

    /** The components of that type inside c, in tree order. */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** The first component of that type inside c that passes the test, or null. */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<? super T> test) {
        return all(c, type).stream().filter(test).findFirst().orElse(null);
    }

    /** As find, in the showing windows (on the event thread). */
    static <T extends Component> T showing(Class<T> type, Predicate<? super T> test) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find(w, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible labels directly in c. */
    static List<String> texts(Container c) {
        return Arrays.stream(c.getComponents()).filter(l -> l instanceof JLabel && l.isVisible()).map(l -> ((JLabel) l).getText())
                .collect(Collectors.toList());
    }

    /** Clicks the button of that label (null: the first button) inside c, as the user does. */
    static void click(Container c, String label) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton b = find(c, AbstractButton.class, x -> label == null || label.equals(x.getText()));
            assertNotNull(b, "button " + label);
            b.doClick();
        });
    }

    static String message(JOptionPane pane) {
        Object msg = pane.getMessage();
        return msg instanceof Object[] ? Arrays.deepToString((Object[]) msg) : String.valueOf(msg);
    }

    /** Waits for the showing option pane whose message contains the text (a wait for the trial notice leaves it open). */
    static JOptionPane awaitDialog(String text) throws Exception {
        JOptionPane[] found = new JOptionPane[1];
        await("a dialog with " + text, () -> (found[0] = showing(JOptionPane.class, p -> message(p).contains(text))) != null, !text.contains("trial"));
        shown();
        return found[0];
    }

    /**
     * Lets a dialog that has just come up finish showing: JOptionPane resets its value when its
     * window-shown event arrives, which would undo a button clicked before.
     */
    private static void shown() throws Exception {
        Thread.sleep(100);
        settle();
    }

    /** Answers the dialog whose message contains the text with the button (null: the first); returns the message. */
    static String answer(String text, String button) throws Exception {
        JOptionPane pane = awaitDialog(text);
        String message = message(pane);
        click(pane, button);
        return message;
    }

    /** Waits for the showing dialog whose title starts with the text. */
    static JDialog awaitWindow(String titleStart) throws Exception {
        JDialog[] found = new JDialog[1];
        await("dialog " + titleStart, () -> (found[0] = (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).startsWith(titleStart)).findFirst().orElse(null)) != null);
        shown();
        return found[0];
    }

    /** Waits for a showing file dialog, selects the file in it and approves, as the user does. */
    static void choose(File file) throws Exception {
        JFileChooser[] chooser = new JFileChooser[1];
        await("a file dialog", () -> (chooser[0] = showing(JFileChooser.class, c -> true)) != null);
        shown();
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(file);
            chooser[0].approveSelection();
        });
    }

    /** The menu item of that name in the menu or its sub-menus, or null. */
    static JMenuItem menuItem(MenuElement menu, String name) {
        for (MenuElement e : menu.getSubElements()) {
            JMenuItem found = e instanceof JMenuItem && name.equals(((JMenuItem) e).getName()) ? (JMenuItem) e : menuItem(e, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Chooses a visible, enabled menu item as a click on it does (the menus close). */
    static void clickMenu(Manager m, JMenuItem item) throws Exception {
        assertNotNull(item);
        assertTrue(item.isVisible() && item.isEnabled(), item.getName() + " is visible and enabled");
        SwingUtilities.invokeAndWait(() -> {
            m.popupMenu.setVisible(false);
            m.getHeaderPanel().getPopupMenu().setVisible(false);
            item.doClick();
        });
        settle();
    }
}
