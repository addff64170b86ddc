import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import emu.Emu;

public class U2Test {
    private static File root;
    private static File outbox;

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        root = new File("target/u2-fs");
        new File(root, "a").mkdirs();
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getAbsolutePath()));
        outbox = new File("target/u2-outbox.txt");
        System.setProperty("standin.smsOutbox", outbox.getAbsolutePath());
    }

    @Before
    public void clean() {
        new File(root, "a/smsNum.dat").delete();
        outbox.delete();
        System.setProperty("IMEI", "35-209900-176148-19");
    }

    private static String prompt(int screen) {
        return ConstantsCommon.promptArray[screen][ConstantsCommon.LOCALE_EN];
    }

    /** Starts U2, presses OK on the welcome and returns the screen that follows "processing". */
    private static Displayable send(U2 m, String imsi) throws Exception {
        System.setProperty("IMSI", imsi);
        assertEquals(prompt(ConstantsCommon.SCREEN_MAIN), ((Alert) Emu.current(m)).getString());
        Emu.command(m, "OK");
        return Emu.awaitOther(m, Emu.current(m));
    }

    private static String sent() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8");
    }

    @Test
    public void okSendsImeiImsiPlatformToTheTableNumberAndShowsSuccess() throws Exception {
        U2 m = Emu.start(U2.class);
        Displayable d = send(m, "732101234567890");
        assertEquals(prompt(ConstantsCommon.SCREEN_SENDING_SUCCESS), ((Alert) d).getString());
        assertEquals("3100000003\t352099001761481;732101234567890;"
                + System.getProperty("microedition.platform") + "\n", sent());
        Emu.command(m, "Exit");
        assertTrue(Emu.destroyed(m));
    }

    @Test
    public void configFileNumberWinsForItsMcc() throws Exception {
        FileOutputStream f = new FileOutputStream(new File(root, "a/smsNum.dat"));
        f.write("72411;5550001\r\n732;5550002\r\n".getBytes("US-ASCII"));
        f.close();
        U2 m = Emu.start(U2.class);
        send(m, "732101234567890");
        assertTrue(sent().startsWith("5550002\t"));
    }

    @Test
    public void aConfigLineOfMcc724IsTheNumberOfItsOperatorOnly() throws Exception {
        FileOutputStream f = new FileOutputStream(new File(root, "a/smsNum.dat"));
        f.write("72411;5550001\r\n".getBytes("US-ASCII"));
        f.close();
        send(Emu.start(U2.class), "72405123456789");
        send(Emu.start(U2.class), "72411123456789");
        assertTrue(sent(), sent().startsWith("01100000001\t") && sent().contains("\n5550001\t"));
    }

    @Test
    public void unknownMccEndsOnErrorWhoseBackReturnsToWelcome() throws Exception {
        U2 m = Emu.start(U2.class);
        Displayable d = send(m, "999011234567890");
        assertEquals(prompt(ConstantsCommon.SCREEN_SENDING_ERROR), ((Alert) d).getString());
        assertEquals(Arrays.asList("Back"), Emu.commands(m));
        assertTrue(!outbox.exists());
        Emu.command(m, "Back");
        assertEquals(prompt(ConstantsCommon.SCREEN_MAIN), ((Alert) Emu.current(m)).getString());
    }

    @Test
    public void listenerAddedAfterTheSendEndedStillHearsTheResult() throws Exception {
        SessionSMS s = new SessionSMS("5550003", "x");
        for (int i = 0; i < 100 && !outbox.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        final String[] heard = new String[1];
        s.addListenerInterface(new ListenerInterface() {
            public void handleEvent(SessionSMS obj, String eventtype, String eventvalue) {
                heard[0] = eventtype;
            }
        });
        assertEquals(ListenerInterface.SMS_SEND_SUCCESS, heard[0]);
    }
}
