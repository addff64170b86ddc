/*
 * Adapts one kXML2 pull parser to this package's error types. Each reading call forwards to the
 * parser and turns its XmlPullParserException into XmlFormatException, carrying over only the
 * message. setInput reports a bad input as IllegalArgumentException instead. Callers set the input
 * first, then step through events with next or nextTag and read the name, text and attributes of
 * the current event.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the service's responses, on the kXML2 parser. Events: 1 end of document,
 * 2 start tag, 3 end tag, 4 text.
 */
public final class XmlReader {
    /**
     * Holds the position in the current document, so every call below reads or moves the same
     * cursor.
     */
    private final KXmlParser parser = new KXmlParser();

    public final void setInput(Reader input) {
        try {
            parser.setInput(input);
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final int next() throws IOException, XmlFormatException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    /**
     * Under XmlPull, skips whitespace text and fails unless it lands on a start or end tag.
     */
    public final int nextTag() throws IOException, XmlFormatException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    /**
     * Under XmlPull, must be called on a start tag; returns the element's text and leaves the
     * parser on its end tag.
     */
    public final String nextText() throws IOException, XmlFormatException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    public final void require(int type, String namespace, String name) throws IOException, XmlFormatException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    public final int getEventType() throws XmlFormatException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    public final boolean isEmptyElementTag() throws XmlFormatException {
        try {
            return parser.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            throw new XmlFormatException(e.getMessage());
        }
    }

    public final String getName() {
        return parser.getName();
    }

    public final String getText() {
        return parser.getText();
    }

    public final String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }
}
