package com.seldator.JavaPowUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import stubs.AppletHost;

/** Opens the applet through the host stand-in, with an example page and some changed parameters. */
final class Pages {

    private Pages() {
    }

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

    /** Waits up to ten seconds until the condition holds (checked on the event thread). */
    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        boolean[] ok = new boolean[1];
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting: " + what);
    }
}
