/*
 * Keeps the server and registration settings and loads, saves and checks them. The constructor
 * takes poll seconds, URL parts, client version and optional crypt credentials from the app
 * resources. fetchConfig queries the config server through the shared RomeClient and saves the
 * answer with saveRecord. loadRecord reads back the same record layout and checks whether it is
 * still valid. After a successful fetch, or a valid load, sendRegistration pushes the URLs, device
 * id, service and credentials into the same client, using the fields those methods just set.
 */
package motorola.sawgrass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppMidlet;
import unnamed.ByteCodec;
import unnamed.LocaleInfo;
import unnamed.ResourceFile;
import unnamed.RomeClient;
import unnamed.ServiceException;
import unnamed.XmlResponseParser;

/**
 * Holds server registration data, the status server details, and whether the
 * device is registered there.
 *
 * Status server config and registration is saved to RMS for future use.
 */
public final class ServerConfig {

	/**
	 * Number of days a saved registration stays valid after registeredTime; loadRecord turns it
	 * into 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final int REGISTER_PERIOD = 7;

	private SGMidlet midlet;

	private int errorCode;

	private String errorMessage;

	private boolean storeFull;

	private boolean configured;

	private String phoneNumber;

	private String deviceId;

	private String guid;

	private long registeredTime;

	private String appId;

	private String proxyHost;

	private String proxyHeader;

	private String configPath;

	private String registerPath;

	private String statusPath;

	private String clientVersion;

	private String service;

	/**
	 * Device identifier passed to the status server.
	 */
	private String serverUrl;

	private String messageKo;

	private String messageOk;

	/**
	 * Whether to send the crypt token and key with requests.
	 */
	private boolean secure;

	private byte[] certificate;

	private String certName;

	private String upgradeUrl;

	private boolean upgradeAvailable;

	private int pollSeconds;

	public ServerConfig (SGMidlet midlet) {
		this.midlet = midlet;
		storeFull = false;

		// Resource values go through the same setters as server values, so a resource poll value
		// outside 8..18 is ignored just like a server one.
		ResourceFile res = midlet.getResources();
		applyPollSeconds(res.getInt((short) 33));
		String appId = res.getString((short) 49);
		String configPath = res.getString((short) 50);
		String regPath = res.getString((short) 51);
		String statusPath = res.getString((short) 52);
		String clientVersion = res.getString((short) 67);
		res.getString((short) 65);
		boolean crypt = res.getBoolean((short) 129);
		String certName = null;
		String cert = null;
		if (crypt) {
			certName = res.getString((short) 130);

			cert = res.getString((short) 131);
			// The certificate text is upper-cased before ByteCodec turns it into the byte key sent
			// at applyCredentials.
			cert = cert.toUpperCase();
		}

		this.appId = appId;
		this.configPath = configPath;
		this.registerPath = regPath;
		this.statusPath = statusPath;
		this.clientVersion = clientVersion;

		this.secure = crypt;
		if (crypt) {
			this.certName = certName;
			certificate = ByteCodec.encode(cert);
		}
	}

	private static String addURLscheme(String str) {
		if (-1 == str.indexOf("://"))
			str = "http://" + str;
		return str;
	}

	private void setError (int code, String message) {
		errorCode = code;
		errorMessage = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isConfigured() {
		return configured;
	}

	public String getGuid() {
		return guid;
	}

	public String getAppId () {
		return appId;
	}

	public String getService() {
		return service;
	}

	/**
	 * serverUrl is set before the client call, so it keeps the new id even when getting the
	 * recognizer or setting the device id throws and the exception is swallowed.
	 */
	private void applyServerUrl(String reg) {
		serverUrl = reg;
		try {
			RomeClient rome = ((AppMidlet) midlet).getRecognizer();
			rome.setDeviceId(reg);
		}
		catch (Exception ex) {
		}
	}

	public String getMessageKo() {
		return messageKo;
	}

	public String getMessageOk() {
		return messageOk;
	}

	public void clearMessageOk() {
		messageOk = null;
	}

	/**
	 * Crypt token and key are set or cleared together, so the shared client always gets the pair
	 * that matches the secure flag.
	 */
	private void applyCredentials(RomeClient rome) {
		if (secure) {
			rome.setCryptToken(certName);
			rome.setCryptKey(certificate);
		}
		else {
			rome.setCryptToken(null);
			rome.setCryptKey((byte[]) null);
		}
	}

	/**
	 * Only values from 8 to 18 inclusive are applied; for example 12 is stored and passed to
	 * setRecordTime, while 20 leaves the previous value in place.
	 */
	private void applyPollSeconds(int newValue) {
		if (newValue < 8 || newValue > 18)
			return;
		pollSeconds = newValue;
		((AppMidlet) midlet).setRecordTime(pollSeconds);
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public boolean hasUpgrade() {
		return upgradeAvailable;
	}

	/**
	 * Flag to indicate that the save of a registration failed due to there being
	 * no free rms space.
	 */
	public boolean isStoreFull() {
		return storeFull;
	}

	/**
	 * Request URLs use proxyHost when the server sent one, and appId otherwise, followed by the
	 * register or status path. Returns true only if no ServiceException occurred, in which case
	 * the error code is recorded with no message.
	 */
	private boolean sendRegistration() {
		boolean ok = false;
		try {
			RomeClient rome = ((AppMidlet) midlet).getRecognizer();
			rome.setRequestHeader(proxyHeader, appId);

			rome.setSampleUrl(addURLscheme(((proxyHost != null) ? proxyHost : appId) + registerPath));
			rome.setCoverartUrl(addURLscheme(((proxyHost != null) ? proxyHost : appId) + statusPath));
			rome.setDeviceId(serverUrl); 

			rome.setService(service);
			((AppMidlet) midlet).sendDeviceModel();

			applyCredentials(rome);
			ok = true;
		}
		catch (ServiceException sex) {
			sex.printStackTrace();
			setError(sex.getCode(), null);
		}
		return ok;
	}

	/**
	 * Requests the config from the server, saves it and, when the device is
	 * configured, sends the registration details to the client.
	 *
	 * @param sendReg
	 *            if true then the registration time is reset to now when the
	 *            config is saved.
	 */
	public boolean fetchConfig (boolean sendReg) {
		// Error and configured state are reset first, so any failure below leaves isConfigured
		// false.
		setError(0, null);
		boolean ok = false;
		configured = false;

		// The device id is the IMEI, or the guid already held when there is no IMEI, or "unknown"
		// when both are missing.
		String digits = midlet.imei();
		String imsi = ((AppMidlet) midlet).imsi();
		if (guid != null && digits == null)
			digits = guid;

		Hashtable params = new Hashtable(4);
		params.put("imsi", (imsi == null) ? "unknown" : imsi);
		params.put("appName", ((AppMidlet) midlet).getAppName());
		params.put("appVersion", ((AppMidlet) midlet).getAppVersion());
		String hostname = ((AppMidlet) midlet).getProperty("microedition.hostname");
		if (hostname != null)
			params.put("hostname", hostname);

		XmlResponseParser parser;
		RomeClient rome = ((AppMidlet) midlet).getRecognizer();
		try {
			rome.setLocale(LocaleInfo.getCurrent().toString());
			rome.setService(clientVersion);
			rome.setDeviceId((digits==null) ? "unknown" : digits);
			applyCredentials(rome);

			String confPath = addURLscheme(appId + configPath);
			parser = rome.sendQuery(confPath, params, true);
			if (parser.hasError()) {
				((AppMidlet) midlet).logObjectMessage(this, "requestConfig failed: " + parser.getErrorMessage() + " / "
				        + parser.getErrorCode());
				setError(parser.getErrorCode(), parser.getErrorMessage());
			}
			else {
				String service = parser.getConfig("service");
				String guid = parser.getConfig("guid");
				String mesOk = parser.getConfig("messageok");
				String mesKo = parser.getConfig("messageko");
				String upurl = parser.getConfig("upgrade");
				int pollSeconds = parser.getConfigInt("sampleseconds");
				String proxyHost = parser.getConfig("proxyhost");
				String proxyHeader = parser.getConfig("proxyheader");

				// remember an upgrade url that comes with a message
				if (upurl != null
					&& (mesOk != null || mesKo != null)) {
					upgradeUrl = addURLscheme(upurl);
					upgradeAvailable = true;
				}

				// if we received a valid service name, then save the config
				// for the next startup
				if (service != null) {
					this.service = service;

					// remember the device id for the status server
					applyServerUrl((digits == null) ? guid : digits);
					applyPollSeconds(pollSeconds);
					this.proxyHeader = proxyHeader;
					this.proxyHost = proxyHost;

					this.deviceId = midlet.imei();
					this.phoneNumber = midlet.imsi();

					// A guid already held is never replaced; the server's guid is taken only when
					// none is known.
					if (this.guid == null) {
						this.guid = guid;
					}
					if (sendReg) {
						registeredTime = System.currentTimeMillis();
					}
					// A failed save returns at once, before the messages are stored and before
					// registration; isStoreFull tells whether the store ran out of space.
					if (!saveRecord())
						return false;
				}

				messageOk = mesOk;
				messageKo = mesKo;

				// Success needs a service and no error message; a messageOk alone still counts as
				// configured.
				if (messageKo != null || service == null)
					ok = false;
				else
					configured = ok = true;
			}
		}
		catch (ServiceException sex) {
			((AppMidlet) midlet).logObjectError(this, "SE Failed in config", sex);
			setError(sex.getCode(), sex.getMessage());
		}
		catch (Exception e) {
			((AppMidlet) midlet).logObjectError(this, "Ex Failed in config", e);
			setError(-1, e.getMessage());
		}

		// Registration is sent only after a fully successful fetch, so the client holds the proxy
		// and service values just saved.
		if (ok) {
			sendRegistration();
		}

		return ok;
	}

	/**
	 * Writes a presence flag and then the string only when it is non-null; readOptional reads the
	 * same pair back.
	 */
	private static void writeOptional (DataOutputStream os, String str) throws IOException {
		os.writeBoolean(str != null);
		if (str != null)
			os.writeUTF(str);
	}

	/**
	 * The store holds one record: version 1, guid, phone, device id, service, registration time,
	 * poll seconds as a byte, proxy host and proxy header. The first save adds it to an empty
	 * store, where RMS gives the first record id 1, and later saves overwrite record 1. storeFull
	 * is set only on a full store; other errors are logged and just return false.
	 */
	private boolean saveRecord() {
		RecordStore rs = null;
		boolean done = false;
		storeFull = false;
		try {
			rs = RecordStore.openRecordStore("sgreg", true);

			ByteArrayOutputStream mem = new ByteArrayOutputStream();
			try {
				DataOutputStream os = new DataOutputStream(mem);
				try {
					os.writeShort(1); // file format version
					writeOptional(os, guid);
					writeOptional(os, phoneNumber);
					writeOptional(os, deviceId);
					writeOptional(os, service);
					os.writeLong(registeredTime);
					// Fits in a byte because applyPollSeconds only keeps values from 8 to 18.
					os.writeByte(pollSeconds);
					writeOptional(os, proxyHost);
					writeOptional(os, proxyHeader);

					byte rec[] = mem.toByteArray();
					int count = rs.getNumRecords();
					if (count == 0)
						rs.addRecord(rec, 0, rec.length);
					else
						rs.setRecord(1, rec, 0, rec.length);

					done = true;
				}
				finally {
					try {
						os.close();
					}
					catch (Throwable t) {
					}
				}
			}
			finally {
				try {
					mem.close();
				}
				catch (Throwable t) {
				}
			}
		}
		catch (RecordStoreFullException e1) {
			((AppMidlet) midlet).logObjectMessage(this, "reg: no rms free to save registration!");
			storeFull = true;
		}
		catch (Throwable th) {
			((AppMidlet) midlet).logObjectError(this, "registration save error", th);
		}
		finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				}
				catch (Throwable t) {
				}
		}
		return done;
	}

	private static String readOptional(DataInputStream is) throws IOException  {
		return is.readBoolean() ? is.readUTF() : null;
	}

	public boolean loadRecord () {
		boolean done = false;
		boolean failed = false;
		RecordStore rs = null;
		try {
			// Opened without create, so a first run ends in RecordStoreNotFoundException, which is
			// ignored without deleting anything.
			rs = RecordStore.openRecordStore("sgreg", false);
			byte[] rec = rs.getRecord(1);
			ByteArrayInputStream mem = new ByteArrayInputStream(rec);
			try {
				DataInputStream is = new DataInputStream(mem);
				try {
					short ver;
					// Any other version throws, is caught as a failure below, and makes the store
					// be deleted.
					if ((ver = is.readShort()) != 1)
						throw new Exception("bean format");
					String guid = readOptional(is);
					String phone = readOptional(is);
					String did = readOptional(is);
					String service = readOptional(is);
					long regTime = is.readLong();
					int seconds = is.readByte();
					String proxHost = readOptional(is);
					String proxHeader = readOptional(is);

					// Server URL, poll seconds and service are applied before validity is checked,
					// so they take effect even for an expired or mismatched registration.
					applyServerUrl((did != null) ? did : guid);
					applyPollSeconds(seconds);
					this.service = service;

					// the registration is valid if the device id and phone number
					// are consistent
					boolean valid = true;
					// A stored id matches only the same current value, and a stored null matches
					// only a null current value; the same rule holds for the phone number.
					if (did != null) {
						valid &= did.equals(midlet.imei());
					}
					else {
						valid &= (midlet.imei() == null);
					}
					if (phone != null) {
						valid &= phone.equals(midlet.imsi());
					}
					else {
						valid &= (midlet.imsi() == null);
					}
					this.deviceId = did;
					this.phoneNumber = phone;
					this.guid = guid;
					this.registeredTime = regTime;
					proxyHeader = proxHeader;
					proxyHost = proxHost;

					// the registration expires after REGISTER_PERIOD days
					long limit = regTime + (((REGISTER_PERIOD * (long) 24 * 60) * 60) * 1000);
					Date cal = Calendar.getInstance().getTime();
					long now = cal.getTime();
					if (limit < now)
						valid = false;

					configured = valid;
					if (valid)
						sendRegistration();

				}
				finally {
					try {
						is.close();
					}
					catch (Throwable t) {
					}
				}
				// done means the record was read; it is true even when the registration was judged
				// invalid.
				done = true;
			}
			finally {
				try {
					mem.close();
				}
				catch (Throwable t) {
				}
			}
		}
		catch (RecordStoreNotFoundException ignore) {
		}
		catch (Throwable th) {
			((AppMidlet) midlet).logObjectError(this, "registration load error", th);
			failed = true;
		}
		finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				}
				catch (Throwable t) {
				}
			// drop a registration that could not be read
			if (failed) {
				// A record that could not be read is dropped, so the next load finds no store
				// instead of failing on the same data.
				try {
					RecordStore.deleteRecordStore("sgreg");
				}
				catch (Throwable t2) {
				}
			}
		}
		return done;
	}

}
