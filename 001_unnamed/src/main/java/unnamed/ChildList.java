/*
 * Collects ChildList children in a Vector that starts empty and only grows.
 */
package unnamed;

import java.util.Vector;

public final class ChildList
{

    private Vector children = new Vector(0);

    public final void add(ChildList child)
    {
        children.addElement(child);
    }

}
