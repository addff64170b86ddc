/*
 * Drives MIDApp through the Emu helpers. The attachment tests reuse ReceiveTest's server and
 * received mails, open the newest mail, and check the attachment list, downloads, the text and
 * image viewers, saving and converting a file. The service-menu tests start MIDApp over a bare
 * ScreenHolder and check the written SMS outbox and the requested tel: URLs. Waits poll the
 * current screen in 50 ms steps up to a bound and do not fail on timeout themselves; the following
 * cast or assertion does.
 */
package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;
import unnamed.AppConstants;
import unnamed.DeviceSettings;
import unnamed.DocumentViewer;
import unnamed.LinkScreen;
import unnamed.AttachmentListScreen;
import unnamed.MailMessageCanvas;
import unnamed.PickerDialog;
import unnamed.ScreenHolder;
import unnamed.TextViewer;
import unnamed.DownloadKindList;

/** The attachments of alice's third mail (a text and an image) and the service menu, through MIDApp against the mail stand-in. */
public class AttachmentTest {
    /**
     * Folder of the downloaded and converted attachment files of mail 3; the save test checks
     * names in it.
     */
    private static final File mail3 = new File("target/mail-fs/phone/PushEmail/Acc1/Mail3");
    /** Where the save job puts the text; removed afterwards, since another test takes the phone's folder away. */
    private static final File saved = new File("target/mail-fs/phone/packing-list.txt.txt");
    /**
     * Supplies the server start and stop and the received state for each test.
     */
    private final ReceiveTest receive = new ReceiveTest();

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs ReceiveTest's class setup once before these tests.
        ReceiveTest.setUp();
    }

    @Before
    public void startServer() throws Exception {
        receive.startServer();
    }

    @After
    public void stopServer() throws Exception {
        receive.stopServer();
        // Deleting after each test keeps a saved file out of the next test.
        saved.delete();
    }

    /** Alice's mails received, the newest opened; returns its reading screen. */
    private MIDApp openThirdMail() throws Exception {
        MIDApp m = receive.aliceReceived();
        Emu.key(m, AppConstants.keyFire);
        // Polls up to 100 times 50 ms, about 5 seconds, for the reading canvas; the extra 500 ms
        // lets it settle.
        for (int i = 0; i < 100 && !(Emu.current(m) instanceof MailMessageCanvas); i++) Thread.sleep(50);
        Thread.sleep(500);
        return m;
    }

    private MIDApp attachmentList() throws Exception {
        MIDApp m = openThirdMail();
        Emu.command(m, AppConstants.attachmentsCommand.getLabel());
        return m;
    }

    /** Selects a row of the attachment list and waits for the list that follows its download. */
    private static void download(MIDApp m, int row) throws Exception {
        List list = (List) Emu.current(m);
        list.setSelectedIndex(row, true);
        Emu.key(m, AppConstants.keyFire);
        Displayable d = Emu.current(m);
        // Waits up to 200 times 50 ms for an AttachmentListScreen other than the list fire was
        // pressed on.
        for (int i = 0; i < 200 && (d == list || !(d instanceof AttachmentListScreen)); i++) {
            Thread.sleep(50);
            d = Emu.current(m);
        }
        // A downloaded row ends in suffixOne; the row text is the failure message.
        assertTrue(((List) d).getString(row), ((List) d).getString(row).endsWith(AppConstants.suffixOne));
    }

    private static Displayable open(MIDApp m, int row) throws Exception {
        ((List) Emu.current(m)).setSelectedIndex(row, true);
        Emu.key(m, AppConstants.keyFire);
        // Waits while any List is current, so the viewer that follows is returned.
        for (int i = 0; i < 100 && Emu.current(m) instanceof List; i++) Thread.sleep(50);
        Thread.sleep(500);
        return Emu.current(m);
    }

    @Test(timeout = 60000)
    public void theAttachmentListShowsNamesAndSizes() throws Exception {
        MIDApp m = attachmentList();
        List list = (List) Emu.current(m);
        assertEquals(2, list.size());
        // Each row reads position, name and size in bytes.
        assertEquals("1.packing-list.txt(158B)", list.getString(0));
        assertEquals("2.lakes.png(111B)", list.getString(1));
    }

    @Test(timeout = 60000)
    public void aTextAndAnImageAreDownloadedAndShown() throws Exception {
        MIDApp m = attachmentList();
        download(m, 0);
        // the download ends with the status sync, which reports the opened mail as seen
        assertTrue(Files.readAllLines(new File("target/receive-mail/alice@example.com/state.txt").toPath()).contains("3-packing delivered seen"));
        TextViewer text = (TextViewer) open(m, 0);
        // ReceiveTest.field reads the viewer's fields by name.
        String lines = Arrays.toString((String[]) ReceiveTest.field(text, "lines"));
        assertTrue(lines, lines.startsWith("[Packing list for the weekend, , - tent and pegs, - two sleeping bags"));
        Emu.command(m, AppConstants.backCommand.getLabel());
        download(m, 1);
        DocumentViewer image = (DocumentViewer) open(m, 1);
        assertEquals(320, ((Image) ReceiveTest.field(image, "originalImage")).getWidth());
        Emu.key(m, AppConstants.keyDown);
        // One key down must scroll the image, making scrollY negative.
        assertTrue(image.scrollY < 0);
        Emu.command(m, AppConstants.zoomOutLabel);
        // A zoom out must leave the image at 75 percent.
        assertEquals(75, (int) (Integer) ReceiveTest.field(image, "zoomPercent"));
        Emu.command(m, AppConstants.backCommand.getLabel());
        assertTrue(Emu.current(m) instanceof AttachmentListScreen);
    }

    @Test(timeout = 60000)
    public void anImageZoomedOutAndInAgainShowsTheSamePart() throws Exception {
        MIDApp m = attachmentList();
        download(m, 1);
        DocumentViewer image = (DocumentViewer) open(m, 1);
        for (int i = 0; i < 10; i++) Emu.key(m, AppConstants.keyDown);
        // Ten key downs reach -100; zooming out and back in must keep that offset.
        assertEquals(-100, image.scrollY);
        Emu.command(m, AppConstants.zoomOutLabel);
        Emu.command(m, AppConstants.zoomInLabel);
        assertEquals(-100, image.scrollY);
    }

    @Test(timeout = 60000)
    public void fontTinyShowsATextInTheSmallFontAndKeepsThatSize() throws Exception {
        MIDApp m = attachmentList();
        download(m, 0);
        TextViewer text = (TextViewer) open(m, 0);
        Emu.command(m, AppConstants.labelFontTiny);
        assertEquals(AppConstants.fontSmall, text.loader.font);
        // The choice must also be stored: the sys info level must read 64.
        assertEquals(64, new unnamed.MailRecordStore().getSysInfo().getLevel());
    }

    @Test(timeout = 60000)
    public void theRightKeyLeavesShortLinesInPlaceAfterASwitchToFullMode() throws Exception {
        MIDApp m = attachmentList();
        download(m, 0);
        TextViewer text = (TextViewer) open(m, 0);
        Emu.command(m, AppConstants.labelCompact);
        Emu.command(m, AppConstants.labelFull);
        // Waits up to about 5 seconds for the viewer's lines after the mode switch before pressing
        // right.
        for (int i = 0; i < 100 && ReceiveTest.field(text, "lines") == null; i++) Thread.sleep(50);
        Emu.key(m, AppConstants.keyRight);
        assertEquals(0, text.hOffset);
    }

    @Test(timeout = 60000)
    public void anAttachmentIsSavedToAPhoneFolderConvertedAndItsCopyDeleted() throws Exception {
        MIDApp m = attachmentList();
        download(m, 0);
        // The save job is started through the labelReply command.
        Emu.command(m, AppConstants.labelReply);
        Emu.key(m, AppConstants.keyFire);   // into phone/, the only root
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(AppConstants.msgSavedTo, ((LinkScreen) Emu.current(m)).getText());
        // The third line of the saved file shows its text was written.
        assertEquals("- tent and pegs", Files.readAllLines(saved.toPath()).get(2));
        Emu.command(m, AppConstants.backCommand.getLabel());

        download(m, 1);
        Emu.command(m, AppConstants.labelFetch);
        Emu.command(m, AppConstants.okCommand.getLabel());
        // Confirming the fetch must not create a copy under the original extension; a
        // DownloadKindList follows.
        assertFalse(new File(mail3, "2.png.png").exists());
        DownloadKindList kinds = (DownloadKindList) Emu.current(m);
        kinds.setSelectedIndex(7, true);   // -jpg
        Emu.key(m, AppConstants.keyFire);
        for (int i = 0; i < 200 && !new File(mail3, "2.png.jpg").exists(); i++) Thread.sleep(50);
        // A JFIF JPEG file holds "JFIF" at byte offsets 6 to 9, so this checks the converted
        // format.
        assertEquals("JFIF", new String(Files.readAllBytes(new File(mail3, "2.png.jpg").toPath()), 6, 4, "ISO-8859-1"));

        // Waits for the screen to change before using the list that follows.
        Emu.awaitOther(m, Emu.current(m));
        ((List) Emu.current(m)).setSelectedIndex(0, true);
        Emu.command(m, AppConstants.labelOpen.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        // Opening row 0 and confirming must delete the local text copy and drop the row's
        // downloaded suffix.
        assertFalse(new File(mail3, "1.txt.txt").exists());
        assertEquals("1.packing-list.txt(158B)", ((List) Emu.current(m)).getString(0));
    }

    @Test(timeout = 30000)
    public void theServiceMenuChecksTheServiceAndDialsItsNumbers() throws Exception {
        File outbox = new File("target/attachment-outbox.txt");
        outbox.delete();
        // Points the SMS outbox at a file the test reads back.
        System.setProperty("standin.smsOutbox", outbox.getPath());
        MIDApp m = Emu.start(MIDApp.class);
        m.showScreen(new ScreenHolder(null));
        Emu.command(m, AppConstants.menuText);
        Emu.key(m, AppConstants.keyFire);
        Thread.sleep(500);
        assertEquals(AppConstants.checkSuccessText, ((LinkScreen) Emu.current(m)).getText());
        // The check must have written exactly this one tab-separated line.
        assertEquals(Arrays.asList("410178\tJHPE"), Files.readAllLines(outbox.toPath()));
        Emu.command(m, AppConstants.returnCommand.getLabel());
        Emu.command(m, AppConstants.menuText);
        ((List) Emu.current(m)).setSelectedIndex(1, true);
        Emu.key(m, AppConstants.keyFire);
        Emu.key(m, AppConstants.keyFire);
        // After the second fire the first number must have been requested; moving down and firing
        // requests the next.
        assertEquals("tel:10086", Emu.lastRequest);
        Emu.key(m, AppConstants.keyDown);
        Emu.key(m, AppConstants.keyFire);
        assertEquals("tel:4000000000", Emu.lastRequest);
    }

    @Test(timeout = 30000)
    public void theSixthServiceCheckIsRefused() throws Exception {
        MIDApp m = Emu.start(MIDApp.class);
        m.showScreen(new ScreenHolder(null));
        for (int i = 0; i < 6; i++) {
            if (i > 0) Emu.command(m, AppConstants.returnCommand.getLabel());
            Emu.command(m, AppConstants.menuText);
            Emu.key(m, AppConstants.keyFire);
            // Each round waits up to about 5 seconds while the check is still running.
            for (int t = 0; t < 100 && AppConstants.checkingText.equals(((LinkScreen) Emu.current(m)).getText()); t++) Thread.sleep(50);
        }
        // After six checks in a row the last screen must report the limit.
        assertEquals(AppConstants.checkLimitText, ((LinkScreen) Emu.current(m)).getText());
    }

    @Test(timeout = 60000)
    public void theReadingScreenOffersTheAttachmentSummaryCommandsItHandlesAndTakesEitherFormOfARoot() throws Exception {
        MIDApp m = openThirdMail();
        assertTrue(MIDApp.currentAccount.isOption6());
        // Turning option 6 off must also swap in the command that turns it on.
        Emu.command(m, AppConstants.option6OffCommand.getLabel());
        Thread.sleep(500);
        assertFalse(MIDApp.currentAccount.isOption6());
        assertTrue(Emu.commands(m).contains(AppConstants.option6OnCommand.getLabel()));
        // A root must be accepted with or without a leading slash.
        assertTrue(DeviceSettings.isMailRoot("phone/") && DeviceSettings.isMailRoot("/phone/"));
    }
}
