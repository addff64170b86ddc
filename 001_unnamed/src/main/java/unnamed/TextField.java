/*
 * Editable single-line text entry built on TextItem and driven by keypad keys. In numeric mode
 * (inputMode 1), digits are inserted directly and a leading "00" becomes "+". In other modes, keys
 * 0 to 9 use multi-tap, cycling through the matching charLists entry and publishing the current
 * cycle to the cache under {input-char-list}. onKey edits the text and the caret, paintAt ages a
 * pending multi-tap key and commits or drops it after a timeout, and paint draws a blinking caret.
 * setKeyMap and setCharLists must be called before any key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextField extends TextItem {
   /**
    * Supplies the clear key code that onKey checks first.
    */
   private static KeyCanvas keyMap;
   private static int cursorColor;
   /**
    * Indexed by digit, where key code minus 48 gives the index ('0' is 48); each entry holds the
    * characters that key cycles through.
    */
   private static String[] charLists;
   /**
    * Caret position in characters, from 0 to length.
    */
   private int cursor;
   private int length;
   private int inputMode;
   /**
    * Maximum length: 16 in mode 1, 8 in mode 2, and 0, meaning no limit, otherwise.
    */
   private int maxLength;
   /**
    * Key code of the pending multi-tap key, or -1 when there is none; pressing the same key again
    * cycles the last character.
    */
   private int lastKey;
   private int idleTicks;
   private int blinkCounter;
   /**
    * True while a key has been pressed since the last updateAnchor; it decides which timeout
    * paintAt counts.
    */
   private boolean multiTapPending;
   private int multiTapTicks;
   private boolean cursorVisible;
   private int charIndex;
   private String charList;

   public static void setKeyMap(KeyCanvas canvas) {
      keyMap = canvas;
   }

   public static void setCursorColor(int color) {
      cursorColor = color;
   }

   public static void setCharLists(String[] lists) {
      charLists = lists;
   }

   public TextField() {
      this.setWidthPercent(90);
      this.inputMode = 0;
      this.cursor = 0;
      this.length = 0;
      this.idleTicks = 0;
      this.multiTapTicks = 0;
      this.clearPending();
      this.setText("");
      this.setAlign(4);
   }

   public final void onChanged() {
      super.onChanged();
      this.multiTapPending = false;
      this.lastKey = 0;
   }

   public final void copyFrom(GameNode node) {
      TextField other = (TextField)node;
      super.copyFrom(other);
      this.inputMode = other.inputMode;
      this.cursor = other.cursor;
      this.length = other.length;
      this.blinkCounter = other.blinkCounter;
      this.maxLength = other.maxLength;
   }

   /**
    * Reports whether any text has been entered.
    */
   public final boolean updateText() {
      if (this.length > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Null becomes the empty string, and the caret is pulled back if the new text is shorter.
    */
   public final void setText(String text) {
      if (text == null) {
         text = "";
      }

      super.setText(text);
      this.length = text.length();
      if (this.cursor > this.length) {
         this.cursor = this.length;
      }

   }

   public final void setInputMode(int mode) {
      this.inputMode = mode;
      if (mode == 1) {
         this.maxLength = 16;
      } else if (mode == 2) {
         this.maxLength = 8;
      } else {
         this.maxLength = 0;
      }

   }

   /**
    * The argument is not used: the width is widthPercent of the parent's width, for example 90% of
    * 200 gives 180.
    */
   public final void setWidth(int width) {
      super.setWidth(this.getParent().getWidth() * this.widthPercent / 100);
   }

   /**
    * The height is one glyph line of the current style, or 0 when there is no style.
    */
   public final void setHeight(int height) {
      super.setHeight(this.style == null ? 0 : this.style.getGlyphHeight());
   }

   /**
    * Returns true when the key is consumed. Every key press marks a press and restarts the hold
    * timer.
    */
   public final boolean onKey(int key, int action) {
      TextField field = this;
      this.multiTapPending = true;
      this.multiTapTicks = 0;
      String text;
      // Deletes the character before the caret. Returns false when the caret is at the start, so
      // the key is left for others to use.
      if (key == keyMap.getClearKey()) {
         if (field.cursor > 0) {
            field.clearPending();
            text = field.displayText.substring(0, field.cursor - 1);
            String tail = field.displayText.substring(field.cursor);
            --field.cursor;
            text = new StringBuffer().append(text).append(tail).toString();
            // in numeric mode a leading "00" is shown as "+"
            if (field.inputMode == 1 && text.startsWith("00")) {
               text = new StringBuffer().append("+").append(text.substring(2)).toString();
               if (field.cursor == 0) {
                  field.cursor = 1;
               }
            }

            field.setText(text);
            return true;
         }

         return false;
      } else if (key >= 48 && key <= 57) {
         field = this;
         if (field.inputMode == 1) {
            if (field.maxLength > 0 && field.length < field.maxLength) {
               field.lastKey = key;
               String head = field.displayText.substring(0, field.cursor);
               String tail = field.displayText.substring(field.cursor);
               ++field.cursor;
               text = new StringBuffer().append(head).append((char)key).append(tail).toString();
               // Example: text "0" with the caret at 1; pressing 0 gives "00" with the caret at 2,
               // which becomes "+" with the caret at 1.
               if (text.startsWith("00")) {
                  text = new StringBuffer().append("+").append(text.substring(2)).toString();
                  --field.cursor;
               }

               field.setText(text);
            }

            return true;
         } else {
            // multi-tap: repeated presses of the same key cycle through its characters
            if (field.lastKey == key) {
               // After the last character of this key's list, the index wraps back to 0.
               if (++field.charIndex >= field.charList.length()) {
                  field.charIndex = 0;
               }

               // The published list is rotated so the current character comes first; for example,
               // "abc" at index 1 gives "bca".
               text = new StringBuffer().append(field.charList.substring(field.charIndex)).append(field.charList.substring(0, field.charIndex)).toString();
               TextField current = field;
               GameNode.cachePut("{input-char-list}", text);
               // Replaces the character just left of the caret, which is the one the previous
               // press of this key inserted.
               String head = field.displayText.substring(0, field.cursor - 1);
               text = field.displayText.substring(field.cursor);
               field.setText(new StringBuffer().append(head).append(field.charList.charAt(field.charIndex)).append(text).toString());
            } else {
               // A new key is refused once the text has reached maxLength.
               if (field.maxLength > 0 && field.length >= field.maxLength) {
                  return true;
               }

               field.lastKey = key;
               // Key '0' (code 48) selects charLists[0].
               field.charList = charLists[field.lastKey - 48];
               field.charIndex = 0;
               text = field.charList;
               TextField current = field;
               GameNode.cachePut("{input-char-list}", text);
               text = field.displayText.substring(0, field.cursor);
               String tail = field.displayText.substring(field.cursor);
               field.setText(new StringBuffer().append(text).append(field.charList.charAt(field.charIndex)).append(tail).toString());
               ++field.cursor;
            }

            return true;
         }
      } else {
         // Any other key commits the pending character. Action 2 moves the caret left and action 5
         // moves it right.
         this.clearPending();
         if (action == 2) {
            if (this.cursor > 0) {
               // In numeric mode the caret cannot move in front of a leading '+'.
               if (this.inputMode == 1 && this.cursor == 1 && this.displayText.startsWith("+")) {
                  return true;
               }

               --this.cursor;
            }

            return true;
         } else if (action == 5) {
            if (this.cursor < this.length) {
               ++this.cursor;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Marks the key as released, so paintAt counts idle ticks instead of the hold timeout. Always
    * returns false.
    */
   public final boolean updateAnchor() {
      this.multiTapPending = false;
      this.idleTicks = 0;
      return false;
   }

   /**
    * -1 means no key is pending, and the published character list is emptied.
    */
   private void clearPending() {
      this.lastKey = -1;
      GameNode.cachePut("{input-char-list}", "");
   }

   /**
    * On each frame with a pending key, a counter runs toward 75% of GameNode.getScale(); for
    * example, scale 20 ends the wait on the 16th frame.
    */
   public final void paintAt(Graphics g, int x, int y) {
      TextField field = this;
      if (this.lastKey != -1) {
         if (!field.multiTapPending) {
            if (++field.idleTicks > GameNode.getScale() * 75 / 100) {
               field.clearPending();
            }
         } else if (++field.multiTapTicks > GameNode.getScale() * 75 / 100) {
            // key held past the timeout: the digit itself replaces the typed character ('+' for 0 in numeric mode)
            if (field.lastKey >= 48 && field.lastKey <= 57) {
               String head;
               String tail;
               if (field.inputMode == 1) {
                  if (field.lastKey == 48) {
                     head = field.displayText.substring(0, field.cursor - 1);
                     tail = field.displayText.substring(field.cursor);
                     field.setText(new StringBuffer().append(head).append("+").append(tail).toString());
                  }
               } else {
                  head = field.displayText.substring(0, field.cursor - 1);
                  tail = field.displayText.substring(field.cursor);
                  field.setText(new StringBuffer().append(head).append((char)field.lastKey).append(tail).toString());
               }
            }

            field.clearPending();
         }
      }

      super.paintAt(g, x, y);
   }

   public final void paint(Graphics g, int x, int y) {
      super.paint(g, x, y);
      // The caret's x is the width, in the current font, of the text before the caret, offset from
      // the aligned start of the text.
      String beforeCursor = this.cursor == this.length ? this.displayText : this.displayText.substring(0, this.cursor);
      int textWidth = this.style.getFont().stringWidth(beforeCursor);
      int alignment = this.layout(this.anchor, x, y);
      int caretX = TextUtil.alignX(this.layoutX + textWidth, alignment, 0, -this.priority);
      int top = y;
      // blinkCounter counts down on each paint. When it drops below zero it reloads with a third
      // of the scale and the caret flips; for example, scale 30 toggles the caret every 11 paints.
      --this.blinkCounter;
      if (this.blinkCounter < 0) {
         this.blinkCounter = GameNode.getScale() / 3;
         this.cursorVisible = !this.cursorVisible;
      }

      if (this.cursorVisible) {
         g.setColor(cursorColor);
         g.drawLine(caretX, top + 1, caretX, top + this.getHeight() - 2);
      }

   }
}
