/*
 * Holds a rectangle in the GameNode position and size fields, either given directly or copied from
 * a Graphics object's current clip, so a painter can save a clip and restore it later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClipRect extends GameNode {
   public ClipRect() {
   }

   public ClipRect(int x, int y, int width, int height) {
      this.setX(x);
      this.setY(y);
      this.setWidth(width);
      this.setHeight(height);
   }

   public final String toString() {
      return super.toString();
   }

   public final void copyFrom(GameNode node) {
      super.copyFrom(node);
   }

   public final void setFromClip(Graphics g) {
      this.setX(g.getClipX());
      this.setY(g.getClipY());
      this.setWidth(g.getClipWidth());
      this.setHeight(g.getClipHeight());
   }
}
