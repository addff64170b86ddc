package unnamed;

public final class MailAccount
{
    public byte version = 3;
    public String account = "cmmail";
    public String login = "";
    public String password = "";
    public String email = "";
    public String address = "";
    public String username = "";
    public String host = "";
    public int port = 0;
    public String proxyHost = "";
    public int proxyPort = 0;
    public String proxyUser = "";
    public int retryCount = 0;
    private byte mode = 0;
    // What ComposeForm adds: maxLength the signature bits (2 new, 4 forward, 8 reply), userAgent the
    // signature, interval the quote bits (3 headers, 5 body, 9 both), priority 1 the forwarded headers.
    public byte maxLength = 15;
    public String userAgent = Texts.defaultUserAgent;
    public byte interval = 9;
    public byte priority = 1;
    public int bufferSize;
    public int connectTimeout;
    public int readTimeout = 20;
    public String language = "";
    public byte state;
    public int sendCount;
    public byte options;
    /**
     * Bit 0 and bit 1 are tested by isStatusFlag0 and isStatusFlag1.
     */
    private byte status;

    public MailAccount() {
	this.version = 3;
	this.bufferSize = 50;
	// 13 sets bits 0, 2 and 3. So option0 and option2 start disabled, getLevel returns 8, option1,
	// option5 and option6 are enabled, and option7 is off.
	this.options = 13;
	this.status = 0;
    }

    public final void setAccount (String str) {
	if (str != null && str.trim ().length () > 0)
	    this.account = str;
    }

    public final void setMode (byte b) {
	// The low two bits are cleared before b is OR-ed in. Any higher bits of b stay in mode, but
	// getMode masks them out.
	this.mode = (byte) (this.mode & 0xfc | b);
    }

    // A cleared option bit means the option is enabled, except for option 7
    public final void setOption0 (boolean bl) {
	this.options = (byte) (bl ? this.options & 0xfe : this.options | 0x1);
    }

    public final void setOption1 (boolean bl) {
	this.options = (byte) (bl ? this.options & 0xfd : this.options | 0x2);
    }

    public final void setOption2 (boolean bl) {
	this.options = (byte) (bl ? this.options & 0xfb : this.options | 0x4);
    }

    public final void setLevel (byte b) {
	// b is taken unshifted and should lie within 0x18. setLevel(0x10) makes getLevel return 16,
	// while setLevel(1) would instead set bit 0 and disable option0.
	this.options = (byte) (this.options & 0xe7 | b);
    }

    public final void setOption5 (boolean bl) {
	this.options = (byte) (bl ? this.options & 0xdf : this.options | 0x20);
    }

    public final void setOption6 (boolean bl) {
	this.options = (byte) (bl ? this.options & 0xbf : this.options | 0x40);
    }

    public final void setOption7 (boolean bl) {
	// Opposite sense to the other setters: true sets the bit.
	this.options = (byte) (bl ? this.options | 0x80 : this.options & 0x7f);
    }

    public final void setStatus (byte b) {
	synchronized (LockObjects.lock) {
	    this.status = b;
	}
    }

    public final byte getMode () {
	return (byte) (this.mode & 0x3);
    }

    public final boolean isOption0 () {
	if ((this.options & 0x1) == 1)
	    return false;
	return true;
    }

    public final boolean isOption1 () {
	if ((this.options & 0x2) == 2)
	    return false;
	return true;
    }

    public final boolean isOption2 () {
	if ((this.options & 0x4) == 4)
	    return false;
	return true;
    }

    public final byte getLevel () {
	// Returns the masked bits in place, so the result is 0, 8, 16 or 24, never 0–3.
	return (byte) (this.options & 0x18);
    }

    public final boolean isOption5 () {
	if ((this.options & 0x20) == 32)
	    return false;
	return true;
    }

    public final boolean isOption6 () {
	if ((this.options & 0x40) == 64)
	    return false;
	return true;
    }

    public final boolean isOption7 () {
	if ((this.options & 0x80) == 128)
	    return true;
	return false;
    }

    public final String getUrl () {
	if ((this.mode & 0x1) == 1)
	    return new StringBuffer().append ("socket://").append (this.host)
		.append (":").append (this.port).toString ();
	return new StringBuffer().append ("ssl://").append (this.host)
		   .append (":").append (this.port)
		   .toString ();
    }

    /**
     * Both branches give the same text, for example "CONNECT h:80  HTTP/1.0" with two spaces, so
     * mode has no effect here.
     */
    public final String getConnectString () {
	if ((this.mode & 0x1) == 1)
	    return new StringBuffer ().append ("CONNECT ").append
		    (this.host).append (":").append
		    (this.port).append ("  HTTP/1.0").toString ();
	return new StringBuffer ().append ("CONNECT ").append (this.host)
		   .append (":").append
		   (this.port).append ("  HTTP/1.0")
		   .toString ();
    }

    public final String getProxyUrl () {
	if ((this.mode & 0x1) == 1)
	    return new StringBuffer ().append ("socket://").append
		    (this.proxyHost).append (":").append
		    (this.proxyPort).toString ();
	return new StringBuffer ().append ("ssl://").append (this.proxyHost)
		   .append (":").append
		   (this.proxyPort).toString ();
    }

    /**
     * Same form as getConnectString, built from proxyHost and proxyPort.
     */
    public final String getProxyConnectString () {
	if ((this.mode & 0x1) == 1)
	    return new StringBuffer ().append ("CONNECT ").append
		    (this.proxyHost).append (":").append 
		    (this.proxyPort).append ("  HTTP/1.0").toString ();
	return new StringBuffer().append ("CONNECT ").append (this.proxyHost)
		   .append (":").append
		   (this.proxyPort).append ("  HTTP/1.0")
		   .toString ();
    }

    public final byte getStatus () {
	synchronized (LockObjects.lock) {
	    return this.status;
	}
    }

    /**
     * Only address is trimmed before the empty check. A username of spaces counts as filled, and
     * login, password and email are not checked.
     */
    public final boolean isIncomplete () {
	boolean bl = false;
	if (this.username.equals ("") || this.proxyHost.equals ("")
		|| this.proxyPort == 0 || this.host.equals ("")
		|| this.port == 0 || this.address.trim ().equals (""))
	    bl = true;
	return bl;
    }

    public final boolean isStatusFlag0 () {
	synchronized (LockObjects.lock) {
	    if ((this.status & 0x1) == 1)
		return true;
	    return false;
	}
    }

    public final boolean isStatusFlag1 () {
	synchronized (LockObjects.lock) {
	    if ((this.status & 0x2) == 2)
		return true;
	    return false;
	}
    }
}
