/*
 * Base for timed effects attached to a UiComponent, advanced by one tick per frame. tick waits out
 * delay, calls onStart once, then counts elapsed and calls step until elapsed exceeds duration; at
 * that point complete marks the widget finished and fires the callback. Subclasses supply step,
 * and may override isBlocked to pause counting or shouldFinish to keep running past duration.
 * paint draws the owner only while the widget is enabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   /**
    * Notified once with callbackValue when the widget completes; a value of 0 means there is
    * nothing to report.
    */
   private WidgetCallback callback = null;
   private int callbackValue;
   protected int delay;
   protected int duration;
   protected int elapsed;
   private boolean ready;
   protected boolean finished;
   protected boolean enabled;
   private boolean started;
   private boolean toggled;
   protected UiComponent owner = null;

   protected abstract void step();

   protected boolean isBlocked() {
      return false;
   }

   protected boolean shouldFinish() {
      return true;
   }

   public String toString() {
      return super.toString();
   }

   public final void setCallback(WidgetCallback callback, int value) {
      this.callback = callback;
      this.callbackValue = value;
   }

   public final void clearCallback() {
      this.callback = null;
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void setReady(boolean ready) {
      this.ready = ready;
   }

   public final void setDelay(int delay) {
      this.delay = delay;
   }

   public final int getDelay() {
      return this.delay;
   }

   public final int getDuration() {
      return this.duration;
   }

   protected void onStart() {
   }

   public final void end() {
      this.complete();
   }

   protected void complete() {
      this.finished = true;
      // the callback fires only once per registered value
      if (this.callback != null && this.callbackValue != 0) {
         int value = this.callbackValue;
         this.callbackValue = 0;
         this.callback.onCallback(value);
      }

   }

   public void setDuration(int duration) {
      this.duration = duration;
   }

   public void setOwner(UiComponent owner) {
      this.owner = owner;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public void toggle() {
      this.toggled = !this.toggled;
   }

   public final boolean isToggled() {
      return this.toggled;
   }

   /**
    * Restarts timing and re-enables the widget. delay is not restored, so a widget that has
    * already waited out its delay starts at once.
    */
   public void reset() {
      this.elapsed = 0;
      this.started = false;
      this.finished = false;
      this.setEnabled(true);
   }

   /**
    * With duration 0 and shouldFinish true, the widget never advances. Example: delay 2 and
    * duration 3 wait for two ticks; the third tick calls onStart and step, steps continue until
    * elapsed reaches 3, and the sixth tick completes.
    */
   public void tick() {
      if (!this.finished && this.enabled) {
         if (this.duration != 0 || !this.shouldFinish()) {
            if (this.delay > 0) {
               --this.delay;
            } else {
               if (this.delay == 0 && !this.started) {
                  this.started = true;
                  this.onStart();
               }

               // isBlocked pauses counting after onStart has already run.
               if (!this.isBlocked()) {
                  ++this.elapsed;
                  if (this.elapsed > this.duration && this.shouldFinish()) {
                     this.complete();
                  } else {
                     this.step();
                  }
               }

            }
         }
      }
   }

   public void paint(Graphics g) {
      if (this.enabled) {
         this.paintContent(g);
      }
   }

   /**
    * The owner must be set through setOwner before an enabled widget is painted.
    */
   protected void paintContent(Graphics g) {
      this.owner.paint(g);
   }

   public Widget() {
      this.owner = null;
      this.duration = 0;
      this.delay = 0;
      this.ready = true;
      this.enabled = true;
      this.started = false;
      this.toggled = false;
      this.reset();
   }
}
