package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Emu;
import motorola.sawgrass.MainCanvas;
import motorola.sawgrass.SGMidlet;
import motorola.sawgrass.ServerConfig;
import standin.song.SongService;

/**
 * Tagging a song through SGMidlet against the song service stand-in, started here on a free port
 * that the resource file is rewritten to name: the match, the registration rule, an unmatched
 * sample and an unreachable service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IdentifyTest {
    private static final int RIGHT_SOFT = -7;
    private static final int LEFT_SOFT = -6;
    private static final File RES = new File("target/classes/0.res");
    private static final File DATA = new File("target/songs-test");
    private static byte[] builtRes;
    private static SongService service;

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.setAppProperty("MIDlet-Name", "Suite");
        Emu.setAppProperty("MIDlet-Version", "1.0");
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        File[] old = new File(DATA, "uploads").listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        DATA.mkdirs();
        for (String name : new String[] { "config.txt", "catalogue.txt", "song.amr", "cover.png" }) {
            Files.copy(new File("stubs/songs", name).toPath(), new File(DATA, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        service = SongService.start(DATA, port);
        builtRes = Files.readAllBytes(RES.toPath());
        Process writer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "001_unnamed/res/ResWriter.java",
                "001_unnamed/res/resources.txt", "target/classes", "127.0.0.1:" + port).inheritIO().start();
        assertEquals(0, writer.waitFor());
        System.setProperty("IMEI", "35-209900-176148-1");
        System.setProperty("IMSI", "72405123456789");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        service.stop();
        Files.write(RES.toPath(), builtRes);
        Emu.setAppProperty("MIDlet-Name", null);
        Emu.setAppProperty("MIDlet-Version", null);
        System.clearProperty("IMEI");
        System.clearProperty("IMSI");
        System.clearProperty("standin.micSample");
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.openRecordStore(stores[i], false).closeRecordStore();   // a recording ended by Back leaves its store open
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Starts the tagger, waits for the main menu and presses "Tag" with the given sample at the microphone. */
    private static SGMidlet tag(String sample) throws Exception {
        System.setProperty("standin.micSample", "stubs/songs/" + sample);
        SGMidlet m = Emu.start(SGMidlet.class);
        awaitScreen(m, TitleScreen.class, false);
        Emu.key(m, RIGHT_SOFT);
        return m;
    }

    /** Waits up to 60 s for that screen, idle and with or without a dialog. */
    private static Screen awaitScreen(SGMidlet m, Class<?> kind, boolean dialog) throws Exception {
        for (int i = 0; i < 600; i++) {
            MainCanvas canvas = (MainCanvas) Emu.current(m);
            Screen s = canvas.getCurrentScreen();
            if (kind.isInstance(s) && canvas.isDialogOpen() == dialog && !m.isRunning()) {
                Thread.sleep(2000);   // its entry slides end, then it takes keys
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    private static File[] uploads() {
        File[] files = new File(DATA, "uploads").listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void a_aMatchedSampleIsSavedAndShownInTheTrackView() throws Exception {
        SGMidlet m = tag("song.amr");
        awaitScreen(m, NowPlayingScreen.class, false);
        assertEquals("Blue Meridian", m.getNavigator().getCurrent().getTrack().getName());
        assertEquals("Blue Meridian", GameNode.cache.get("{song-name}"));
        assertEquals("The Harbour Lights", GameNode.cache.get("{artist-name}"));
        assertEquals("Night Ferry", GameNode.cache.get("{album-name}"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/song.amr").toPath()), Files.readAllBytes(uploads()[0].toPath()));
        m.destroyApp(true);
    }

    /** The saved registration holds while fresh, and not once older than 7 days or under another IMSI. */
    @Test
    public void b_theSavedRegistrationHoldsOnlyWhileFreshAndForTheSameSim() throws Exception {
        SGMidlet m = Emu.start(SGMidlet.class);
        awaitScreen(m, TitleScreen.class, false);
        ServerConfig saved = new ServerConfig(m);
        assertTrue(saved.loadRecord());
        assertTrue(saved.isConfigured());

        RecordStore store = RecordStore.openRecordStore("sgreg", false);
        byte[] record = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readShort();
        for (int i = 0; i < 4; i++) {
            if (in.readBoolean()) in.readUTF();
        }
        int at = record.length - in.available();
        long old = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        byte[] aged = record.clone();
        for (int i = 0; i < 8; i++) aged[at + i] = (byte) (old >>> (56 - 8 * i));
        store.setRecord(1, aged, 0, aged.length);
        ServerConfig stale = new ServerConfig(m);
        stale.loadRecord();   // closes the store: MicroEmulator keeps no open count
        assertFalse(stale.isConfigured());

        RecordStore.openRecordStore("sgreg", false).setRecord(1, record, 0, record.length);
        System.setProperty("IMSI", "72405000000001");
        ServerConfig otherSim = new ServerConfig(m);
        otherSim.loadRecord();
        System.setProperty("IMSI", "72405123456789");
        assertFalse(otherSim.isConfigured());
        m.destroyApp(true);
    }

    /** No match: the stored sample is sent once more, then the run ends on the failure dialog. */
    @Test
    public void d_anUnmatchedSampleIsResentOnceThenEndsOnTheFailureState() throws Exception {
        int before = uploads().length;
        SGMidlet m = tag("other.amr");
        awaitScreen(m, SubscriptionScreen.class, true);
        assertEquals(2000, m.getErrorCode());
        File[] sent = uploads();
        assertEquals(before + 2, sent.length);
        byte[] other = Files.readAllBytes(new File("stubs/songs/other.amr").toPath());
        assertArrayEquals(other, Files.readAllBytes(sent[before].toPath()));
        assertArrayEquals(other, Files.readAllBytes(sent[before + 1].toPath()));
        m.destroyApp(true);
    }

    /** Back while recording: the recorder ends (event 4), wakes the waiting worker, and the screen returns. */
    @Test
    public void c_backWhileRecordingCancelsTheRunAndReturnsToTheMainMenu() throws Exception {
        SGMidlet m = tag("song.amr");
        for (int i = 0; i < 100 && !(((MainCanvas) Emu.current(m)).getCurrentScreen() instanceof SubscriptionScreen && m.getSettings().isActive()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(2000);
        Emu.key(m, RIGHT_SOFT);
        awaitScreen(m, TitleScreen.class, false);
        assertFalse(m.hasError());
        m.destroyApp(true);
    }

    /** No service: the error dialog, whose dismissal starts a new run (onErrorDismissed). */
    @Test
    public void e_anUnreachableServiceEndsOnTheErrorStateAndItsDismissalRecordsAgain() throws Exception {
        service.stop();
        SGMidlet m = tag("song.amr");
        awaitScreen(m, SubscriptionScreen.class, true);
        assertTrue(ServiceException.isNetworkError(m.getInputHandler().getErrorCode()));
        Emu.key(m, LEFT_SOFT);
        for (int i = 0; i < 50 && !m.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertTrue(m.isRunning());
        m.destroyApp(true);
    }

    /**
     * A track answer whose first artist and label carry no id, and whose share block holds a
     * message, still gives the other artist and the title that follow them.
     */
    @Test
    public void f_aTrackAnswerReadsOnPastChildrenWithoutAnIdAndTheShareMessage() throws Exception {
        Field userAgent = RomeClient.class.getDeclaredField("defaultUserAgent");
        userAgent.setAccessible(true);
        String agent = (String) userAgent.get(new RomeClient());
        // the root element the client expects, as the song service stand-in builds it
        String root = Character.toLowerCase(agent.charAt(0)) + agent.substring(1, agent.indexOf("ROME/")) + "Response";
        String xml = "<" + root + "><requestResults1><request requestId=\"7\"><track id=\"1\">"
                + "<tartists><tartist>Guest</tartist><tartist id=\"2\">The Harbour Lights</tartist></tartists>"
                + "<tlabel>Harbour Records</tlabel>"
                + "<extended><shareId><message language=\"en\">I tagged this</message></shareId></extended>"
                + "<ttitle>Blue Meridian</ttitle>"
                + "</track></request></requestResults1></" + root + ">";
        XmlResponseParser answer = new XmlResponseParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        assertEquals(0, answer.getErrorCode());
        assertEquals("The Harbour Lights", answer.getCurrentTrack().getArtistNames());
        assertEquals("Blue Meridian", answer.getCurrentTrack().getName());
    }
}
