/*
 * Screen element with a type, a label and a box. The constructor derives right and bottom, e.g.
 * left 10 and width 50 give right 60, and only type 2 gets an options Vector.
 */
package unnamed;

import java.util.Vector;

public final class MenuItem {
    public byte type;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int height;
    public int width;
    public String label;
    public String hint;
    public boolean selected = false;
    public Vector options = null;
    public int index = -1;
    public int scroll = 0;
    public boolean visible = true;

    public MenuItem(byte t, int l, int tt, int w, int h, String label1) {
        type = t;
        left = l;
        top = tt;
        width = w;
        height = h;
        label = label1;
        right = left + width;
        bottom = top + height;
        if (t == 2) {
            options = new Vector(1);
        }
    }

    public final MenuItem copy() {
        // The copy keeps geometry, label, index, scroll and selected, but not hint, visible or the
        // contents of options.
        MenuItem newitem = new MenuItem(type, left, top, width, height, label);
        newitem.index = index;
        newitem.scroll = scroll;
        newitem.selected = selected;
        return newitem;
    }
}
