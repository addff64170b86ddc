/*
 * Tally with a total and a label. added and removed change by signed deltas, so negative ones
 * lower them.
 */
package unnamed;

public final class Counter {
    public int total = 0;
    public String label = "";
    public int added = 0;
    public int removed = 0;

    public final void addAdded(int cnt) {
        added += cnt;
    }

    public final void addRemoved(int cnt) {
        removed += cnt;
    }
}
