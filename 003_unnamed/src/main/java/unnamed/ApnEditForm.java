/*
 * Builds and saves a settings form for one MailAccount, reusing one Form instance whose items and
 * commands depend on a mode byte. The constructors call init and showMode to lay out mode 0
 * (read-only view), 1 (blank new account), 2, 3 and 6 (editable, titled editTitle) or 4
 * (connection on/off switch). commandAction sends Save to submitForm, which writes field values
 * into the static currentAccount, then either adds it through addAccount or updates it through
 * onResult. Records go to MailRecordStore under "sys" and "acc"+login. applySettings then reloads
 * the MIDApp globals from the store and returns the main menu to show.
 */
package unnamed;

import com.synolor.main.MIDApp;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own CommandListener, and confirmation screens receive it as their Callback together
 * with an action tag; the tags "add" and "save" are the ones onResult handles.
 */
public final class ApnEditForm extends Form implements CommandListener, Callback {
    /**
     * Layout selector; only 0, 1, 2, 3, 4 and 6 append items, and Back from any other value
     * switches the form to the mode 0 view.
     */
    public byte mode = 0;
    /**
     * Choices shown by bearerChoice; init selects the one equal, ignoring case, to
     * currentAccount.account.
     */
    public String[] apnNames = new String[]{"cmmail", "cmnet", "cmwap"};
    /**
     * Pairs by stored field: nameField and nameFieldLocked hold account.password, apnField and
     * apnFieldLocked hold account.email, userField and authField hold account.address, and
     * passwordField holds account.username.
     */
    public TextField nameField = new TextField(AppConstants.nameLabel, "", AppConstants.nameMaxLength, TextField.ANY);
    /**
     * Constraint 0 is TextField.ANY, so this is the editable twin of apnFieldLocked.
     */
    public TextField apnField = new TextField(AppConstants.apnLabel, "", 100, 0);
    public TextField apnFieldLocked = new TextField(AppConstants.apnLabel, "", 100, TextField.UNEDITABLE);
    public TextField nameFieldLocked = new TextField(AppConstants.nameLabel, "", AppConstants.nameMaxLength, TextField.UNEDITABLE);
    public StringItem typeItem = new StringItem(AppConstants.typeLabel, "", StringItem.PLAIN);
    public StringItem gatewayItem = new StringItem(AppConstants.gatewayLabel, "", StringItem.PLAIN);
    public TextField gatewayField = new TextField(AppConstants.gatewayLabel, "", 100, TextField.UNEDITABLE);
    public StringItem bearerItem = new StringItem(AppConstants.bearerLabel, "", StringItem.PLAIN);
    public TextField userField = new TextField(AppConstants.userLabel, "", 100, TextField.UNEDITABLE);
    public TextField authField = new TextField(AppConstants.userLabel, "", 100, TextField.UNEDITABLE);
    /**
     * The constructors switch this to UNEDITABLE showing "****" when the account's password must
     * stay hidden.
     */
    public TextField passwordField = new TextField(AppConstants.passwordLabel, "", 50, TextField.PASSWORD);
    public TextField mmsField = new TextField(AppConstants.mmsLabel, "", 21, TextField.ANY);
    /**
     * Constraint 2 is TextField.NUMERIC; submitForm parses it with Integer.parseInt only when it
     * is not blank.
     */
    public TextField mmsPortField = new TextField(AppConstants.mmsPortLabel, "", 9, 2);
    public TextField mmsProxyField = new TextField(AppConstants.mmsProxyLabel, "", 21, TextField.ANY);
    public TextField proxyPortField = new TextField(AppConstants.proxyPortLabel, "", 9, 2);
    /**
     * Index 0 ("on") corresponds to bit 0 of currentAccount.getMode() being set; its items are
     * appended only in init.
     */
    public ChoiceGroup enableChoice = new ChoiceGroup(AppConstants.enableLabel, ChoiceGroup.POPUP);
    public ChoiceGroup connectionChoice = new ChoiceGroup(AppConstants.connectionLabel, ChoiceGroup.EXCLUSIVE);
    /**
     * Type 4 is Choice.POPUP, built directly from apnNames.
     */
    public ChoiceGroup bearerChoice = new ChoiceGroup(AppConstants.bearerLabel, 4, this.apnNames, null);
            
    public String str = "";
    /**
     * Static commands shared by all instances; clearForm removes all of them before a layout is
     * rebuilt.
     */
    public static Command extraCommand1 = null;
    public static Command extraCommand2 = null;
    public static Command extraCommand3 = null;
    public static Command extraCommand4 = null;
    public static Command extraCommand5 = null;
    /**
     * Shared by every instance: each init call overwrites it, and submitForm, onResult and
     * applySettings all read and mutate this object.
     */
    public static MailAccount currentAccount = null;
    /**
     * 0 means no difference, 1 a name, apn, account or mode 6 gateway difference, 2 any other
     * field; onResult polls again when it is above 1.
     */
    public int changeLevel = 0;
    /**
     * Values from before submitForm copies the fields in; onResult puts them back if the "save"
     * write fails.
     */
    public String savedPassword;
    public String savedName;
    public String savedApn;
    public LinkScreen pendingAlert;
    /**
     * True when the account is isOption7 and the mode is 2 or 3; then compareAccount, submitForm
     * and showMode never read or overwrite username from passwordField.
     */
    public boolean passwordMasked = false;
    /**
     * When it equals AppConstants.busyLabel, Back returns to MIDApp's previousScreen instead of
     * following the mode rules.
     */
    private String originTag = "";
    /**
     * Used only by Back in mode 1, which wraps it in a ScreenHolder.
     */
    public Displayable returnScreen;

    /**
     * Entry for a new account: mode 1 and an empty MailAccount, so Save goes through addAccount.
     */
    public ApnEditForm(Displayable displayable) {
        super(AppConstants.editTitle);
        this.returnScreen = displayable;
        this.mode = (byte)1;
        currentAccount = new MailAccount();
        this.init(this.mode, currentAccount);
    }

    /**
     * Title becomes editTitle for modes 2, 3 and 6; init needs a non-null account, because it
     * dereferences its fields straight away.
     */
    public ApnEditForm(byte b, MailAccount mailaccount) {
        super(AppConstants.accountTitle);
        if(b == 2 || b == 6 || b == 3) {
            this.setTitle(AppConstants.editTitle);
        }

        if(mailaccount != null && mailaccount.isOption7() && (b == 2 || b == 3)) {
            this.passwordMasked = true;
            // 131072 is TextField.UNEDITABLE, so the "****" placeholder cannot be changed and
            // submitForm skips it.
            this.passwordField.setConstraints(131072);
            this.passwordField.setString("****");
        } else if(mailaccount != null) {
            // The password field is filled from username, matching how submitForm and
            // compareAccount pair them.
            this.passwordField.setString(mailaccount.username);
        }

        this.init(b, mailaccount);
    }

 
    /**
     * Copies every account value into the items, then appends the subset for this mode plus Back;
     * it stores b in mode and the account in the static currentAccount, so a later showMode or
     * submitForm works on this account.
     */
    public final void init(byte b, MailAccount theaccount) {
        this.mode = b;
        currentAccount = theaccount;
        this.nameField.setString(currentAccount.password.trim());
        this.apnField.setString(currentAccount.email.trim());
        this.apnFieldLocked.setString(currentAccount.email.trim());
        this.userField.setString(currentAccount.address);
        this.authField.setString(currentAccount.address);
        // The gateway comes from the language value through WapPushHandler.stripLastElevenDigits;
        // in mode 1 submitForm stores the gateway followed by eleven '0' characters.
        String as = WapPushHandler.stripLastElevenDigits(currentAccount.language);
        // A blank result falls back to defaultGatewayPrefix joined to defaultGatewaySuffix.
        if(as.trim().equals("") || as.trim().length() <= 0) {
            as = new StringBuffer().append(AppConstants.defaultGatewayPrefix).append(AppConstants.defaultGatewaySuffix).toString();
        }
 
        
        this.gatewayItem.setText(as);
        this.gatewayField.setString(as);
        // Precedence: a missing option0 wins, then a missing option1, and typeTextAll only when
        // both are set.
        if (!currentAccount.isOption0()) {
            this.str = AppConstants.typeTextNoOption0;
        } else if (!currentAccount.isOption1()) {
            this.str = AppConstants.typeTextNoOption1;
        } else {
            this.str = AppConstants.typeTextAll;
        }

        this.typeItem.setText(this.str);
     
        this.enableChoice.append(AppConstants.enableOnText, null);
        this.enableChoice.append(AppConstants.enableOffText, null);
        // Bit 0 clear selects "off" (index 1) and bit 0 set selects "on" (index 0); a mode of 5
        // (binary 101) selects index 0.
        if((currentAccount.getMode() & 1) == 0) {
            this.enableChoice.setSelectedIndex(1, true);
        } else if((currentAccount.getMode() & 1) == 1) {
            this.enableChoice.setSelectedIndex(0, true);
        }

        this.nameFieldLocked.setString(currentAccount.password);
        this.mmsField.setString(currentAccount.host);
        // A stored port of 0 is shown blank, and a blank field leaves the stored port untouched on
        // Save, so 0 survives a round trip.
        String as1 = currentAccount.port == 0?"":Integer.toString(currentAccount.port);
        this.mmsPortField.setString(as1);
        this.mmsProxyField.setString(currentAccount.proxyHost);
        String as2 = currentAccount.proxyPort == 0?"":Integer.toString(currentAccount.proxyPort);
        this.proxyPortField.setString(as2);
        String s = currentAccount.account;
        this.bearerItem.setText(s);

        // If no name matches, bearerChoice keeps its default selection, which submitForm then
        // saves as the account.
        for(int i = 0; i < this.apnNames.length; ++i) {
            if(this.apnNames[i].equalsIgnoreCase(s)) {
                this.bearerChoice.setSelectedIndex(i, true);
                break;
            }
        }

        // Back is added in every mode, and clearForm never removes it.
        this.addCommand(AppConstants.backCommand);
        if(this.mode == 0) {
            this.append(this.nameFieldLocked);
            if(this.apnFieldLocked.getString().trim().equals("")) {
                this.apnFieldLocked.setString(AppConstants.defaultApnText);
            }

            this.append(this.apnFieldLocked);
            this.append(this.authField);
            // Accounts with option7 set hide the type, gateway and bearer details.
            if(currentAccount != null && !currentAccount.isOption7()) {
                this.append(this.typeItem);
                this.append(this.gatewayItem);
                this.append(this.bearerItem);
            }
        } else if(this.mode != 1 && this.mode != 2 && this.mode != 6 && this.mode != 3) {
            if(this.mode == 4) {
                this.setTitle(AppConstants.connectionTitle);
                StringItem stringitem = new StringItem(AppConstants.noteLabel, AppConstants.connectionNote);
                // Emptied first so a rebuilt connection choice never holds duplicate entries.
                this.connectionChoice.deleteAll();
                this.connectionChoice.append(AppConstants.connectionOnText, null);
                this.connectionChoice.append(AppConstants.connectionOffText, null);
                if(currentAccount.isOption1()) {
                    this.connectionChoice.setSelectedIndex(0, true);
                } else {
                    this.connectionChoice.setSelectedIndex(1, true);
                }

                this.append(this.connectionChoice);
                this.append(stringitem);
                this.addCommand(AppConstants.applyCommand);
            }
        } else {
            this.append(this.nameField);
            // The user field becomes editable (constraint 0, ANY) only for modes 1 and 6; in 2 and
            // 3 it stays UNEDITABLE.
            if(this.mode == 1 || this.mode == 6) {
                this.userField.setConstraints(0);
            }

            this.append(this.userField);
            // Here b equals mode, so the password field shows for new accounts, mode 6, or any
            // account without option7.
            if(b == 1 || this.mode == 6 || currentAccount != null && !currentAccount.isOption7()) {
                this.append(this.passwordField);
            }

            this.append(this.apnField);
            // Only modes 1 and 6 may edit the gateway; 2 and 3 show it read-only unless option7
            // hides it.
            if(this.mode == 1 || this.mode == 6) {
                this.append(this.gatewayField);
            } else if(currentAccount != null && !currentAccount.isOption7()) {
                this.append(this.gatewayItem);
            }

            if(this.mode == 1 || this.mode == 6) {
                this.append(this.mmsField);
                this.append(this.mmsPortField);
                this.append(this.mmsProxyField);
                this.append(this.proxyPortField);
            }

            if(this.mode == 2 || this.mode == 3) {
                if(currentAccount != null && !currentAccount.isOption7()) {
                    this.append(this.bearerItem);
                }
            } else if(this.mode == 1 || this.mode == 6) {
                this.append(this.bearerChoice);
            }

            if(this.mode == 1 || this.mode == 6) {
                this.append(this.enableChoice);
            }

            this.addCommand(AppConstants.saveCommand);
        }

        this.setCommandListener(this);
    }

    /**
     * Same as the two-argument constructor but records originTag and keeps accountTitle for every
     * mode; its else branch reads mailaccount.username, so the account must be non-null.
     */
    public ApnEditForm(byte b, MailAccount mailaccount, String s) {
        super(AppConstants.accountTitle);
        this.originTag = s;
        if(mailaccount != null && mailaccount.isOption7() && (b == 2 || b == 3)) {
            this.passwordMasked = true;
            this.passwordField.setConstraints(131072);
            this.passwordField.setString("****");
        } else {
            this.passwordField.setString(mailaccount.username);
        }

        this.init(b, mailaccount);
    }

    /**
     * Empties the form and removes every command except Back, so showMode can append a fresh
     * layout without leftovers.
     */
    private void clearForm() {
        this.deleteAll();
        this.removeCommand(AppConstants.editCommand);
        this.removeCommand(extraCommand1);
        this.removeCommand(extraCommand2);
        this.removeCommand(extraCommand3);
        this.removeCommand(extraCommand4);
        this.removeCommand(extraCommand5);
        this.removeCommand(AppConstants.saveCommand);
        this.removeCommand(AppConstants.applyCommand);
        this.removeCommand(AppConstants.optionsCommand);
    }

    /**
     * Rebuilds the form for layout i after clearForm; callers in this class pass this.mode. The
     * edit layout reloads values from currentAccount, discarding edits that were not saved.
     */
    public final void showMode(int i) {
        this.clearForm();
        if(i == 0) {
            this.setTitle(AppConstants.accountTitle);
            this.append(this.nameFieldLocked);
            if(this.apnFieldLocked.getString().trim().equals("")) {
                this.apnFieldLocked.setString(AppConstants.defaultApnText);
            }

            this.append(this.apnFieldLocked);
            this.append(this.authField);
            // Recomputed here because the account's flags can change after a save or a connection
            // switch.
            if(!currentAccount.isOption0()) {
                this.str = AppConstants.typeTextNoOption0;
            } else if(!currentAccount.isOption1()) {
                this.str = AppConstants.typeTextNoOption1;
            } else {
                this.str = AppConstants.typeTextAll;
            }

            this.typeItem.setText(this.str);
            if(currentAccount != null && !currentAccount.isOption7()) {
                this.append(this.bearerItem);
                this.append(this.typeItem);
                this.append(this.gatewayItem);
            }
        } else {
            String s1;
            // Mode 3 is tested on the field rather than on i; with callers passing this.mode both
            // agree.
            if(i == 1 || i == 2 || i == 6 || this.mode == 3) {
                this.setTitle(AppConstants.editTitle);
                this.nameField.setString(currentAccount.password.trim());
                this.nameFieldLocked.setString(currentAccount.password.trim());
                this.apnField.setString(currentAccount.email.trim());
                this.userField.setString(currentAccount.address);
                // A masked field keeps its "****" placeholder instead of the stored username.
                if(!this.passwordMasked) {
                    this.passwordField.setString(currentAccount.username);
                }

                this.mmsField.setString(currentAccount.host);
                s1 = currentAccount.port == 0?"":Integer.toString(currentAccount.port);
                this.mmsPortField.setString(s1);
                this.mmsProxyField.setString(currentAccount.proxyHost);
                s1 = currentAccount.proxyPort == 0?"":Integer.toString(currentAccount.proxyPort);
                this.proxyPortField.setString(s1);
                if((currentAccount.getMode() & 1) == 0) {
                    this.enableChoice.setSelectedIndex(1, true);
                } else if((currentAccount.getMode() & 1) == 1) {
                    this.enableChoice.setSelectedIndex(0, true);
                }

                this.append(this.nameField);
                this.append(this.apnField);
                this.append(this.userField);
                if(i == 1 || i == 6 || currentAccount != null && !currentAccount.isOption7()) {
                    this.append(this.passwordField);
                }

                if(i == 1 || i == 6) {
                    this.append(this.mmsField);
                    this.append(this.mmsPortField);
                    this.append(this.mmsProxyField);
                    this.append(this.proxyPortField);
                }

                if(i == 2 || i == 3) {
                    if(currentAccount != null && !currentAccount.isOption7()) {
                        this.append(this.bearerItem);
                    }
                } else if(i == 1 || i == 6) {
                    this.append(this.bearerChoice);
                }

                if(i == 1 || i == 6) {
                    this.append(this.enableChoice);
                }

                this.addCommand(AppConstants.saveCommand);
            } else if(this.mode == 4) {
                this.setTitle(AppConstants.connectionTitle);
                StringItem stringitem = new StringItem(AppConstants.noteLabel, AppConstants.connectionNote);
                // Cleared and refilled so repeated calls to showMode leave exactly two entries.
                this.connectionChoice.deleteAll();
                this.connectionChoice.append(AppConstants.connectionOnText, null);
                this.connectionChoice.append(AppConstants.connectionOffText, null);
                if(currentAccount.isOption1()) {
                    this.connectionChoice.setSelectedIndex(0, true);
                } else {
                    this.connectionChoice.setSelectedIndex(1, true);
                }

                this.append(this.connectionChoice);
                this.append(stringitem);
                this.addCommand(AppConstants.applyCommand);
            }
        }

    }

    /**
     * Copies form values into currentAccount and chooses among adding (mode 1), saving changes,
     * polling or just reloading. Host, ports, the enable bit and the bearer are written before the
     * branch, so they change on every path, even when nothing differs.
     */
    public final void submitForm() {
        if(this.mode != 1) {
            // Mode 1 skips the comparison, so changeLevel keeps its earlier value, which starts at
            // 0.
            this.changeLevel = this.compareAccount(currentAccount);
        }

        // Captured before any field is copied, so onResult can restore them after a failed write.
        this.savedPassword = currentAccount.username;
        this.savedName = currentAccount.password;
        this.savedApn = currentAccount.email;
        currentAccount.host = this.mmsField.getString().trim();
        if(this.mmsPortField.getString() != null && !this.mmsPortField.getString().trim().equals("")) {
            currentAccount.port = Integer.parseInt(this.mmsPortField.getString().trim());
        }

        currentAccount.proxyHost = this.mmsProxyField.getString().trim();
        if(this.proxyPortField.getString() != null && !this.proxyPortField.getString().trim().equals("")) {
            currentAccount.proxyPort = Integer.parseInt(this.proxyPortField.getString().trim());
        }

        // Mask 14 (binary 1110) clears bit 0: mode 5 becomes 4 for "off", and "on" ORs 1 back in
        // to give 5.
        if(this.enableChoice.getSelectedIndex() == 0) {
            currentAccount.setMode((byte)(currentAccount.getMode() | 1));
        } else {
            currentAccount.setMode((byte)(currentAccount.getMode() & 14));
        }

        currentAccount.setAccount(this.bearerChoice.getString(this.bearerChoice.getSelectedIndex()));
        String s;
        if(this.mode == 1) {
            currentAccount.password = this.nameField.getString();
            currentAccount.email = this.apnField.getString();
            currentAccount.username = this.passwordField.getString().trim();
            currentAccount.address = this.userField.getString();
            s = this.gatewayField.getString();
            // For gateway "abc" this stores "abc00000000000", which init later passes to
            // stripLastElevenDigits.
            currentAccount.language = new StringBuffer().append(s).append("00000000000").toString();
            this.addAccount();
        } else if(this.changeLevel > 0) {
            currentAccount.password = this.nameField.getString();
            currentAccount.email = this.apnField.getString();
            if(!this.passwordMasked) {
                currentAccount.username = this.passwordField.getString().trim();
            }

            if(this.mode == 6) {
                currentAccount.address = this.userField.getString();
                boolean flag;
                // isDuplicate returns true when no other account shares the address; a false
                // result shows a dialog tagged "save" instead of writing.
                if(!(flag = this.isDuplicate(false))) {
                    BrowserCanvas apn = new BrowserCanvas(11, AppConstants.duplicateAddressMessage, this, this, "save");
                    MIDApp.instance.showScreen(apn);
                    return;
                }
            }

            this.onResult("save");
        } else if(!currentAccount.isIncomplete() && !currentAccount.isOption0()) {
            new PollSource(this, currentAccount, true, false);
            Object obj = null;
        } else {
            Displayable displayable = this.applySettings();
            MIDApp.instance.showScreen(displayable);
        }

    }

    private void addAccount() {
        // Limit of five accounts, matching the check in onResult("add").
        if(MIDApp.settings.accountCount >= 5) {
            LinkScreen linkscreen = new LinkScreen(AppConstants.accountLimitMessage, MIDApp.instance.currentScreen, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkscreen);
        } else {
            boolean unique;
            // Counting all stored accounts (includeSame true), because a new account has no record
            // of its own yet.
            if(!(unique = this.isDuplicate(true))) {
                BrowserCanvas dialog = new BrowserCanvas(11, AppConstants.duplicateAddressMessage, this, this, "add");
                MIDApp.instance.showScreen(dialog);
            } else {
                onResult("add");
            }
        }
    }

    /**
     * Routes the soft keys. Back's target depends on originTag and mode; Save is accepted only in
     * modes 1, 2, 3 and 6; Edit switches to mode 2; Apply in mode 4 starts or confirms a
     * connection change.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.nameField.getString().trim();

        if(command == AppConstants.backCommand) {
            // Resets the title that Apply set, so the form reads as an account screen if shown
            // again.
            if(this.getTitle().equals(AppConstants.connectionTitle)) {
                this.setTitle(AppConstants.accountTitle);
            }

            if(this.originTag.equals(AppConstants.busyLabel)) {
                MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
            } else if(this.mode == 0) {
                MIDApp.instance.showScreen(new ScreenHolder(null));
            } else if(this.mode != 6 && this.mode != 2 && this.mode != 4 && this.mode != 3) {
                if(this.mode == 1) {
                    MIDApp.instance.showScreen(new ScreenHolder(this.returnScreen));
                } else {
                    this.mode = 0;
                    this.showMode(this.mode);
                    MIDApp.instance.showScreen(this);
                }
            } else {
                MIDApp.instance.showScreen(new MainMenu());
            }
        } else if(command == AppConstants.saveCommand) {
            if(this.mode == 1 || this.mode == 6 || this.mode == 3 || this.mode == 2) {
                this.submitForm();
            }
        } else if(command == AppConstants.editCommand) {
            this.mode = 2;
            this.showMode(this.mode);
        } else if(command == AppConstants.applyCommand && this.mode == 4) {
            this.setTitle(AppConstants.connectionTitle);
            boolean connected = currentAccount.isOption1();
            boolean wantConnected = this.connectionChoice.getSelectedIndex() == 0;
            // Index 0 means "connected"; pressing Apply without changing the choice only shows
            // connectionUnchangedMessage.
            if(connected != wantConnected) {
                // Turning off goes through a confirmation screen first; turning on immediately
                // starts a MailSyncTask login on a new thread with the flag true.
                if(this.connectionChoice.getSelectedIndex() == 1) {
                    BrowserCanvas dialog = new BrowserCanvas(AppConstants.connectionChangeConfirmMessage, this, this);
                    MIDApp.instance.showScreen(dialog);
                } else {
                    MIDApp.instance.replacePrevious(this);
                    MailSyncTask task = new MailSyncTask(MailSyncTask.ACTION_LOGIN, this, this.connectionChoice.getSelectedIndex() == 0, currentAccount);
                    new Thread(task).start();
                }
            } else {
                LinkScreen linkscreen = new LinkScreen(AppConstants.connectionUnchangedMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(linkscreen);
            }
        }

    }

    /**
     * Returns 0, 1 or 2 by comparing mailaccount with the form values; a level 2 difference
     * overrides level 1, whichever set of fields triggered it.
     */
    public final int compareAccount(MailAccount mailaccount) {
        int level = 0;
        // The account comparison uses currentAccount.account, and the gateway counts only in mode
        // 6, the one edit mode with an editable gateway field.
        if(!mailaccount.password.trim().equals(this.nameField.getString()) || !mailaccount.email.trim().equals(this.apnField.getString()) || !mailaccount.account.equalsIgnoreCase(currentAccount.account) || this.mode == 6 && !WapPushHandler.stripLastElevenDigits(mailaccount.language).equals(this.gatewayField.getString())) {
            level = 1;
        }

        // The enable test counts a mismatch when bit 0 equals the selected index: bit 1 with index
        // 1 ("off") is a change, while bit 1 with index 0 ("on") is not.
        if(!this.passwordMasked && !mailaccount.username.trim().equals(this.passwordField.getString()) || !mailaccount.address.equals(this.userField.getString()) || !mailaccount.host.trim().equals(this.mmsField.getString().trim()) || !mailaccount.proxyHost.trim().equals(this.mmsProxyField.getString().trim()) || this.mmsPortField.getString() != null && !this.mmsPortField.getString().trim().equals("") && mailaccount.port != Integer.parseInt(this.mmsPortField.getString().trim()) || this.proxyPortField.getString() != null && !this.proxyPortField.getString().equals("") && mailaccount.proxyPort != Integer.parseInt(this.proxyPortField.getString().trim()) || !mailaccount.account.equalsIgnoreCase(this.bearerChoice.getString(this.bearerChoice.getSelectedIndex())) || (mailaccount.getMode() & 1) == this.enableChoice.getSelectedIndex()) {
            level = 2;
        }

        return level;
    }

    /**
     * Under storeLock, clears MIDApp's slots, items, counters and cached items, then reloads
     * folders and headers for currentAccount.login and makes that account MIDApp's current one;
     * callers show the returned MainMenu.
     */
    public final Displayable applySettings() {
        synchronized(LockObjects.storeLock) {
            MIDApp.clearSlots();
            MIDApp.clearItems();
            MIDApp.resetCounters();
            MIDApp.currentAccount = null;
            if(AppConstants.cachedItems != null && AppConstants.cachedItems.size() > 0) {
                AppConstants.cachedItems.removeAllElements();
            }

            String login = currentAccount.login;
            MailRecordStore store = new MailRecordStore();
            MIDApp.currentAccount = currentAccount;
            MIDApp.slots = store.getCustomFolders(login);
            MIDApp.items = store.getHeaders(login);
            if(MIDApp.items != null && MIDApp.items.length > 0) {
                // connectTimeout is set to the number of loaded headers, or 0 when there are none.
                MIDApp.currentAccount.connectTimeout = MIDApp.items.length;
            } else {
                MIDApp.currentAccount.connectTimeout = 0;
            }

            MIDApp.countItems();
        }

        return new MainMenu();
    }

    /**
     * Starts the same login task as Apply's switch-on branch, but the flag is read from the
     * selection at the time this runs.
     */
    public final void onAction() {
        MIDApp.instance.replacePrevious(this);
        MailSyncTask task = new MailSyncTask(MailSyncTask.ACTION_LOGIN, this, this.connectionChoice.getSelectedIndex() == 0, currentAccount);
        new Thread(task).start();
    }

    /**
     * Finishes an "add" or "save" after the duplicate checks. Each store failure shows a message
     * whose next screen is built by applySettings before the message appears; success either
     * reloads the main menu or starts a PollSource.
     */
    public final void onResult(String action) {
        LinkScreen alert;
        if(action.equals("add")) {
            String lastId;
            if(MIDApp.settings.accountCount < 5) {
                // accountInfo is a space-separated id list whose first id has a '*' prefix: for
                // "*1 2 3" the last id is "3", the new login is "4" and the list becomes "*1 2 3
                // 4".
                String accountIds = MIDApp.settings.accountInfo;
                String newIds;
                if(MIDApp.settings.accountCount > 0) {
                    int lastSpace;
                    // A trailing space or a single id makes the whole string the last id; the '*'
                    // is stripped next, so "*1" still parses as 1.
                    if((lastSpace = accountIds.lastIndexOf(32)) > -1 && lastSpace < accountIds.length() - 1) {
                        lastId = accountIds.substring(lastSpace + 1, accountIds.length());
                    } else {
                        lastId = accountIds;
                    }

                    if(lastId.startsWith("*")) {
                        lastId = lastId.substring(1, lastId.length());
                    }

                    // Integer.parseInt throws if the last id is not numeric after stripping.
                    String nextId = String.valueOf(Integer.parseInt(lastId) + 1);
                    currentAccount.login = nextId;
                    newIds = new StringBuffer().append(accountIds).append(" ").append(nextId).toString();
                } else {
                    // The first account always gets login "1" and the list "*1".
                    currentAccount.login = "1";
                    newIds = "*1";
                }

                MIDApp.settings.setAccount(newIds);
                MailRecordStore store;
                int result;
                // updateRecord signals failure with a positive result, but addRecord below signals
                // success with one.
                if((result = (store = new MailRecordStore()).updateRecord("sys", MIDApp.settings, 1)) > 0) {
                    // restore the previous id list when the system record could not be written
                    MIDApp.settings.setAccount(accountIds);
                    LinkScreen failure = new LinkScreen(new StringBuffer().append(AppConstants.systemSaveFailedMessage).append(AppConstants.messageSuffix).toString(), this.applySettings(), AppConstants.backCommand, null, null);
                    MIDApp.instance.showScreen(failure);
                } else if((result = store.addRecord(new StringBuffer().append("acc").append(currentAccount.login).toString(), currentAccount)) > 0) {
                    AttType data;
                    (data = new AttType()).load();
                    store.addRecord(new StringBuffer().append("acc").append(currentAccount.login).toString(), data);
                    // With at most one account, the new account becomes MIDApp's current one, with
                    // connectTimeout 0 because it has no headers.
                    if(MIDApp.settings.accountCount <= 1) {
                        MIDApp.currentAccount = null;
                        MIDApp.currentAccount = currentAccount;
                        MIDApp.currentAccount.connectTimeout = 0;
                    }

                    String added = new StringBuffer().append(AppConstants.accountAddedMessage).append(AppConstants.messageSuffix).toString();
                    // Incomplete accounts, or ones with option0 set, go straight to the main menu
                    // after the confirmation.
                    if(currentAccount.isIncomplete() || currentAccount.isOption0()) {
                        Displayable next = this.applySettings();
                        MIDApp.instance.showScreen(new LinkScreen(added, next, AppConstants.backCommand, null, null));
                        return;
                    }

                    // stored now: a failed login returns to this form, whose Save then updates it
                    this.mode = 6;
                    new PollSource(this, currentAccount, true, false);
                } else {
                    String message = new StringBuffer().append(AppConstants.accountAddFailedMessage).append(AppConstants.messageSuffix).toString();
                    LinkScreen failure = new LinkScreen(message, this.applySettings(), AppConstants.backCommand, null, null);
                    MIDApp.instance.showScreen(failure);
                }
            }
            // Ends "add" handling; when five accounts already exist nothing is written or shown.
            return; 
        }
        if(action.equals("save")) {
            MailRecordStore store;
            int result;
            // A positive result means the write failed: the three values captured in submitForm
            // are put back before the failure alert.
            if((result = (store = new MailRecordStore()).updateRecord(new StringBuffer().append("acc").append(currentAccount.login).toString(), currentAccount, 1)) > 0) {
                currentAccount.username = this.savedPassword;
                currentAccount.password = this.savedName;
                currentAccount.email = this.savedApn;
                alert = new LinkScreen(AppConstants.saveFailedMessage, this.applySettings(), AppConstants.backCommand, null, null);
                this.pendingAlert = alert;
                MIDApp.instance.showScreen(this.pendingAlert);
            } else {
                // MIDApp may hold a separate object for the same login, so the edited fields are
                // mirrored into it.
                if(MIDApp.currentAccount != null && MIDApp.currentAccount.login.equals(currentAccount.login)) {
                    MIDApp.currentAccount.username = currentAccount.username;
                    MIDApp.currentAccount.password = currentAccount.password;
                    MIDApp.currentAccount.email = currentAccount.email;
                    MIDApp.currentAccount.address = currentAccount.address;
                }

                // After a successful save, a complete account is polled again when level 2 fields
                // changed or option0 is not set; otherwise the globals are reloaded.
                if(!currentAccount.isIncomplete() && (this.changeLevel > 1 ||
                        !currentAccount.isOption0())) {
                    new PollSource(this, currentAccount, true, false);
                    Object obj = null;
                } else {
                    Displayable next = this.applySettings();
                    MIDApp.instance.showScreen(next);
                }
            }
        }

    }

    /**
     * Returns true when no stored account has the same non-null address as currentAccount. With
     * includeSame false, a record with currentAccount's own login is skipped unless either login
     * is null.
     */
    public final boolean isDuplicate(boolean includeSame) {
        boolean unique = false;
        int matches;
        int index;
        MailRecordStore store = new MailRecordStore();
        MailAccount[] accounts = store.getAccounts(MIDApp.settings.accountInfo, false);
        matches = 0;

        for(index = 0; accounts != null && index < accounts.length; ++index) {
            // If stored account "2" has the address being saved, adding (true) counts it and
            // returns false, while editing account "2" (false) skips it and returns true.
            if(currentAccount.address != null && accounts[index].address != null && currentAccount.address.equals(accounts[index].address) && (includeSame || currentAccount.login == null || accounts[index].login == null || !currentAccount.login.equals(accounts[index].login))) {
                ++matches;
            }
        }

        if(matches == 0) {
            unique = true;
        }

        return unique;
    }

    
}
