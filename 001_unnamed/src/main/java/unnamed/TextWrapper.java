package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines that fit a width: between words, or anywhere when word wrap is off
 * (for scripts without spaces).
 */
public final class TextWrapper {
    private static boolean wordWrap = true;

    public static void setWordWrap(boolean breakAnywhere) {
        wordWrap = !breakAnywhere;
    }

    /** The first line fits firstWidth, the others width. */
    public static Vector wrap(String text, Font font, int firstWidth, int width) {
        Vector lines = new Vector();
        int start = 0;
        int limit = firstWidth;
        while (start < text.length()) {
            int end = start + 1;
            int lastBreak = -1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= limit) {
                end++;
                if (text.charAt(end - 1) == ' ') lastBreak = end;
            }
            if (end < text.length() && wordWrap && lastBreak > start) end = lastBreak;
            lines.addElement(text.substring(start, end).trim());
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') start++;
            limit = width;
        }
        return lines;
    }
}
