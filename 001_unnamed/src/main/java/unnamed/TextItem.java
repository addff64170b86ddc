/*
 * Text component whose string comes either from a literal or from a resource id. Tokens are
 * replaced first from its own table and then from the shared cache, and the result is wrapped into
 * lines that set the item's size. Changes to text, style or width limits lead to relayout, which
 * does nothing until a style is set. paint then draws the lines top-anchored, with a copy offset
 * by one pixel underneath when the style's hasHeight() is true. priority and extraFlags hold the
 * unpadded content width and height.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextItem extends UiComponent {
    protected String displayText;

    /**
     * 0 means the text was set directly rather than loaded from a resource.
     */
    private short textId = 0;
    private int align;
    private int minWidth;
    private int minHeight;
    private String text;
    /**
     * Wrapped lines from the last relayout. While this is null, paint draws only the box.
     */
    private String[] lines;
    private Hashtable substitutions;
    protected int widthPercent;
    /**
     * Graphics anchor flags derived from align and styleFlags, passed to layout when painting.
     */
    protected int anchor;
    // Set by setTextColor in place of the style's text colour; Integer.MIN_VALUE keeps the style's.
    private int textColor = Integer.MIN_VALUE;

    public TextItem() {
        this.setAlign(0);
        this.lines = null;
        this.widthPercent = 0;
        this.minWidth = 0;
        this.minHeight = 0;
        // With no style set yet, this only records the text, because relayout returns at once.
        this.setText("?");
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Resource-backed text is read again from settings; literal text only has its substitutions
     * reapplied.
     */
    public void onChanged() {
        if (this.textId > 0) {
            this.setTextId(this.textId);
        } else {
            this.updateText();
        }
    }

    /**
     * The lines array is copied, while its strings and the substitutions table are shared.
     */
    public void copyFrom(GameNode other) {
        TextItem that = (TextItem) other;
        super.copyFrom(that);
        this.textId = that.textId;
        this.align = that.align;
        this.minWidth = that.minWidth;
        this.minHeight = that.minHeight;
        this.widthPercent = that.widthPercent;
        this.anchor = that.anchor;
        this.textColor = that.textColor;
        this.text = that.text;
        this.displayText = that.displayText;
        if (that.lines == null) {
            this.lines = null;
        } else {
            int size = that.lines.length;
            this.lines = new String[size];
            for (int i = size - 1; i >= 0; i--) {
                this.lines[i] = that.lines[i];
            }
        }
        this.substitutions = that.substitutions;
    }

    public final void setTextId(short textId) {
        if (textId == 0) {
            this.textId = 0;
            this.text = "";
        } else {
            this.textId = textId;

            try {
                this.text = settings.getResource(textId).readString();
            } catch (Exception e) {
                // Example: id 26 shows as "? 0x1a".
                this.text = new StringBuffer().append("? 0x").append(Integer.toHexString(textId)).toString();
            }
        }
        this.updateText();
    }

    public void setText(String text) {
        this.textId = 0;
        this.text = text;
        this.updateText();
    }

    private void updateText() {
        // Two passes, so tokens produced by the item's own table can still be replaced from cache.
        this.displayText = TextUtil.replaceTokens(TextUtil.replaceTokens(this.text, this.substitutions), cache);
        this.relayout();
    }

    public final String getDisplayText() {
        return this.displayText;
    }

    public final short getTextId() {
        return this.textId;
    }

    public final void setSubstitutions(Hashtable substitutions) {
        this.substitutions = substitutions;
        this.onChanged();
    }

    /**
     * Takes effect at the next paint. There is no relayout because the size does not depend on
     * colour.
     */
    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        this.relayout();
    }

    public final void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        this.relayout();
    }

    public final void setWidthPercent(int widthPercent) {
        this.widthPercent = widthPercent;
        this.relayout();
    }

    public final void setStyle(GlyphMetrics metrics) {
        super.setStyle(metrics);
        this.relayout();
    }

    public final void setAlign(int align) {
        this.align = align;
        this.updateAnchor();
    }

    public final void setStyleFlags(int flags) {
        super.setStyleFlags(flags);
        this.updateAnchor();
    }

    private void updateAnchor() {
        this.anchor = UiComponent.adjustStyleFlags(this.align, this.styleFlags);
    }

    protected void relayout() {
        if (this.style == null) {
            return;
        }
        int contentWidth = 0;
        int contentHeight = 0;

        if (this.displayText != null) {
            Vector lines = new Vector(1);
            int maxWidth = Integer.MIN_VALUE;

            // Example: a parent 200 wide, 50 percent and getPadTop() 4 give 100 - 8 = 92, then 91
            // when the offset copy needs a pixel.
            if (this.widthPercent > 0) {
                maxWidth = (this.getParent().getWidth() * this.widthPercent) / 100;
                maxWidth -= this.style.getPadTop() << 1;
            }
            maxWidth -= this.style.hasHeight() ? 1 : 0;
            contentWidth = TextUtil.wrapText(lines, this.displayText, this.style.getFont(), maxWidth) + (this.style.hasHeight() ? 1 : 0);

            int lineCount = lines.size();
            if (this.style == null) {
                contentHeight = 0;
            } else {
                // Lines are one glyph height apart plus a 2-pixel gap, matching paint's advance.
                // Example: 3 lines of height 12 give 36 + 4 = 40, plus 1 with the offset copy.
                contentHeight = (this.style.getGlyphHeight() * lineCount + (lineCount > 1 ? lineCount - 1 << 1 : 0)) + (this.style.hasHeight() ? 1 : 0);
            }
            this.lines = new String[lines.size()];
            lines.copyInto(this.lines);
        }
        // Unpadded content size, kept before the minimums are applied.
        this.priority = contentWidth;
        this.extraFlags = contentHeight;

        if (contentWidth < this.minWidth) {
            contentWidth = this.minWidth;
        }
        if (contentHeight < this.minHeight) {
            contentHeight = this.minHeight;
        }
        this.setWidth(contentWidth);
        this.setHeight(contentHeight);
    }

    /**
     * Converts VCENTER and BOTTOM to TOP by moving layoutY up by half or all of the text height,
     * because paint draws each line from its top. For example, a height of 40 with VCENTER raises
     * layoutY by 20.
     */
    public int layout(int flags, int x, int y) {
        int resolvedFlags = super.layout(flags, x, y);
        this.layoutY -= this.style.getGlyphTop();
        if (UiComponent.hasFlag(resolvedFlags, 2)) {
            this.layoutY -= this.extraFlags / 2;
            resolvedFlags = resolvedFlags & (2 ^ 0xFFFFFFFF) | 16;
        } else if (UiComponent.hasFlag(resolvedFlags, 32)) {
            this.layoutY -= this.extraFlags;
            resolvedFlags = resolvedFlags & (32 ^ 0xFFFFFFFF) | 16;
        }
        return resolvedFlags;
    }

    public void paint(Graphics g, int originX, int originY) {
        this.paintBox(g, originX, originY);
        if (this.lines == null) {
            return;
        }
        g.setFont(this.style.getFont());
        int flags = this.layout(this.anchor, originX, originY);
        int x = this.layoutX;
        int y = this.layoutY;
        int lineCount = this.lines.length;
        int color = this.textColor == Integer.MIN_VALUE ? this.style.getWidth() : this.textColor;
        if (lineCount == 1) {
            String line = this.lines[0];
            // The offset copy is drawn first so the main text paints over it.
            if (this.style.hasHeight()) {
                g.setColor(this.style.getHeight());
                g.drawString(line, x + 1, y + 1, flags);
            }
            g.setColor(color);
            g.drawString(line, x, y, flags);
            return;
        }
        // Same 2-pixel gap that relayout counts in the height.
        int lineAdvance = this.style.getGlyphHeight() + 2;
        if (this.style.hasHeight()) {
            x++;
            y++;
            g.setColor(this.style.getHeight());
            for (int i = 0; i < lineCount; i++) {
                g.drawString(this.lines[i], x, y, flags);
                y += lineAdvance;
            }
            // Returns to the layout origin so the main pass lines up one pixel above and left of
            // the copy.
            x = this.layoutX;
            y = this.layoutY;
        }
        g.setColor(color);
        for (int i = 0; i < lineCount; i++) {
            g.drawString(this.lines[i], x, y, flags);
            y += lineAdvance;
        }
    }

    /**
     * items alternates left and right entries and must have even length, since items[i + 1] is
     * read for each pair. Each right item is placed gap pixels after its left item on the same
     * row, and it is hidden when the left item is hidden.
     */
    public static void layoutPairs(TextItem[] items, int gap) {
        int count = items.length;
        for (int i = 0; i < count; i += 2) {
            TextItem left = items[i];
            UiComponent right = items[i + 1];
            if (left.isVisible()) {
                right.setX(left.getX() + left.getWidth() + gap);
                right.setY(left.getY());
                right.show();
                continue;
            }
            right.hide();
        }
    }

    /**
     * Min widths are cleared on all items first, so each width reflects its own text. Every
     * visible item then gets the widest visible width as its minimum, x = xStart + maxWidth, and
     * flag 8 in place of flags 1 and 4, with flags 2, 16 and 32 kept. Hidden items keep min width
     * 0 and their position.
     */
    public static void layoutGroup(TextItem[] items, int xStart) {
        int count = items.length;
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            TextItem item = items[i];
            item.setMinWidth(0);
            if (item.isVisible()) {
                maxWidth = Math.max(maxWidth, item.getWidth());
            }
        }
        int x = xStart + maxWidth;
        for (int i = 0; i < count; i++) {
            TextItem item;
            if ((item = items[i]).isVisible()) {
                item.setX(x);
                item.setMinWidth(maxWidth);
                item.setStyleFlags(item.getStyleFlags() & 50 | 8);
            }
        }
    }
}
