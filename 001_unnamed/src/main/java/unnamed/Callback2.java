/*
 * Callback whose one method receives two objects and an int.
 */
package unnamed;

public interface Callback2 {
	void invoke(Object first, int retType, Object third);
}
