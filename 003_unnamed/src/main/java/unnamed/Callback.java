/*
 * Listener with a no-argument action hook and a string result hook.
 */
package unnamed;

public interface Callback {
    void onAction();
    void onResult(String s);
}
