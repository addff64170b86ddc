/*
 * Defines a fixed set of audio formats, each with a display name and a file extension, and maps
 * MIME type strings to them through a static table in which several MIME types can share one
 * format.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Audio encoding format, looked up by MIME type.
 */
public final class AudioFormat {
	
	public static final AudioFormat SIG_FORMAT =
		new AudioFormat("SIG", "sig");
	public static final AudioFormat AMR_FORMAT =
		new AudioFormat("AMR", "amr");
	private static AudioFormat QCELP_FORMAT =
		new AudioFormat("QCELP", "qcp");

	/**
	 * Keys are exact MIME strings, so lookups are case-sensitive.
	 */
	private static final Hashtable MIME_TYPES = new Hashtable();
	static {
		MIME_TYPES.put("audio/vnd.shazam.sig", SIG_FORMAT);
		MIME_TYPES.put("audio/amr-wb", AMR_FORMAT);
		MIME_TYPES.put("audio/amr", AMR_FORMAT);
		MIME_TYPES.put("audio/qcelp", QCELP_FORMAT);
		MIME_TYPES.put("audio/vnd.qcelp", QCELP_FORMAT);
	}

	private String name, extension;

	private AudioFormat(String _nm,String ext) {
		this.name = _nm;
		this.extension = ext;
	}

	public final String getExtension() {
		return extension;
	}

	public final String toString() {
		return name;
	}

	public static AudioFormat fromMimeType(String mimeType) {
		if (mimeType == null) return null;
		return (AudioFormat) MIME_TYPES.get(mimeType);
	}

	public static boolean isKnown(AudioFormat fmt) {
		if (fmt == null) return false;
		// Hashtable.contains searches values, so this is true only for a format registered under
		// some MIME type.
		return MIME_TYPES.contains(fmt);
	}

}
