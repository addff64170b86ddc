/*
 * Holds an account's name, email, timestamp and type byte; the two static type codes are set to 0
 * and 1.
 */
package unnamed;

public final class Account
{
    public static byte TYPE_SIMPLE;
    public static byte TYPE_ADVANCED;
    public String name;
    public String email;
    public byte type;
    public long timestamp;

    static
    {
        Account.TYPE_SIMPLE = 0;
        Account.TYPE_ADVANCED = 1;
    }
}
