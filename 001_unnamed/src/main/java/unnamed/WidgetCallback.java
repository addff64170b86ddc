package unnamed;

/**
 * Told by a Widget or Marquee that its run is over, with the value given to its setCallback.
 */
public interface WidgetCallback {
    void onCallback(int value);
}
