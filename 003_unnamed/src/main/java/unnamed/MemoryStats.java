/*
 * Reports the Java heap's current total and free byte counts as a two-element array.
 */
package unnamed;

public final class MemoryStats
{
    public static final long[] getMemoryInfo() {
        final long[] array = new long[2];
        final Runtime runtime = Runtime.getRuntime();
        array[0] = runtime.totalMemory();
        array[1] = runtime.freeMemory();
        return array;
    }
}
