package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.synolor.main.MIDApp;

import emu.Emu;

/** The slips mended on the start, account and menu paths: each gave a wrong result before. */
public class SlipsTest {
    private static MIDApp app;

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        app = Emu.start(MIDApp.class);
    }

    @Before
    public void clean() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        MIDApp.settings = new MailRecordStore().getSysInfo();
        MIDApp.currentAccount = null;
    }

    @Test(timeout = 5000)
    public void anAddressListEndingInASeparatorAndASpaceIsParsed() {
        assertEquals("<a@b.com>;", AddressParser.normalizeAddresses("a@b.com, "));
    }

    @Test
    public void theStartUpUidRebuildReadsTheUidOfAMailFile() {
        MailMessage mail = new MailMessage();
        mail.email = "subject";
        mail.password = "\"Al\"<al@x.com>";
        mail.user = "1700000000000";
        mail.uid = "UID-17";
        mail.body = "text";
        byte[] file = RecordCodec.writeSettings(mail);
        assertEquals("UID-17", RecordCodec.readEncodedString(new ByteArrayInputStream(file)));
    }

    @Test
    public void aNoticeWithoutTextPaints() {
        LinkScreen empty = new LinkScreen("", null, AppConstants.backCommand, null, null);
        empty.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void theMenuRowsDoNothingWithoutACurrentAccount() throws Exception {
        MainMenu menu = new MainMenu();
        app.showScreen(menu);
        menu.selectedIndex = 1;
        Emu.key(app, AppConstants.keyFire);
        assertSame(menu, Emu.current(app));
    }

    @Test
    public void switchingTheConnectionOnCountsAsAChangeWhateverTheOtherModeBits() {
        MailAccount acc = new MailAccount();
        acc.setMode((byte) 2);
        ApnEditForm form = new ApnEditForm((byte) 2, acc);
        form.enableChoice.setSelectedIndex(0, true);
        assertEquals(2, form.compareAccount(acc));
    }

    @Test
    public void accountsHandedOverAfterTheOkResultAreStored() {
        MailAccount a = new MailAccount(), b = new MailAccount();
        a.password = "A";
        b.password = "B";
        MailRecordStore.accounts = new MailAccount[] {a, b};
        app.onResult(AppConstants.okResult);
        assertEquals("*1 2", MIDApp.settings.accountInfo);
        assertEquals("B", new MailRecordStore().getAccount("2").password);
    }
}
