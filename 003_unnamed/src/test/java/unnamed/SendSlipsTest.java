package unnamed;

import static org.junit.Assert.assertSame;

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
        ComposeForm form = new ComposeForm(new Account2(draft), 15);
        form.setMode(null, 0);   // the first row of the drafts list
        form.sendOrSave(AppConstants.CMD_BACK);
        assertSame(inbox, MIDApp.items[0]);
        assertSame(draft, MIDApp.items[2]);
    }
}
