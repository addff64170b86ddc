/*
 * Holds one shared string constant, a file-name suffix.
 */
package unnamed;

public final class Labels {
    public static final String headerSuffix = ".dat";
}
