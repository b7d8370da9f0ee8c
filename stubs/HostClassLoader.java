/*
 * Part of the applet host stand-in: the applet casts its class loader to URLClassLoader, as a
 * browser's plug-in loader was one. Named as the system class loader
 * (-Djava.system.class.loader=stubs.HostClassLoader, as the tests do), it loads the whole
 * class path itself, so the applet and the code that drives it share one URLClassLoader.
 */
package stubs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class HostClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public HostClassLoader(ClassLoader parent) {
        super(classPath(), parent.getParent());
    }

    static URL[] classPath() {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        try {
            for (int i = 0; i < path.length; i++) {
                urls[i] = new File(path[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return urls;
    }
}
