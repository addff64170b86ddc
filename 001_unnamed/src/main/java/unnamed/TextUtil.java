/*
 * Helpers for bit flags, alignment offsets, line wrapping and placeholder substitution. wrapText
 * fills the caller's vector and returns the widest line.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
    private static boolean debugEnabled;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * True only when every bit set in the mask is also set in flags.
     */
    public static boolean hasFlag(int flags, int bit) {
        if ((flags & bit) == bit) {
            return true;
        }
        return false;
    }

    /**
     * Flag 4 adds the item width, flag 8 adds the container width minus the item width, and
     * neither adds half the container. For example, 10 with flag 8, item 30 and container 100
     * gives 80.
     */
    public static int alignX(int value, int align, int itemWidth, int containerWidth) {
        int x = value;
        if (hasFlag(align, 4)) {
            x += itemWidth;
        } else if (hasFlag(align, 8)) {
            x += (containerWidth - itemWidth);
        } else {
            x += (containerWidth / 2);
        }
        return x;
    }

    public static int alignY(int value, int align, int itemHeight, int containerHeight) {
        int y = value;
        if (hasFlag(align, 16)) {
            y += itemHeight;
        } else if (hasFlag(align, 32)) {
            y += (containerHeight - itemHeight);
        } else {
            y += (containerHeight / 2);
        }
        return y;
    }

    /**
     * Splits on real newlines or on a literal backslash-n, whichever comes first, and wraps each
     * segment. The debug flag is handed to TextWrapper as its word-wrap setting.
     */
    public static int wrapText(Vector lines, String text, Font font, int maxWidth) {
        int startIdx = 0;
        int start = 0;
        TextWrapper.setWordWrap(debugEnabled);

        boolean isLiteral;
        do {
            int newlineIdx = text.indexOf('\n', start); // newline
            int escNewlineIdx = text.indexOf("\\n", start); // escaped

            // The escape sequence wins when it occurs before the next real newline or when there
            // is no real newline.
            if (escNewlineIdx < newlineIdx || newlineIdx == -1) {
                if (escNewlineIdx > -1) {
                    isLiteral = true;
                    newlineIdx = escNewlineIdx;
                } else {
                    isLiteral = false;
                }
            } else {
                isLiteral = false;
            }

            if (newlineIdx == -1) {
                newlineIdx = text.length();
            }

            int segLen = newlineIdx - start;
            String str = text.substring(start, start + segLen);
            // A maxWidth of Integer.MIN_VALUE skips wrapping and adds each segment as it is.
            if (maxWidth != Integer.MIN_VALUE) {
                // Whitespace-only segments become one empty line rather than being passed to the
                // wrapper.
                if (str.trim().length() == 0) {
                    lines.addElement("");
                } else {
                    Vector buffer = TextWrapper.wrap(str, font, maxWidth, maxWidth);
                    for (int i = 0; i < buffer.size(); ++i) {
                        lines.addElement(buffer.elementAt(i));
                    }

                    buffer.removeAllElements();
                }
            } else {
                lines.addElement(str);
            }

            // Skips two characters after a literal backslash-n and one after a real newline.
            start = newlineIdx + (isLiteral ? 2 : 1);
        }
        while (start <= text.length());

        int measuredWidth = 0;
        for (int i = 0; i < lines.size(); ++i) {
            String lineText = (String) lines.elementAt(i);
            int lineWidth = font.stringWidth(lineText);
            if (lineWidth > measuredWidth) {
                measuredWidth = lineWidth;
            }
        }

        return measuredWidth;
    }

    /**
     * Replaces every literal occurrence of each String key with its value's string form. It
     * returns the source untouched unless the source contains '{'.
     */
    public static String replaceTokens(String source, Hashtable tokens) {
        if (tokens == null) {
            return source;
        }

        if (source.indexOf('{') < 0) {
            return source;
        }

        String finalStr = source;
        Enumeration keyEnum = tokens.keys();
        while (keyEnum.hasMoreElements()) {
            Object keyRef;
            if (!((keyRef = keyEnum.nextElement()) instanceof String)) {
                continue;
            }

            String key = (String) keyRef;

            Object value = tokens.get(key);
            int idx = finalStr.indexOf(key);

            while (idx >= 0) {
                String pre = finalStr.substring(0, idx);
                String post = finalStr.substring(idx + key.length());

                finalStr = (new StringBuffer()).append(pre).append(String.valueOf(value)).append(post).toString();
                // Searching resumes after the inserted value, so a value that contains its own key
                // is not replaced again.
                idx = finalStr.indexOf(key, pre.length() + String.valueOf(value).length());
            }
        }

        return finalStr;
    }
}
