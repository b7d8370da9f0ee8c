/*
 * Stand-in for the page's JavaScript window (the browser is not here). It records each call
 * that the applet makes (and prints it) and answers like a page that defines no functions:
 * call() of a name that no handler answers throws JSException, document.cookie is the
 * host's cookie string, no form exists. A page's functions can be given as handlers, and its
 * forms (by id) as lists of elements, which eval then answers for document.getElementById(...).
 */
package stubs;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class PageWindow extends JSObject {

    private static final Map<Applet, PageWindow> windows = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Pattern FORM = Pattern.compile(
            "document\\.getElementById\\('([^']*)'\\)(\\.elements(?:\\.length|\\[(\\d+)\\]\\.(name|value|type|checked)))?");
    private static final List<String> ELEMENT_FIELDS = List.of("name", "value", "type", "checked");

    /** Every call made on the window: function name (or "eval:", "get:") and its arguments. */
    public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    /** The page's JavaScript functions, by name. */
    public final Map<String, Function<Object[], Object>> functions = Collections.synchronizedMap(new LinkedHashMap<>());
    public String cookie = "";
    /** The page's forms by id: each element as {name, value, type, checked}. */
    public final Map<String, List<String[]>> forms = Collections.synchronizedMap(new LinkedHashMap<>());
    public String userAgent = "Mozilla/5.0 (stubs.PageWindow)";
    private final Map<String, Object> members = Collections.synchronizedMap(new LinkedHashMap<>());

    public static PageWindow of(Applet applet) {
        return windows.computeIfAbsent(applet, a -> new PageWindow());
    }

    private Object record(String what, Object... args) {
        calls.add(new Object[] {what, args});
        System.out.println("[page] " + what + (args.length > 0 ? " " + java.util.Arrays.deepToString(args) : ""));
        return null;
    }

    /** The names of the functions called so far. */
    public List<String> calledNames() {
        List<String> names = new ArrayList<>();
        synchronized (calls) {
            for (Object[] c : calls) {
                names.add((String) c[0]);
            }
        }
        return names;
    }

    @Override
    public Object call(String methodName, Object... args) {
        record(methodName, args == null ? new Object[0] : args);
        Function<Object[], Object> f = functions.get(methodName);
        if (f == null) {
            throw new JSException(methodName + " is not a function");
        }
        return f.apply(args);
    }

    @Override
    public Object eval(String s) {
        record("eval:" + s);
        if (s.equals("navigator.userAgent")) {
            return userAgent;
        }
        Matcher m = FORM.matcher(s);
        if (m.matches() && forms.containsKey(m.group(1))) {
            List<String[]> elements = forms.get(m.group(1));
            if (m.group(2) == null) {
                return new PageWindow();
            }
            if (m.group(3) == null) {
                return (double) elements.size();
            }
            return elements.get(Integer.parseInt(m.group(3)))[ELEMENT_FIELDS.indexOf(m.group(4))];
        }
        return null;
    }

    @Override
    public Object getMember(String name) {
        record("get:" + name);
        if (name.equals("document")) {
            PageWindow document = new PageWindow();
            document.members.put("cookie", cookie);
            return document;
        }
        return members.get(name);
    }

    @Override
    public void setMember(String name, Object value) {
        members.put(name, value);
    }

    @Override
    public void removeMember(String name) {
        members.remove(name);
    }

    @Override
    public Object getSlot(int index) {
        return record("slot:" + index);
    }

    @Override
    public void setSlot(int index, Object value) {
    }
}
