/**
 * Static globals: a mutable size level, an offset table and default data.
 */
public final class Constants
{
    public static int sizeLevel = 4;
    public static final int[] offsets = {18, 38, 55, 73, 93, 110};
    public static byte[] defaultData = {1};
}
