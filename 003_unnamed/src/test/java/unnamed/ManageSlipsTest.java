package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.synolor.main.MIDApp;

import emu.Emu;

/** The slips mended on the mark, delete and folder paths: each gave a wrong result before. */
public class ManageSlipsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        Emu.start(MIDApp.class);
    }

    @Before
    public void clean() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        MIDApp.settings = new MailRecordStore().getSysInfo();
        MIDApp.currentAccount = account("1");
        MIDApp.items = null;
    }

    private static MailAccount account(String login) {
        MailAccount a = new MailAccount();
        a.login = login;
        return a;
    }

    private static Counter folder(String name) {
        Counter c = new Counter();
        c.label = name;
        c.total = 1;
        return c;
    }

    @Test
    public void deletingAnotherAccountsFolderKeepsTheCurrentAccountsFolders() {
        Counter own = folder("Own");
        MIDApp.slots = new Counter[] {own};
        new MailRecordStore().saveCustomFolders("2", new Counter[] {folder("Other")});
        MailFolderForm form = new MailFolderForm(0, "", "", account("2"), null);
        form.commandAction(MailFolderForm.deleteFolderCommand, form.get(0));
        form.onResult("2");
        assertNull(new MailRecordStore().getCustomFolders("2"));
        assertEquals(1, MIDApp.slots.length);
        assertSame(own, MIDApp.slots[0]);
    }

    @Test
    public void anOutboxListOpensBeforeAnyMailIsStored() {
        MailListScreen outbox = new MailListScreen(2, false);
        outbox.init();
        assertEquals(0, outbox.itemCount);
    }
}
