/*
 * Vertical menu of text rows that the user steps through with up and down actions, with a
 * bar-image cursor drawn beside the selected row. Items are added as StateEntry wrappers around
 * TextItems; rebuild copies the visible ones into entries, layoutItems sizes and stacks them, and
 * selectIndex moves the selection. Each paintAt call advances two animations: the cursor sliding
 * toward the selected row, and the whole list sliding in or out when shown or hidden. Re-layout
 * happens only while active, between show2 and hide2. An optional ScrollBar frame replaces the own
 * style and mirrors anchors, flags and size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList extends UiComponent {
   /**
    * Visible items only, in the order they were added; rebuilt from items by rebuild. selected and
    * previousSelected index into this array.
    */
   private StateEntry[] entries;
   private final Vector items = new Vector(1);
   /**
    * Set by show2 and cleared by hide2; while false, adding, hiding or restyling items does not
    * trigger a layout.
    */
   private boolean active;
   private GlyphMetrics normalStyle;
   private GlyphMetrics selectedStyle;
   /**
    * Width requested through setWidth2; layoutItems makes the content at least this wide minus
    * twice the left padding.
    */
   private int maxWidth = 0;
   /**
    * Cursor image height converted by GameNode.toUnits; it limits each cursor step and scales the
    * slide speeds.
    */
   private int itemHeight = 0;
   private int previousSelected = -1;
   /**
    * -1 means no row is selected.
    */
   private int selected = -1;
   private boolean scrollable = false;
   private ScrollBar scrollBar = null;
   private boolean scrolling = false;
   /**
    * scrollPos is the cursor's current vertical offset; targetScroll is where it is heading, taken
    * from the selected item's getCenterX.
    */
   private int scrollPos = 0;
   private int targetScroll = 0;
   /**
    * Slide animation state: each frame scrollOffset moves by scrollSpeed and scrollSpeed changes
    * by scrollAccel, until scrollOffset passes scrollTarget and is snapped to it.
    */
   private int scrollOffset = 0;
   private int scrollTarget = 0;
   private int scrollSpeed = 0;
   private int scrollAccel = 0;
   /**
    * True during a slide-out; arrival then hides the list instead of highlighting the selected
    * row.
    */
   private boolean scrollBackward;
   private Image cursorImage;
   private final ClipRect clipRect = new ClipRect();
   // Set by setFillColor: the colour of the rows' area; Integer.MIN_VALUE leaves it as drawn.
   private int fillColor = Integer.MIN_VALUE;
   private static Image markerImage;
   /**
    * Static settings shared by every MenuList; the three levels stored by setPendingStyles are
    * read only when a list is constructed.
    */
   private static int barStyle = 0;
   private static int cursorStyle;
   private static int normalSelStyle;
   private static int highlightSelStyle;

   /**
    * Applies the pending static styles. Because active is still false here, none of the
    * layoutItems calls in this constructor run.
    */
   public MenuList() {
      this.visible = false;
      this.active = false;
      if (cursorStyle != 0) {
         this.setStyleLevel(cursorStyle);
      }

      if (normalSelStyle != 0) {
         this.normalStyle = GameNode.settings.getStyle((byte)normalSelStyle);
         if (this.active) {
            this.layoutItems();
         }
      }

      if (highlightSelStyle != 0) {
         this.selectedStyle = GameNode.settings.getStyle((byte)highlightSelStyle);
         if (this.active) {
            this.layoutItems();
         }
      }

   }

   public final void setFillColor(int color) {
      this.fillColor = color;
   }

   public final void hide2() {
      this.active = false;
   }

   public final void show2() {
      this.active = true;
      this.rebuild();
   }

   public final void onChanged() {
      this.rebuild();
   }

   /**
    * Copies the visible items into entries, lays them out and selects the first row. With no
    * visible items, selectIndex(0) returns early and selected stays -1.
    */
   private void rebuild() {
      if (this.items != null) {
         int count = this.items.size();
         Vector shown = new Vector(count);

         for(int i = 0; i < count; ++i) {
            StateEntry entry = (StateEntry)this.items.elementAt(i);
            if (entry.target.isVisible()) {
               shown.addElement(entry);
            }
         }

         this.entries = new StateEntry[shown.size()];
         shown.copyInto(this.entries);
         this.layoutItems();
         // Both indexes are cleared first so selectIndex treats this as a fresh selection and
         // places the cursor on row 0 at once instead of sliding it there.
         this.previousSelected = -1;
         this.selected = -1;
         this.selectIndex(0);
      }
   }

   /**
    * Takes effect only for MenuLists constructed afterwards; a zero level keeps the default for
    * that style.
    */
   public static void setPendingStyles(int cursorLevel, int normalLevel, int highlightLevel) {
      cursorStyle = cursorLevel;
      normalSelStyle = normalLevel;
      highlightSelStyle = highlightLevel;
   }

   /**
    * Wraps a new TextItem in a StateEntry. minWidth is stored as the item's type, and that type is
    * the id that hideItem, showItem and getSelectedId work with. enabled false means no marker
    * image is drawn for this row.
    */
   public final void addItem(short textId, short minWidth) {
      short itemTextId = textId;
      short itemMinWidth = minWidth;
      MenuList list = this;
      TextItem item;
      (item = new TextItem()).setTextId(itemTextId);
      item.setStyleFlags(20);
      item.setAlign(2);
      item.setType(itemMinWidth);
      StateEntry entry;
      (entry = new StateEntry(list, (StateEntry)null)).target = item;
      entry.enabled = false;
      this.items.addElement(entry);
      if (this.active) {
         this.rebuild();
      }

   }

   /**
    * Rebuilds only when the item's visibility actually changes; an unknown id is ignored. showItem
    * follows the same rule.
    */
   public final void hideItem(short id) {
      int index;
      TextItem item;
      if ((index = this.indexOfItem(id)) != -1 && (item = this.itemAt(index)).isVisible()) {
         item.setVisible(false);
         if (this.active) {
            this.rebuild();
         }
      }

   }

   public final void showItem(short id) {
      int index;
      TextItem item;
      if ((index = this.indexOfItem(id)) != -1 && !(item = this.itemAt(index)).isVisible()) {
         item.setVisible(true);
         if (this.active) {
            this.rebuild();
         }
      }

   }

   /**
    * Searches all items, hidden ones included, and returns the first whose type equals id, or -1.
    */
   private int indexOfItem(short id) {
      for(int i = 0; i < this.items.size(); ++i) {
         StateEntry entry;
         if ((entry = (StateEntry)this.items.elementAt(i)).target.getType() == id) {
            return i;
         }
      }

      return -1;
   }

   private TextItem itemAt(int index) {
      StateEntry entry;
      return (entry = (StateEntry)this.items.elementAt(index)).target;
   }

   /**
    * Switches to a ScrollBar frame. The own style is dropped, width and height gain border
    * padding, and anchors, style flags and size are forwarded to the bar from now on.
    */
   public final void enableScrolling() {
      this.style = null;
      this.scrollable = true;
      this.scrollBar = new ScrollBar();
      // The frame takes the place the list was given before, as later changes reach it too.
      this.scrollBar.copyFrom(this);
      if (this.active) {
         this.layoutItems();
      }

   }

   public final ScrollBar getScrollBar() {
      return this.scrollBar;
   }

   /**
    * Showing starts a slide-in. Hiding starts a slide-out and leaves visible true until paintAt
    * sees the slide end.
    */
   public final void setVisible(boolean show) {
      boolean wasVisible = this.visible;
      if (show && !wasVisible) {
         // slide in from below the list
         this.scrollOffset = this.getHeight() + this.itemHeight;
         this.scrollTarget = 0;
         this.scrollSpeed = -(this.itemHeight << 1);
         this.scrollAccel = -(this.itemHeight / 4);
         this.scrollBackward = false;
         super.setVisible(show);
         if (this.scrollable) {
            this.scrollBar.setVisible(this.visible);
         }
      } else if (wasVisible && !show) {
         // slide out; the list is hidden once the animation ends
         this.targetScroll = this.scrollPos;
         this.scrollOffset = 0;
         this.scrollTarget = this.getHeight() + this.itemHeight - this.scrollPos;
         this.scrollSpeed = this.itemHeight;
         this.scrollAccel = this.itemHeight * 3 / 4;
         this.scrollBackward = true;
         // The selected row drops back to the normal style while the list leaves.
         if (this.selected != -1) {
            this.entries[this.selected].target.setStyle(this.normalStyle);
         }
      }

   }

   /**
    * Returns true when the key is consumed. While a slide is running, every key is consumed and
    * ignored. Action 1 moves up and action 6 moves down, stopping at the ends without wrapping.
    */
   public final boolean handleKey(int action) {
      if (!this.visible) {
         return false;
      } else if (this.scrollOffset != this.scrollTarget) {
         return true;
      } else if (action == 1) {
         if (this.selected == 0) {
            return true;
         } else {
            this.selectIndex(this.selected - 1);
            return true;
         }
      } else if (action == 6) {
         if (this.selected == this.entries.length - 1) {
            return true;
         } else {
            this.selectIndex(this.selected + 1);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns 0 when the list is empty or nothing is selected; otherwise returns the selected
    * item's type.
    */
   public final short getSelectedId() {
      MenuList list = this;
      if (this.entries.length == 0) {
         return 0;
      } else if (list.selected == -1) {
         return 0;
      } else {
         return list.entries[list.selected].target.getType();
      }
   }

   /**
    * Stores the aligned top-left corner in layoutX and layoutY and returns the anchor unchanged.
    */
   public final int layout(int anchor, int x, int y) {
      this.layoutX = TextUtil.alignX(x, anchor, 0, this.getWidth());
      this.layoutY = TextUtil.alignY(y, anchor, 0, this.getHeight());
      return anchor;
   }

   /**
    * Puts the old row back in the normal style and aims the cursor at the new row. When the
    * selection moves from one row to another, the new row is highlighted by paintAt once the
    * cursor reaches it. Also zeroes the slide offset and target. Returns false only when there are
    * no entries.
    */
   private boolean selectIndex(int index) {
      if (this.entries.length == 0) {
         return false;
      } else {
         this.previousSelected = this.selected;
         int previous;
         if ((previous = this.previousSelected) != -1) {
            this.entries[previous].target.setStyle(this.normalStyle);
         }

         previous = this.selected;
         this.selected = index;
         this.scrollOffset = 0;
         this.scrollTarget = 0;
         if (this.selected == -1) {
            this.targetScroll = 0;
            this.scrollPos = 0;
         } else {
            this.targetScroll = this.entries[this.selected].target.getCenterX();
            // With no previous selection, the cursor jumps straight to the row instead of sliding.
            if (previous == -1) {
               this.scrollPos = this.targetScroll;
            }
         }

         return true;
      }
   }

   /**
    * Clears any highlight and selects the first row again.
    */
   public final void resetSelection(int value) {
      if (this.selected != -1) {
         this.entries[this.selected].target.setStyle(this.normalStyle);
         this.selected = -1;
      }

      this.selectIndex(0);
   }

   /**
    * Anchor changes are mirrored to the frame so both stay aligned; setYAnchor and setStyleFlags
    * do the same.
    */
   public final void setXAnchor(int anchor, int offset) {
      super.setXAnchor(anchor, offset);
      if (this.scrollable) {
         this.scrollBar.setXAnchor(anchor, offset);
      }

   }

   public final void setYAnchor(int anchor, int offset) {
      super.setYAnchor(anchor, offset);
      if (this.scrollable) {
         this.scrollBar.setYAnchor(anchor, offset);
      }

   }

   public final void setStyleFlags(int flags) {
      super.setStyleFlags(flags);
      if (this.scrollable) {
         this.scrollBar.setStyleFlags(this.styleFlags);
      }

   }

   public final void setStyleLevel(int level) {
      super.setStyleLevel(level);
      if (this.active) {
         this.layoutItems();
      }

   }

   public final void setStyle(GlyphMetrics style) {
      super.setStyle(style);
      if (this.active) {
         this.layoutItems();
      }

   }

   public final void setWidth2(int width) {
      this.maxWidth = width;
      this.layoutItems();
   }

   /**
    * With a frame, the width includes one border on each side; for example, border 4 turns 60 into
    * 68.
    */
   protected final void setWidth(int width) {
      if (this.scrollable) {
         width += FrameRenderer.getBorderWidth() << 1;
      }

      super.setWidth(width);
   }

   /**
    * Height gains only a quarter of two borders; for example, border 4 adds 2.
    */
   protected final void setHeight(int height) {
      if (this.scrollable) {
         height += (FrameRenderer.getBorderWidth() << 1) / 4;
      }

      super.setHeight(height);
   }

   /**
    * Does nothing until entries and both selection styles exist and there is either a style or a
    * frame.
    */
   private void layoutItems() {
      if (this.entries != null && this.normalStyle != null && this.selectedStyle != null && (this.style != null || this.scrollable)) {
         int count = this.entries.length;
         boolean hasMarker = false;
         int width = 0;
         int padLeft = 0;
         int padTop = 0;
         int rowHeight = BarImages.getBarHeight(barStyle);

         int size;
         // widest item in either style decides the list width
         for(int i = 0; i < count; ++i) {
            StateEntry entry;
            if ((entry = this.entries[i]).enabled) {
               hasMarker = true;
            }

            TextItem item;
            (item = entry.target).setStyle(this.selectedStyle);
            int itemWidth;
            if ((itemWidth = item.getPriority()) > width) {
               width = itemWidth;
            }

            item.setStyle(this.normalStyle);
            if ((itemWidth = item.getPriority()) > width) {
               width = itemWidth;
            }
         }

         // If any entry carries a marker, every row is widened by 2.
         if (hasMarker) {
            width += 2;
         }

         if (this.scrollable) {
            padLeft = FrameRenderer.getBorderWidth();
            padTop = FrameRenderer.getBorderWidth() / 4;
         } else if (this.style != null) {
            padLeft = this.style.getPadLeft();
            padTop = this.style.getPadTop();
         }

         // Example: maxWidth 100 with padLeft 6 gives 88, so narrower content is widened to 88.
         if (width < (size = this.maxWidth - (padLeft << 1))) {
            width = size;
         }

         size = count * rowHeight;
         // priority and extraFlags receive the content width and height before setWidth and
         // setHeight add any frame padding.
         this.priority = width;
         this.extraFlags = size;
         this.setWidth(width);
         this.setHeight(size);
         this.cursorImage = BarImages.getBarImage(barStyle, width);
         // itemHeight follows the cursor image height, so it sets both the largest per-frame
         // cursor step and the slide speeds.
         this.itemHeight = GameNode.toUnits(this.cursorImage.getHeight(), 3);
         if (this.scrollable) {
            this.scrollBar.setSize(this.getWidth(), this.getHeight(), false);
         }

         // Rows are stacked downward from padTop, each one rowHeight tall and all of them the same
         // width.
         for(int i = 0; i < count; ++i) {
            TextItem item;
            (item = this.entries[i].target).setMinWidth(width);
            item.setMinHeight(rowHeight);
            item.setX(padLeft);
            item.setY(padTop);
            padTop += rowHeight;
         }

      }
   }

   /**
    * Called once per frame. Saves the current clip and calls applyClip for the list, advances both
    * animations, draws the frame, fill, cursor and rows, and then restores the saved clip.
    */
   public final void paintAt(Graphics g, int x, int y) {
      if (this.visible) {
         this.clipRect.setFromClip(g);
         this.applyClip(g);
         int step;
         // the cursor moves toward the selected row by at most one step per frame
         if ((step = this.targetScroll - this.scrollPos) != 0) {
            if (step < 0) {
               // Example: itemHeight 10 and a gap of 25 give steps of 10, 10 and 5.
               if (step < -this.itemHeight) {
                  step = -this.itemHeight;
               }
            } else if (step > this.itemHeight) {
               step = this.itemHeight;
            }

            this.scrollPos += step;
            // The selected row is highlighted on the frame in which the cursor lands on it.
            if (this.scrollPos == this.targetScroll) {
               this.entries[this.selected].target.setStyle(this.selectedStyle);
            }
         }

         if (this.scrollSpeed != 0) {
            boolean arrived = false;
            this.scrollOffset += this.scrollSpeed;
            this.scrollSpeed += this.scrollAccel;
            // The direction is read from the speed after acceleration; arrival means the offset
            // has overshot the target, and it is then snapped back onto it.
            if (this.scrollSpeed > 0) {
               if (this.scrollOffset > this.scrollTarget) {
                  arrived = true;
               }
            } else if (this.scrollOffset < this.scrollTarget) {
               arrived = true;
            }

            if (arrived) {
               this.scrollOffset = this.scrollTarget;
               this.scrollSpeed = 0;
               // End of a slide-out: the list becomes hidden and the saved clip is restored before
               // returning, so nothing more is drawn.
               if (this.scrollBackward) {
                  super.setVisible(false);
                  if (this.scrollable) {
                     this.scrollBar.setVisible(false);
                  }

                  this.clipRect.applyClip(g);
                  return;
               }

               if (this.selected != -1) {
                  this.entries[this.selected].target.setStyle(this.selectedStyle);
               }
            }
         }

         if (this.scrollable) {
            this.scrollBar.paintAt(g, x, y);
         }

         if (this.fillColor != Integer.MIN_VALUE) {
            // The rows' area inside the frame's sides and top takes the fill colour.
            int border = this.scrollable ? FrameRenderer.getBorderWidth() : 0;
            g.setColor(this.fillColor);
            g.fillRect(this.getX() + x + border, this.getY() + y + border, this.getWidth() - (border << 1), this.getHeight() - border);
         }

         if (this.selected != -1) {
            TextItem selectedItem = this.entries[this.selected].target;
            // The cursor sits one bar width to the left of the selected row, at its animated
            // vertical offset. Anchor 6 is Graphics.VCENTER with LEFT.
            int cursorX = this.getX() + x + selectedItem.getX() - BarImages.getBarWidth(barStyle);
            int cursorY = this.getY() + y + this.scrollPos + this.scrollOffset;
            g.drawImage(this.cursorImage, cursorX, cursorY, 6);
         }
         this.paint(g, this.getX() + x, this.getY() + y);
         this.clipRect.applyClip(g);
      }
   }

   /**
    * Draws the box only when there is no frame, then each row. For entries marked enabled it also
    * draws the marker at the row's right edge, using anchor 10, which is VCENTER with RIGHT.
    */
   public final void paint(Graphics g, int x, int y) {
      if (!this.scrollable) {
         this.paintBox(g, x, y);
      }

      for(int i = 0; i < this.entries.length; ++i) {
         StateEntry entry = this.entries[i];
         TextItem item = entry.target;
         GameNode node = item;
         item.paintAt(g, x, y);
         if (entry.enabled) {
            g.drawImage(markerImage, x + node.getRight(), y + node.getCenterX(), 10);
         }
      }

   }
}
