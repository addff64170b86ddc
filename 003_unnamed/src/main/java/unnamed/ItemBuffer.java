/*
 * Holds a string list with its top and selected row positions.
 */
package unnamed;

public final class ItemBuffer
{
	public String[] items = null;
	public int topIndex = 0;
	public int selectedIndex = 0;
}
