package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.synolor.main.MIDApp;

import emu.Emu;

/** The slips mended on the compose and send path: each gave a wrong result before. */
public class SendSlipsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        Emu.start(MIDApp.class);
    }

    @Test
    public void aDraftWhoseSaveFailsIsPutBackInTheSlotItCameFrom() throws Exception {
        MIDApp.currentAccount = new MailAccount();
        MIDApp.currentAccount.login = "9";
        RecordStore headers = RecordStore.openRecordStore("header9", true);   // its record 1 is gone: the save fails
        headers.addRecord(new byte[1], 0, 1);
        headers.addRecord(new byte[1], 0, 1);
        headers.deleteRecord(1);
        headers.closeRecordStore();
        MIDApp.items = new MailEntry[3];
        for (int i = 0; i < 3; i++) {
            MIDApp.items[i] = new MailEntry();
            MIDApp.items[i].id = 3 - i;
            MIDApp.items[i].folder = i == 2 ? 4 : 1;
        }
        MailEntry inbox = MIDApp.items[0];
        MailEntry draft = MIDApp.items[2];
        ComposeForm form = new ComposeForm(new MailMessage(draft), 15);
        form.setMode(null, 0);   // the first row of the drafts list
        form.sendOrSave(AppConstants.CMD_BACK);
        assertSame(inbox, MIDApp.items[0]);
        assertSame(draft, MIDApp.items[2]);
    }

    @Test
    public void aForwardOfAMailLongerThanTheBodyFieldHoldsItsFirstPart() throws Exception {
        MIDApp.currentAccount = new MailAccount();
        MIDApp.items = null;
        MailMessage mail = new MailMessage();
        mail.email = "Minutes";
        mail.password = "\"Bob\"<bob@example.com>;";
        mail.user = "";
        StringBuffer text = new StringBuffer();
        while (text.length() <= AppConstants.BODY_MAX_SIZE) text.append("A line of the minutes.\r\n");
        mail.body = text.toString();
        ComposeForm form = new ComposeForm(mail, 13);   // Forward, with the original's text
        java.lang.reflect.Field body = ComposeForm.class.getDeclaredField("bodyField");
        body.setAccessible(true);
        String quoted = ((TextField) body.get(form)).getString();
        assertEquals(AppConstants.BODY_MAX_SIZE, quoted.length());
        assertTrue(quoted, quoted.contains("\r\nSubject:Minutes\r\nA line of the minutes.\r\n"));
    }
}
