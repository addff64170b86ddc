/*
 * Parses a locale code into a lowercase language and an uppercase country, and keeps one shared
 * current locale. That locale is set from the microedition.locale system property when the class
 * loads. setCurrent replaces it and reports whether the new one equals the old. equals compares
 * both parts ignoring case.
 */
package unnamed;

public final class LocaleInfo {
    private String language;
    private String country;
    private static LocaleInfo current;

    static {
        initCurrent();
    }

    public LocaleInfo(String code) {
        language = "en";
        country = "GB";

        if (code == null) return;

        int idx;
        // Splits at whichever of '-' or '_' comes later. For example, "en-us" gives "en" and "US",
        // and "pt_BR_x" gives "pt" and "BR". A null code keeps en and GB, and a code without a
        // separator has no country.
        if ((idx = Math.max(code.indexOf('-'), code.indexOf('_'))) != -1) {
            language = code.substring(0, idx);
            String tail = code.substring(idx + 1);

            // drop any variant after the country
            int idx2 = Math.max(tail.indexOf('-'), tail.indexOf('_'));
            if (idx2 == -1) country = tail;
            else country = tail.substring(0, idx2);
        } else {
            language = code;
            country = "";
        }

        language = language.toLowerCase();
        country = country.toUpperCase();
    }

    /**
     * Returns true only when an earlier locale exists and equals the new one, so the first call
     * returns false.
     */
    public static boolean setCurrent(LocaleInfo newLocale) {
        boolean isSame = false;
        if (current != null) {
            isSame = current.equals(newLocale);
        }

        current = newLocale;
        return isSame;
    }

    public static boolean initCurrent() {
        return setCurrent(new LocaleInfo(System.getProperty("microedition.locale")));
    }

    public static LocaleInfo getCurrent() {
        return current;
    }

    public final String toString() {
        return language + ((country.length() == 0) ? "" : ("_" + country));
    }

    public final boolean equals(Object value) {
        if (value == null) {
            return false;
        }

        if (!(value instanceof LocaleInfo)) {
            return false;
        }

        LocaleInfo that = (LocaleInfo) value;
        if (country != null && !country.equalsIgnoreCase(that.country)) {
            return false;
        }
        if (language != null && !language.equalsIgnoreCase(that.language)) {
            return false;
        }

        return true;
    }

    /**
     * A constant hash keeps locales that compare equal in any case hashing alike.
     */
    public final int hashCode() {
        return 42;
    }
}
