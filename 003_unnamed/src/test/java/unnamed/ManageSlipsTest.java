package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.synolor.main.MIDApp;

import emu.Emu;

/** The slips mended on the mark, delete and folder paths: each gave a wrong result before. */
public class ManageSlipsTest {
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
    public void everyAddressTypedIntoTheFilterFormIsAdded() throws Exception {
        RecipientFormCanvas filters = new RecipientFormCanvas(account("1"));
        app.showScreen(filters);
        filters.infoLink.visible = true;   // the link to the typed input, which the form never shows
        filters.pointerReleased(filters.infoLink.left + 1, filters.infoLink.top + 1);
        ((TextScreen) Emu.current(app)).setString("a@x.com;b@x.com");
        Emu.command(app, AppConstants.okCommand.getLabel());
        filters.paint(Image.createImage(240, 320).getGraphics());
        assertEquals("[a@x.com, b@x.com]", filters.currentList.options.toString());
    }

    @Test
    public void anOutboxListOpensBeforeAnyMailIsStored() {
        MailListScreen outbox = new MailListScreen(2, false);
        outbox.init();
        assertEquals(0, outbox.itemCount);
    }

    @Test
    public void theLowerArrowOfAnEmptyFilterListSelectsNothingToEdit() throws Exception {
        RecipientFormCanvas filters = new RecipientFormCanvas(account("1"));
        app.showScreen(filters);
        filters.loadEntries(new Vector());
        filters.paint(Image.createImage(240, 320).getGraphics());
        filters.pointerReleased(filters.currentList.right - 1, filters.currentList.bottom - 1);
        filters.pointerReleased(filters.subjTab.left + 1, filters.subjTab.top + 1);
        filters.pointerReleased(filters.addrTab.left + 1, filters.addrTab.top + 1);
        filters.pointerReleased(filters.editButton.left + 1, filters.editButton.top + 1);
        assertSame(filters, Emu.current(app));
    }

    /** Account 1's move-rule list with one folder, after its new-rule form added a rule for each subject. */
    private static List rules(String... subjects) throws Exception {
        new MailRecordStore().saveCustomFolders("1", new Counter[] {folder("Trips")});
        MailFolderForm form = new MailFolderForm(0, "", "", account("1"), null);
        app.showScreen(form);
        form.commandAction(MailFolderForm.ruleListCommand, form.get(0));
        for (int i = 0; i < subjects.length; i++) {
            Emu.command(app, AppConstants.newRuleCommand.getLabel());
            ((TextField) ((MailFolderForm) Emu.current(app)).get(2)).setString(subjects[i]);
            Emu.command(app, AppConstants.okCommand.getLabel());
        }
        return (List) Emu.current(app);
    }

    @Test
    public void anEditedRuleIsSavedAndItsListBecomesTheAppsScreen() throws Exception {
        rules("Dave");
        Emu.command(app, MailFolderForm.editRuleCommand.getLabel());
        ((TextField) ((MailFolderForm) Emu.current(app)).get(2)).setString("Carol");
        Emu.command(app, AppConstants.okCommand.getLabel());
        assertSame(Emu.current(app), app.currentScreen);
        assertTrue(((List) app.currentScreen).getString(0).indexOf("Carol") >= 0);
    }

    @Test
    public void aRuleMovedToTheBottomAfterADeleteIsStoredLast() throws Exception {
        rules("Anna", "Bob", "Carol").setSelectedIndex(1, true);
        Emu.command(app, MailFolderForm.deleteRuleCommand.getLabel());
        Emu.command(app, AppConstants.okCommand.getLabel());
        ((List) Emu.current(app)).setSelectedIndex(0, true);
        Emu.command(app, MailFolderForm.moveBottomCommand.getLabel());
        MailFlags[] stored = new MailRecordStore().getTransferConditions("1");
        assertEquals("Anna", stored[1].subject);
        assertTrue(stored[0].syncState < stored[1].syncState);
    }
}
