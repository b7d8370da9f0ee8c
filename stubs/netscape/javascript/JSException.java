/*
 * Stand-in for the browser's netscape.javascript.JSException (see JSObject in this folder).
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
