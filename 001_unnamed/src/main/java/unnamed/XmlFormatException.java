package unnamed;

/**
 * A response that is not well-formed XML, or not in the expected shape.
 */
public final class XmlFormatException extends Exception {
    public XmlFormatException(String message) {
        super(message);
    }
}
