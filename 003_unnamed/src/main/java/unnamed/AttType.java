package unnamed;

/**
 * An account's attachment conversion table (record 2 of its acc store): entries of an extension
 * and a digit, separated by AppConstants.headerSeparator.
 */
public final class AttType {
    public String type = "";

    /** Fills the default table. */
    public final void load() {
        type = "txt1;jpg7;png8;gif7;bmp7;doc1;xls1;pdf1;zip4;rar3";
    }

    public final String toText() {
        return type;
    }

    /** The extension in the form the table and the server use: lower case, "jpeg" as "jpg". */
    public static String normalize(String ext) {
        String e = ext == null ? "" : ext.trim().toLowerCase();
        return e.equals("jpeg") ? "jpg" : e.equals("htm") ? "html" : e;
    }
}
