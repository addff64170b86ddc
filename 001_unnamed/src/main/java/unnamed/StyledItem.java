/*
 * Text item that switches between two styles shared by all instances when it is selected or
 * deselected. loadStyles must run before items are created; otherwise a null style is set and
 * TextItem.relayout skips sizing.
 */
package unnamed;

public final class StyledItem extends TextItem {
    private static GlyphMetrics normalStyle;
    private static GlyphMetrics selectedStyle;
    private boolean selected = false;

    public static void loadStyles(int normalStyleId, int selectedStyleId) {
        normalStyle = settings.getStyle((byte) normalStyleId);
        selectedStyle = settings.getStyle((byte) selectedStyleId);
    }

    public StyledItem() {
        this.setStyle(normalStyle);
    }

    public final String toString() {
        return super.toString();
    }

    public final void copyFrom(GameNode other) {
        StyledItem that = (StyledItem) other;
        super.copyFrom(that);
        this.selected = that.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        this.setStyle(selected ? selectedStyle : normalStyle);
    }
}
