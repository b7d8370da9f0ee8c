/*
 * Stand-in for the browser's netscape.javascript.JSObject (the page's JavaScript window).
 * JDK 17's module jdk.jsobject has no getWindow(Applet); the build and the start leave that
 * module out (--limit-modules) and use this class instead. getWindow hands out the page
 * window stand-in, stubs.PageWindow.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    /** The window of the page that holds the applet: the host's page stand-in. */
    public static JSObject getWindow(Applet applet) throws JSException {
        return stubs.PageWindow.of(applet);
    }
}
