/*
 * Holds nothing: the constructor takes four strings and keeps none.
 */
package unnamed;

public final class EntryInfo {
    public EntryInfo(String cats, String keys, String screenKeys, String fileName) {
    }
}
