/**
 * Immutable record of a rectangle's position and size, plus its color, alignment and text lines.
 * The parent link is the only field that can change after construction.
 */
public final class Node
{
    public final int index;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final int color;
    public final int align;
    public final String[] lines;
    public Node parent;
    
    public Node(Node parent, int index, int left, int top, int width, int height, int color, int align, String[] lines)
    {
        this.parent = parent;
        this.index = index;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.color = color;
        this.align = align;
        this.lines = lines;
    }
}
