/*
 * Runs a MIDlet that shows a localized welcome alert and, on OK, sends the device's IMEI, IMSI and
 * platform by SMS to a number chosen from the SIM's MCC and MNC. The constructor picks a locale,
 * builds every command and alert up front and shows the main alert; commandAction then dispatches
 * by which alert raised the command. getMessageText must run before getPhoneNumber, because it
 * fills phoneMcc and phoneMnc from the IMSI. The number comes from an optional file on the device
 * or from a built-in table. The send runs on a SessionSMS thread, and handleEvent switches to the
 * success or error alert when its result arrives.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The display manager.
 */

public class U2 extends MIDlet implements CommandListener, ListenerInterface {

    // Display object (visor do aplicativo)
    private static Display  myDisplay;
    
    /**
     * Each screen is an Alert with no title or image and a FOREVER timeout, so it stays up until a
     * command is chosen; commandAction tells them apart by reference.
     */
    private Alert                   frmMain;
    /**
     * Gets no commands of its own and no listener here; handleEvent replaces it with a result
     * alert.
     */
    private Alert                   frmSending;
    private Alert                   frmSendingError;
    private Alert                   frmSendingSuccess;        
    
    /**
     * One instance of each command is shared by several alerts, and the handlers compare commands
     * with these fields by identity.
     */
    private Command                 cmdExit;
    private Command                 cmdBack;
    private Command                 cmdOK;
    
    /**
     * Only the latest session is held; a new OK replaces it, while an earlier session's thread
     * keeps running and can still call handleEvent.
     */
    private SessionSMS s;
 
    /**
     * Filled by getMessageText from the IMSI, e.g. "724051234567890" gives "724" and "05"; they
     * stay empty without an IMSI, and then getPhoneNumber finds no match.
     */
    private String phoneMcc = "";
    private String phoneMnc = "";

    /**
     * -1 means not yet chosen; getLocale switches to English while the value is still negative.
     */
    private int locale = -1;

    // Construtor padrao do MIDLet
    public U2() {
        // Inicializa o objeto Display
        myDisplay = Display.getDisplay(this);
        
        // getLocale writes this field itself and returns it; the value indexes the columns of both
        // text tables, so it must be set before any getCmdText or getPromptText call.
        locale = getLocale();
        System.out.println("language number "+locale);
        
        cmdExit = new Command(getCmdText(ConstantsCommon.CMD_EXIT, locale),Command.EXIT, 1);
        cmdBack = new Command(getCmdText(ConstantsCommon.CMD_BACK, locale),Command.BACK, 1);
        cmdOK = new Command(getCmdText(ConstantsCommon.CMD_OK, locale), Command.OK, 1);

//       OBTEM TELA DE BOAS VINDAS
        
        frmMain = new Alert(
                 null
                ,getPromptText(ConstantsCommon.SCREEN_MAIN, locale)
                ,null
                ,AlertType.INFO);
        
        // OK starts the send; Back ends the MIDlet (see actionForMainMenu).
        frmMain.addCommand(cmdOK);
        frmMain.addCommand(cmdBack);
        frmMain.setTimeout(Alert.FOREVER);
        
        frmSending = new Alert(
                 null
                ,getPromptText(ConstantsCommon.SCREEN_SENDING, locale)
                ,null
                ,AlertType.INFO);
        
        frmSending.setTimeout(Alert.FOREVER);
                
        frmSendingError = new Alert(
                 null
                ,getPromptText(ConstantsCommon.SCREEN_SENDING_ERROR, locale)
                ,null
                ,AlertType.ERROR);
        
        // Back returns to frmMain so the user can try again.
        frmSendingError.addCommand(cmdBack);
        frmSendingError.setTimeout(Alert.FOREVER);

        frmSendingSuccess = new Alert(
                 null
                ,getPromptText(ConstantsCommon.SCREEN_SENDING_SUCCESS, locale)
                ,null
                ,AlertType.INFO);        
        
        // Only Exit is offered after a success.
        frmSendingSuccess.addCommand(cmdExit);
        frmSendingSuccess.setTimeout(Alert.FOREVER);
        
        // Exibe o menu principal.
        myDisplay.setCurrent(frmMain);
        // The listener is set after the alert is shown; each later switch to an alert sets that
        // alert's listener again.
        frmMain.setCommandListener(this);
    }    
    
    // Metodo que inicia o aplicativo
    protected void startApp() throws MIDletStateChangeException {
    }

    // Metodo executado para envio da mensagem com o IMEI
     public void sendSMSToServer(String phoneNumber, String messageText){
        try{
            //Inicia a sessao de envio do SMS para o numero informado
            if(s!= null)
                 s = null;
             // The SessionSMS constructor starts sending at once, so the listener is attached
             // afterwards; if the send has already ended, addListenerInterface replays the result
             // to handleEvent on this thread.
             s = new SessionSMS(phoneNumber, messageText);
            //Atribui um listener no objeto criado para receber os
            //retornos (SUCCESS / FAIL)
            try{
                s.addListenerInterface(this);
            }
            catch (Exception e ){
                System.out.println(e.getMessage());
            }
        }
        catch (Exception e ){
            System.out.println("Fail on sendingSMS:"+ e.getMessage());
        }
    }
    
    // Métodos obrigatório da classe javax.microedition.midlet.MIDlet
    // O método pauseApp() é executado ao pausar
    protected void pauseApp() {
    }

    // O método destroyApp() é executado ao encerrar
    public void destroyApp(boolean unconditional) {
    }

    // Método obrigatório da classe javax.microedition.lcdui.CommandListener
    public void commandAction(Command command, Displayable displayable) {
        System.out.println("command request");
        // frmSending has no commands, so it needs no branch.
        if (displayable == frmMain) {
            actionForMainMenu(command);
        } else if (displayable == frmSendingError){
            actionForSendingError(command);
        } else if (displayable == frmSendingSuccess){
            actionForSendingSuccess(command);
        }

    }

    
    private void actionForSendingError(Command command){

        // cmdBack is also on frmMain, where it exits; here it returns to the main alert for
        // another attempt.
        if (command == cmdBack) {
            System.out.println("Sending Error Back requested!");
            myDisplay.setCurrent(frmMain);
            frmMain.setCommandListener(this);
        }
    }

    private void actionForSendingSuccess(Command command){
        if (command == cmdExit) {
            System.out.println("Sending Success Exit requested!");
            // destroyApp does nothing here; notifyDestroyed is the call that tells the platform
            // the MIDlet has ended.
            destroyApp(true);
            notifyDestroyed();
            System.out.println("EXITING MIDLET...");

            
        }
    }

    // Método executado quando uma ação ocorreu no menu principal.
    private void actionForMainMenu(Command command) {
        if (command == cmdOK) {
            try{            

                // Message text comes first because getMessageText sets phoneMcc and phoneMnc,
                // which getPhoneNumber reads next.
                String messageText = getMessageText();
                System.out.println("Mesage Text: " + messageText);

                String phone = getPhoneNumber(phoneMcc, phoneMnc);
                System.out.println("Phone Number: " + phone);
                
                // The waiting alert is shown before the send starts, so a fast result from
                // handleEvent replaces it rather than being overwritten by it.
                myDisplay.setCurrent(frmSending);
                sendSMSToServer(phone, messageText);
            }
            catch (Exception e ){
                System.out.println("Error sending SMS:" + e);
            }
        } else if (command == cmdBack) {
            System.out.println("Back requested!");
            
            // Back on the main alert leaves the application, unlike Back on the error alert.
            destroyApp(true);
            notifyDestroyed();
            System.out.println("EXITING MIDLET...");
        }
    }

    private int getLocale() {

        // Only the first two letters decide, e.g. "fr-CA" gives "fr", which maps to LOCALE_FR = 2.
        String locale_prop = System.getProperty("microedition.locale");

        if (locale_prop != null) {
            String local = locale_prop.substring(0, 2);
            System.out.println("local " + local);

            if (local.equals("pt")) {
                locale = ConstantsCommon.LOCALE_PT;
            } else if (local.equals("es")) {
                locale = ConstantsCommon.LOCALE_ES;
            } else if (local.equals("en")) {
                locale = ConstantsCommon.LOCALE_EN;
            } else if (local.equals("fr")) {
                locale = ConstantsCommon.LOCALE_FR;
            }
        }

        // Idioma nao suportado: usa ingles
        if (locale < 0) {
            // This also covers a null property, since locale is still -1 in that case.
            locale = ConstantsCommon.LOCALE_EN;
        }

        return locale;
    }

    private String getPromptText(int screen, int locale){
        // The row is a SCREEN_* index and the column a LOCALE_* index, e.g. (SCREEN_SENDING_ERROR
        // = 3, LOCALE_ES = 3) gives s4ES.
        return ConstantsCommon.promptArray[screen][locale];
    }

   private String getCmdText(int screen, int locale){
        // The first index is a CMD_* value, e.g. (CMD_BACK = 1, LOCALE_PT = 0) gives "Voltar".
        return ConstantsCommon.cmdArray[screen][locale];
    }

    /**
     * Builds "IMEI;IMSI;platform"; each field comes from a system property and is left empty when
     * reading it fails, but both ';' separators are always appended.
     */
    private String getMessageText(){

        String messageText = "";
        String IMEI = "";

        //get IMEI
        try {
            IMEI = System.getProperty("IMEI");

            // Dashes are removed one at a time, e.g. "12-345678-901234-5" becomes
            // "123456789012345". A null property makes indexOf throw, and the catch leaves the
            // IMEI field empty.
            int j = IMEI.indexOf('-');
            while (j >= 0) {
                IMEI = IMEI.substring(0, j).concat(IMEI.substring(j + 1, IMEI.length()));
                j = IMEI.indexOf('-');
            }

            // Anything past 15 characters is cut off, e.g. a 16-digit value loses its last digit.
            if (IMEI.length() > ConstantsCommon.IMEI_LENGTH) {
                IMEI = IMEI.substring(0, ConstantsCommon.IMEI_LENGTH);
            }

            messageText = messageText.concat(IMEI);

        } catch (Exception e) {
            System.out.println("IMEI not supported");
        }

        messageText = messageText.concat(";");

        //get IMSI
        System.out.println("Getting IMSI"+messageText);
        String IMSI = "";
        try{
            IMSI = System.getProperty("IMSI");
            if(IMSI != null && IMSI != ""){
                System.out.println("IMSI: " + IMSI);
                messageText = messageText.concat(IMSI);

                // An IMSI shorter than 5 characters throws here after it has already been
                // appended, and the catch keeps the message as built.
                phoneMcc = IMSI.substring(0, ConstantsCommon.MCC_LENGTH);
                phoneMnc = IMSI.substring(ConstantsCommon.MCC_LENGTH, ConstantsCommon.MCC_LENGTH
                        + ConstantsCommon.MNC_LENGTH);
            }
        }catch (Exception e){
            System.out.println("IMSI not supported");
        }

        messageText = messageText.concat(";");

        //get PLATFORM
        try {
            String platform = System.getProperty("microedition.platform");
            // concat(null) throws when the property is missing, so the message then ends in ';'.
            messageText = messageText.concat(platform);
        } catch (Exception e) {
            System.out.println("Phone model");
        }

        return messageText;
    }

    /**
     * A number from the config file wins for its MCC (and MNC for MCC 724). Table keys are MCC+MNC
     * for MCC 724 and the bare MCC for every other country. An MCC in neither the file nor the
     * table returns null.
     */
    private String getPhoneNumber(String mcc, String mnc){

        // Declared as Object so the Hashtable result can be stored directly; it is cast back to
        // String on return.
        Object phoneNumber = null;

        String phoneNumberFromConfig = null;
        // Read before the table is built; a non-null value is kept and the table lookup below is
        // skipped.
        phoneNumberFromConfig = getPhoneNumberByConfigFile(mcc,mnc);

        String phoneCallKey = mcc;

        if(phoneNumberFromConfig != null){
           phoneNumber = phoneNumberFromConfig;
        }

        // 22 entries are added, which fits within the initial capacity of 25.
        int qForHashTable = 25;
        Hashtable h = new Hashtable(qForHashTable);

        h.put("72405", "01100000001");
        h.put("72431", "01100000001");
        h.put("72415", "01100000001");
        h.put("72416", "01100000001");
        h.put("72402", "01100000002");
        h.put("72403", "01100000002");
        h.put("72404", "01100000002");
        h.put("72406", "01100000002");
        h.put("72410", "01100000002");
        h.put("72411", "01100000002");
        h.put("72423", "01100000002");
        h.put("72424", "01100000002");
        h.put("72432", "01100000002");
        h.put("72433", "01100000002");
        h.put("72434", "01100000002");
        h.put("732", "3100000003");
        h.put("722", "1100000004");
        h.put("730", "80000005");
        h.put("734", "04100000006");
        h.put("334", "5500000007");
        h.put("716", "01900000008");
        h.put("740", "080000009");

        // No Brasil (MCC 724) a chave inclui o MNC; operadora desconhecida usa 72411
        if(mcc.equals("724")){
           // E.g. mnc "05" gives key "72405" and "01100000001"; mnc "99" is not a key, so it
           // becomes "72411" and gives "01100000002".
           phoneCallKey = mcc.concat(mnc);
           if(!h.containsKey(phoneCallKey)){
               phoneCallKey = "72411";
           }
        }

        // The table is the fallback when the config file has no number for this MCC.
        if (phoneNumber == null) {
            // Other MCCs use the bare MCC as the key, e.g. "732" gives "3100000003"; an empty MCC
            // gives null.
            phoneNumber = h.get(phoneCallKey);
        }

        System.out.println((String)phoneNumber);
        return (String)phoneNumber;
    }

    //Obtem o phoneCallNumber de arquivo de configuração (quando existir)
    private String getPhoneNumberByConfigFile(String mcc, String mnc) {

        // Stays null unless a line matches; any exception also leaves it null, so the caller falls
        // back to the table.
        String readSmsNum = null;
        String readMcc = null;
        FileConnection fc = null;

        try {

            // A missing file, a platform without FileConnection support, or a refused permission
            // all end in the catch below and return null.
            String url = "file:///a/smsNum.dat";

            fc = (FileConnection) Connector.open(url, Connector.READ);

            System.out.println("abrir arquivo");
            if (fc != null) {
                if (fc.exists()) {
                    long fileSize = fc.fileSize();
                    System.out.println("file size :" + fileSize);
                    // Files of 1024 bytes or more are ignored.
                    if (fileSize < 1024) {
                        InputStream is = fc.openInputStream();
                        byte[] buf = new byte[(int) fileSize];
                        // A single read call is made; the text is built only from the n bytes it
                        // returned.
                        int n = is.read(buf, 0, (int) fileSize);
                        is.close();
                        String buffer = new String(buf, 0, n);

                        System.out.println("buffer :" + buffer);

                        // i marks the start of the current line and l walks to its '\n'. Each line
                        // is an MCC (plus a 2-digit MNC when the MCC is 724), one separator
                        // character, then the number.
                        int i = 0;
                        int l = 0;
                        while (i < n) {
                            readMcc = buffer.substring(i, i + ConstantsCommon.MCC_LENGTH);
                            String readMnc = "";

                            if (readMcc.equals("724")) {
                                readMnc = buffer.substring(i + ConstantsCommon.MCC_LENGTH,i + ConstantsCommon.MCC_LENGTH
                                + ConstantsCommon.MNC_LENGTH);
                                // For 724 lines, i moves 2 further so the offsets below also skip
                                // the MNC, e.g. "72405;0123\n" gives readMnc "05" and a number
                                // starting at index 6.
                                i+=ConstantsCommon.MNC_LENGTH;
                            }

                            // Skips the MCC and the one separator character; for "732;555\n" the
                            // number starts at index 4.
                            l = i + ConstantsCommon.MCC_LENGTH + 1;
                            while (l < n && buffer.charAt(l) != '\n') {
                                l++;
                            }

                            String lineSmsNum = buffer.substring(i + ConstantsCommon.MCC_LENGTH + 1, l);
                            System.out.println("readsmsnum" + lineSmsNum);
                            System.out.println("readmcc" + readMcc);
                            System.out.println("mcc" + mcc);
                            // A 724 line matches MCC and MNC; the first matching line wins.
                            if (readMcc.equals(mcc) && (readMnc.length() == 0 || readMnc.equals(mnc))) {

                                // Only the matched line has its trailing '\r' removed, so files
                                // with CRLF line endings still match.
                                if(lineSmsNum.endsWith("\r")){
                                    System.out.println("windows");
                                    lineSmsNum = lineSmsNum.substring(0,lineSmsNum.length() -1);
                                }
                                readSmsNum = lineSmsNum;
                                break;
                            }
                            // Moves past the '\n' to the next line. A line too short for its MCC
                            // or MNC makes substring throw, which ends the search with null.
                            i = l + 1;
                        }
                    }
                }
            }                           

        } catch (Exception e) {
            System.out.println("Exception at opening file :" + e);
            e.printStackTrace();
           
        } finally {
            // Closed on every path, including a missing file or a parse exception.
            if (fc != null) {
               try{
                  fc.close();
               }catch(Exception e){
                  System.out.println("Fail closing file: "+e);
                  e.printStackTrace();
               }  
             }
        }

        
        return (String) readSmsNum;
    }

    //Metodo do listener mapeado para receber a confirmacao do envio do SMS
    public void handleEvent(SessionSMS obj, String eventtype, String eventvalue){

        // Reference comparison works because SessionSMS passes these very constants; other event
        // types, such as SMS_INVALID_FORMAT, change nothing.
        if(eventtype == ListenerInterface.SMS_SEND_SUCCESS) {
            System.out.println("SMS Sent with SUCCESS");
            // Runs on the sending thread, or on the thread that called addListenerInterface when
            // the send had already ended.
            myDisplay.setCurrent(frmSendingSuccess);
            frmSendingSuccess.setCommandListener(this);
        }
        else if(eventtype == ListenerInterface.SMS_SEND_FAIL){
            System.out.println("SMS Failure during sending process");
            // Back on the error alert leads to frmMain, where OK sends again.
            myDisplay.setCurrent(frmSendingError);
            frmSendingError.setCommandListener(this);
        }
    }    
    

}
