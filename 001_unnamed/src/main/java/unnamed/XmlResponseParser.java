/*
 * Turns one XML reply read from an input stream into plain fields: an error code, message and
 * detail, a request id, a parsed track, configuration pairs, available lists, a track list,
 * subscription and credit records, add-on prices and placeholder add-ons. All parsing happens in
 * the constructor, which picks a path from the root element. A wml root either raises a redirect
 * ServiceException or fails, while a shazamResponse root has its child element dispatched by name
 * to a handler that fills the matching fields. The handlers share the reader's position, each
 * leaving it where the next read should start. They also share the error state: both setError and
 * a stream time-out set errorCode, and most loops stop once hasError or isTimedOut turns true.
 * Callers read results through the accessors afterwards and must check hasError, because a null
 * stream, a time-out or some missing attributes record an error instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parse an XML response obtained from the server
 */
public final class XmlResponseParser {

    // Event types reported by XmlReader:
    // 1 = end of document, 2 = start tag, 3 = end tag, 4 = text

    /**
     * Convert a stream of XML into a response object
     * Stream is kept open for further reading
     * @param stream Source of XML
     * @param encoding Encoding type (I.e. 'UTF-8') (null assumes UTF-8)
     */
    public XmlResponseParser(InputStream stream, final String encoding) {
        // Passing a null client means parseRequestList and parseList skip their onSampleRead and
        // notifyStatus callbacks, since both check listener for null first.
        this(stream, encoding, null);
    }

    /**
     * Convert a stream of XML into a response object
     * Progress events will be triggered for the specified client if supplied
     * Stream is kept open for further reading
     * @param stream Source of XML
     * @param encoding Encoding type (I.e. 'UTF-8') (null assumes UTF-8)
     * @param client optional client receiving progress updates (may be null)
     */
    public XmlResponseParser(InputStream stream, final String encoding, final RomeClient client) {
        // A null stream does not throw: the object is returned with error 1300 set and every
        // result field at its default, so hasError must be checked before any result is read.
        if (stream == null) {
            errorCode = new Integer(1300);
            errorMessage = "Bad XML (no stream)";
            return;
        }
        // The stream is kept only so isTimedOut can poll it between events; the client, when
        // given, is the listener told about list progress.
        this.stream = stream;
        this.listener = client;

        // The outer catch passes every exception on unchanged but undeclared. So this constructor
        // can throw IOException or ServiceException although its signature lists none, and callers
        // must catch Exception to see them.
        try {
            try {
                // Parsing runs to completion inside the constructor, so once it returns every
                // result field has been filled or an error recorded, and this object reads nothing
                // more from the stream.
                parseResponse(createReader(stream, encoding));
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            catch (ServiceException e) {
                e.printStackTrace();
                // Rethrowing the same object keeps the exception type and its code, for example
                // ServiceException 1304 for a wml redirect, so callers can tell a redirect apart
                // from bad XML reported as 1163.
                throw e;
            }
            catch (XmlFormatException e) {
                e.printStackTrace();
                // The parser message is recorded as error 1163 before wrapping. IOException and
                // ServiceException keep their own type.
                setError(e.getMessage());
                // re-throw bad XML as a ServiceException
                throw new ServiceException(1163, e);
            }
            catch (Throwable t) {
                // Any other Throwable, such as a NumberFormatException from a non-numeric or
                // missing id attribute, becomes ServiceException 1163 with the original as cause.
                t.printStackTrace();
                throw new ServiceException(1163, t);
            }
        }
        catch (Throwable undeclared) {
            // checked exceptions are passed on without being declared
            throw XmlResponseParser.<RuntimeException>rethrowUnchecked(undeclared);
        }
    }

    /**
     * Only a ProgressInputStream can report a time-out; any other stream gives false. When it has
     * timed out, code 1164 and "Timed out" replace whatever error was recorded before, and because
     * hasError then returns true, loops that test either method stop at their next check and the
     * parse returns with partial results.
     */
    private boolean isTimedOut() {
        if (!(stream instanceof ProgressInputStream)) {
            return false;
        }
        ProgressInputStream pstream = (ProgressInputStream) stream;
        if (!pstream.hasTimedOut()) {
            return false; // stream not yet timed-out
        }
        // ProgressInputStream has timed out - we cannot continue parsing stream
        errorCode = new Integer(1164);
        errorMessage = "Timed out";
        return true;
    }

    private static XmlReader createReader(final InputStream stream, final String encoding) {
        // A null encoding means UTF-8, so createReader(s, null) and createReader(s, "UTF-8") build
        // the same reader.
        final String id = (encoding == null) ? "UTF-8" : encoding;
        InputStreamReader xmlReader = null;
        try {
            // An encoding name the platform does not know raises UnsupportedEncodingException
            // here, which the catch below absorbs instead of letting it fail the parse.
            xmlReader = new InputStreamReader(stream, id);
        }
        catch (UnsupportedEncodingException e) {
            xmlReader = new InputStreamReader(stream); // fall back to the platform default encoding
        }
        final XmlReader reader = new XmlReader();
        // No event has been read yet; parseResponse makes the first move with nextTag.
        reader.setInput(xmlReader);
        return reader;
    }

    /**
     * The root element decides the path. A "wml" root is never treated as a response: it either
     * yields a redirect (ServiceException 1304) or fails as bad XML. Otherwise the root must be
     * shazamResponse and its first child a start tag, or require throws XmlFormatException.
     */
    private void parseResponse(final XmlReader reader) throws IOException, XmlFormatException, ServiceException { // keep parsing all responses from the incoming stream
        // Moves to the first start tag, the root element, whose name selects either the wml branch
        // or the shazamResponse branch.
        reader.nextTag();
        final String name; // choose the handler...
        if ((name = reader.getName()).equalsIgnoreCase("wml")) {
            // The wml scan has two stages: it first waits for an onevent tag whose type is
            // onenterforward, ignoring case, and only after that does a go tag count; a go seen
            // before that onevent is ignored.
            boolean hadInitialEnter = false;
            final XmlReader rdr = reader;
            // Walks every event up to the end of the document (event 1); only start tags (event 2)
            // are examined.
            for (int type = rdr.getEventType(); type != 1; type = rdr.next()) {
                if (type == 2) {
                    final String tag = rdr.getName();
                    if (!hadInitialEnter) {
                        String onVal;
                        if (tag.equalsIgnoreCase("onevent") && (onVal = rdr.getAttributeValue(null, "type")).equalsIgnoreCase("onenterforward")) {
                            // got the onevent, wait for go
                            hadInitialEnter = true;
                        }
                    } else if (tag.equalsIgnoreCase("go")) {
                        String url = rdr.getAttributeValue(null, "href");
                        Log.println("<Ores**> handleWML: forward! url [ " + url + " ]");
                        // A go tag with a missing or blank href is passed over and the scan goes
                        // on to later go tags; the first one with a non-blank href ends parsing
                        // with ServiceException 1304 carrying that URL, which the constructor
                        // rethrows unchanged.
                        if (url != null && url.trim().length() > 0) {
                            throw new ServiceException(1304, url);
                        }
                    }
                }
            }
            // Reached when the document ends without such a redirect; the constructor turns this
            // into ServiceException 1163.
            throw new XmlFormatException("WML not expected");
        }
        // Per the method comment, a root other than shazamResponse makes require throw
        // XmlFormatException, which the constructor reports as error 1163.
        reader.require(2, null, "shazamResponse");
        reader.nextTag();
        // A null name accepts any start tag, so the response element under the root may have any
        // name here and is sorted out by the chain below.
        reader.require(2, null, null);
        // Only the fallback branch sets readNextTag, so the loop ends after the first element
        // handled by a named parser or after an error element. For example, in
        // <shazamResponse><x></x><requestConfig1>…</requestConfig1></shazamResponse>, x is
        // skipped, nextTag lands on requestConfig1, that is parsed, and the loop stops.
        boolean readNextTag = false;
        do { // start parsing - look for top level responses
            final String tagName = reader.getName();
            final int nr = reader.getEventType();
            if (nr != 2) {
                // A false result means the document ended during the skip, so there is nothing
                // left to parse.
                if (!skipElement(reader)) {
                    return;
                }
            } else if ("error".equals(tagName)) {
                final String sVal;
                // An error element without a code still records error 1301; either way the loop
                // stops afterwards, since this branch leaves readNextTag false.
                if ((sVal = reader.getAttributeValue(null, "code")) == null) {
                    errorCode = new Integer(1301);
                    errorMessage = "Bad XML (no code attribute)";
                } else {
                    // A non-numeric code throws NumberFormatException, which ends up as
                    // ServiceException 1163. The message attribute may be absent, leaving
                    // errorMessage null.
                    int code = Integer.parseInt(sVal);
                    errorCode = new Integer(code);
                    errorMessage = reader.getAttributeValue(null, "message");
                }
                // Only text that directly follows the error start tag is taken; it becomes
                // errorDetail, which getErrorMessage appends after a colon.
                if (reader.next() == 4) {
                    errorDetail = reader.getText();
                }
            } else if ("requestConfig1".equals(tagName)) {
                parseConfig(reader);
            } else if ("doRecognition1".equals(tagName)) {
                parseRecognition(reader);
            } else if ("requestResults1".equals(tagName)) {
                parseResults(reader);
            } else if ("requestAddOnPrices1".equals(tagName)) {
                parseAddOnPrices(reader);
            } else if ("orderAddOn1".equals(tagName)) {
                parseOrder(reader);
            } else if ("requestAddOns1".equals(tagName)) {
                parseSmoids(reader);
            } else if ("requestList1".equals(tagName)) {
                parseRequestList(reader);
            } else if ("requestAvailableLists1".equals(tagName)) {
                parseAvailableLists(reader);
            } else if ("requestUserDetails1".equals(tagName)) {
                parseUserDetails(reader);
            } else if ("subscribeUser1".equals(tagName)) {
                parseSubscribe(reader);
            } else if ("unsubscribeUser1".equals(tagName)) {
                parseUnsubscribe(reader);
            } else {
                readNextTag = skipElement(reader);
                if (!readNextTag) {
                    return;
                }
                // The loop goes on only when the next tag is a start tag; the closing root tag, an
                // end tag, finishes parsing.
                readNextTag = (reader.nextTag() == 2);
            }
        } while (readNextTag);
    }


    /**
     * Parse a doRecognition response
     */
    private void parseRecognition(final XmlReader reader) throws IOException, XmlFormatException {
        // Starting at the doRecognition1 start tag, every later event is scanned, even past that
        // element's end, until the first requestId start tag. Its id sets requestId; a missing id
        // records error 1163, a non-numeric one throws NumberFormatException that becomes
        // ServiceException 1163, and reaching the end of the document without a requestId leaves
        // requestId at 0 with no error.
        int nr = reader.getEventType();
        do {
            if (isTimedOut()) {
                return;
            }
            if (nr == 2 && "requestId".equals(reader.getName())) {
                String sVal;
                if ((sVal = reader.getAttributeValue(null, "id")) == null) {
                    setError("Bad XML (no id attribute)");
                    return;
                } else {
                    requestId = Long.parseLong(sVal);
                    return;
                }
            }
        } while ((nr = reader.next()) != 1);
    }


    /**
     * Parse a requestResults response
     */
    private void parseResults(final XmlReader reader) throws IOException, XmlFormatException {
        // The first child must be a request start tag; its requestId attribute is mandatory and
        // parsed as a long, so requestId is set before any track is read.
        reader.nextTag();
        reader.require(2, null, "request");
        String sVal;
        if ((sVal = reader.getAttributeValue(null, "requestId")) == null) {
            setError("Bad XML (no requestId attribute)");
            return;
        } else {
            requestId = Long.parseLong(sVal);
        }
        // Only the first track element after the request tag is parsed; an empty track element
        // leaves currentTrack null, and a document without a track ends the loop at event 1 with
        // no error.
        int nr = reader.next();
        do {
            if (isTimedOut()) {
                return;
            }
            if (nr == 2 && "track".equals(reader.getName())) {
                if (!reader.isEmptyElementTag()) {
                    parseTrack(reader); // parse into "currentTrack"
                }
                return;
            }
        } while ((nr = reader.next()) != 1 && !hasError());
    }


    /**
     * Parse a track element into the current track
     */
    private void parseTrack(final XmlReader reader) throws IOException, XmlFormatException {
        // Each call replaces currentTrack with a fresh Track, so a caller that keeps tracks must
        // take the object before the next call, as parseList does. The id attribute is mandatory,
        // its absence throwing XmlFormatException, and rank defaults to 0 when absent but throws
        // when not an integer.
        currentTrack = new Track();
        String sVal;
        if ((sVal = reader.getAttributeValue(null, "id")) == null) {
            throw new XmlFormatException("Bad XML (no id attribute (for track))");
        } else {
            currentTrack.setTrackId(Long.parseLong(sVal));
        }
        currentTrack.setTrackNumber(readIntAttribute(reader, "rank", 0));
        // Each pass moves to the next tag. After a child has been read to its end tag, the next
        // tag is either another child or the track's own end tag, and an end tag stops the loop. A
        // time-out returns with the track partly filled.
        int nr = 0;
        do {
            if (isTimedOut()) {
                return;
            }
            nr = reader.nextTag();
            if (nr == 2) {
                final String tagName = reader.getName();
                if ("ttitle".equals(tagName)) {
                    currentTrack.setName(reader.nextText());
                }
                else if ("tsubtitle".equals(tagName)) {
                    currentTrack.setSubtitle(reader.nextText());
                }
                else if ("tartists".equals(tagName)) {
                    // An artists block flagged as empty is not entered. Inside, each tartist with
                    // an id becomes a Preference holding the numeric id and the element text, with
                    // its art attribute as the value; a tartist without an id is skipped whole.
                    // The do-while stops at the first end tag returned by nextTag, which after the
                    // last tartist is the tartists end tag.
                    if (!reader.isEmptyElementTag()) {
                        int elementNr = reader.nextTag();
                        do {
                            if (isTimedOut()) {
                                break;
                            }
                            if (elementNr != 2 || !"tartist".equals(reader.getName())) {
                                // continue in a do-while jumps to the condition, so nextTag still
                                // runs and the loop moves on rather than repeating the same tag.
                                continue;
                            }
                            String art;
                            String id;
                            if ((id = reader.getAttributeValue(null, "id")) == null) {
                                skipElement(reader);
                                continue;
                            }
                            art = reader.getAttributeValue(null, "art");
                            String name = reader.nextText();
                            // A non-numeric id throws NumberFormatException here, which the
                            // constructor turns into ServiceException 1163.
                            final Preference artist = new Preference(Long.parseLong(id),name);
                            artist.setValue(art);
                            currentTrack.addArtist(artist);
                        } while ((elementNr = reader.nextTag()) != 3);
                    }
                }
                else if ("tlabel".equals(tagName)) {
                    // parseTypeRef gives a Reference of id and text, or null when the element has
                    // no id, so setArtSmall may receive null.
                    currentTrack.setArtSmall(parseTypeRef(reader));
                }
                else if ("tproduct".equals(tagName)) {
                    currentTrack.setArtBase(parseTypeRef(reader));
                }
                else if ("tgenre".equals(tagName)) {
                    // The first child of tgenre must be tparentGenre and a second, tsubGenre, is
                    // optional; the last nextTag leaves the reader on the tgenre end tag. For
                    // <tgenre><tparentGenre id="1">A</tparentGenre><tsubGenre
                    // id="2">B</tsubGenre></tgenre>, setArtMedium gets key 1 and name A and
                    // setArtLarge gets key 2 and name B; without the subgenre the nextTag before
                    // the check already reaches the tgenre end tag.
                    reader.nextTag();
                    reader.require(2, null, "tparentGenre");
                    currentTrack.setArtMedium(parseTypeRef(reader));
                    reader.nextTag();
                    if (reader.getEventType() == 2) {
                        reader.require(2, null, "tsubGenre");
                        currentTrack.setArtLarge(parseTypeRef(reader));
                        reader.nextTag();
                    }
                }
                else if ("tcoverart".equals(tagName)) {
                    if ("base64".equals(reader.getAttributeValue(null, "encoding"))) {
                        currentTrack.setDataBase64(reader.nextText());
                    } else {
                        String url;
                        if ((url = reader.nextText()) != null && url.trim().length() > 0 && url.startsWith("http")) {
                            currentTrack.setDataUrl(url);
                        }
                    }
                }
                else if ("tthumbart".equals(tagName)) {
                    // Same rule as tcoverart, but base64 text goes to setLyrics and a URL to
                    // setCredits.
                    if ("base64".equals(reader.getAttributeValue(null, "encoding"))) {
                        currentTrack.setLyrics(reader.nextText());
                    } else {
                        String url;
                        if ((url = reader.nextText()) != null && url.trim().length() > 0 && url.startsWith("http")) {
                            currentTrack.setCredits(url);     
                        }
                    }
                }
                else if ("addOns".equals(tagName)) {
                    // Children are read until the addOns end tag, the end of the document or a
                    // time-out. Each addOn child is parsed by parseAddOn, which stops on the addOn
                    // end tag, and any other child is skipped whole, so the following nextTag
                    // starts from a closed element.
                    int type3 = reader.nextTag();
                    String name = reader.getName();
                    while (type3 != 1 && !(type3 == 3 &&
                            "addOns".equals(name)) && !isTimedOut()) {
                        if (type3 == 2 && "addOn".equals(name)) {
                            Attachment addOn = parseAddOn(reader);
                            currentTrack.addAddon(addOn);
                        } else {
                            skipElement(reader);
                        }
                        type3 = reader.nextTag();
                        name = reader.getName();
                    }
                }
                else if ("products".equals(tagName)) {
                    // Every child of products must be a product start tag, checked by require. Its
                    // id attribute is parsed as a long, so a missing or non-numeric id throws
                    // NumberFormatException; upc is stored via setName. The outer loop ends when
                    // nextTag returns anything but a start tag, normally the products end tag.
                    int nb3 = reader.nextTag();
                    while (nb3 == 2 && !isTimedOut()) {
                        reader.require(2, null, "product");
                        final ProductBean product = new ProductBean();
                        product.setId(Long.parseLong(reader.getAttributeValue(null, "id")));
                        product.setName(reader.getAttributeValue(null, "upc"));
                        // Reads product children until the product end tag: ptitle sets the
                        // description, each child of partists adds its text as an item and the
                        // reader must then be on the partists end tag, and other children are
                        // skipped. The first end tag met here must close product; the product is
                        // then added to the track and the next sibling is fetched for the outer
                        // loop.
                        while (!isTimedOut()) {
                            final int type5;
                            if ((type5 = reader.nextTag()) == 2) {
                                final String name2 = reader.getName();
                                if ("ptitle".equals(name2)) {
                                    product.setDescription(reader.nextText());
                                } else if ("partists".equals(name2)) {
                                    while (reader.nextTag() == 2) {
                                        product.addItem(reader.nextText());
                                    }
                                    reader.require(3, null, "partists");
                                } else {
                                    skipElement(reader);
                                }
                            }
                            if (type5 == 3) {
                                reader.require(3, null, "product");
                                currentTrack.addChapter(product);
                                nb3 = reader.nextTag();
                                break;
                            }
                        }
                    }
                }
                else if ("extended".equals(tagName)) {
                    // Handles links, flags and shareId children of extended and skips all others;
                    // the labelled loop lets a time-out inside a nested loop leave every loop of
                    // this branch at once.
                    int nb6 = reader.nextTag();
                    String value;
                    extendedLoop:
                    while (nb6 == 2 && !hasError() && !isTimedOut()) {
                        value = reader.getName();
                        if ("links".equals(value)) {
                            int nb4 = reader.nextTag();
                            while (nb4 == 2 && !hasError()) {
                                if (isTimedOut()) {
                                    break extendedLoop;
                                }
                                // Each child of links becomes one TrackLink: the element name is
                                // stored via setLabel, its type attribute via setUrl and its text
                                // via setKind. The loop ends at the first tag that is not a start
                                // tag, the links end tag.
                                final TrackLink link = new TrackLink();
                                link.setLabel(reader.getName());
                                link.setUrl(reader.getAttributeValue(null, "type"));
                                link.setKind(reader.nextText());
                                currentTrack.addLink(link);
                                nb4 = reader.nextTag();
                            }
                        } else if ("flags".equals(value)) {
                            skipElement(reader);
                        }
                        else if ("shareId".equals(value)) {
                            // Looks for a message child of shareId. For <shareId><message
                            // language="en">Hi</message></shareId>, setCopyright gets "en" and
                            // setSummaryValue gets "Hi"; the first skipElement moves from the text
                            // to the message end tag and the second to the shareId end tag. When
                            // message has no text, next already lands on the message end tag, so
                            // only the second skip runs and still ends on shareId's end tag.
                            int nb5 = reader.nextTag();
                            while (true) {
                                if (isTimedOut()) {
                                    break extendedLoop;
                                }
                                if (nb5 == 2) {
                                    if ("message".equals(reader.getName())) {
                                        currentTrack.setCopyright(reader.getAttributeValue(null, "language"));
                                        if (reader.next() == 4) {
                                            currentTrack.setSummaryValue(reader.getText());
                                            skipElement(reader);
                                        }
                                        skipElement(reader);
                                        break;
                                    }
                                }
                                // Without a message child, the first end tag returned by nextTag
                                // ends the search.
                                if ((nb5 = reader.nextTag()) == 3) {
                                    break;
                                }
                            }
                        } else {
                            skipElement(reader);
                        }
                        nb6 = reader.nextTag();
                    }
                }
                else {
                    // Unknown track children are skipped whole, leaving the reader on their end
                    // tag.
                    skipElement(reader);
                }
            }
        } while (nr != 3 && !hasError());
    }

    /**
     * Reads one addOn starting at its start tag, which require checks. addOnId becomes the name. A
     * typeId gives a Reference with that numeric key and the typeName as its name, set as the
     * icon; without typeId the icon is null. An optional first child named content supplies the
     * MIME type from its type attribute and the URI from its text. Everything after is stepped
     * over until the addOn end tag, where the reader is left.
     */
    private Attachment parseAddOn(final XmlReader reader) throws IOException, XmlFormatException {
        reader.require(2, null, "addOn");
        final Attachment addOn = new Attachment();
        addOn.setName(reader.getAttributeValue(null, "addOnId"));
        String typeName = null;
        final String attrName;
        typeName = reader.getAttributeValue(null, attrName = "typeName");
        final String sVal;
        Reference type = null;
        if ((sVal = reader.getAttributeValue(null, "typeId")) != null) {
            type = new Reference();
            type.setKey(Long.parseLong(sVal));
            type.setName(typeName);
        }
        addOn.setIcon(type);
        if (reader.nextTag() == 2 && "content".equals(reader.getName())) {
            addOn.setMimeType(reader.getAttributeValue(null, "type"));
            addOn.setUri(reader.nextText());
            reader.nextTag();
        }
        // Event-by-event walk to the first end tag named addOn. For an addOn with no children, the
        // nextTag above already returned that end tag, so the loop breaks at once.
        int nb7 = reader.getEventType();
        String value;
        while (nb7 != 1 && !isTimedOut()) {
            if (nb7 == 3) {
                value = reader.getName();
                if ("addOn".equals(value)) {
					//end of add-on reached
                    break;
                }
            }
            nb7 = reader.next();
        }
        return addOn;
    }


    /**
     * Parse an element with an id attribute and a text name
     */
    private static Reference parseTypeRef(final XmlReader reader) throws IOException, XmlFormatException {
        // Without an id the text is read and null is returned. Otherwise the text is read
        // and the reader is left on the end tag.
        String sVal;
        if ((sVal = reader.getAttributeValue(null, "id")) == null) {
            reader.nextText();
            return null;
        } else {
            final Reference e = new Reference();
            // A non-numeric id throws NumberFormatException, which the constructor reports as
            // ServiceException 1163.
            e.setKey(Long.parseLong(sVal));
            e.setName(reader.nextText());
            return e;
        }
    }


    /**
     * Skip to the end tag that closes the current element
     * Invalid XML results in an exception
     * @return false if the end of the document was reached, true otherwise
     */
    private boolean skipElement(final XmlReader reader) throws IOException, XmlFormatException {
        // level starts at 1 because the reader sits on the start tag being skipped; each start tag
        // adds one, each end tag removes one and text is ignored. For <a><b></b></a> from the a
        // tag: b start gives 2, b end 1, a end 0, and true is returned with the reader on the a
        // end tag. A time-out also returns true without reaching that end tag, but isTimedOut has
        // set the error by then.
        int level = 1, type;
        while (!isTimedOut()) {
            switch (type = reader.next()) {
                case 1:
                    return false;
                case 2:
                    ++level;
                    break;
                case 3:
                    --level;
                    break;
            }
            if (level <= 0) {
                return true;
            }
        }
        return true;
    }

    /**
     * An absent attribute gives defaultValue; a present one that is not an integer throws
     * XmlFormatException naming the attribute, for example rank="x" gives "Bad XML (invalid rank
     * number)". Because the default is returned silently, callers that pass -1 as default and
     * treat -1 as an error also reject an explicit value of -1.
     */
    private static int readIntAttribute(final XmlReader reader, final String attrName, final int defaultValue) throws XmlFormatException {
        final String sVal;
        int nVal = defaultValue;
        if ((sVal = reader.getAttributeValue(null, attrName)) != null) {
            try {
                nVal = Integer.parseInt(sVal);
            } catch (Exception e) {
                throw new XmlFormatException("Bad XML (invalid " + attrName + " number)");
            }
        }
        return nVal;
    }

    /**
     * Only strings of length 10 or 19 are read, by fixed positions: year 0-3, month 5-6, day 8-9,
     * and for 19 characters hour 11-12, minute 14-15 and second 17-18; the separators are not
     * checked. Null or any other length returns null without error, and parts that fail to parse
     * throw XmlFormatException. For "2021-03-05" the calendar gets year 2021, month index 2 and
     * day 5.
     */
    private static Date parseDate(final String s) throws XmlFormatException {
        Date date = null;
        if (s != null) {
            final int len = s.length();
            if (len == 10 || len == 19) {
                try {
                    final int yr = Integer.parseInt(s.substring(0, 4));
                    final int month = Integer.parseInt(s.substring(5, 7));
                    final int day = Integer.parseInt(s.substring(8, 10));
                    // The calendar starts from the current moment, so a 10-character date keeps
                    // the present time of day and every result keeps the current milliseconds.
                    final Calendar cal = Calendar.getInstance();
                    // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; MONTH counts
                    // from zero, hence month - 1. A default Calendar is lenient, so out-of-range
                    // values roll over: month 13 of 2021 becomes January 2022.
                    cal.set(1, yr);
                    cal.set(2, month - 1);
                    cal.set(5, day);
                    if (len == 19) {
                        final int hr = Integer.parseInt(s.substring(11, 13));
                        final int min = Integer.parseInt(s.substring(14, 16));
                        final int sec = Integer.parseInt(s.substring(17, 19));
                        // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND.
                        cal.set(11, hr);
                        cal.set(12, min);
                        cal.set(13, sec);
                    }
                    date = cal.getTime();
                } catch (Exception e) {
                    throw new XmlFormatException("Bad XML (invalid date " + s + ")");
                }
            }
        }
        return date;
    }

    // ---------------------------------------------------------------------------------------------------
    // accessors
    // ---------------------------------------------------------------------------------------------------
    public final boolean hasError() {
        // True for any recorded code: the null-stream 1300, an error element, setError's 1163 and
        // the 1164 time-out all count.
        return (errorCode != null);
    }

    private void setError(final String detail) {
        // Every call records code 1163 and overwrites any earlier code and message; errorDetail is
        // left as it is.
        errorCode = new Integer(1163);
        errorMessage = detail;
    }
    public final int getErrorCode() {
        // 0 means no error was recorded.
        return (errorCode == null ? 0 : errorCode.intValue());
    }

    public final String getErrorMessage() {
        // Joins message and detail with ": ". For message "Bad request" and detail "x" the result
        // is "Bad request: x"; with no message and detail "x" it is ": x"; with neither it is the
        // empty string.
        final StringBuffer sb = new StringBuffer(this.errorMessage == null ? "" : this.errorMessage);
        if (errorDetail != null) {
            sb.append(": ");
            sb.append(errorDetail);
        }
        return sb.toString();
    }
    public final String getErrorDetail() {
        return errorDetail;
    }

    public final void copyRequestIdFrom(final XmlResponseParser response) {
        // Only requestId is copied; the other object's track, error and other results are not
        // touched.
        requestId = response.requestId;
    }
    public final long getRequestId() {
        return requestId;
    }
    public final Track getCurrentTrack() {
        // Set by parseResults; parseList clears it after each track, so after a track list has
        // been read this returns null.
        return currentTrack;
    }

    // ---------------------------------------------------------------------------------------------------
    // ROME configuration
    // ---------------------------------------------------------------------------------------------------

    /**
     * Parse a ROME CONFIG
     */
    private void parseConfig(final XmlReader reader) throws IOException, XmlFormatException {
        // config is reset first, so a response without an elements tag leaves it null and
        // getConfig returns null for every key. Scanning starts at the requestConfig1 start tag
        // and runs to the end of the document.
        config = null;
        int nb = reader.getEventType();
        while (nb != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (nb == 2) {
                String value = reader.getName();
                if ("elements".equals(value)) {
                	if (config == null) config = new Hashtable();
                    // Once an elements tag is found this inner loop runs to the end of the
                    // document or a time-out, not just to the elements end tag, so every config
                    // element with both key and value anywhere later is stored. A repeated key
                    // keeps the later value, since Hashtable.put replaces.
                    nb = reader.getEventType();
                    while (nb != 1 && !isTimedOut()) {
                        if (nb == 2) {
                            if ("config".equals(reader.getName())) {
                                final String key = reader.getAttributeValue(null, "key");
                                final String val = reader.getAttributeValue(null, "value");
                                if (key != null && val != null) {
                                    config.put(key, val);
                                }
                            }
                        }
                        nb = reader.next();
                    }
                }
            }
            nb = reader.next();
        }
    }

    public final String getConfig(final String key) {
        // Returns null for a null key, for absent or empty configuration and for a key that was
        // never stored.
        if (key == null) return null;
        if (config == null || config.size() <= 0) return null;
        String val = null;
        try {
            val = (String)config.get(key);
        } catch(Exception ex) {}
        return val;
    }

    public final int getConfigInt(final String key) {
        // Any failure gives -1: a missing key makes getConfig return null and
        // Integer.parseInt(null) throws NumberFormatException, as does a non-numeric value. So
        // "42" gives 42, while "abc", a missing key and a stored "-1" all give -1.
        int value = 0;
        try {
            value = Integer.parseInt(getConfig(key));
        } catch(Exception ex) { value = -1; }
        return value;
    }


    // ---------------------------------------------------------------------------------------------------
    // ROME lists
    // ---------------------------------------------------------------------------------------------------

    /**
     * Parse a ROME_AVAILABLELISTS
     */
    private void parseAvailableLists(final XmlReader reader)
    		throws IOException, XmlFormatException {
        // Resets the list, requires request as the first child, then scans to the end of the
        // document for a lists element.
        availableLists = null;
        reader.nextTag();
        reader.require(2, null, "request");
        String name;
        String id;
        String icon;
        String refreshXMLName;
        String refreshXMLValue;
        EntryInfo listInfo;
        int nb = reader.getEventType();
        while (nb != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (nb == 2) {
                name = reader.getName();
                if ("lists".equals(name)) {
                	if (availableLists == null) availableLists = new Vector(3);
                    nb = reader.getEventType();
                    // Like parseConfig, this inner loop runs past the lists end tag to the end of
                    // the document, adding one EntryInfo per list element. id and name are
                    // required: a missing one records error 1163 and breaks out, and the outer
                    // loop then stops because hasError is true. icon and refreshPeriod may be
                    // null.
                    while (nb != 1 && !isTimedOut()) {
                        if (nb == 2) {
                            if ("list".equals(reader.getName())) {
                                id = reader.getAttributeValue(null, "id");
                                name = reader.getAttributeValue(null, "name");
                                icon = reader.getAttributeValue(null, "icon");
                                refreshXMLName = "refreshPeriod";
								refreshXMLValue = reader.getAttributeValue(null, refreshXMLName);
                                if (id == null) {
                                    setError("Bad XML (Available List XML (no ID))");
                                    break;
                                } else if (name == null) {
                                    setError("Bad XML (Available List XML (no name))");
                                    break;
                                }
                                listInfo = new EntryInfo(id, name, icon, refreshXMLValue);
                                availableLists.addElement(listInfo);
                            }
                        }
                        nb = reader.next();
                    }
                }
            }
            nb = reader.next();
        }
        // No lists element at all is also error 1163.
        if (availableLists == null) {
            setError("Bad XML (no lists)");
            return;
        }
    }

    /**
     * Parse a ROME_TRACKLIST
     */
    private void parseRequestList(final XmlReader reader)
    		throws IOException, XmlFormatException {
        reader.nextTag();
        reader.require(2, null, "request");

        // for must be present and not -1; an absent attribute yields the default -1 and is
        // rejected here, and a non-integer throws from readIntAttribute. The listener hears forDay
        // before from is checked, so it may be told about a response that then fails.
        forDay = readIntAttribute(reader, "for", -1);
        if (forDay == -1) {
            throw new XmlFormatException("Bad XML (invalid for)");
        }
        if (listener != null) {
        	listener.onSampleRead(forDay);
        }
        // from follows the same rule as for.
        fromDay = readIntAttribute(reader, "from", -1);
        if (fromDay == -1) {
            throw new XmlFormatException("Bad XML (invalid from)");
        }

        long today = System.currentTimeMillis();
        final Calendar cal = Calendar.getInstance();
        final Date aDate = new Date(today);
        cal.setTime(aDate);
        int day = cal.get(7); // Sunday = 1
        while (day != 2) {
            today += 86400000L;
            aDate.setTime(today);
            cal.setTime(aDate);
            day = cal.get(7);
        }
        today += 86400000L;
        aDate.setTime(today);
        cal.setTime(aDate);
        cal.set(11, 2);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        today = cal.getTime().getTime();

        listSize = 0;
        // forDay sizes the track vector; Vector rejects a negative capacity with
        // IllegalArgumentException, so for="-5" ends as ServiceException 1163 through the
        // constructor.
        tracks = new Vector(forDay);

        String value;
        int nb = reader.getEventType();
        // Every list element from here to the end of the document is handed to parseList; each
        // call overwrites listSize, so the last list's size is the one kept, while tracks from all
        // lists accumulate in the same vector.
        while (nb != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (nb == 2) {
                value = reader.getName();
                if ("list".equals(value)) {
                	parseList(reader);
                }
            }
            nb = reader.next();
        }
    }

    private void parseList(final XmlReader reader) throws IOException, XmlFormatException {
        // size is required in the same way as for and from: -1, absent or not an integer all fail.
        listSize = readIntAttribute(reader, "size", -1);
        if (listSize == -1) {
            throw new XmlFormatException("Bad XML (invalid size)");
        }

        String value;
        int theType;
        int nb = reader.getEventType();
        while (nb != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (nb == 2) {
                value = reader.getName();
                if ("tracks".equals(value)) {
                    theType = reader.getEventType();
                    // The track loop runs to the end of the document, stopping early on an error,
                    // a time-out, or when RomeClient.isActive() returns false, which leaves the
                    // tracks read so far in place.
                    while (theType != 1 && !hasError() && !isTimedOut() && RomeClient.isActive()) {
                        if (theType == 2) {
                            if ("track".equals(reader.getName())) {
                            	// Only tracks that gained a name from a ttitle child are kept, but
                            	// the listener is notified about each track parseTrack returns
                            	// from. currentTrack is cleared afterwards, so getCurrentTrack
                            	// returns null once a list has been read.
                            	parseTrack(reader);
                                if (currentTrack.getName() != null) {
                                	tracks.addElement(currentTrack);
                                }
                                if (listener != null) {
                                	listener.notifyStatus(currentTrack);
                                }
                                currentTrack = null;
                            }
                        }
                        theType = reader.next();
                    }
                }
            }
            nb = reader.next();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // ROME user details
    // ---------------------------------------------------------------------------------------------------

    /**
     * Parse a ROME USER DETAILS
     */
    private void parseUserDetails(final XmlReader reader)
    		throws IOException, XmlFormatException {
        // The four collections are replaced with empty vectors at the start, so a section missing
        // from the response leaves an empty vector rather than null. The scan runs to the end of
        // the document and passes each known section start tag to its parser, which counts start
        // and end tags from that section's start tag and returns at its balancing end tag.
        availableSubscriptions = new Vector(1);
        activeSubscriptions = new Vector(1);
        subscriptions = new Vector(1);
        credits = new Vector(1);
        String value;
        int nb = reader.getEventType();
        while (nb != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (nb == 2) {
                value = reader.getName();
                if ("availableSubscriptions".equals(value)) {
                	parseAvailableSubscriptions(reader);
                }
                else if ("activeSubscriptions".equals(value)) {
                	parseActiveSubscriptions(reader);
                }
                else if ("subscriptions".equals(value)) {
                	parseSubscriptions(reader);
                }
                else if ("credits".equals(value)) {
                	parseCredits(reader);
                }
            }
            nb = reader.next();
        }
    }

    /**
     * nestLevel counts open elements from the section start tag, which makes it 1. For
     * <availableSubscriptions><subscription></subscription></availableSubscriptions>: section
     * start 1, subscription start 2 with a record added, its end 1, section end 0 and return.
     * parseSubscription does not move the reader, so the loop's own next step reads the
     * subscription's content.
     */
    private void parseAvailableSubscriptions(final XmlReader parser)
    		throws IOException, XmlFormatException {
        String value;
        final String SUBSCRIPTION = "subscription", DESCRIPTION = "description";
        ChildList subLvl1 = null;
        int theType, nestLevel = 0;
        theType = parser.getEventType();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = parser.getName();
                ++nestLevel;
                if (value.equals(SUBSCRIPTION)) {
                    subLvl1 = parseSubscription(parser);
                    // subLvl1 is remembered so a description is only read once a subscription has
                    // been seen.
                    availableSubscriptions.addElement(subLvl1);
                } else if (value.equals(DESCRIPTION) && subLvl1 != null){
                    // the description text is read but not kept
                    theType = parser.next();
                    // When description is empty, next lands on its end tag; continue skips the
                    // loop's next call so that end tag is still counted by the end-tag branch.
                    if (theType == 3) {
                        continue;
                    }
                    value = parser.getText();
                }
            } else if (theType == 3) {
                --nestLevel;
                if (nestLevel <= 0) {
                    return;
                }
            }
            theType = parser.next();
        }
    }

    /**
     * Works like parseAvailableSubscriptions, except that a bundle element gets its own nested
     * count: subscriptions inside a bundle are added as children of the last top-level
     * subscription seen before it, not to activeSubscriptions.
     */
    private void parseActiveSubscriptions(final XmlReader parser)
    		throws IOException, XmlFormatException {
        String value;
        final String SUBSCRIPTION = "subscription";
        final String BUNDLE = "bundle";
        int theType, nestLevel = 0;

        ChildList subLvl1 = null;
        ChildList desc = null;
        theType = parser.getEventType();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = parser.getName();
                ++nestLevel;
                if (value.equals(SUBSCRIPTION)) {
                	subLvl1 = parseSubscription(parser);
                    activeSubscriptions.addElement(subLvl1);
                } else if (value.equals(BUNDLE)) {
                    int nestLevel2 = 0;
                    // The bundle start tag itself is the first event counted, so nestLevel2
                    // reaches 0 exactly at the bundle end tag.
                    theType = parser.getEventType();
                    while (theType != 1 && !isTimedOut()) {
                        if (theType == 2) {
                            value = parser.getName();
                            ++nestLevel2;
                            if (value.equals(SUBSCRIPTION)) {
                                desc = parseSubscription(parser);
                                subLvl1.add(desc);
                            }
                        } else if (theType == 3) {
                            --nestLevel2;
                            if (nestLevel2 <= 0) {
                            	break;
                            }
                        }
                        theType = parser.next();
                    }
                    --nestLevel; // leaving the enclosing bundle tag
                    if (nestLevel <= 0) {
                        return;
                    }
                }
            } else if (theType == 3) {
                --nestLevel;
                if (nestLevel <= 0) {
                    return;
                }
            }
            theType = parser.next();
        }
    }

    /**
     * Same counting as the other sections; every subscription start tag inside the section, at any
     * depth, appends a record to subscriptions. Unlike its siblings this loop does not test
     * hasError.
     */
    private void parseSubscriptions(final XmlReader parser)
    		throws IOException, XmlFormatException {
        String value;
        final String SUBSCRIPTION = "subscription";
        ChildList sub = null;
        int theType, nestLevel = 0;
        theType = parser.getEventType();
        while (theType != 1) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = parser.getName();
                ++nestLevel;
                if (value.equals(SUBSCRIPTION)) {
                	sub = parseSubscription(parser);
                	subscriptions.addElement(sub);
                }
            } else if (theType == 3) {
                --nestLevel;
                if (nestLevel <= 0) {
                    return;
                }
            }
            theType = parser.next();
        }
    }

    /**
     * Each credit start tag adds an empty Credit once its attributes pass the checks:
     * availableUnits and totalUnits must be integers when present and an expiryDate of 10 or 19
     * characters must be a valid date. A nested count from the credit start tag then looks for
     * redeemAgainst, adding an empty ServiceProduct to that credit for each serviceProduct inside
     * it, and stops at the credit end tag.
     */
    private void parseCredits(final XmlReader parser)
    		throws IOException, XmlFormatException {
        String value;
        final String CREDIT = "credit";
        final String REDEEM_AGAINST = "redeemAgainst";
        final String SERVICE_PRODUCT = "serviceProduct";
        Credit cred;
        ServiceProduct sp;
        int theType, nestLevel = 0;
        theType = parser.getEventType();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = parser.getName();
                ++nestLevel;
                if (value.equals(CREDIT)) {
                	cred = new Credit();
                    // the credit attributes are checked but not stored
                    parser.getAttributeValue(null, "id");
                    value = parser.getAttributeValue(null, "subscriptionId");
                    if (value != null) {
                        value.trim().length();
                    }
                    readIntAttribute(parser,"availableUnits",-1);
                    readIntAttribute(parser,"totalUnits",-1);
                    parseDate(parser.getAttributeValue(null, "expiryDate"));
                    credits.addElement(cred);
                    int nl2 = 0;
                    theType = parser.getEventType();
                    while (theType != 1 && !hasError() && !isTimedOut()) {
                        if (theType == 2) {
                            value = parser.getName();
                            ++nl2;
                            if (value.equals(REDEEM_AGAINST)) {
                                // nl3 starts at the redeemAgainst start tag, so it returns to 0 at
                                // the redeemAgainst end tag; nl2 is then lowered for that consumed
                                // end tag, and the loop goes on to the credit end tag.
                                int nl3 = 0;
                                theType = parser.getEventType();
                                while (theType != 1 && !isTimedOut()) {
                                    if (theType == 2) {
                                        value = parser.getName();
                                        ++nl3;
                                        if (value.equals(SERVICE_PRODUCT)) {
                                        	sp = new ServiceProduct();
                                            parser.getAttributeValue(null, "typeId");
                                            parser.getAttributeValue(null, "typeName");
                                            parser.getAttributeValue(null, "addOnTypeId");
                                            cred.addServiceProduct(sp);
                                        }
                                    } else if (theType == 3) {
                                        --nl3;
                                        if (nl3 <= 0) {
                                            break;
                                        }
                                    }
                                    theType = parser.next();
                                }
                                --nl2;
                                if (nl2 <= 0) {
                                    break;
                                }
                            }
                        }
                        else if (theType == 3) {
                            --nl2;
                            if (nl2 <= 0) {
                            	break;
                            }
                        }
                        theType = parser.next();
                    }
                    // The credit's end tag was consumed by the inner loop, so the outer count is
                    // lowered here to match the increment made at its start tag.
                    --nestLevel;
                    if (nestLevel <= 0) {
                        return;
                    }
                }
            }
            else if (theType == 3) {
                --nestLevel;
                if (nestLevel <= 0) {
                    return;
                }
            }
            theType = parser.next();
        }
    }

    private static ChildList parseSubscription(XmlReader parser)
    		throws XmlFormatException {
        // Returns an empty ChildList without moving the reader; it can only fail, through
        // readIntAttribute or parseDate, when typeId is not an integer or a date of 10 or 19
        // characters is malformed.
        ChildList sub = new ChildList();
        // the subscription attributes are checked but not stored
        parser.getAttributeValue(null, "id");
        parser.getAttributeValue(null, "state");
        parser.getAttributeValue(null, "stateCode");
        readIntAttribute(parser, "typeId", -1);
        parser.getAttributeValue(null, "typeName");
        parseDate(parser.getAttributeValue(null, "stateDate"));
        parseDate(parser.getAttributeValue(null, "renewalDate"));
        parser.getAttributeValue(null, "amount");
        return sub;
    }

    private void parseSubscribe(final XmlReader parser)
    		throws IOException, XmlFormatException {
        // Scans from the subscribeUser1 start tag to the first subscribedTo start tag and keeps
        // its subscriptionId. No such tag, or one without that attribute, throws
        // XmlFormatException, which becomes ServiceException 1163; a time-out returns without
        // throwing, with error 1164 already recorded.
        subscribedToId = null;
        String value;
        int type = parser.getEventType();
        while (type != 1) {
            if (isTimedOut()) {
                return;
            }
            if (type == 2) {
                value = parser.getName();
                if (value.equals("subscribedTo")) {
                	subscribedToId = parser.getAttributeValue(null, "subscriptionId");
                    break;
                }
            }
            type = parser.next();
        }
        if (subscribedToId == null) {
            throw new XmlFormatException("Bad XML (no subscription id)");
        }
    }

    private void parseUnsubscribe(final XmlReader parser)
    		throws IOException, XmlFormatException {
        // Same rule as parseSubscribe, applied to the unsubscribedFrom tag.
        unsubscribedFromId = null;
        String name;
        int type = parser.getEventType();
        while (type != 1) {
            if (isTimedOut()) {
                return;
            }
            if (type == 2) {
                name = parser.getName();
                if (name.equals("unsubscribedFrom")) {
                	unsubscribedFromId = parser.getAttributeValue(null, "subscriptionId");
                    break;
                }
            }
            type = parser.next();
        }
        if (unsubscribedFromId == null) {
            throw new XmlFormatException("Bad XML (no unsubscribedFrom)");
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // ROME add-on prices
    // ---------------------------------------------------------------------------------------------------

    /**
     * Parse a ROME ADD-ON PRICES
     */
    private void parseAddOnPrices(final XmlReader reader) throws IOException, XmlFormatException {
        String value;
        // Starts with next, moving past the requestAddOnPrices1 start tag, and reads only the
        // first addOns element found.
        int theType = reader.next();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2 && "addOns".equals(reader.getName())) {
                if (addOns == null) {
                	addOns = new Hashtable();
                }
                // nl2 counts from the addOns start tag, which is the first event seen, so the
                // method returns at the addOns end tag. An addOn whose id is missing or blank
                // after trimming is dropped; otherwise an AddOnPrice of the trimmed id and the
                // amount, which may be null, is stored under getId, a repeated id replacing the
                // earlier price.
                int nl2 = 0;
                theType = reader.getEventType();
                while (theType != 1 && !isTimedOut()) {
                    if (theType == 2) {
                        value = reader.getName();
                        ++nl2;
                        if (value.equals("addOn")) {
                            final String idS = reader.getAttributeValue(null, "id");
                            final String amouS = reader.getAttributeValue(null, "amount");
                            AddOnPrice prize = null;
                            if (idS != null) {
                                value = idS.trim();
                                if (value.length() != 0) {
                                    prize = new AddOnPrice(value, amouS);
                                }
                            }
                            if (prize != null) {
                            	addOns.put(prize.getId(),prize);
                            }
                        }
                    } else
                    if (theType == 3) {
                        --nl2;
                        if (nl2 <= 0) {
                            return;
                        }
                    }
                    theType = reader.next();
                }
                return;
            }
            theType = reader.next();
        }
    }

    private void parseOrder(final XmlReader reader) throws IOException, XmlFormatException {
        String value;
        // Only the first order element is examined; the method returns once its inner walk ends.
        int theType = reader.next();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = reader.getName();
                if ("order".equals(value)) {
                    int nl2 = 0;
                	value = reader.getAttributeValue(null, "code");
                    theType = reader.next();
                    while (theType != 1 && !hasError() && !isTimedOut()) {
                        if (theType == 2) {
                            ++nl2;
                            if ("fulfilment".equals(reader.getName())) {
                            	value = reader.getAttributeValue(null, "mode");
                                if (reader.next() == 4) {
                                	value = reader.getText(); // message
                                }
                            }
                        } else
                        if (theType == 3) {
                            --nl2;
                            if (nl2 <= 0) {
                            	break;
                            }
                        }
                        theType = reader.next();
                    }
                    return;
                }
            }
            theType = reader.next();
        }
    }

    private void parseSmoids(final XmlReader reader) throws IOException, XmlFormatException {
        String value;
        // Reads only the first smoids element; the vector is created when that element is found,
        // so without one it stays null. The method returns at the smoids end tag.
        int theType = reader.next();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2 && "smoids".equals(reader.getName())) {
                if (smoids == null) {
                	smoids = new Vector();
                }
                theType = reader.next();
                while (theType != 1 && !hasError() && !isTimedOut()) {
                    if (theType == 2) {
                        value = reader.getName();
                        if ("smoid".equals(value)) {
                            parseSmoid(reader);
                        }
                    } else
                    if (theType == 3) {
                        value = reader.getName();
                        if (value.equals("smoids")) {
                            return;
                        }
                    }
                    theType = reader.next();
                }
                return;
            }
            theType = reader.next();
        }
    }


    /**
     * Parse a ROME_SMOID
     */
    private void parseSmoid(final XmlReader reader)
    		throws IOException, XmlFormatException {
        // An empty smoid adds nothing. Otherwise the id attribute is parsed as a long, so a
        // missing or non-numeric id throws NumberFormatException, which becomes ServiceException
        // 1163; type may be null.
        if (reader.isEmptyElementTag()) {
        	//empty tag, no more processing needed
            return;
        }
        String sVal;
        sVal = reader.getAttributeValue(null, "id");
        final long id = Long.parseLong(sVal);
        String typeName = reader.getAttributeValue(null, "type");

        String value;
        // Each non-empty addOn child produces one Placeholder with the smoid's id and type, so a
        // smoid with two add-ons adds two entries sharing that id. parseAddOn leaves the reader on
        // the addOn end tag, and the walk ends at the smoid end tag.
        int theType = reader.next();
        while (theType != 1 && !hasError()) {
            if (isTimedOut()) {
                return;
            }
            if (theType == 2) {
                value = reader.getName();
                if ("addOn".equals(value) && !reader.isEmptyElementTag()) {
                    final Attachment addOn = parseAddOn(reader);
                    final Placeholder smoid = new Placeholder(id, typeName, addOn);
                    smoids.addElement(smoid);
                }
            } else
            if (theType == 3) {
                value = reader.getName();
                if (value.equals("smoid")) {
                    return;
                }
            }
            theType = reader.next();
        }
    }

    /**
     * Java's checked-exception rule is met through the type parameter: the caller fixes T as
     * RuntimeException, so no throws clause is needed, while the generic cast is erased and the
     * original Throwable, checked or not, is thrown unchanged. The return type exists only so
     * callers can write throw before the call; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // ---------------------------------------------------------------------------------------------------
    // member variables
    // ---------------------------------------------------------------------------------------------------
    private Integer errorCode;
    /**
     * Set together with errorCode; an error element without a message attribute leaves it null.
     */
    private String errorMessage;
    /**
     * Text found right after an error start tag; getErrorMessage shows it after the message.
     */
    private String errorDetail = null;
    /**
     * 0 until a requestId is read by parseRecognition or parseResults, or copied by
     * copyRequestIdFrom.
     */
    private long requestId;
    /**
     * Track from parseResults, or the track being built by parseList, which clears it after each
     * one.
     */
    private Track currentTrack;
    /**
     * Maps config key strings to value strings; null unless an elements tag was seen.
     */
    private Hashtable config = null;
    /**
     * EntryInfo entries from parseAvailableLists; null when no response of that kind was parsed.
     */
    private Vector availableLists = null;
    private int fromDay;
    private int forDay;
    /**
     * Size attribute of the last list element read.
     */
    private int listSize;
    /**
     * Track objects that had a name, in document order, across all list elements.
     */
    private Vector tracks = null;

    /**
     * ChildList records; parseUserDetails replaces all four vectors with empty ones before filling
     * them.
     */
    private Vector availableSubscriptions = null;
    private Vector activeSubscriptions = null;
    private Vector subscriptions = null;
    private Vector credits = null;
    /**
     * subscriptionId from subscribedTo; non-null after parseSubscribe returns without a time-out.
     */
    private String subscribedToId;
    /**
     * AddOnPrice entries keyed by their id.
     */
    private Hashtable addOns;
    private String unsubscribedFromId;

    /**
     * Placeholder entries, one per non-empty addOn inside a smoid.
     */
    private Vector smoids;

    /**
     * Optional client told about list progress; null when none was given.
     */
    private RomeClient listener = null;
    /**
     * The source stream, polled by isTimedOut; null when the constructor received null.
     */
    private InputStream stream = null;
}
