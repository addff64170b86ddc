/*
 * Loads a plain text file, or a stored mail record whose header comes before a UTF-16 body, into a
 * sliding window of up to three display pages for a ScrollableCanvas, on its own thread. The
 * constructor stores the path, mode and mail data. run() first detects a BOM or decodes the
 * header. It then loops forever: it waits for host.ready, builds pages forward or backward under a
 * lock shared by all instances, and clears ready when a pass ends. rebuildPages slides the window
 * by one page. buildInfoPages renders the mail header lines and sizes the first body page.
 * Failures are reported through host.setState codes.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Runnable so paging happens off the caller's thread; run() polls host.ready for true and sets it
 * back to false after every pass or failure.
 */
public final class PageLoader implements Runnable {

    /** 每页显示行数 **/

    public int linesPerPage = 0;

    /**
     * While true, the first page built in mode 1 with the host enabled uses linesPerPage, the room
     * left under the header, instead of a full page; cleared once that page is built.
     */
    public boolean firstPending;

    /**
     * 0 reads a plain text file; any other value treats the file as a stored mail record whose
     * header is decoded by RecordCodec and whose body is UTF-16.
     */
    private byte mode;

    /**
     * Starts as "txt", which accepts files with or without a BOM; "notconvert" or "original"
     * reject a file lacking a UTF-16 or UTF-8 BOM. Only consulted in mode 0.
     */
    public String encoding;

    /**
     * Shared by every instance and created by the first constructor, so only one loader builds
     * pages at a time.
     */
    private static Object lock;

    /**
     * Set when the end of the file is reached with fewer than three pages while the host is busy;
     * a "" placeholder then sits at pages[0], backward paging works from pages[1], and
     * rebuildPages clears the flag.
     */
    public boolean pendingSkip;

    /**
     * Byte position of the next read, counted from just after bomLength; backward stepping can
     * leave it at -1 below the top until it is clamped to 0 before reading.
     */
    public int offset;

    /**
     * Non-null only during a read in run(); each read opens, reads, closes and nulls it at once,
     * so no file stays open between passes.
     */
    public FileTool reader;

    /**
     * The page window: up to three ItemBuffer entries, with a String "" placeholder marking the
     * header page or the top of the text.
     */
    public Vector pages;

    /**
     * Decoded text of the page being built; reset to "" at each step, and that empty string is
     * what gets stored as the placeholder page.
     */
    public String currentText;

    /**
     * File length in bytes as a decimal string, set by setSizeText.
     */
    public String sizeText;

    /**
     * Free heap bytes sampled at construction, compared with the size of the first read before it
     * is allocated.
     */
    public int freeMemory;

    /**
     * Byte length of the page being built; each page starts at readSize, is then trimmed to
     * character, line or page boundaries, and is finally stored as the page's selectedIndex.
     */
    public int chunkSize;

    /**
     * -1 until detection; only BOM_UTF16 selects UTF-16 decoding, so -1 and BOM_UTF8 both take the
     * UTF-8 path.
     */
    public int bomMode;

    public static int BOM_UTF16;

    public static int BOM_UTF8;

    /**
     * Host-supplied byte count per page from host.getCount(), copied back into chunkSize before
     * each page.
     */
    public int readSize;

    /**
     * Always begins with "/" after construction.
     */
    public String path;

    /**
     * Page being filled; topIndex is its starting offset and selectedIndex its length in bytes.
     */
    public ItemBuffer currentPage;

    /**
     * Bytes skipped at the start of the file before text: 2 or 3 for a BOM, 0 without one, or in
     * mode 1 the header length plus one.
     */
    public int bomLength;

    /**
     * Set true when a pass ends, either normally or with an error state; reset() clears it.
     */
    public boolean finished;

    public ScrollableCanvas host;

    /**
     * True pages forward from offset; false pages backward so the new page ends at the first
     * page's topIndex. Static, so all loaders share the direction.
     */
    public static boolean firstRound;

    /**
     * File holding the attachment list; set to null after loadAttachment's single attempt.
     */
    public String attachmentPath;

    public MailMessage info;

    /**
     * Used only when AppConstants.unicodeText is set, to wrap text with this font instead of
     * splitting on line breaks.
     */
    public Font font;

    /**
     * Samples free heap first, resets every field to its default, then stores the arguments. A
     * path gains a leading "/" only if its trimmed form lacks one, so leading spaces before an
     * existing "/" are kept.
     */
    public PageLoader(String path, ScrollableCanvas host, byte mode, MailMessage info, String attachmentPath) {
        String s = Long.toString(MemoryStats.getMemoryInfo()[1]);
        this.offset = 0;
        this.firstPending = true;
        this.mode = 0;
        this.pendingSkip = false;
        this.offset = 0;
        this.encoding = "txt";
        this.info = null;
        this.sizeText = "";
        this.pages = new Vector<ItemBuffer>();
        this.currentText = "";
        this.freeMemory = 0;
        this.chunkSize = 0;
        this.bomMode = -1;
        this.readSize = 0;
        this.path = "";
        this.currentPage = null;
        this.bomLength = 0;
        this.finished = false;
        this.host = null;
        // Parsing the long's decimal string as an int throws NumberFormatException if free memory
        // exceeds the int range.
        this.freeMemory = Integer.parseInt(s);
        this.path = path;
        this.mode = mode;
        if (!this.path.trim().startsWith("/")) {
            this.path = "/" + this.path;
        }
        this.host = host;
        this.info = info;
        this.attachmentPath = attachmentPath;
        if (PageLoader.lock == null) {
            PageLoader.lock = new Object();
        }
    }

    /**
     * Does one initial read to detect the BOM or decode the mail header, then loops forever,
     * running one paging pass each time host.ready is true. It returns only on an error, an empty
     * file or a body-less mail. If the first open fails, control falls through to the close at the
     * end.
     */
    public final void run() {
        this.chunkSize = this.host.getCount();
        this.readSize = this.host.getCount();
        this.reader = new FileTool();
        int position = 0;
        if (this.reader.open(this.path, 1)) {
            long length = this.reader.getFileSize();
            this.setSizeText(length);
            // An empty file ends the loader with state 6 before anything is read.
            if (length <= 0L) {
                this.reader.close2();
                this.reader = null;
                this.host.setState((byte)6);
                this.finished = true;
                this.host.ready = false;
                return;
            }
            // Caps the first read at four pages' worth: with chunkSize 512, a 10000-byte file
            // reads 2048 bytes and a 1500-byte file reads all 1500.
            int toRead = length > 4 * this.chunkSize ? 4 * this.chunkSize : (int) length;
            // If the read would exceed free heap, the loader waits 50 ms and samples again before
            // giving up with state 3.
            if (toRead > this.freeMemory) {
                MailUtils.sleep(50L);
                this.freeMemory = Integer.parseInt(Long.toString(MemoryStats.getMemoryInfo()[1]));
                if (toRead > this.freeMemory) {
                    this.reader.close2();
                    this.reader = null;
                    this.host.setState((byte)3);
                    this.finished = true;
                    this.host.ready = false;
                    return;
                }
            }
            // Reading from offset 0 puts the BOM or header bytes at the start of readBytes.
            byte[] readBytes = this.reader.readBytes(0, 4 * this.chunkSize, length);
            this.reader.close2();
            this.reader = null;
            if (this.mode == 0) {
                // Strict encodings require a BOM: bytes FF FE (signed -1, -2) select UTF-16, EF BB
                // BF select UTF-8, and anything else ends the loader with state 1.
                if (this.encoding.trim().equalsIgnoreCase("notconvert") || this.encoding.trim().equalsIgnoreCase("original")) {
                    if (readBytes[0] == -1 && readBytes[1] == -2) {
                        this.bomMode = PageLoader.BOM_UTF16;
                        this.bomLength = 2;
                    }
                    else if (readBytes[0] == -17 && readBytes[1] == -69 && readBytes[2] == -65) {
                        this.bomMode = PageLoader.BOM_UTF8;
                        this.bomLength = 3;
                    }
                    else {
                        this.host.setState((byte)1);
                        this.finished = true;
                        this.host.ready = false;
                        return;
                    }
                }
                else if (this.encoding.trim().equalsIgnoreCase("txt")) {
                    if (readBytes[0] == -1 && readBytes[1] == -2) {
                        this.bomMode = PageLoader.BOM_UTF16;
                        this.bomLength = 2;
                    }
                    else if (readBytes[0] == -17 && readBytes[1] == -69 && readBytes[2] == -65) {
                        this.bomMode = PageLoader.BOM_UTF8;
                        this.bomLength = 3;
                    }
                    else {
                        this.bomLength = 0;
                    }
                }
            }
            else {
                // In mail mode the header is parsed into info and its length returned; the body
                // starts one byte past it and is always decoded as UTF-16.
                this.bomLength = RecordCodec.readSettingsAt(this.info, readBytes, 0, 0);
                this.host.itemCount = this.bomLength;
                // The header's size line shows the size of the stored mail.
                if (this.info != null) {
                    this.info.size = MailUtils.formatSizeKB((int) length);
                }
                // Attachments are loaded before any buildInfoPages call, because the header lists
                // them.
                this.loadAttachment();
                this.bomLength++;
                this.bomMode = PageLoader.BOM_UTF16;
                // With no body there is nothing to page: a parsed message shows only its header
                // lines, and an unparsed one ends with state 2.
                if (this.info == null || this.info.body == null) {
                    if (this.info != null) {
                        this.buildInfoPages();
                    }
                    else {
                        this.host.setState((byte)2);
                    }
                    this.finished = true;
                    this.host.ready = false;
                    return;
                }
            }
            this.bomLength = this.bomLength;
            // Polls every 40 ms until host.ready is true, then runs one paging pass under the
            // shared lock; the loop is left only by return.
            while (true) {
                if (!this.host.ready) {
                    MailUtils.sleep(40L);
                    continue;
                }
                synchronized (PageLoader.lock) {
                    try {
                        try {
                            this.currentText = "";
                            // Pass flags: n7 counts pages built (three ends the pass), n4 means
                            // nothing to do, n means a fresh read is needed, n8 marks a busy
                            // host's first fill, and n6 requests a switch to forward reading.
                            int n7 = 0;
                            int n4 = 0;
                            int n = 1;
                            int n8 = 0;
                            int n6 = 0;
                            if (this.host != null) {
                                // An enabled host shows the mail header first. The header becomes
                                // host.items, a "" placeholder takes the first slot, and text is
                                // taken from the buffer already read, starting right after the
                                // header, so no new read is needed.
                                if (this.host.isEnabled()) {
                                    this.buildInfoPages();
                                    position = this.bomLength;
                                    this.pages.addElement(this.currentText);
                                    n7 = 1;
                                    n = 0;
                                }
                                else if (this.host.isBusy()) {
                                    position = 0;
                                    n = 1;
                                    n8 = 1;
                                }
                                else {
                                    position = 0;
                                    n = 1;
                                }
                            }
                            // With font wrapping, the head of the file is read again using the
                            // current host.getCount(), so readBytes and chunkSize match the host's
                            // present value.
                            if (AppConstants.unicodeText) {
                                MailUtils.sleep(20L);
                                this.chunkSize = this.host.getCount();
                                this.readSize = this.host.getCount();
                                this.reader = new FileTool();
                                this.reader.open(this.path, 1);
                                readBytes = this.reader.readBytes(0, 4 * this.chunkSize, length);
                                this.reader.close2();
                                this.reader = null;
                            }
                            int n3 = 0;
                            this.chunkSize = this.readSize;
                            // Backward paging works out where the new first page must end, or
                            // restarts forward from the top when the window cannot scroll further
                            // back.
                            if (!PageLoader.firstRound) {
                                // A placeholder at pages[0] means the top is already shown, so
                                // there is nothing to do. If the host is busy, the window is
                                // instead rebuilt forward from the start of the text with a fresh
                                // head read.
                                if (this.pages.elementAt(0) instanceof String && !this.pendingSkip) {
                                    n4 = 1;
                                    if (this.host.isBusy()) {
                                        n7 = 1;
                                        PageLoader.firstRound = true;
                                        this.host.setEnabled(true);
                                        n4 = 0;
                                        n = 0;
                                        position = this.bomLength;
                                        this.offset = 0;
                                        this.pages.removeAllElements();
                                        this.pages.addElement(this.currentText);
                                        MailUtils.sleep(10L);
                                        this.chunkSize = this.host.getCount();
                                        this.readSize = this.host.getCount();
                                        this.reader = new FileTool();
                                        this.reader.open(this.path, 1);
                                        readBytes = this.reader.readBytes(0, 4 * this.chunkSize, length);
                                        this.reader.close2();
                                        this.reader = null;
                                    }
                                }
                                else if (this.pages.size() < 3 && this.host.isBusy()) {
                                    n7 = 1;
                                    PageLoader.firstRound = true;
                                    this.host.setEnabled(true);
                                    n4 = 0;
                                    n = 0;
                                    position = this.bomLength;
                                    this.offset = 0;
                                    this.pages.removeAllElements();
                                    this.pages.addElement(this.currentText);
                                    MailUtils.sleep(10L);
                                    this.chunkSize = this.host.getCount();
                                    this.readSize = this.host.getCount();
                                    this.reader = new FileTool();
                                    this.reader.open(this.path, 1);
                                    readBytes = this.reader.readBytes(0, 4 * this.chunkSize, length);
                                    this.reader.close2();
                                    this.reader = null;
                                }
                                else {
                                    // n3 is the byte offset where the new page must end. It is
                                    // pages[1]'s top when pages[0] is a placeholder and pages[0]'s
                                    // top otherwise. For a busy, non-enabled host it is
                                    // host.getStartX(), and that window is rebuilt from scratch.
                                    if (this.pendingSkip) {
                                        n3 = ((ItemBuffer)this.pages.elementAt(1)).topIndex;
                                    }
                                    else if (!this.host.isBusy()) {
                                        n3 = ((ItemBuffer)this.pages.elementAt(0)).topIndex;
                                    }
                                    else if (this.host.isBusy() && !this.host.isEnabled()) {
                                        n3 = this.host.getStartX();
                                        this.pages.removeAllElements();
                                    }
                                    // step back one chunk from the top of the current first page
                                    if (n3 <= 0) {
                                        // At or before the top, offset becomes -1, or stays -2 if
                                        // already -2; for example, n3 0 with chunk 512 gives -1.
                                        this.offset = this.offset == -2 ? this.offset : n3 - this.chunkSize < 0 ? -1 : n3 - this.chunkSize;
                                    }
                                    else {
                                        // Otherwise the chunk is shortened to fit: n3 1000 with
                                        // chunk 512 gives offset 488, while n3 300 gives offset 0
                                        // and chunk 300.
                                        this.offset = n3 - this.chunkSize < 0 ? 0 : n3 - this.chunkSize;
                                        this.chunkSize = n3 - this.chunkSize < 0 ? n3 : this.chunkSize;
                                    }
                                    this.offset = this.offset;
                                    // At the top and not busy, rebuildPages with "" puts a
                                    // placeholder in front and the pass ends without reading.
                                    if (n3 - this.chunkSize < 0 && n3 <= 0 && !this.host.isBusy()) {
                                        this.rebuildPages(this.pages, "", this.currentPage);
                                        n4 = 1;
                                    }
                                    else if (n3 - this.chunkSize < 0 && n3 <= 0 && this.host.isBusy() && !this.host.isEnabled()) {
                                        this.pages.addElement(this.currentText);
                                    }
                                }
                            }
                            else if (!this.host.isEnabled()) {
                                int n2;
                                if (this.pages.elementAt(this.pages.size() - 1) instanceof String) {
                                    n3 = ((ItemBuffer)this.pages.elementAt(this.pages.size() - 2)).topIndex;
                                    n2 = ((ItemBuffer)this.pages.elementAt(this.pages.size() - 2)).selectedIndex;
                                }
                                else {
                                    n3 = ((ItemBuffer)this.pages.elementAt(this.pages.size() - 1)).topIndex;
                                    n2 = ((ItemBuffer)this.pages.elementAt(this.pages.size() - 1)).selectedIndex;
                                }
                                this.offset = n3 + n2;
                                this.offset = this.offset;
                            }
                            // With nothing to build, the pass ends and the outer loop waits for
                            // the next ready.
                            if (n4 != 0) {
                                this.finished = true;
                                this.host.ready = false;
                                continue;
                            }
                            // The file is reopened for each pass; a failed open ends the loader
                            // with state 7 and reset().
                            if (n != 0) {
                                MailUtils.sleep(40L);
                                this.reader = new FileTool();
                                if (!this.reader.open(this.path, 1)) {
                                    this.reader.close2();
                                    this.reader = null;
                                    this.host.setState((byte)7);
                                    this.finished = true;
                                    this.host.ready = false;
                                    this.currentText = "";
                                    this.reset();
                                    return;
                                }
                                // Clamps the -1 left by backward stepping to 0.
                                this.offset = ((this.offset < 0) ? 0 : this.offset);
                                this.offset = this.offset;
                                // Forward reads two chunks, cut at the end of the file: with
                                // offset 9000, bomLength 2, chunk 512 and a 10000-byte file, the
                                // 1024 bytes become 998.
                                if (PageLoader.firstRound) {
                                    int n10 = 2 * this.chunkSize;
                                    if (this.offset + this.bomLength + n10 > length) {
                                        n10 = Integer.parseInt(Long.toString(length - (this.offset + this.bomLength)));
                                    }
                                    readBytes = this.reader.readBytes(this.offset + this.bomLength, n10, length);
                                }
                                else {
                                    // Backward reads one chunk ending at n3; a busy, non-enabled
                                    // host reads n3 bytes instead.
                                    int n10 = this.chunkSize;
                                    if (this.host.isBusy() && !this.host.isEnabled()) {
                                        n10 = n3;
                                    }
                                    if (this.offset + this.bomLength + n10 > length) {
                                        n10 = Integer.parseInt(Long.toString(length - (this.offset + this.bomLength)));
                                    }
                                    readBytes = this.reader.readBytes(this.offset + this.bomLength, n10, length);
                                }
                                this.reader.close2();
                                this.reader = null;
                                if (readBytes == null) {
                                    this.host.setState((byte)2);
                                    this.finished = true;
                                    this.host.ready = false;
                                    this.currentText = "";
                                    this.reset();
                                    return;
                                }
                            }
                            // Builds one page per iteration from readBytes at position, and stops
                            // after three pages, after a one-page slide, or at the end of the
                            // file.
                            while (true) {
                                MailUtils.sleep(40L);
                                this.currentPage = new ItemBuffer();
                                this.chunkSize = this.readSize;
                                this.currentPage.topIndex = this.offset;
                                this.currentText = "";
                                // UTF-16 path: a chunk reaching the buffer's end takes the rest.
                                // Otherwise a backward page is limited to n3 bytes, or an odd end
                                // is pulled back so no two-byte unit is split (position 0 with
                                // chunk 511 gives 510).
                                if (this.bomMode == PageLoader.BOM_UTF16) {
                                    if (position + this.chunkSize >= readBytes.length) {
                                        this.currentText = ByteTextCodec.decodeUtf16(readBytes, position, readBytes.length - position);
                                        this.chunkSize = readBytes.length - position;
                                    }
                                    else {
                                        if (!PageLoader.firstRound && n3 - this.chunkSize < 0) {
                                            this.chunkSize = n3;
                                        }
                                        else if ((position + this.chunkSize) % 2 != 0) {
                                            --this.chunkSize;
                                        }
                                        this.currentText = ByteTextCodec.decodeUtf16(readBytes, position, this.chunkSize);
                                    }
                                    String[] splitIntoLines;
                                    // Font wrapping yields display lines; without it the text is
                                    // split on its own line breaks.
                                    if (AppConstants.unicodeText) {
                                        splitIntoLines = MailUtils.wrapTextByFont(this.font, this.currentText);
                                    }
                                    else {
                                        splitIntoLines = MailUtils.splitIntoLines(this.currentText);
                                    }
                                    int n10 = 0;
                                    // host.getStartY() is the number of lines per page; the first
                                    // page under the header uses the smaller linesPerPage from
                                    // buildInfoPages.
                                    int linesPerPage = this.host.getStartY();
                                    if (this.firstPending && this.host.isEnabled() && this.mode == 1) {
                                        linesPerPage = this.linesPerPage;
                                        this.firstPending = false;
                                    }
                                    // With too many lines, forward keeps the first page's worth
                                    // and backward the last, ignoring a trailing empty line. n10
                                    // is the first line kept: 25 lines with an empty last one and
                                    // 10 per page give n10 14.
                                    if (splitIntoLines.length > linesPerPage) {
                                        if (!PageLoader.firstRound) {
                                            if (splitIntoLines[splitIntoLines.length - 1].equals("")) {
                                                n10 = splitIntoLines.length - linesPerPage - 1;
                                            }
                                            else {
                                                n10 = splitIntoLines.length - linesPerPage;
                                            }
                                        }
                                        this.currentText = MailUtils.joinLines(splitIntoLines, n10, linesPerPage);
                                        // The kept text is re-encoded to get its byte length; a
                                        // backward page then starts that many bytes before n3, so
                                        // it ends exactly where the following page begins.
                                        this.chunkSize = ByteTextCodec.encodeUtf16(this.currentText).length;
                                        if (!PageLoader.firstRound) {
                                            this.offset = n3 - this.chunkSize;
                                            this.currentPage.topIndex = this.offset;
                                        }
                                    }
                                    else if (!PageLoader.firstRound && splitIntoLines.length < linesPerPage && this.mode == 0) {
                                        n6 = 1;
                                    }
                                }
                                else {
                                    // move the start off a UTF-8 continuation byte
                                    if (!PageLoader.firstRound && this.offset != 0) {
                                        byte n11;
                                        // A continuation byte right after a lead byte steps back
                                        // one to include the lead. Otherwise position moves
                                        // forward one or two bytes, past a line feed or a partial
                                        // sequence, so decoding starts on a whole character.
                                        if (((n11 = readBytes[position]) & 0x80) == 128 && position > 0 && ((readBytes[position - 1] & 0xc0) == 192
                                                || position > 0 && position > 0 && (readBytes[position - 1] & 0xe0) == 224)) {
                                            --position;
                                        }
                                        else if (n11 != 10 && ((n11 & 0x80) != 128 || position <= 0 || (~readBytes[position - 1] & 0xc0) != 64)) {
                                            if ((n11 & 0x80) == 128 && (~readBytes[position + 1] & 0xc0) == 64
                                                    && ((readBytes[position + 2] & 0xc0) == 192 || (readBytes[position + 2] & 0xe0) == 224)) {
                                                position += 2;
                                            }
                                            else if ((n11 & 0x80) == 128
                                                    && ((readBytes[position + 1] & 0xc0) == 192 || (readBytes[position + 1] & 0xe0) == 224)) {
                                                ++position;
                                            }
                                        }
                                        else {
                                            ++position;
                                        }
                                    }
                                    // As in the UTF-16 path, a chunk that reaches the buffer's end
                                    // takes all the remaining bytes.
                                    if (position + this.chunkSize >= readBytes.length) {
                                        this.currentText = ByteTextCodec.decodeUtf8(readBytes, position, readBytes.length - position);
                                        this.chunkSize = readBytes.length - position;
                                    }
                                    else {
                                        if (!PageLoader.firstRound && n3 - this.chunkSize < 0) {
                                            this.chunkSize = n3;
                                        }
                                        else {
                                            byte n11;
                                            // A trailing carriage return pulls in the next byte,
                                            // and a continuation byte followed by another
                                            // continuation also extends by one. A trailing lead
                                            // byte of a multi-byte sequence is dropped, so the
                                            // chunk ends on a whole character.
                                            if (((n11 = readBytes[position + this.chunkSize - 1]) & 0xff) == 13) {
                                                ++this.chunkSize;
                                            }
                                            else if ((n11 & 0xc0) != 192 && (n11 & 0xe0) != 224) {
                                                if ((n11 & 0x80) == 128 && (~readBytes[position + this.chunkSize] & 0xc0) == 64) {
                                                    ++this.chunkSize;
                                                }
                                            }
                                            else {
                                                --this.chunkSize;
                                            }
                                        }
                                        this.currentText = ByteTextCodec.decodeUtf8(readBytes, position, this.chunkSize);
                                    }
                                    String[] splitIntoLines;
                                    if (AppConstants.unicodeText) {
                                        splitIntoLines = MailUtils.wrapTextByFont(this.font, this.currentText);
                                    }
                                    else {
                                        splitIntoLines = MailUtils.splitIntoLines(this.currentText);
                                    }
                                    int n10 = 0;
                                    int linesPerPage = this.host.getStartY();
                                    // Same page trimming as the UTF-16 path, measured in UTF-8
                                    // bytes. The header-page override is absent because mail
                                    // bodies always take the UTF-16 path.
                                    if (splitIntoLines.length > linesPerPage) {
                                        if (!PageLoader.firstRound) {
                                            if (splitIntoLines[splitIntoLines.length - 1].equals("")) {
                                                n10 = splitIntoLines.length - linesPerPage - 1;
                                            }
                                            else {
                                                n10 = splitIntoLines.length - linesPerPage;
                                            }
                                        }
                                        this.currentText = MailUtils.joinLines(splitIntoLines, n10, linesPerPage);
                                        this.chunkSize = ByteTextCodec.encodeUtf8(this.currentText.toCharArray()).length;
                                        if (!PageLoader.firstRound) {
                                            this.offset = n3 - this.chunkSize;
                                            this.currentPage.topIndex = this.offset;
                                        }
                                    }
                                    else if (!PageLoader.firstRound && splitIntoLines.length < linesPerPage && this.mode == 0) {
                                        n6 = 1;
                                    }
                                }
                                // Switching to forward reads up to 16 chunks from offset, empties
                                // the window and rebuilds from position 0. n is cleared, so pages
                                // are appended rather than slid.
                                if (n6 != 0) {
                                    n = 0;
                                    n6 = 0;
                                    PageLoader.firstRound = true;
                                    MailUtils.sleep(30L);
                                    int n11 = 16 * this.chunkSize;
                                    if (this.offset + this.bomLength + n11 > length) {
                                        n11 = Integer.parseInt(Long.toString(length - (this.offset + this.bomLength)));
                                    }
                                    this.reader = new FileTool();
                                    this.reader.open(this.path, 1);
                                    readBytes = this.reader.readBytes(this.offset + this.bomLength, n11, length);
                                    this.reader.close2();
                                    this.reader = null;
                                    position = 0;
                                    this.pages.removeAllElements();
                                }
                                else {
                                    // selectedIndex keeps the page's byte length; forward paging
                                    // later adds it to topIndex to find the next offset.
                                    this.currentPage.selectedIndex = this.chunkSize;
                                    // After a fresh read on a non-busy host, or with a skip
                                    // pending, the window slides by this one page through
                                    // rebuildPages. Otherwise the page is appended and building
                                    // continues.
                                    if (n != 0 && !this.host.isBusy() || this.pendingSkip) {
                                        this.rebuildPages(this.pages, this.currentText, this.currentPage);
                                        this.offset += this.chunkSize;
                                        break;
                                    }
                                    String[] splitIntoLines;
                                    if (AppConstants.unicodeText) {
                                        splitIntoLines = MailUtils.wrapTextByFont(this.font, this.currentText);
                                    }
                                    else {
                                        splitIntoLines = MailUtils.splitIntoLines(this.currentText);
                                    }
                                    this.currentPage.items = splitIntoLines;
                                    this.pages.addElement(this.currentPage);
                                    this.offset += this.chunkSize;
                                    position += this.chunkSize;
                                    ++n7;
                                }
                                // At the end of the file, a busy window of under three pages that
                                // does not start at the top is marked pendingSkip. It gets a
                                // placeholder in front, and offset returns to its first page's
                                // topIndex. A short window headed by a placeholder drops the
                                // placeholder instead.
                                if (this.offset + this.bomLength >= length) {
                                    if (this.pages.size() < 3 && this.host.isBusy() && !(this.pages.elementAt(0) instanceof String)
                                            && ((ItemBuffer)this.pages.elementAt(0)).topIndex > 0) {
                                        this.pendingSkip = true;
                                        this.pendingSkip = true;
                                        this.offset = ((ItemBuffer)this.pages.elementAt(0)).topIndex;
                                        this.pages.insertElementAt("", 0);
                                        break;
                                    }
                                    if (this.pages.size() <= 3 && this.pages.elementAt(0) instanceof String) {
                                        this.pages.removeElementAt(0);
                                        break;
                                    }
                                }
                                // Three pages built fill the window.
                                if (n7 > 2) {
                                    break;
                                }
                                // A busy host's first backward fill turns into forward paging with
                                // a three-chunk read from the current offset.
                                if (n8 != 0 && !PageLoader.firstRound && !this.pendingSkip) {
                                    PageLoader.firstRound = true;
                                    MailUtils.sleep(30L);
                                    int n11 = 3 * this.chunkSize;
                                    if (this.offset + this.bomLength + n11 > length) {
                                        n11 = Integer.parseInt(Long.toString(length - (this.offset + this.bomLength)));
                                    }
                                    this.reader = new FileTool();
                                    this.reader.open(this.path, 1);
                                    readBytes = this.reader.readBytes(this.offset + this.bomLength, n11, length);
                                    this.reader.close2();
                                    this.reader = null;
                                    position = 0;
                                }
                            }
                        }
                        catch (RuntimeException ex) {
                            if (this.reader != null) {
                                this.reader.close2();
                            }
                            this.reader = null;
                            this.host.setState((byte)5);
                            this.finished = true;
                            this.currentText = "";
                            this.host.ready = false;
                            this.pages.removeAllElements();
                            return;
                        }
                        catch (Exception ex) {
                            this.reader.close2();
                            this.reader = null;
                            this.host.setState((byte)2);
                            this.finished = true;
                            this.host.ready = false;
                            this.currentText = "";
                            this.pages.removeAllElements();
                            return;
                        }
                    }
                    catch (Exception ex) {
                        this.reader.close2();
                        this.reader = null;
                        this.host.setState((byte)2);
                        this.finished = true;
                        this.host.ready = false;
                        this.currentText = "";
                        this.pages.removeAllElements();
                        return;
                    }
                    // A completed pass marks finished, clears ready and returns to waiting.
                    this.finished = true;
                    this.host.ready = false;
                }
            }
        }
        // Reached only when the first open fails, since the loop above is left only by return.
        this.reader.close2();
        this.reader = null;
    }

    /**
     * Slides the window by one page and replaces this.pages with a new Vector. Forward keeps old
     * slots 1 and 2 and appends itemBuffer holding s's lines, but returns the window unchanged
     * when s is empty. Backward puts first a copy of itemBuffer's offsets with s's lines, or ""
     * when s is blank. It then keeps old slots 0 and 1, or 1 and 2 when pendingSkip, which it
     * clears. The old window needs three entries forward or with pendingSkip, otherwise two.
     */
    public final Vector rebuildPages(Vector pages, final String s, final ItemBuffer itemBuffer) {
        Vector<Object> v = pages;
        Vector<Object> vector = new Vector<Object>(3);
        vector.removeAllElements();
        ItemBuffer itemBuffer2 = new ItemBuffer();
        String[] wrapTextByFont = null;
        if (PageLoader.firstRound) {
            for (int i = 1; i <= 2; ++i) {
                if (v.elementAt(i) instanceof String) {
                    vector.addElement(((String)v.elementAt(i)).toString());
                }
                else {
                    vector.addElement(v.elementAt(i));
                }
            }
            if (s.equals("")) {
                return this.pages;
            }
            wrapTextByFont = null;
            if (AppConstants.unicodeText) {
                wrapTextByFont = MailUtils.wrapTextByFont(this.font, s);
            }
            else {
                wrapTextByFont = MailUtils.splitIntoLines(s);
            }
            itemBuffer.items = wrapTextByFont;
            vector.addElement(itemBuffer);
        }
        else {
            if (s.trim().equals("")) {
                vector.addElement("");
            }
            else {
                itemBuffer2.selectedIndex = itemBuffer.selectedIndex;
                itemBuffer2.topIndex = itemBuffer.topIndex;
                wrapTextByFont = null;
                if (AppConstants.unicodeText) {
                    wrapTextByFont = MailUtils.wrapTextByFont(this.font, s);
                }
                else {
                    wrapTextByFont = MailUtils.splitIntoLines(s);
                }
                itemBuffer2.items = wrapTextByFont;
                vector.addElement(itemBuffer2);
            }
            if (!this.pendingSkip) {
                for (int i = 0; i <= 1; ++i) {
                    if (v.elementAt(i) instanceof String) {
                        vector.addElement(((String)v.elementAt(i)).toString());
                    }
                    else {
                        vector.addElement(v.elementAt(i));
                    }
                }
            }
            else {
                for (int i = 1; i <= 2; ++i) {
                    vector.addElement(v.elementAt(i));
                }
                this.pendingSkip = false;
            }
        }
        // Every caller passes this.pages, so v's entries are already copied when the old Vector is
        // emptied.
        this.pages.removeAllElements();
        this.pages = vector;
        for (int n = 0; n < vector.size(); ++n) {
            vector.elementAt(n);
        }
        return this.pages;
    }

    public final void setSizeText(final long l) {
        this.sizeText = Long.toString(l);
    }

    /**
     * Empties the window, zeroes offset and bomLength, closes any open reader and clears finished;
     * run() calls it after a failed reopen or a null read, just before returning.
     */
    public final void reset() {
        this.pages.removeAllElements();
        this.pages.trimToSize();
        this.offset = 0;
        this.bomLength = 0;
        this.finished = false;
        if (this.reader != null) {
            this.reader.close2();
            this.reader = null;
        }
        this.currentPage = null;
    }

    /**
     * Builds the mail header text (address lines, date, size, attachments), splits it into display
     * lines and stores them in host.items. It also sizes the first body page: linesPerPage is the
     * room left on the header's last page, and scrollPos is the number of full header pages plus
     * one. Exceptions are swallowed, and host.items gets whatever lines were split by then, or
     * null.
     */
    public final String[] buildInfoPages() {
        String[] splitIntoLines = null;
        if (this.info != null) {
            try {
                String s = "";
                String s2 = this.info.password;
                final String s3 = this.info.login;
                final String s4 = this.info.server;
                final String s5 = this.info.token;
                // With no current account or with option 5, one address line is shown: From for
                // kind 1, or To for kind 3 or level 2. Otherwise From, To, Cc and Bcc each appear
                // when set, built from password, login, server and token in that order.
                if (MIDApp.currentAccount == null || MIDApp.currentAccount.isOption5()) {
                    if (this.info.kind == 1 && s2 != null && !s2.equals("")) {
                        final String joinAddressList = MailUtils.joinAddressList(MailUtils.splitAngleBrackets(s2));
                        s = String.valueOf(s) + AppConstants.labelFrom + "： " + joinAddressList + "\n";
                    }
                    else if ((this.info.kind == 3 || this.info.level == 2) && s3 != null && !s3.equals("")) {
                        final String joinAddressList2 = MailUtils.joinAddressList(MailUtils.splitAngleBrackets(s3));
                        s = String.valueOf(s) + AppConstants.labelTo + "： " + joinAddressList2 + "\n";
                    }
                }
                else {
                    if (s2 != null && !s2.equals("")) {
                        final String joinAddresses = MailUtils.joinAddresses(MailUtils.splitAngleBrackets(s2));
                        s = String.valueOf(s) + AppConstants.labelFrom + "： " + joinAddresses + "\n";
                    }
                    if (s3 != null && !s3.equals("")) {
                        final String joinAddresses2 = MailUtils.joinAddresses(MailUtils.splitAngleBrackets(s3));
                        s = String.valueOf(s) + AppConstants.labelTo + "： " + joinAddresses2 + "\n";
                    }
                    if (s4 != null && !s4.equals("")) {
                        final String joinAddresses3 = MailUtils.joinAddresses(MailUtils.splitAngleBrackets(s4));
                        s = String.valueOf(s) + AppConstants.labelCc + "： " + joinAddresses3 + "\n";
                    }
                    if (s5 != null && !s5.equals("")) {
                        final String joinAddresses4 = MailUtils.joinAddresses(MailUtils.splitAngleBrackets(s5));
                        s = String.valueOf(s) + AppConstants.labelBcc + "： " + joinAddresses4 + "\n";
                    }
                }
                String s6 = this.info.user;
                if (s6 != null && !s6.equals("")) {
                    // An all-digit date field is parsed as a long and formatted by
                    // MailUtils.formatDate; anything else is shown as stored.
                    if (MailUtils.isDigits(s6)) {
                        s6 = MailUtils.formatDate(Long.parseLong(s6), (byte)0, false);
                    }
                }
                final String s7 = String.valueOf(s) + AppConstants.labelDate + "： " + s6 + "\n";
                final String s8 = String.valueOf(s7) + AppConstants.labelSize + "： " + this.info.size + "\n";
                String string = s8;
                if (this.info.hasAttachments()) {
                    final MailFolder[] attachments;
                    if ((attachments = this.info.attachments) != null && attachments.length > 0) {
                        // With option 6 and several attachments, one summary line gives the count
                        // and the total of their port values, formatted as a size, with -1 counted
                        // as 0 (ports 100, -1 and 50 give 150). Otherwise each attachment is
                        // listed with its name, or the default name when empty, and its size when
                        // positive.
                        if (MIDApp.currentAccount != null && MIDApp.currentAccount.isOption6() && attachments.length > 1) {
                            int n = 0;
                            int port = 0;
                            final int length = attachments.length;
                            for (int i = 0; i < attachments.length; ++i) {
                                port += ((attachments[i].port == -1) ? 0 : attachments[i].port);
                            }
                            string = String.valueOf(string) + AppConstants.labelAttachments + "： " + length + AppConstants.labelTotal + MailUtils.formatSizeKB(port) + "\n";
                        }
                        else {
                            final String s9 = String.valueOf(string) + AppConstants.labelAttachments + "：" + "\n";
                            final StringBuffer sb = new StringBuffer();
                            for (int n2 = 0; n2 < attachments.length; ++n2) {
                                sb.append(attachments[n2].user.equals("") ? AppConstants.defaultAttachmentName : attachments[n2].user);
                                sb.append((attachments[n2].port <= 0) ? " " : MailUtils.formatSizeWithUnit((long) attachments[n2].port));
                                sb.append("\n");
                            }
                            string = String.valueOf(s9) + sb.toString();
                        }
                    }
                    // Only a MailMessageCanvas with more than one attachment gets the extra
                    // command, which keeps the cast in addInfoCommand valid.
                    if (this.host instanceof MailMessageCanvas && attachments != null && attachments.length > 1) {
                        this.addInfoCommand();
                    }
                }
                if (AppConstants.unicodeText) {
                    splitIntoLines = MailUtils.wrapTextByFont(this.font, string);
                }
                else {
                    splitIntoLines = MailUtils.splitIntoLines(string);
                }
                // Leftover lines on the header's last page set how many body lines fit under it.
                // With getStartY 10 and 13 header lines, the remainder is 3, so linesPerPage is 7,
                // dirty is false and scrollPos is 2. With 20 lines the remainder is 0, a full page
                // is used and dirty is true.
                final int n3 = splitIntoLines.length % this.host.getStartY();
                this.linesPerPage = this.host.getStartY();
                if (n3 > 0) {
                    this.linesPerPage = this.host.getStartY() - n3;
                    this.host.dirty = false;
                }
                else {
                    this.linesPerPage = this.host.getStartY();
                    this.host.dirty = true;
                }
                this.host.scrollPos = splitIntoLines.length / this.host.getStartY() + 1;
            }
            catch (Exception ex) {}
        }
        this.host.items = splitIntoLines;
        return splitIntoLines;
    }

    /**
     * When the mail has attachments, reads the whole attachment file into info.attachments through
     * RecordCodec.readEntries. attachmentPath is nulled after the attempt, whether or not the file
     * opened.
     */
    private void loadAttachment() {
        if (this.info != null && this.info.hasAttachments()) {
            final FileTool fileTool = new FileTool();
            boolean b;
            if (b = fileTool.open(this.attachmentPath, 1)) {
                final byte[] all = fileTool.readAll();
                fileTool.close2();
                this.info.attachments = RecordCodec.readEntries(all);
            }
            else {
                fileTool.close2();
            }
            this.attachmentPath = null;
        }
    }

    /**
     * Adds commandShowAll under option 6 and commandShowSome otherwise; reached only from
     * buildInfoPages when host is a MailMessageCanvas.
     */
    private void addInfoCommand() {
        if (this.info.hasAttachments()) {
            if (MIDApp.currentAccount != null && MIDApp.currentAccount.isOption6()) {
                ((MailMessageCanvas)this.host).addCommand(AppConstants.commandShowAll);
            }
            else {
                ((MailMessageCanvas)this.host).addCommand(AppConstants.commandShowSome);
            }
        }
    }

    static {
        // lock starts null and is created by the first constructor; firstRound starts true, so the
        // first loader pages forward.
        PageLoader.lock = null;
        PageLoader.BOM_UTF16 = 0;
        PageLoader.BOM_UTF8 = 1;
        PageLoader.firstRound = true;
    }
}
