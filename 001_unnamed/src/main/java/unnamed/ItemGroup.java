/*
 * A UI component holding an ordered list of child components, each tagged with a mode, that shows
 * only the subset its own mode selects. paint draws the visible children in list order, getRect
 * returns their combined bounds, and several methods pass changes, substitutions, a flag or a
 * parent region on to the children. copyFrom deep-copies another group's children.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGroup extends UiComponent
{

    /**
     * Stays null until an item is added or copied in; most methods return early while it is null,
     * but getItem then throws.
     */
    private Vector items = null;

    /**
     * Compared with each item's tag: items tagged -1 always show, others only when their tag
     * equals this value; activate sets 1 and deactivate sets 0.
     */
    private int mode;

    private ClipRect background;

    /**
     * Created by setBackground and used by paint to save the caller's clip while the background
     * clip is applied.
     */
    private ClipRect overlay;

    // -----------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------

    public ItemGroup()
    {
        mode = 0;
    }

    // -----------------------------------------------------------------
    // notify
    // -----------------------------------------------------------------

    public final void onChanged()
    {
        if (items == null)
        {
            return;
        }

        Object obj;

        for (int i = 0, j = items.size(); i < j; i++)
        {
            obj = (UiComponent) items.elementAt(i);

            ((UiComponent) obj).onChanged();
        }
    }

    // -----------------------------------------------------------------
    // clone
    // -----------------------------------------------------------------

    public final void copyFrom(GameNode source)
    {
        // The source must be an ItemGroup; background and overlay are not copied.
        final ItemGroup group = (ItemGroup) source;
        super.copyFrom(group);

        mode = group.mode;

        final Vector srcItems = group.items;

        // A source with no item list leaves this group's items as they were.
        if (srcItems != null)
        {
            final int itemCount = srcItems.size();
            // Replaces the item list, dropping any items this group held before.
            items = new Vector(itemCount);

            UiComponent src;
            UiComponent dst;
            Class cls;

            for (int i = 0; i < itemCount; i++)
            {
                src = (UiComponent) srcItems.elementAt(i);

                cls = src.getClass();

                try
                {
                    // Each item is deep-copied through its runtime class's no-argument constructor
                    // and copyFrom; any failure is rethrown as a ResourceException naming the
                    // index and class.
                    dst = (UiComponent) cls.newInstance();
                    dst.copyFrom(src);
                    addItem(dst);
                }

                catch (final Throwable t)
                {
                    throw new ResourceException(
                        "failed cloning group item [ " + i + " ] [ "
                            + cls.getName() + " ] " + t.toString());
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // highlight
    // -----------------------------------------------------------------

    public final void activate(int newIndex)
    {
        // Sets mode 1, so items tagged 1 become visible alongside those tagged -1.
        mode = 1;
    }

    public final void deactivate()
    {
        mode = 0;
    }

    // -----------------------------------------------------------------
    // background
    // -----------------------------------------------------------------

    public final void setBackground(ClipRect bg)
    {
        background = bg;

        // A fresh overlay is created each time so paint has somewhere to save the clip.
        overlay = new ClipRect();
    }

    // -----------------------------------------------------------------
    // items
    // -----------------------------------------------------------------
    public final int append2(UiComponent group)
    {
        if (items == null)
        {
            items = new Vector(1);
        }

        // The returned index is the new item's position, the list size before the add.
        int index = items.size();
        group.setTag(0);
        addItem(group);

        return index;
    }

    /**
     * Appends at the end like append2, but tags the item with the given mode instead of 0.
     */
    public final int insert(UiComponent group, int mode)
    {
        if (items == null)
        {
            items = new Vector(1);
        }

        int index = items.size();
        group.setTag(mode);
        addItem(group);

        return index;
    }

    public final int appendAll(UiComponent[] newItems)
    {
        final int itemsLen = newItems.length;

        if (items == null)
        {
            items = new Vector(itemsLen);
        }

        // Returns the index of the first appended item; every item is tagged 0.
        int startIndex = items.size();

        UiComponent group;

        for (int i = 0; i < itemsLen; i++)
        {
            group = newItems[i];
            group.setTag(0);
            addItem(group);
        }

        return startIndex;
    }

    private void addItem(UiComponent group)
    {
        items.addElement(group);
    }

    public final void removeByMode(int mode)
    {
        if (items == null)
        {
            return;
        }

        UiComponent item;

        // Walks backwards so removing an item does not shift the indices still to be visited.
        for (int i = items.size() - 1; i >= 0; --i)
        {
            item = getItem(i);

            if (item.getTag() == mode)
            {
                remove(item);
            }
        }
    }

    public final void remove(UiComponent delete)
    {
        if (items == null)
        {
            return;
        }

        if (delete == null)
        {
            return;
        }

        // Removes only the first element equal to delete.
        items.removeElement(delete);
    }

    public final void clear()
    {
        if (items != null)
        {
            items.removeAllElements();
        }
    }

    public final UiComponent getItem(int index)
    {
        return (UiComponent) items.elementAt(index);
    }

    public final UiComponent[] getItems()
    {
        if (items == null)
        {
            return new UiComponent[0];
        }

        int size = items.size();
        // Returns a new array each call; changing it does not change the group.
        final UiComponent[] arr = new UiComponent[size];

        for (int i = 0; i < size; i++)
        {
            arr[i] = getItem(i);
        }

        return arr;
    }

    public final void paint(Graphics g, int clipX, int clipY)
    {
        if (items == null)
        {
            return;
        }

        // Saves the current clip in overlay, paints under the background clip and restores the
        // saved clip after the loop.
        if (background != null)
        {
            overlay.setFromClip(g);
            background.applyClip(g);
        }

        UiComponent item;

        for (int i = 0, j = items.size(); i < j; i++)
        {
            item = (UiComponent) items.elementAt(i);

            final int itemMode = item.getTag();

            if (itemMode == -1 || itemMode == mode)
            {
                item.paintAt(g, clipX, clipY);
            }
        }

        if (background != null)
        {
            overlay.applyClip(g);
        }
    }

    public final ClipRect getRect()
    {
        if (items == null)
        {
            return new ClipRect(0, 0, 0, 0);
        }

        // Sentinels that the first visible item replaces; if none is visible minX stays at
        // MAX_VALUE and an empty rect is returned.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        int left;
        int top;
        int right;
        int bottom;

        GameNode child;

        for (int i = items.size() - 1; i >= 0; --i)
        {
            final UiComponent component = (UiComponent) items.elementAt(i);
            child = component;

            final int itemMode = component.getTag();

            if (itemMode == -1 || itemMode == mode)
            {
                final GameNode r = child.getRect();

                left = r.getX();
                top = r.getY();
                right = left + r.getWidth();
                bottom = top + r.getHeight();

                if (left < minX)
                {
                    minX = left;
                }

                if (top < minY)
                {
                    minY = top;
                }

                if (right > maxX)
                {
                    maxX = right;
                }

                if (bottom > maxY)
                {
                    maxY = bottom;
                }
            }
        }

        if (minX == Integer.MAX_VALUE)
        {
            return new ClipRect(0, 0, 0, 0);
        }

        // Child bounds are relative, so the group's own position is added; width and height count
        // the right and bottom edges inclusively, so children spanning x 10 to 30 give width 21.
        return new ClipRect(minX + getX(), minY + getY(), maxX - minX + 1,
            maxY - minY + 1);
    }

    // -----------------------------------------------------------------
    // add values
    // -----------------------------------------------------------------

    public final void resolveLinks(Hashtable substitutions)
    {
        if (items == null)
        {
            return;
        }

        Object obj;

        for (int i = 0, j = items.size(); i < j; i++)
        {
            obj = items.elementAt(i);

            // Only TextItem children receive the substitution table.
            if (obj instanceof TextItem)
            {
                ((TextItem) obj).setSubstitutions(substitutions);
            }
        }
    }

    public final void propagateFlag(boolean flag)
    {
        if (items == null)
        {
            return;
        }

        Object obj;

        for (int i = 0, j = items.size(); i < j; i++)
        {
            obj = items.elementAt(i);

            // Only ScrollingItem children take the flag, as their animate setting.
            if (obj instanceof ScrollingItem)
            {
                ((ScrollingItem) obj).setAnimate(flag);
            }
        }
    }

    public final void setRegion(final ClipRect setRegion)
    {
        if (items == null)
        {
            return;
        }

        Object obj;

        for (int i = 0, j = items.size(); i < j; i++)
        {
            obj = items.elementAt(i);

            // Every child that is a GameNode gets the region as its parent.
            if (obj instanceof GameNode)
            {
                ((GameNode) obj).setParent(setRegion);
            }
        }
    }

}
