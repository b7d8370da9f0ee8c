/*
 * Checks that an upload page takes its texts and its look from page parameters and keeps following
 * later changes to them. Each test opens the page through Pages.open with extra parameters and
 * waits for the list to load before it reads any component. It then changes the texts or look
 * through Manager calls (file-dialog import and export, setInternationalLocalFile, setSkin,
 * setParam) and checks that the components follow. The host is closed in a finally block, and
 * KeepSettings restores the user's settings file after each test.
 */
package com.seldator.JavaPowUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import stubs.AppletHost;

/** The applet's texts (translation files) and its look (theme pack, colours, fonts, icons). */
@ExtendWith(Pages.KeepSettings.class)
class LookTest {

    /**
     * JUnit's per-test temporary folder; the translation files, the theme pack and the icon are
     * written here, so no test sees another test's files.
     */
    @TempDir
    Path dir;

    /** A translation file: XML properties with the given key/value pairs. */
    private File translation(String name, String... keyValues) throws Exception {
        Properties p = new Properties();
        // keyValues is read in pairs: ("a","1","b","2") runs with i=0 and i=2; an odd count throws
        // at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        File f = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            // The null comment writes no comment element; the result is the XML properties format
            // that read below loads again.
            p.storeToXML(out, null);
        }
        return f;
    }

    private static Properties read(File f) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.loadFromXML(in);
        }
        return p;
    }

    /** Runs a page call that shows a file dialog on its own thread, and picks the file in the dialog. */
    private static void callWithFileDialog(Runnable call, File pick) throws Exception {
        // The page call runs on its own thread because it does not return while its file dialog is
        // open, and this thread must stay free to pick the file.
        Thread caller = new Thread(call, "page call");
        caller.start();
        Pages.choose(pick);
        // The join is bounded to 10 s, so a call that never returns fails the assertion instead of
        // hanging the test run.
        caller.join(10000);
        assertFalse(caller.isAlive(), "the call returned");
    }

    @Test
    void translationIsLoadedExportedImportedAndChanged() throws Exception {
        // Both translations hold the same keys with different values, so each switch shows which
        // file is in force.
        File german = translation("de.xml", "Common.TopArea.BrowseButton.Label", "Durchsuchen...", "Common.PopupMenu.Remove", "Entfernen");
        File french = translation("fr.xml", "Common.TopArea.BrowseButton.Label", "Parcourir...", "Common.PopupMenu.Remove", "Supprimer");
        AppletHost host = Pages.open("upload", "Common.InternationalFile", german.toURI().toString());
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            // trim() makes padding around the button text irrelevant to the check.
            assertEquals("Durchsuchen...", m.getHeaderPanel().browseButton.getText().trim());
            assertEquals("Entfernen", Pages.menuItem(m.popupMenu, "remove").getText());
            assertTrue(m.getTranslationParams().contains("Common.TopArea.BrowseButton.Label"));
            // export: every text of the translation list with its current value
            File exported = dir.resolve("exported.xml").toFile();
            callWithFileDialog(m::saveInternationalLocalFile, exported);
            Properties saved = read(exported);
            // The export has exactly one entry per translation key, including keys the German file
            // lacks; the DownloadButton label is written with its current value.
            assertEquals(m.getTranslationParams().size(), saved.size());
            assertEquals("Durchsuchen...", saved.getProperty("Common.TopArea.BrowseButton.Label"));
            assertEquals(m.getParam("Upload.ProgressArea.DownloadButton.Label"), saved.getProperty("Upload.ProgressArea.DownloadButton.Label"));
            // import: picked in the dialog, or named by the page
            callWithFileDialog(m::selectInternationalLocalFile, french);
            assertEquals("Parcourir...", m.getParam("Common.TopArea.BrowseButton.Label"));
            // Unlike the dialog import, this takes a path directly; re-importing the export brings
            // the German label back.
            m.setInternationalLocalFile(exported.getPath());
            assertEquals("Durchsuchen...", m.getParam("Common.TopArea.BrowseButton.Label"));
            // another language file for the page: the menus are built again in it
            m.setParam("Common.InternationalFile", french.toURI().toString());
            assertEquals("Supprimer", Pages.menuItem(m.popupMenu, "remove").getText());
        } finally {
            host.close();
        }
    }

    /** A tiny skinlf theme pack: the pack definition and an (empty) KDE theme. */
    private File themePack() throws Exception {
        File pack = dir.resolve("tiny-themepack.zip").toFile();
        // The archive holds only the pack definition, which points at tiny.themerc, and that theme
        // file itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("skinlf-themepack.xml"));
            zip.write("<skinlf><skin url=\"tiny.themerc\"/></skinlf>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("tiny.themerc"));
            zip.write("[Misc]\nName=Tiny\n".getBytes(StandardCharsets.UTF_8));
        }
        return pack;
    }

    @Test
    void themePackFromThePageOrFromSetSkinBecomesTheLook() throws Exception {
        String pack = themePack().toURI().toString();
        // The look and feel is global to the JVM; it is saved here and restored in the outer
        // finally so that later tests do not inherit the skin.
        LookAndFeel before = UIManager.getLookAndFeel();
        try {
            AppletHost host = Pages.open("upload", "Common.SkinLF.ThemepackURL", pack);
            try {
                Pages.awaitList(Pages.manager(host));
                assertTrue(UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
                assertNotNull(SkinLookAndFeel.getSkin());
            } finally {
                host.close();
            }
            // A second page opened without the pack parameter must come up in the system look
            // again.
            host = Pages.open("upload");
            try {
                Manager m = Pages.manager(host);
                Pages.awaitList(m);
                assertFalse(UIManager.getLookAndFeel() instanceof SkinLookAndFeel, "a page without a pack keeps the system look");
                AbstractButton button = m.getControlPanel().getDownloadButton();
                // The UI delegate class is recorded before setSkin because components switch their
                // UI asynchronously; the await below then compares against it instead of asserting
                // at once.
                Class<?> systemUi = button.getUI().getClass();
                m.setSkin(pack);
                assertTrue(UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
                Pages.await("the components take the new look", () -> button.getUI().getClass() != systemUi);
            } finally {
                host.close();
            }
        } finally {
            UIManager.setLookAndFeel(before);
        }
    }

    @Test
    void coloursFontsAndIconsOfThePageAndSetParamReappliesAChangedKey() throws Exception {
        // The icon is 20×16, so the width check below shows that this file, not a default icon,
        // was applied.
        File icon = Pages.image(dir, "browse.png", 20, 16);
        // FontStyle "1" equals Font.BOLD, which is why the expected font below is bold Serif 17.
        AppletHost host = Pages.open("upload", "Common.BackgroundColor", "#336699", "Common.TopArea.BrowseButton.TextColor", "#AA0000",
                "Common.TopArea.BrowseButton.FontName", "Serif", "Common.TopArea.BrowseButton.FontStyle", "1",
                "Common.TopArea.BrowseButton.FontSize", "17", "Upload.TopArea.BrowseButton.Icon", icon.toURI().toString());
        try {
            Manager m = Pages.manager(host);
            Pages.awaitList(m);
            AbstractButton browse = m.getHeaderPanel().browseButton;
            assertEquals(new Color(0x336699), m.getHeaderPanel().getBackground());
            assertEquals(new Color(0xAA0000), browse.getForeground());
            assertEquals(new Font("Serif", Font.BOLD, 17), browse.getFont());
            assertEquals(20, browse.getIcon().getIconWidth());
            // setParam applies each changed key at once, so the assertions follow without waiting.
            m.setParam("Common.TopArea.BrowseButton.TextColor", "#00AA00");
            m.setParam("Common.BackgroundColor", "#FFFFFF");
            m.setParam("Common.TopArea.BrowseButton.Label", "Pick files");
            assertEquals(new Color(0x00AA00), browse.getForeground());
            assertEquals(Color.WHITE, m.getHeaderPanel().getBackground());
            assertEquals("Pick files", browse.getText().trim());
        } finally {
            host.close();
        }
    }
}
