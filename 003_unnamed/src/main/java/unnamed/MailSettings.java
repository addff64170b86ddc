/*
 * Holds a label and an array of mail accounts, plus one header string built once from two text
 * constants.
 */
package unnamed;

public final class MailSettings
{
    public static final String header = new StringBuffer().append (Texts.headerPrefix).append
            (Labels.headerSuffix).toString ();
    public static byte defaultLevel = 1;
    public String label = "";
    public MailAccount[] accounts = null;

    public MailSettings() {
    }
}
