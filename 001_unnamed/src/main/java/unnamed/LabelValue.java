/*
 * Pairs a label with an integer, using the text "(number)" when no label is given.
 */
package unnamed;

final class LabelValue {
    public String text;
    public int value;

    public LabelValue(ContactItem parent, String t, int val) {
        if (t == null) {
            t = "(number)";
        }

        text = t;
        value = val;
    }

    public final String getValueText() {
        return String.valueOf(value).toLowerCase();
    }
}
