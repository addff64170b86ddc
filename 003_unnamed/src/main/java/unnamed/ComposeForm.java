/*
 * Builds and drives an LCDUI form that writes, edits or views a mail message. It stores the result
 * as a header entry plus body and attachment files, and it can also start sending. The constructor
 * chooses the working message `draft`: either a fresh copy of `original` or `original` itself,
 * depending on the integer `mode`. `buildForm` then fills the recipients, subject, body and
 * attachment items from it. A toolbar switches among three panels drawn by `showPanel`, and
 * results from the picker and dialogs come back through `onAction` and `onResult`. `commandAction`
 * copies the form state into `draft`, and `sendOrSave` persists it under `LockObjects.LOCK`,
 * updates the shared `MIDApp` lists and counters, and picks the next screen.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener, Callback
{
	/**
	 * Holds the last discard or save prompt opened from this form, so the prompt object is
	 * reachable after it is shown.
	 */
	private LinkScreen pendingDialog = null;
	/**
	 * Set once by the caller; after that only `itemStateChanged` changes it, flipping between 12
	 * and 13 when the reply check box is toggled.
	 */
	private int mode = -1;
	/**
	 * Once true, `commandAction(Command, Displayable)` returns at once for every command; it is
	 * set only while a `CMD_BACK` is being processed.
	 */
	private boolean sending = false;
	/**
	 * `optionGroup` has exactly one choice built from this label; whether index 0 is checked
	 * decides if `draft.senderHeader` gets the account's name and address.
	 */
	private String[] checkLabels = { AppConstants.DEFAULT_LABEL };
	public Toolbar toolbar = null;
	public StringItem toItem = new StringItem(AppConstants.LABEL_TO, "", StringItem.HYPERLINK);
	public StringItem ccItem = new StringItem(AppConstants.LABEL_CC, "", StringItem.HYPERLINK);
	public StringItem bccItem = new StringItem(AppConstants.LABEL_BCC, "", StringItem.HYPERLINK);
	/**
	 * Text listing of attachment names and sizes, one per line, built by `buildForm`; it stays
	 * null when no listing was built, and `showPanel` then skips it.
	 */
	public StringItem bodyItem = null;
	/**
	 * Capped at 512 characters, the same length every generated subject is cut to below.
	 */
	private TextField subjectField = new TextField(AppConstants.LABEL_SUBJECT, "", 512, 0);
	private TextField bodyField = new TextField(AppConstants.LABEL_BODY, "", AppConstants.BODY_MAX_SIZE, 0);
	private ChoiceGroup optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, checkLabels, null);
	private ChoiceGroup replyGroup = null;
	/**
	 * One item per listed attachment, with text "n、name size"; the number before 、 is what
	 * `CMD_OPEN_ATTACH` extracts and `onResult` parses back.
	 */
	public StringItem[] attachmentItems = null;
	/**
	 * The message that receives all edits and is saved. For modes 15, 18, 19, 10 and 16 it is the
	 * same object as `original`.
	 */
	private MailMessage draft = null;
	private MailMessage original = null;
	/**
	 * Decimal-string indexes into `draft.attachments` for entries with mode 4. `buildForm` and
	 * `onAction` append to it; `onResult` removes from it.
	 */
	public Vector attachmentIndexes = new Vector();
	/**
	 * Filled by `PickerDialog` when the user picks files, and cleared just before the picker
	 * opens, so `onAction` sees only the latest pick.
	 */
	public Vector pendingFiles = new Vector();
	/**
	 * Placeholder shown in an address item that holds no addresses. Item text equal to it counts
	 * as empty when checking and saving.
	 */
	public String emptyMarker = AppConstants.EMPTY_MARKER;
	private Vector selectedItems = new Vector();
	/**
	 * When non-null and non-empty, these arrays take precedence over the item text when
	 * `commandAction` writes `login`, `server` and `token`.
	 */
	public String[] bccAddresses = null;
	public String[] ccAddresses = null;
	public String[] toAddresses = null;
	/**
	 * Allocated only when `original` has a non-empty body. Later, whether it is non-null decides
	 * if a "Subject:" line goes into the quoted header.
	 */
	public byte[] headerFlags = null;
	/**
	 * Panel index for `showPanel`: 0 shows To, subject and body; 1 shows attachments; 2 shows Cc
	 * and Bcc.
	 */
	private int viewMode = 0;
	public String bodyText = "";
	/**
	 * Count of attachments not in mode 4, counted while `buildForm` lists them as plain text.
	 * `onResult` adds it to a list number to reach the matching `draft.attachments` entry.
	 */
	private int plainPartCount = 0;

	/**
	 * Chooses or creates the working `draft` from `original` and `mode`, assigns its mail id,
	 * normalizes two status values, and then builds the form.
	 */
	public ComposeForm(MailMessage original, int mode)
	{
		super("");

		this.mode = mode;
		this.original = original;
		// A null `original` becomes an empty message bound to the current account's login and the
		// storage root, so later code can read its fields without null checks on the object.
		if (this.original == null)
		{
			this.original = new MailMessage();
			this.original.account = MIDApp.currentAccount.login;
			MailUtils.checkStorageRoot();
			this.original.basePath = AppConstants.storageRoot;
		}
		// Outside modes 15, 18, 19, 10 and 16, form edits go into a separate new `MailMessage`
		// that shares only `account`, `uid`, `basePath` and the chosen content with `original`.
		if ((this.mode != 15) && (this.mode != 18) && (this.mode != 19) && (this.mode != 10) && (this.mode != 16))
		{
			this.draft = new MailMessage();
			// The kind is copied only for statuses 2, 4 and 6; for any other status the new draft
			// keeps its default kind.
			if ((this.original.getStatus() == 2) || (this.original.getStatus() == 4) || (this.original.getStatus() == 6)) {
				this.draft.setKind(this.original.getStatus());
			}
			this.draft.account = this.original.account;
			this.draft.uid = this.original.uid;
			this.draft.basePath = this.original.basePath;
			
			// In modes 11 and 17 the original body is kept in `bodyText` for quoting rather than
			// copied into the draft, and no attachments are carried over.
			if ((mode == 11) || (mode == 17))
			{
				bodyText = this.original.body;
				this.draft.attachments = null;
				this.draft.setHasAttachments(false);
			}
			else
			{
				this.draft.body = this.original.body;
				// This copies the array reference, so `draft` and `original` share one attachments
				// array until `onAction` replaces `draft.attachments` with a larger copy.
				this.draft.attachments = this.original.attachments;
				this.draft.setHasAttachments(this.original.hasAttachments());
			}
		}
		else
		{
			this.draft = this.original;
		}
		// Modes 18 and 15 keep the stored id, so `sendOrSave` can find and replace the existing
		// entry. Other modes take one more than the first list entry, e.g. `items[0].id` 41 gives
		// 42, or 1 for an empty list.
		if ((mode == 18) || (mode == 15)) {
			this.draft.mailId = this.original.mailId;
		} else if ((MIDApp.items != null) && (MIDApp.items.length > 0)) {
			this.draft.mailId = (MIDApp.items[0].id + 1);
		} else {
			this.draft.mailId = 1;
		}
		// Statuses 13 and 12 are rewritten to 7 and 6 before `buildForm` runs, so its status tests
		// only ever see the latter values.
		if (this.draft.status == 13) {
			this.draft.status = 7;
		}
		if (this.draft.status == 12) {
			this.draft.status = 6;
		}
		buildForm();
	}

	/**
	 * Sets the title, address items, subject, body and attachment lists from `original` and
	 * `draft` according to `mode` and status. Then it adds the commands, creates the toolbar, sets
	 * the check box and shows the current panel. `onResult` calls it again when the result is
	 * "back".
	 */
	public final void buildForm()
	{
		String[] toArray = null;
		String[] ccArray = null;
		String[] bccArray = null;
		String extraBody = "";
		if ((this.draft.getStatus() == 6) || (this.draft.getStatus() == 4))
		{
			// 131072 is `TextField.UNEDITABLE`, so subject and body become read-only for drafts
			// whose status is 6 or 4.
			this.subjectField.setConstraints(131072);
			this.bodyField.setConstraints(131072);
		}
		if ((mode != 10) && (mode != 16))
		{
			if ((this.original.body != null) && (this.original.body.length() > 0)) {
				try
				{
					this.bodyText = this.original.body;
					// Only index 3 is set, but later code tests just that the array exists, which
					// marks that `original` had a body.
					this.headerFlags = new byte[4];
					this.headerFlags[3] = 1;
					
				}
				catch (Exception nullEx)
				{
					nullEx.printStackTrace();
					try
					{
						this.bodyText = this.original.body;
					}
					catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
		// There are four paths: modes 11 and 17 quote the original; modes 15, 18 and 19 (or a
		// status-0 draft) reload stored fields; other non-view modes forward or resend; and modes
		// 10 and 16 start a blank view.
		if ((mode != 10) && (mode != 16))
		{
			if ((mode == 11) || (mode == 17))
			{
				setTitle(AppConstants.TITLE_COMPOSE);
				// Mode 11 addresses only `original.password`. The subject is `PREFIX_RE` plus the
				// original subject, cut to 512 characters, so a 530-character result keeps its
				// first 512.
				if (mode == 11)
				{
					toAddresses = new String[] { this.original.password };
					this.toItem.setText(MailUtils.joinAddresses(MailUtils.splitAngleBrackets(this.original.password)));
					this.ccItem.setText(this.emptyMarker);
					this.bccItem.setText(this.emptyMarker);
					String fwdSubject = AppConstants.PREFIX_RE + this.original.email;
					if (fwdSubject.length() > 512) {
						fwdSubject = fwdSubject.substring(0, 512);
					}
					this.subjectField.setString(fwdSubject);
					this.draft.email = fwdSubject;
				}
				else if (mode == 17)
				{
					// Mode 17 takes every address in `original.login` except the account's own,
					// then appends the trimmed `original.password` last. For example, two
					// remaining addresses give a three-element To list with that value at index 2.
					String[] replyTo = MailUtils.removeSelfAddress(MailUtils.splitAngleBrackets(this.original.login));
					if ((replyTo != null) && (replyTo.length != 0))
					{
						String[] combined = new String[replyTo.length + 1];
						for (int i = 0; i < replyTo.length; i++) {
							combined[i] = replyTo[i];
						}
						combined[(combined.length - 1)] = MailUtils.trimTrailingSeparators(this.original.password);
						toArray = combined;
					}
					else
					{
						toArray = new String[1];
						toArray[0] = MailUtils.trimTrailingSeparators(this.original.password);
					}
					if (toArray.length > 0)
					{
						toAddresses = toArray;
						this.toItem.setText(MailUtils.joinAddresses(toArray));
					}
					else
					{
						this.toItem.setText(this.emptyMarker);
					}
					// Cc is filled only when `original.server` is non-blank and something remains
					// after removing the account's own address; otherwise it shows the empty
					// marker.
					if ((original.server != null) && (!original.server.trim().equals("")))
					{
						ccArray = MailUtils.removeSelfAddress(MailUtils.splitAngleBrackets(this.original.server));
						if ((ccArray == null) || (ccArray.length == 0))
						{
							this.ccItem.setText(this.emptyMarker);
						}
						else
						{
							ccAddresses = ccArray;
							this.ccItem.setText(MailUtils.joinAddresses(ccArray));
						}
					}
					else
					{
						this.ccItem.setText(this.emptyMarker);
					}
					this.bccItem.setText(this.emptyMarker);
					String replySubject = AppConstants.PREFIX_RE + this.original.email;
					if (replySubject.length() > 512) {
						replySubject = replySubject.substring(0, 512);
					}
					this.subjectField.setString(replySubject);
				}
				// A signature line is added only when bit 0x8 of `maxLength` is set and
				// `userAgent` is non-blank.
				if (((MIDApp.currentAccount.maxLength & 0x8) == 8) && (!MIDApp.currentAccount.userAgent.trim().equals(""))) {
					extraBody = extraBody + "\r\n" + MIDApp.currentAccount.userAgent;
				}
				// The separator line appears when the low byte of `interval` exceeds 1. For
				// example, `interval` 1 gives no separator, while 5 adds it.
				if ((MIDApp.currentAccount.interval & 0xFF) > 1) {
					extraBody = extraBody + "\r\n--Original message--";
				}
				// The quoted header block is built when bits 0x1 and 0x2 are both set, or bits 0x1
				// and 0x8 are both set. Only the first case writes it to the field here; with
				// `interval` 9 it waits for the quoted body below.
				if (((MIDApp.currentAccount.interval & 0x3) == 3) || ((MIDApp.currentAccount.interval & 0x9) == 9))
				{
					if (!this.original.password.trim().equals("")) {
						extraBody = extraBody + "\r\nFrom:" + this.original.password;
					}
					if (!this.original.login.trim().equals("")) {
						extraBody = extraBody + "\r\nTo:" + this.original.login;
					}
					if (!this.original.server.trim().equals("")) {
						extraBody = extraBody + "\r\nCc:" + this.original.server;
					}
					if (!this.original.user.trim().equals("")) {
						// `Long.parseLong` throws `NumberFormatException` when `original.user` is
						// not a decimal number, and nothing in this method catches it.
						extraBody = extraBody + "\r\nDate:" + MailUtils.formatDate(Long.parseLong(this.original.user), (byte)0, false);
					}
					if ((this.original.email != null) && (!this.original.email.trim().equals(""))) {
						extraBody = extraBody + "\r\nSubject:" + this.original.email;
					}
					if ((MIDApp.currentAccount.interval & 0x3) == 3) {
						this.bodyField.setString(extraBody);
					}
				}
				// The original body is quoted when bits 0x1 and 0x4, or 0x1 and 0x8, are set. The
				// text is cut to `BODY_MAX_SIZE` characters, e.g. a limit of 1000 with 1200 built
				// characters keeps the first 1000.
				if (((MIDApp.currentAccount.interval & 0x5) == 5) || ((MIDApp.currentAccount.interval & 0x9) == 9))
				{
					extraBody = extraBody + "\r\n" + this.bodyText;
					if (AppConstants.BODY_MAX_SIZE < extraBody.length())
					{
						this.bodyField.setMaxSize(AppConstants.BODY_MAX_SIZE);
						extraBody = extraBody.toString().substring(0, AppConstants.BODY_MAX_SIZE);
						this.bodyField.setString(extraBody);
					}
					else
					{
						this.bodyField.setString(extraBody);
					}
				}
				// This final `setString` overwrites anything set above, so the body field always
				// ends up holding the complete `extraBody` built on this path, even when that is
				// empty.
				this.bodyField.setString(extraBody);
			}
			else if ((mode != 12) && (mode != 14) && (mode != 13) && ((this.draft.getStatus() == 0) || (mode == 19) || (mode == 15) || (mode == 18)))
			{
				// Reloads a stored draft: `login`, `server` and `token` are split into the To, Cc
				// and Bcc arrays, and any blank field shows the empty marker instead.
				if ((mode == 15) || (mode == 19) || (mode == 18))
				{
					setTitle(AppConstants.TITLE_COMPOSE);
					if ((this.draft.login != null) && (!this.draft.login.trim().equals("")))
					{
						toArray = MailUtils.splitAngleBrackets(this.draft.login);
						this.toAddresses = toArray;
						String toText = MailUtils.joinAddresses(toArray);
						this.toItem.setText(toText);
					}
					else
					{
						this.toItem.setText(this.emptyMarker);
					}
					if ((this.draft.server != null) && (!this.draft.server.trim().equals("")))
					{
						ccArray = MailUtils.splitAngleBrackets(this.draft.server);
						this.ccAddresses = ccArray;
						String ccText = MailUtils.joinAddresses(ccArray);
						this.ccItem.setText(ccText);
					}
					else
					{
						this.ccItem.setText(this.emptyMarker);
					}
					if ((this.draft.token != null) && (!this.draft.token.trim().equals("")))
					{
						bccArray = MailUtils.splitAngleBrackets(this.draft.token);
						this.bccAddresses = bccArray;
						String bccText = MailUtils.joinAddresses(bccArray);
						this.bccItem.setText(bccText);
					}
					else
					{
						this.bccItem.setText(this.emptyMarker);
					}
					this.subjectField.setString(this.draft.email);
					// `extraBody` is still empty on this path, so the body field receives
					// `bodyText` alone.
					String bodyWithSignature = extraBody + this.bodyText;
					this.bodyField.setString(bodyWithSignature);
					MailFolder[] folders;
					if (((folders = this.draft.attachments) != null) && (folders.length > 0))
					{
						if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 4))
						{
							// For status 2, attachments not in mode 4 become plain text lines
							// counted in `plainPartCount`. Mode-4 entries become numbered items
							// and have their indexes recorded. For example, modes [1,4,4] give one
							// text line, count 1, items "1、" and "2、", and indexes "1" and "2".
							if (this.draft.getStatus() == 2)
							{
								StringBuffer attachText = new StringBuffer();
								Vector nestedFolders = new Vector();
								for (int i = 0; i < folders.length; i++) {
									if (folders[i].getMode() != 4)
									{
										attachText.append(folders[i].user);
										attachText.append(folders[i].port <= 0 ? " " : MailUtils.formatSizeWithUnit(folders[i].port));
										attachText.append("\n");
										this.plainPartCount += 1;
									}
									else
									{
										nestedFolders.addElement(folders[i]);
										this.attachmentIndexes.addElement(String.valueOf(i));
									}
								}
								this.bodyItem = new StringItem("", "", StringItem.HYPERLINK);
								this.bodyItem.setText(attachText.toString());
								if (nestedFolders.size() > 0)
								{
									boolean[] checkFlags = new boolean[nestedFolders.size()];
									this.attachmentItems = new StringItem[nestedFolders.size()];
									Object attachJar = null;
									for (int i = 0; i < nestedFolders.size(); i++)
									{
										MailFolder attach = (MailFolder)nestedFolders.elementAt(i);
										this.attachmentItems[i] = new StringItem(" ", (i + 1) + "、" + attach.user + (attach.port <= 0 ? " " : MailUtils.formatSizeWithUnit(attach.port)), Item.PLAIN);
										checkFlags[i] = true;
									}
								}
							}
							else
							{
								// For other editable statuses, every attachment becomes a numbered
								// item and every index is recorded.
								boolean[] checkFlags = new boolean[folders.length];
								this.attachmentItems = new StringItem[folders.length];
								Object attachJar = null;
								for (int i = 0; i < folders.length; i++)
								{
									this.attachmentIndexes.addElement(String.valueOf(i));
									MailFolder attach = folders[i];
									this.attachmentItems[i] = new StringItem(" ", (i + 1) + "、" + attach.user + (attach.port <= 0 ? " " : MailUtils.formatSizeWithUnit(attach.port)), Item.PLAIN);
									checkFlags[i] = true;
								}
							}
						}
						else
						{
							// Drafts with status 6 or 4 only get the read-only text listing, with
							// no removable items.
							StringBuffer attachText = new StringBuffer();
							for (int i = 0; i < folders.length; i++)
							{
								attachText.append(folders[i].user);
								attachText.append(folders[i].port <= 0 ? " " : MailUtils.formatSizeWithUnit(folders[i].port));
								attachText.append("\n");
							}
							this.bodyItem = new StringItem("", "", StringItem.HYPERLINK);
							this.bodyItem.setText(attachText.toString());
						}
					}
				}
			}
			else
			{
				// The default path clears every address and prefixes the original subject with
				// `PREFIX_FW`, capped at 512 characters.
				setTitle(AppConstants.TITLE_COMPOSE);
				
				this.toItem.setText(this.emptyMarker);
				this.ccItem.setText(this.emptyMarker);
				this.bccItem.setText(this.emptyMarker);
				String replySubject = AppConstants.PREFIX_FW + this.original.email;
				if (replySubject.length() > 512) {
					replySubject = replySubject.substring(0, 512);
				}
				this.subjectField.setString(replySubject);
				// For mode 14 or status 6/4, the subject is the original subject unchanged, and
				// both fields are locked with `TextField.UNEDITABLE`. Attachments are only listed
				// as text.
				if ((mode == 14) || (this.draft.getStatus() == 6) || (this.draft.getStatus() == 4))
				{
					String resendSubject = this.original.email;
					if (resendSubject.length() > 512) {
						resendSubject = resendSubject.substring(0, 512);
					}
					this.subjectField.setString(resendSubject);
					this.subjectField.setConstraints(131072);
					if ((this.bodyText != null) && (!this.bodyText.trim().equals(""))) {
						extraBody = extraBody + "\r\n" + this.bodyText;
					}
					// Here `extraBody` is either empty or "\r\n" plus `bodyText`, so a quoted body
					// always starts with a line break.
					this.bodyField.setString(extraBody);
					this.bodyField.setConstraints(131072);
					MailFolder[] folders;
					if (((folders = this.draft.attachments) != null) && (folders.length > 0))
					{
						StringBuffer attachText = new StringBuffer();
						for (int i = 0; i < folders.length; i++)
						{
							attachText.append(folders[i].user);
							attachText.append(folders[i].port <= 0 ? " " : MailUtils.formatSizeWithUnit(folders[i].port));
							attachText.append("\n");
						}
						this.bodyItem = new StringItem("", "", StringItem.HYPERLINK);
						this.bodyItem.setText(attachText.toString());
					}
				}
				else if ((mode == 13) || (this.draft.getStatus() == 2) || (mode == 12))
				{
					
					// For modes 13 and 12 or status 2, a signature line is added under bit 0x4 of
					// `maxLength`. The separator is always added, and the header block is added
					// under bit 0x1 of `priority`.
					if (((MIDApp.currentAccount.maxLength & 0x4) == 4) && (!MIDApp.currentAccount.userAgent.trim().equals(""))) {
						
						extraBody = extraBody + "\r\n" + MIDApp.currentAccount.userAgent;
					}
					extraBody = extraBody + "\r\n--Original message--";
					if ((MIDApp.currentAccount.priority & 0x1) == 1)
					{
						if (!this.original.password.trim().equals("")) {
							extraBody = extraBody + "\r\nFrom:" + this.original.password;
						}
						if (!this.original.login.trim().equals("")) {
							extraBody = extraBody + "\r\nTo:" + this.original.login;
						}
						if (!this.original.server.trim().equals("")) {
							extraBody = extraBody + "\r\nCc:" + this.original.server;
						}
						if (!this.original.user.trim().equals("")) {
							extraBody = extraBody + "\r\nDate:" + MailUtils.formatDate(Long.parseLong(this.original.user), (byte)0, false);
						}
						// The "Subject:" line depends on `headerFlags`, which exists only when
						// `original` had a non-empty body.
						if ((this.headerFlags != null) && (this.headerFlags.length != 0)) {
							extraBody = extraBody + "\r\nSubject:" + this.original.email;
						}
					}
					if ((this.bodyText != null) && (!this.bodyText.trim().equals(""))) {
						extraBody = extraBody + "\r\n" + this.bodyText;
					}
					if (AppConstants.BODY_MAX_SIZE < extraBody.length()) {
						extraBody = extraBody.substring(0, AppConstants.BODY_MAX_SIZE);
					}
					this.bodyField.setString(extraBody);
					MailFolder[] folders;
					if (((folders = this.draft.attachments) != null) && (folders.length > 0))
					{
						StringBuffer attachText = new StringBuffer();
						Vector nestedFolders = new Vector();
						for (int i = 0; i < folders.length; i++) {
							if (folders[i].getMode() != 4)
							{
								attachText.append(folders[i].user);
								attachText.append(folders[i].port <= 0 ? " " : MailUtils.formatSizeWithUnit(folders[i].port));
								attachText.append("\n");
								this.plainPartCount += 1;
							}
							else
							{
								nestedFolders.addElement(folders[i]);
								this.attachmentIndexes.addElement(String.valueOf(i));
							}
						}
						this.bodyItem = new StringItem("", "", StringItem.HYPERLINK);
						this.bodyItem.setText(attachText.toString());
						// A single check box whose initial state follows the mode: checked in mode
						// 13, unchecked otherwise. Toggling it later switches the mode between 13
						// and 12 in `itemStateChanged`.
						this.replyGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
						this.replyGroup.append(AppConstants.LABEL_REPLY_SAME, null);
						if (mode == 13) {
							this.replyGroup.setSelectedIndex(0, true);
						} else {
							this.replyGroup.setSelectedIndex(0, false);
						}
						if (nestedFolders.size() > 0)
						{
							boolean[] checkFlags = new boolean[nestedFolders.size()];
							this.attachmentItems = new StringItem[nestedFolders.size()];
							Object attachJar = null;
							for (int i = 0; i < nestedFolders.size(); i++)
							{
								MailFolder attach = (MailFolder)nestedFolders.elementAt(i);
								this.attachmentItems[i] = new StringItem(" ", (i + 1) + "、" + attach.user + (attach.port <= 0 ? " " : MailUtils.formatSizeWithUnit(attach.port)), Item.PLAIN);
								checkFlags[i] = true;
							}
						}
					}
				}
			}
		}
		else
		{
			// Modes 10 and 16 show an empty view-titled form. The account's `userAgent` line is
			// written into the body whenever bit 0x2 of `maxLength` is set, even if it is blank.
			setTitle(AppConstants.TITLE_VIEW);
			this.toItem.setText(this.emptyMarker);
			this.ccItem.setText(this.emptyMarker);
			this.bccItem.setText(this.emptyMarker);
			if ((MIDApp.currentAccount.maxLength & 0x2) == 2)
			{
				extraBody = extraBody + "\r\n" + MIDApp.currentAccount.userAgent;
				this.bodyField.setString(extraBody);
			}
		}
		addCommand(AppConstants.CMD_SEND);
		addCommand(AppConstants.CMD_BACK);
		addCommand(AppConstants.CMD_CANCEL);
		// Mode 14 and drafts with status 6 or 4 get a toolbar built with a last argument of 2
		// instead of 3. `itemStateChanged` also refuses panel 2 in exactly these cases.
		if (((mode == 14) || (this.draft.getStatus() == 6)) || (this.draft.getStatus() == 4)) {
			this.toolbar = new Toolbar(AppConstants.FONT.getHeight(), this, 2);
		} else {
			this.toolbar = new Toolbar(AppConstants.FONT.getHeight(), this, 3);
		}
		// The sender option starts unchecked and is checked only when reopening a stored draft
		// (modes 19, 18 and 15) that already carries a `senderHeader`.
		this.optionGroup.setSelectedIndex(0, false);
		if (((mode == 19) || (mode == 18) || (mode == 15)) && (this.original.senderHeader != null) && (this.original.senderHeader.length() > 0)) {
			this.optionGroup.setSelectedIndex(0, true);
		}
		// With `CMD_SELECT` as the default command, selecting an address item reaches
		// `commandAction(Command, Item)`, which opens the address picker for that field.
		this.toItem.setDefaultCommand(AppConstants.CMD_SELECT);
		this.ccItem.setDefaultCommand(AppConstants.CMD_SELECT);
		this.bccItem.setDefaultCommand(AppConstants.CMD_SELECT);
		this.toItem.setItemCommandListener(this);
		this.ccItem.setItemCommandListener(this);
		this.bccItem.setItemCommandListener(this);
		showPanel(this.viewMode);
		setCommandListener(this);
		setItemStateListener(this);
	}

	/**
	 * Handles send, back and cancel by copying the form state into `draft`, choosing its type,
	 * kind and status, and then saving or prompting. Add-attachment opens the file picker.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		int total = 0;
		if (this.sending) {
			return;
		}
		if ((command == AppConstants.CMD_BACK) || (command == AppConstants.CMD_SEND) || (command == AppConstants.CMD_CANCEL))
		{
			// Back or cancel on a form with no addresses, no subject or body text, the sender
			// option unchecked and no attachment items returns to the previous screen without
			// storing anything.
			if ((command == AppConstants.CMD_BACK) || (command == AppConstants.CMD_CANCEL))
			{
				if (((this.toItem.getText().trim().equals("")) || (this.toItem.getText().trim().equals(this.emptyMarker))) && ((this.ccItem.getText().trim().equals("")) || (this.ccItem.getText().trim().equals(this.emptyMarker))) && ((this.bccItem.getText().trim().equals("")) || (this.bccItem.getText().trim().equals(this.emptyMarker))) && (this.subjectField.getString().trim().equals("") & this.bodyField.getString().trim().equals("")) && (!this.optionGroup.isSelected(0)) && ((this.attachmentItems == null) || (this.attachmentItems.length == 0)))
				{
					MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
					return;
				}
			}
			else
			{
				// Send with all three address fields empty or showing the marker opens the discard
				// dialog and stops before any field is copied.
				if ((((this.toItem.getText().trim().equals("")) || (this.toItem.getText().trim().equals(this.emptyMarker))) && ((this.ccItem.getText().trim().equals("")) || (this.ccItem.getText().trim().equals(this.emptyMarker))) && ((this.bccItem.getText().trim().equals("")) || (this.bccItem.getText().trim().equals(this.emptyMarker))))) {
					this.pendingDialog = new LinkScreen(AppConstants.MSG_DISCARD, this, AppConstants.CMD_BACK, null, null, true);
					MIDApp.instance.showScreen(this.pendingDialog);
					return;
				}
				// Clears the form's items and commands before saving, so the form offers no
				// further commands while `sendOrSave` runs.
				deleteAll();
				removeCommand(AppConstants.CMD_SEND);
				removeCommand(AppConstants.CMD_CANCEL);
				removeCommand(AppConstants.CMD_BACK);
				removeCommand(AppConstants.CMD_SELECT);
				removeCommand(AppConstants.CMD_ADD_ATTACH);
				removeCommand(AppConstants.CMD_OPEN_ATTACH);
				
				this.toItem.removeCommand(AppConstants.CMD_SELECT);
				this.ccItem.removeCommand(AppConstants.CMD_SELECT);
				this.bccItem.removeCommand(AppConstants.CMD_SELECT);
			}
			if ((command == AppConstants.CMD_BACK) && (!this.sending)) {
				this.sending = true;  
			}
			// Addresses are stored joined with a trailing semicolon each, e.g. ["x@y","z@w"]
			// becomes "x@y;z@w;". Without an array, the trimmed `original.login` is used unless
			// the item shows the empty marker.
			if ((this.toAddresses != null) && (this.toAddresses.length != 0))
			{
				String toSelection = "";
				for (int i = 0; i < this.toAddresses.length; i++)
				{
					toSelection = toSelection + this.toAddresses[i] + ";";
				}
				this.draft.login = toSelection;
			}
			else
			{
				this.draft.login = (this.toItem.getText().trim().equals(this.emptyMarker) ? "" : this.original.login.trim());
			}
			// Cc and Bcc are written only outside mode 14 and outside statuses 6 and 4; otherwise
			// the draft keeps the values it already had.
			if ((mode != 14) && (this.draft.getStatus() != 6) && (this.draft.getStatus() != 4))
			{
				if ((this.ccAddresses != null) && (this.ccAddresses.length != 0))
				{
					String ccSelection = "";
					for (int i = 0; i < this.ccAddresses.length; i++) {
						ccSelection = ccSelection + this.ccAddresses[i] + ";";
					}
					this.draft.server = ccSelection;
				}
				else
				{
					this.draft.server = (this.ccItem.getText().trim().equals(this.emptyMarker) ? "" : this.original.server.trim());
				}
				if ((this.bccAddresses != null) && (this.bccAddresses.length != 0))
				{
					String bccSelection = "";
					for (int i = 0; i < this.bccAddresses.length; i++) {
						bccSelection = bccSelection + this.bccAddresses[i] + ";";
					}
					this.draft.token = bccSelection;
				}
				else
				{
					this.draft.token = (this.bccItem.getText().trim().equals(this.emptyMarker) ? "" : this.original.token.trim());
				}
			}
			// A checked option stores the display name and address, e.g. name "Home" and address
			// "me@host" give "\"Home\"<me@host>;"; without a name only "<me@host>;" is stored.
			if (this.optionGroup.isSelected(0))
			{
				StringBuffer displayName = new StringBuffer();
				if ((MIDApp.currentAccount.password != null) && (MIDApp.currentAccount.password.length() > 0))
				{
					displayName.append("\"");
					displayName.append(MIDApp.currentAccount.password);
					displayName.append("\"");
				}
				displayName.append("<");
				displayName.append(MIDApp.currentAccount.address);
				displayName.append(">");
				displayName.append(";");
				this.draft.senderHeader = displayName.toString();
			}
			else
			{
				this.draft.senderHeader = "";
			}
			// Back and cancel set `type` and `folder` to 4; send sets both to 2. `sendOrSave`
			// later looks at the command again to decide which counter to raise.
			if ((command == AppConstants.CMD_BACK) || (command == AppConstants.CMD_CANCEL))
			{
				this.draft.type = 4;
				this.draft.folder = 4;
			}
			else
			{
				this.draft.type = 2;
				this.draft.folder = 2;
			}
			this.draft.password = MIDApp.currentAccount.address;
			this.draft.email = this.subjectField.getString();
			this.draft.user = String.valueOf(MailUtils.parseDate(MailUtils.getCurrentTime()));
			this.draft.body = this.bodyField.getString();
			// The kind depends on the mode. Mode 12 gives 8. Mode 14 gives 6 with status 4 when
			// `original` has attachments, else 4 with status 5. Mode 13 gives 2 with status 4.
			// Modes 17, 11, 16 and 10 give 0. The first three cases call `setKind` only when
			// `getStatus()` is not 6, 2 or 4.
			if (mode == 12)
			{
				if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2) && (this.draft.getStatus() != 4)) {
					this.draft.setKind((byte)8);
				}
			}
			else if (mode == 14)
			{
				if ((this.original.attachments != null) && (this.original.attachments.length > 0))
				{
					this.draft.status = 4;
					if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2) && (this.draft.getStatus() != 4)) {
						this.draft.setKind((byte)6);
					}
				}
				else
				{
					this.draft.status = 5;
					if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2) && (this.draft.getStatus() != 4)) {
						this.draft.setKind((byte)4);
					}
				}
			}
			else if (mode == 13)
			{
				if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2) && (this.draft.getStatus() != 4)) {
					this.draft.setKind((byte)2);
				}
				this.draft.status = 4;
			}
			else if ((mode == 17) || (mode == 11) || (mode == 16) || (mode == 10))
			{
				this.draft.setKind((byte)0);
			}
			// The attachment status is decided only when items are listed and `draft` is flagged
			// as having attachments; a listed form whose draft lacks the flag keeps the status set
			// above.
			if ((this.attachmentItems != null) && (this.attachmentItems.length > 0))
			{
				if (this.draft.hasAttachments())
				{
					if (mode == 18)
					{
						if ((command != AppConstants.CMD_BACK) && (command != AppConstants.CMD_CANCEL)) {
							this.draft.status = 7;
						} else {
							this.draft.status = 4;
						}
					}
					else if ((mode == 12) && (this.original.type == 1))
					{
						// keep only the newly added attachments and renumber their files from 1
						int originalCount = 0;
						// For example, `original` with 3 attachments and `draft` with 5 yields a
						// two-element array, and the files of entries 3 and 4 are renamed to 1 and
						// 2.
						if (this.original.hasAttachments()) {
							originalCount = this.original.attachments.length;
						}
						MailFolder[] resent = new MailFolder[this.draft.attachments.length - originalCount];
						int newIndex = 0;
						for (int i = originalCount; i < this.draft.attachments.length; i++)
						{
							String newName = Integer.toString(newIndex + 1);
							// The directory is the attachment's own `path` plus "Acc", the draft's
							// account, "/Mail", the mail id and a final slash, matching where
							// `onAction` copies new files.
							String dirPath = this.draft.attachments[i].path + "Acc" + this.draft.account + "/" + "Mail" + this.draft.mailId + "/";
							moveAttachment(this.draft.attachments[i].address, newName, this.draft.attachments[i].host, dirPath);
							this.draft.attachments[i].address = newName;
							resent[(i - originalCount)] = this.draft.attachments[i];
							newIndex++;
						}
						this.draft.attachments = resent;
						this.draft.status = 4;
					}
					else
					{
						this.draft.status = 4;
					}
				}
			}
			else if (mode == 18)
			{
				// Mode 18 without attachment items: unless `getStatus()` is 6 or 2, the
				// attachments are dropped and the status becomes 6 on send or 5 on back/cancel.
				if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2))
				{
					if ((command != AppConstants.CMD_BACK) && (command != AppConstants.CMD_CANCEL))
					{
						this.draft.status = this.original.status;
						this.draft.status = 6;
					}
					else
					{
						this.draft.status = 5;
					}
					this.draft.attachments = null;
					this.draft.setHasAttachments(false);
				}
				else
				{
					if ((command != AppConstants.CMD_BACK) && (command != AppConstants.CMD_CANCEL)) {
						this.draft.status = this.original.status;
					} else {
						this.draft.status = 4;
					}
					this.draft.setHasAttachments(true);
				}
			}
			else if ((this.draft.getStatus() != 6) && (this.draft.getStatus() != 2))
			{
				// For other modes without attachment items, statuses other than 6 and 2 drop every
				// attachment and take status 5.
				this.draft.status = 5;
				this.draft.attachments = null;
				this.draft.setHasAttachments(false);
			}
			else
			{
				this.draft.status = 4;
				this.draft.setHasAttachments(true);
			}
			// Messages that are not being reopened get the current storage root, refreshed by
			// `checkStorageRoot` first.
			if ((mode != 16) && (mode != 10) && (mode != 15) && (mode != 18))
			{
				MailUtils.checkStorageRoot();
				this.draft.basePath = AppConstants.storageRoot;
			}
			// Cancel does not save here. It opens a confirmation prompt (code 10) whose target is
			// the main screen when `original.folder` is 0 or the mode is 10. Otherwise the target
			// is a freshly built `HomeScreen` or `MailListScreen` of the same folder type, or else
			// the previous screen itself.
			if (command == AppConstants.CMD_CANCEL)
			{
				Displayable targetScreen = null;
				if ((this.original.folder == 0) || (mode == 10))
				{
					targetScreen = MIDApp.instance.createMainScreen();
				}
				else if ((MIDApp.instance.previousScreen instanceof HomeScreen))
				{
					targetScreen = new HomeScreen();
				}
				else if ((MIDApp.instance.previousScreen instanceof MailListScreen))
				{
					int type = ((MailListScreen)MIDApp.instance.previousScreen).folderType;
					targetScreen = new MailListScreen(type, false);
				}
				else
				{
					targetScreen = MIDApp.instance.previousScreen;
				}
				BrowserCanvas prompt = new BrowserCanvas(10, AppConstants.MSG_CONFIRM_EXIT, this, targetScreen);
				MIDApp.instance.showScreen(prompt);
			}
			else if (this.draft != null)
			{
				if (command == AppConstants.CMD_SEND)
				{
					// The size limit counts the body bytes in the platform default encoding plus
					// each attachment's `port` value. For example, 48,576 plus 1,000,000 is
					// exactly 1,048,576 and passes; one more byte shows the alert.
					total += this.draft.body.getBytes().length;
					if (this.draft.hasAttachments())
					{
						MailFolder[] atts = this.draft.attachments;
						for (int i = 0; i < atts.length; i++) {
							total += atts[i].port;
						}
					}
					if (total > 1048576)
					{
						BrowserCanvas sizeAlert = new BrowserCanvas(AppConstants.MSG_TOO_LARGE, this, this);
						MIDApp.instance.showScreen(sizeAlert);
					}
					else
					{
						sendOrSave(command);
					}
				}
				else
				{
					sendOrSave(command);
				}
			}
		}
		else if (command == AppConstants.CMD_ADD_ATTACH)
		{
			// When `checkAvailableSpace` reports no room, an error dialog is shown; otherwise
			// `pendingFiles` is emptied and the picker fills it for `onAction`.
			if (!FileTool.checkAvailableSpace())
			{
				LinkScreen errorDialog = new LinkScreen(AppConstants.MSG_TITLE_ERROR, this, AppConstants.MSG_BACK_NOTICE, null, null);
				MIDApp.instance.showScreen(errorDialog);
			}
			else
			{
				this.pendingFiles.removeAllElements();
				PickerDialog picker = new PickerDialog(PickerDialog.MODE_LIST, this.pendingFiles, this, this, 3, AppConstants.PICKER_TITLE, "");
				MIDApp.instance.showScreen(picker);
			}
		}
	}

	/**
	 * Opens the address picker for the To, Cc or Bcc item, or the delete confirmation for an
	 * attachment item, and records toolbar selections.
	 */
	public final void commandAction(Command command, Item item)
	{
		if (command == AppConstants.CMD_SELECT)
		{
			
			if (item == this.toItem)
			{
				// The picker is seeded with the field's current addresses, or with an empty vector
				// when there are none.
				Vector noSelection = new Vector();
				ListScreen addressPicker;
				if ((this.toAddresses != null) && (this.toAddresses.length != 0))
				{
					for (int i = 0; i < this.toAddresses.length; i++) {
						this.selectedItems.addElement(this.toAddresses[i]);
					}
					addressPicker = new ListScreen(3, this, this.selectedItems, this.toItem);
					// `selectedItems` is emptied right after the picker is built, so addresses
					// never carry over from one field's picker to the next.
					this.selectedItems.removeAllElements();
				}
				else
				{
					addressPicker = new ListScreen(3, this, noSelection, this.toItem);
				}
				MIDApp.instance.showScreen(addressPicker);
			}
			else if (item == this.ccItem)
			{
				Vector noSelection = new Vector();
				ListScreen addressPicker;
				if ((this.ccAddresses != null) && (this.ccAddresses.length != 0))
				{
					for (int i = 0; i < this.ccAddresses.length; i++) {
						this.selectedItems.addElement(this.ccAddresses[i]);
					}
					addressPicker = new ListScreen(3, this, this.selectedItems, this.ccItem);
					this.selectedItems.removeAllElements();
				}
				else
				{
					addressPicker = new ListScreen(3, this, noSelection, this.ccItem);
				}
				MIDApp.instance.showScreen(addressPicker);
			}
			else if (item == this.bccItem)
			{
				Vector noSelection = new Vector();
				ListScreen addressPicker;
				if ((this.bccAddresses != null) && (this.bccAddresses.length != 0))
				{
					for (int i = 0; i < this.bccAddresses.length; i++) {
						this.selectedItems.addElement(this.bccAddresses[i]);
					}
					addressPicker = new ListScreen(3, this, this.selectedItems, this.bccItem);
					this.selectedItems.removeAllElements();
				}
				else
				{
					addressPicker = new ListScreen(3, this, noSelection, this.bccItem);
				}
				MIDApp.instance.showScreen(addressPicker);
			}
		}
		else if (command == AppConstants.CMD_OPEN_ATTACH)
		{
			// Takes the text before 、, e.g. "3、photo.jpg 12K" gives "3", and passes it to the
			// confirmation screen with code 9.
			String text = ((StringItem)item).getText();
			String fileName = text.substring(0, text.indexOf("、"));
			BrowserCanvas confirm = new BrowserCanvas(9, AppConstants.MSG_CONFIRM_DELETE, this, this, fileName);
			MIDApp.instance.showScreen(confirm);
			
			return;
		}
		// Toolbar selection here only records `viewMode`; the form is redrawn only when
		// `itemStateChanged` calls `showPanel`.
		if (item == this.toolbar)
		{
			if (this.toolbar.selected == 0)
			{
				this.viewMode = 0;
				return;
			}
			if (this.toolbar.selected == 1)
			{
				this.viewMode = 1;
				return;
			}
			if (this.toolbar.selected == 2) {
				this.viewMode = 2;
			}
			
		}
	}

	/**
	 * Redraws panels for toolbar changes and keeps `mode`, kind and attachment flag in step with
	 * the reply check box.
	 */
	public final void itemStateChanged(Item item)
	{
		if (item == this.toolbar)
		{
			if (this.toolbar.selected == 0) {
				this.viewMode = 0;
			} else if (this.toolbar.selected == 1) {
				this.viewMode = 1;
			} else if (this.toolbar.selected == 2) {
				// Panel 2 is refused for mode 14 and statuses 6 and 4, and returns without a
				// redraw, so the previous panel stays on screen.
				if ((mode == 14) || (this.draft.getStatus() == 6) || (this.draft.getStatus() == 4))
				{
					return;
				}
				this.viewMode = 2;
			}
			showPanel(this.viewMode);
		}
		else if (item == this.replyGroup)
		{
			// Checking the box moves mode 12 to 13, sets the attachment flag and sets kind 2.
			// Unchecking moves 13 back to 12 and sets kind 8, clearing the flag only when no
			// attachment items remain.
			if (this.replyGroup.isSelected(0))
			{
				if (this.mode == 12) {
					this.mode = 13;
				}
				this.draft.setHasAttachments(true);
				this.draft.setKind((byte)2);
			}
			else
			{
				if (this.mode == 13) {
					this.mode = 12;
				}
				if ((this.attachmentItems == null) || (this.attachmentItems.length <= 0)) {
					this.draft.setHasAttachments(false);
				}
				this.draft.setKind((byte)8);
			}
		}
	}

	/**
	 * Rebuilds the form for panel 0, 1 or 2 with the toolbar always first. An index outside 0 to 2
	 * leaves only the toolbar.
	 */
	private void showPanel(int index)
	{
		// `CMD_ADD_ATTACH` is removed on every redraw, so it exists only while the editable
		// attachment panel is shown.
		removeCommand(AppConstants.CMD_ADD_ATTACH);
		deleteAll();
		append(this.toolbar);
		if (index == 0)
		{
			append(this.toItem);
			append(this.subjectField);
			append(this.bodyField);
		}
		else if (index == 1)
		{
			// Locked drafts show just the text listing, with no add command.
			if ((mode == 14) || (this.draft.getStatus() == 6) || (this.draft.getStatus() == 4))
			{
				if (this.bodyItem != null)
				{
					append(this.bodyItem);
				}
				return;
			}
			else if ((mode == 13) || (this.draft.getStatus() == 2) || (mode == 12))
			{
				// The reply check box appears only in modes 13 and 12 when `original.type` is 1
				// and the group was created.
				if (((mode == 13) || (mode == 12)) && (this.original.type == 1) && (this.replyGroup != null)) {
					append(this.replyGroup);
				}
				if (this.bodyItem != null) {
					append(this.bodyItem);
				}
				if ((this.attachmentItems != null) && (this.attachmentItems.length > 0))
				{
					// The loop stops at the first null slot, so items after a gap are not shown.
					for (int i = 0; (i < this.attachmentItems.length) && (this.attachmentItems[i] != null); i++)
					{
						// 512 is `Item.LAYOUT_NEWLINE_AFTER`, placing each attachment on its own
						// row.
						this.attachmentItems[i].setLayout(512);
						this.attachmentItems[i].addCommand(AppConstants.CMD_OPEN_ATTACH);
						this.attachmentItems[i].setItemCommandListener(this);
						append(this.attachmentItems[i]);
					}
				}
				addCommand(AppConstants.CMD_ADD_ATTACH);
				setCommandListener(this);
				return;
			}
			if ((this.attachmentItems != null) && (this.attachmentItems.length > 0))
			{
				for (int i = 0; i < this.attachmentItems.length; i++)
				{
					this.attachmentItems[i].setLayout(512);
					this.attachmentItems[i].addCommand(AppConstants.CMD_OPEN_ATTACH);
					this.attachmentItems[i].setItemCommandListener(this);
					append(this.attachmentItems[i]);
				}
			}
			addCommand(AppConstants.CMD_ADD_ATTACH);
			setCommandListener(this);
		}
		else if (index == 2)
		{
			append(this.ccItem);
			append(this.bccItem);
		}
	}

	/**
	 * Records only the panel index; `items` is ignored and the form is not redrawn until
	 * `showPanel` runs again.
	 */
	public final void setMode(MailEntry[] items, int selected)
	{
		this.viewMode = selected;
	}

	/**
	 * Copies every file in `srcDir` whose trimmed name does not end in ".bdy" into the draft's
	 * mail directory under the same name. `srcDir` is concatenated directly with each name, so it
	 * must end with a separator.
	 */
	public final void saveDraftFiles(String srcDir)
	{
		FileTool ft = new FileTool();
		String[] fileNames;
		if ((fileNames = ft.listFiles(srcDir)) != null) {
			if (fileNames.length > 0) {
				for (int i = 0; i < fileNames.length; i++)
				{
					if (!fileNames[i].trim().endsWith(".bdy"))
					{
						String dstFile = this.draft.basePath + "Acc" + this.draft.account + "/" + "Mail" + this.draft.mailId + "/" + fileNames[i];
						ft.open(srcDir + fileNames[i], 1);
						ft.copyFile(dstFile);
						ft.close2();
					}
				}
			}
		}
	}

	/**
	 * Turns each file picked into `pendingFiles` into a mode-4 attachment. It copies the file into
	 * the mail directory, appends a numbered item to the form and the entry to
	 * `draft.attachments`, then shows the form again.
	 */
	public final void onAction()
	{
		if (this.pendingFiles.size() > 0) {
			
			for (int i = 0; i < this.pendingFiles.size(); i++)
			{
				MailFolder attachment = new MailFolder();
				// Each picked element is read as an `Account`: `email` gives the path, which gets
				// a leading slash, and `timestamp` gives the size, cast to `int`.
				Account srcFile = (Account)this.pendingFiles.elementAt(i);
				String fullPath = "/" + srcFile.email;
				String fileName = FileTool.getFileName(fullPath);
				String fileType = MailUtils.getFileExtension(fileName);
				attachment.user = fileName;
				MailUtils.checkStorageRoot();
				attachment.path = AppConstants.storageRoot;
				// Mode 4 is what `buildForm` turns into numbered items and what `onResult` accepts
				// for removal.
				attachment.setMode((byte)4);
				
				attachment.name = this.draft.uid;
				attachment.port = ((int)srcFile.timestamp);
				// The stored file number is one past the current count, e.g. two existing
				// attachments give "3", and an empty list gives "1".
				if ((this.draft.attachments != null) && (this.draft.attachments.length > 0))
				{
					attachment.address = String.valueOf(this.draft.attachments.length + 1);  
				}
				else
				{
					attachment.address = "1";
				}
				// Files without an extension use "original" as their extension part.
				if (!fileType.equals(""))
				{
					attachment.host = fileType;
					attachment.password = "original";
				}
				else
				{
					attachment.host = "original";
					attachment.password = "original";
				}
				// For example, root + "Acc" + account + "/Mail" + "42/" + "3.jpg" for the third
				// attachment with extension "jpg" in mail 42.
				String destPath = attachment.path + "Acc" + this.draft.account + "/" + "Mail" + this.draft.mailId + "/" + attachment.address + "." + attachment.host;
				FileTool storage = new FileTool();
				storage.open(fullPath, 1);
				storage.copyFile(destPath);
				storage.close2();
				// The item array grows by one and the new item is appended straight to the form,
				// whatever panel is showing; numbering continues from the current item count.
				if ((this.attachmentItems != null) && (this.attachmentItems.length > 0))
				{
					StringItem[] buffer = new StringItem[this.attachmentItems.length + 1];
					System.arraycopy(this.attachmentItems, 0, buffer, 0, this.attachmentItems.length);
					buffer[this.attachmentItems.length] = new StringItem(" ", this.attachmentItems.length + 1 + "、" + attachment.user + (attachment.port <= 0 ? " " : MailUtils.formatSizeWithUnit(attachment.port)), Item.PLAIN);
					buffer[this.attachmentItems.length].setLayout(512);
					buffer[this.attachmentItems.length].setDefaultCommand(AppConstants.CMD_OPEN_ATTACH);
					buffer[this.attachmentItems.length].setItemCommandListener(this);
					append(buffer[this.attachmentItems.length]);
					this.attachmentItems = null;
					this.attachmentItems = buffer;
				}
				else
				{
					this.attachmentItems = new StringItem[1];
					this.attachmentItems[0] = new StringItem(" ", "1" + "、" + attachment.user + (attachment.port <= 0 ? " " : MailUtils.formatSizeWithUnit(attachment.port)), Item.PLAIN);
					this.attachmentItems[0].setLayout(512);
					this.attachmentItems[0].setDefaultCommand(AppConstants.CMD_OPEN_ATTACH);
					this.attachmentItems[0].setItemCommandListener(this);
					append(this.attachmentItems[0]);
				}
				MailFolder[] attachList;
				// The attachments array is copied into one a slot larger, with the new entry last,
				// so its recorded index is the new length minus one.
				if ((this.draft.attachments != null) && (this.draft.attachments.length > 0))
				{
					attachList = new MailFolder[this.draft.attachments.length + 1];
					System.arraycopy(this.draft.attachments, 0, attachList, 0, this.draft.attachments.length);
				}
				else
				{
					attachList = new MailFolder[1];
				}
				attachList[(attachList.length - 1)] = attachment;
				if (!this.draft.hasAttachments()) {
					this.draft.setHasAttachments(true);
				}
				this.draft.attachments = attachList;
				this.attachmentIndexes.addElement(String.valueOf(this.draft.attachments.length - 1));
			}
		}
		MIDApp.instance.showScreen(this);
	}

	/**
	 * Handles the result of a prompt: blank saves as cancel, "send" saves and sends, "back"
	 * rebuilds the form, and any other value is a 1-based attachment number to act on.
	 */
	public final void onResult(String result)
	{
		MailAction action = null;
		if ((result == null) || (result.trim().equals("")))
		{
			sendOrSave(AppConstants.CMD_CANCEL);
		}
		else
		{
			if (result.equals("send"))
			{
				sendOrSave(AppConstants.CMD_SEND);
				return;
			}
			if (result.equals("back"))
			{
				buildForm();
				return;
			}
			// The number is shifted past the plain parts, e.g. "2" with `plainPartCount` 1 gives
			// `attachIndex` 1 and entry 2. Non-numeric text makes `parseInt` throw
			// `NumberFormatException`.
			int attachIndex = Integer.parseInt(result) - 1;
			MailFolder folder = this.draft.attachments[(attachIndex + this.plainPartCount)];
			if (attachIndex >= 0)
			{
				this.attachmentIndexes.removeElementAt(attachIndex);
				if (folder != null) {
					// Only mode-4 entries are acted on; any other entry shows the "no attachment"
					// message and leaves the list unchanged.
					if (folder.getMode() != 4)
					{
						LinkScreen errorAlert = new LinkScreen(AppConstants.MSG_NO_ATTACH, this, AppConstants.CMD_BACK, null, null);
						MIDApp.instance.showScreen(errorAlert);
						return;
					}
					action = new MailAction(this.draft);
					action.itemIndex = (attachIndex + this.plainPartCount);
					action.action = MailAction.ACTION_SHOW_SCREEN;
					action.screen = this;
					action.onAction();
					this.attachmentItems = null;
					if ((this.draft.attachments != null) && (this.draft.attachments.length > 0)) {
						this.attachmentItems = new StringItem[this.draft.attachments.length];
					}
					MailFolder[] atts = this.draft.attachments;
					int count = 0;
					// The items are rebuilt from the mode-4 attachments that remain, numbered from
					// 1 and without sizes, then trimmed to the count found, or null when none are
					// left.
					for (int i = 0; (atts != null) && (i < atts.length); i++) {
						if (atts[i].getMode() == 4)
						{
							this.attachmentItems[count] = new StringItem(" ", count + 1 + "、" + atts[i].user, Item.PLAIN);
							
							count++;
						}
					}
					if (count > 0)
					{
						StringItem[] temp = new StringItem[count];
						System.arraycopy(this.attachmentItems, 0, temp, 0, count);
						this.attachmentItems = null;
						this.attachmentItems = temp;
					}
					else
					{
						this.attachmentItems = null;
					}
					showPanel(this.viewMode);
					return;
				}
			}
		}
	}

	/**
	 * Persists `draft` as a header entry plus body and attachment files, then moves to the next
	 * screen or, when saving fails, shows a prompt. Modes 18 and 15 replace an existing entry; all
	 * others add a new one at the front.
	 */
	public final void sendOrSave(Command command)
	{
		boolean saved = false;
		MailEntry savedEntry = null;
		if ((mode == 18) || (mode == 15)) {
			synchronized (LockObjects.LOCK)
			{
				savedEntry = this.draft.toEntry();
				MailEntry oldEntry = null;
				// The stored entry with the same id is replaced in place, and the old one is kept
				// for rollback.
				for (int i = 0; i < MIDApp.items.length; i++) {
					if (MIDApp.items[i].id == savedEntry.id)
					{
						oldEntry = MIDApp.items[i];
						MIDApp.items[i] = savedEntry;
						break;
					}
				}
				MailRecordStore store = new MailRecordStore();
				// On success, a mode-15 send moves one message from the trash count to the draft
				// count.
				if ((saved = store.saveHeaders(MIDApp.currentAccount.login, MIDApp.items)))
				{
					if ((mode == 15) && (command == AppConstants.CMD_SEND))
					{
						MIDApp.trashCount -= 1;
						MIDApp.draftCount += 1;
					}
				}
				else
				{
					// When saving headers fails, the previous entry is put back and `savedEntry`
					// is cleared, so no files are written.
					for (int i = 0; i < MIDApp.items.length; i++) if (MIDApp.items[i] == savedEntry) MIDApp.items[i] = oldEntry;
					savedEntry = null;
				}
			}
			if (saved)
			{
				// The body goes to "mail.bdy" in the entry's mail directory. When the draft has
				// attachments, their list goes to "E0.bdy" under `savedEntry.path` plus "Acc",
				// `savedEntry.name`, "/Mail" and the id.
				String bodyFile = savedEntry.path + "Acc" + MIDApp.currentAccount.login + "/" + "Mail" + savedEntry.id + "/" + "mail" + ".bdy";
				FileTool ft = new FileTool();
				if (ft.open(bodyFile, 3))
				{
					ft.write(RecordCodec.writeSettings(this.draft));
					ft.close2();
					if (this.draft.hasAttachments())
					{
						if (ft.open(savedEntry.path + "Acc" + savedEntry.name + "/" + "Mail" + savedEntry.id + "/" + "E" + 0 + ".bdy", 3)) {
							ft.write(RecordCodec.writeEntries(this.draft.attachments));
						}
						ft.close2();
					}
				}
				else
				{
					ft.close2();
				}
			}
		}
		else
		{
			synchronized (LockObjects.LOCK)
			{
				// Two limits are checked before adding: the account's `connectTimeout` against
				// `LIMIT_ACCOUNTS`, and the global `mailCount` against `LIMIT_MAILS`. Each shows
				// its message only when the `LinkScreen` flag is not already set, then returns
				// without saving.
				if (MIDApp.currentAccount.connectTimeout >= AppConstants.LIMIT_ACCOUNTS)
				{
					if (!LinkScreen.getUnFlag())
					{
						MIDApp.instance.setScreen(MIDApp.instance.previousScreen);
						LinkScreen.setUnFlag(true);
						if ((MIDApp.currentAccount.password == null) || (MIDApp.currentAccount.password.trim().equals("")))
						{
							LinkScreen.showMessage(MIDApp.currentAccount.address + AppConstants.MSG_FULL_SUFFIX);
						}
						else
						{
							LinkScreen.showMessage(MIDApp.currentAccount.password + AppConstants.MSG_FULL_SUFFIX);
						}
					}
					return;
				}
				if (MIDApp.settings.mailCount >= AppConstants.LIMIT_MAILS)
				{
					if (!LinkScreen.getUnFlag())
					{
						MIDApp.instance.setScreen(MIDApp.instance.previousScreen);
						LinkScreen.setUnFlag(true);
						LinkScreen.showMessage(AppConstants.MSG_STORAGE_FULL);
					}
					return;
				}
				
				// The draft's uid is put first, e.g. stored ["u7","u6"] becomes [uid,"u7","u6"]; a
				// null or empty list yields just [uid].
				String[] existingUids = null;
				String[] uidList = null;
				MailRecordStore store = new MailRecordStore();
				if ((existingUids = store.getHeadersUidls(MIDApp.currentAccount.login)) != null) {
					if (existingUids.length > 0)
					{
						uidList = new String[existingUids.length + 1];
						System.arraycopy(existingUids, 0, uidList, 1, existingUids.length);
					}
					else
					{
						uidList = new String[1];
					}
				} else {
					uidList = new String[1];
				}
				uidList[0] = this.draft.uid;
				if ((saved = store.saveHeadersUidls(MIDApp.currentAccount.login, uidList)))
				{
					
					// The new entry is placed at index 0 with id one above the old first entry,
					// e.g. 41 becomes 42. This keeps the newest message first, as the constructor
					// also assumes.
					MailEntry newEntry = this.draft.toEntry();
					MailEntry[] entries;
					if ((MIDApp.items != null) && (MIDApp.items.length > 0))
					{
						entries = new MailEntry[MIDApp.items.length + 1];
						System.arraycopy(MIDApp.items, 0, entries, 1, MIDApp.items.length);
						newEntry.id = (MIDApp.items[0].id + 1);
					}
					else
					{
						entries = new MailEntry[1];
						newEntry.id = 1;
					}
					entries[0] = newEntry;
					if ((saved = store.saveHeaders(MIDApp.currentAccount.login, entries)))
					{
						// Each successful add raises `mailCount` and the account's
						// `connectTimeout` by one, plus the trash count for back/cancel or the
						// draft count for send.
						MIDApp.settings.mailCount += 1;
						MIDApp.currentAccount.connectTimeout += 1;
						
						if ((command == AppConstants.CMD_BACK) || (command == AppConstants.CMD_CANCEL)) {
							MIDApp.trashCount += 1;
						} else {
							MIDApp.draftCount += 1;
						}
						// `clearItems` runs before the new array replaces the old one in
						// `MIDApp.items`.
						MIDApp.clearItems();
						MIDApp.items = entries;
						savedEntry = newEntry;
					}
				}
			}
			// Files are written after the lock is released, and only when both header saves
			// succeeded.
			if (saved)
			{
				String bodyFile = savedEntry.path + "Acc" + MIDApp.currentAccount.login + "/" + "Mail" + savedEntry.id + "/" + "mail" + ".bdy";
				FileTool ft = new FileTool();
				if (ft.open(bodyFile, 3))
				{
					ft.write(RecordCodec.writeSettings(this.draft));
					ft.close2();
					if (this.draft.hasAttachments())
					{
						if (ft.open(savedEntry.path + "Acc" + MIDApp.currentAccount.login + "/" + "Mail" + savedEntry.id + "/" + "E" + 0 + ".bdy", 3)) {
							ft.write(RecordCodec.writeEntries(this.draft.attachments));
						}
						ft.close2();
					}
				}
				else
				{
					ft.close2();
				}
			}
		}
		ScrollList screen = null;
		if (saved)
		{
			if ((command != AppConstants.CMD_BACK) && (command != AppConstants.CMD_CANCEL))
			{
				
				// A send starts `MailSender` for the current account when no sync is running.
				// Otherwise it only shows the sent notice, leading back to a fresh copy of the
				// previous list or home screen.
				if (!SyncCanvas.running)
				{
					MailSender sender = new MailSender(MIDApp.currentAccount, true);
					sender.onAction();
				}
				else
				{
					Displayable previousScreen = MIDApp.instance.previousScreen;
					if ((previousScreen instanceof HomeScreen))
					{
						previousScreen = new HomeScreen();
					}
					else if ((previousScreen instanceof MailListScreen))
					{
						int type = ((MailListScreen)previousScreen).folderType;
						previousScreen = new MailListScreen(type, false);
					}
					LinkScreen tip = new LinkScreen(AppConstants.MSG_SENT, previousScreen, AppConstants.CMD_BACK, null, null);
					MIDApp.instance.showScreen(tip);
				}
			}
			else if ((MIDApp.instance.previousScreen instanceof HomeScreen))
			{
				MIDApp.instance.showScreen(new HomeScreen());
			}
			else if ((MIDApp.instance.previousScreen instanceof MailListScreen))
			{
				int type = ((MailListScreen)MIDApp.instance.previousScreen).folderType;
				screen = new MailListScreen(type, false);
				MIDApp.instance.showScreen(screen);
			}
			else
			{
				MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
			}
		}
		else
		{
			// On failure, a prompt leads to the main screen when `original.folder` is 0, or else
			// to the list for `draft.folder`; its message depends on whether the command was
			// back/cancel or send.
			if (this.original.folder == 0) {
				screen = MIDApp.instance.createMainScreen();
			} else {
				screen = new MailListScreen(this.draft.folder, false);
			}
			if ((command == AppConstants.CMD_BACK) || (command == AppConstants.CMD_CANCEL)) {
				this.pendingDialog = new LinkScreen(AppConstants.MSG_DISCARD_PROMPT, screen, AppConstants.CMD_BACK, null, null, true);
			} else {
				this.pendingDialog = new LinkScreen(AppConstants.MSG_SAVE_PROMPT, screen, AppConstants.CMD_BACK, null, null, true);
			}
			MIDApp.instance.showScreen(this.pendingDialog);
		}
	}

	/**
	 * Renames a stored attachment file in place within `dstPath`, e.g. old "5", new "1" and
	 * extension "jpg" rename "5.jpg" to "1.jpg".
	 */
	public final void moveAttachment(String oldIdx, String newIdx, String ext, String dstPath)
	{
		String oldPath = new StringBuffer().append(oldIdx).append(".").append(ext).toString();
		String newPath = new StringBuffer().append(newIdx).append(".").append(ext).toString();
		FileTool storage = new FileTool();
		storage.open(new StringBuffer().append(dstPath).append(oldPath).toString(), 3);
		storage.rename(newPath);
		storage.close2();
	}
}
