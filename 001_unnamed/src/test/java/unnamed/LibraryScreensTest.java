/*
 * Drives a started SGMidlet through its library screens with key presses and checks the results
 * both on screen and in the navigator's library. A test starts the midlet through start, which
 * waits for the main menu, then puts tags straight into the navigator with addItem. The list is
 * opened on the display's event thread, and keys go through press, which paces them. Private
 * fields and methods of the screens and the canvas are read by reflection to check layout and
 * dialog state. Most tests end through end; the hidden-sequence and file tests end the midlet
 * otherwise, and the contacts test starts none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import emu.Emu;
import motorola.sawgrass.LibraryEntry;
import motorola.sawgrass.LibraryStore;
import motorola.sawgrass.MainCanvas;
import motorola.sawgrass.PagedIndex;
import motorola.sawgrass.SGMidlet;
import motorola.sawgrass.SGMidletTest;

/**
 * The saved-tags list, the track view, the details, info and its hidden key sequences, the
 * contacts scan and the library in files, driven through SGMidlet's screens with keys.
 */
public class LibraryScreensTest {
    /**
     * Negative codes for the arrow, fire and soft keys as Emu.key takes them; the hidden-sequence
     * test sends '*' and digits as their char values instead.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The suite's name and version, as suite.jad gives them; the check for update sends both. */
    @BeforeClass
    public static void setUp() {
        Emu.setAppProperty("MIDlet-Name", "Suite");
        Emu.setAppProperty("MIDlet-Version", "1.0");
    }

    @AfterClass
    public static void tearDown() {
        // Cleared after the class so these properties do not carry into other test classes in the
        // same run.
        Emu.setAppProperty("MIDlet-Name", null);
        Emu.setAppProperty("MIDlet-Version", null);
    }

    /** A tag as the service's answer fills it: title, artist, album, label, genre, links. */
    private static Track track(String name, String artist, String... links) {
        // The id comes from the name's hash, so two tags built with the same name get the same id.
        Track t = new Track();
        t.setTrackId(name.hashCode());
        t.setName(name);
        t.addArtist(new Preference(1, artist));
        // The base, small and medium art references carry album, label and genre: the track view
        // shows the base name as the album, and the details show the small name as the label and
        // the medium name as the genre.
        t.setArtBase(reference(name + " album"));
        t.setArtSmall(reference(name + " label"));
        t.setArtMedium(reference("Rock"));
        // Each link becomes an addon named link0, link1 and so on in order; the track view opens
        // the uri of the one picked.
        for (int i = 0; i < links.length; i++) {
            Attachment a = new Attachment();
            a.setName("link" + i);
            a.setUri(links[i]);
            a.setMimeType("application/x-url");
            a.setIcon(reference("Offer " + i));
            t.addAddon(a);
        }
        return t;
    }

    private static Reference reference(String name) {
        Reference r = new Reference();
        // Only the name is read back by the tests; the key is the same for every reference.
        r.setKey(1);
        r.setName(name);
        return r;
    }

    private static void press(SGMidlet m, int... keys) throws Exception {
        for (int k : keys) {
            Emu.key(m, k);
            // The pause lets each key's handling and the screen's animation finish before the next
            // key; the assertions that follow rely on it.
            Thread.sleep(700);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones, and throws NoSuchFieldException otherwise.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static MainCanvas canvas(SGMidlet m) throws Exception {
        // Throws ClassCastException when an Alert, not the canvas, is current.
        return (MainCanvas) Emu.current(m);
    }

    /** Starts the tagger on an empty library and waits for its main menu. */
    private static SGMidlet start() throws Exception {
        SGMidlet m = Emu.start(SGMidlet.class);
        SGMidletTest.awaitScreen(m, TitleScreen.class);
        m.getNavigator().refresh();
        return m;
    }

    /** The library holds "Second" (newest, shown first) and "First"; the list opens as the main menu's saved tags do. */
    private static SGMidlet startOnList() throws Exception {
        final SGMidlet m = start();
        // Added oldest first, so Second ends up at position 0, the head of the list, and First at
        // position 1.
        m.getNavigator().addItem(new LibraryEntry(track("First", "Ann", "http://offer.example/1")));
        m.getNavigator().addItem(new LibraryEntry(track("Second", "Bob", "http://offer.example/2a", "http://offer.example/2b")));
        openList(m);
        return m;
    }

    private static void openList(final SGMidlet m) throws Exception {
        // showOverlay runs on the display's event thread through callSerially, the thread that
        // also handles keys and paints, not on the test thread.
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                m.showOverlay(1);
            }
        });
        SGMidletTest.awaitScreen(m, PlaylistScreen.class);
    }

    /** Fire on the list opens the highlighted tag in the track view. */
    private static void openTrackView(SGMidlet m) throws Exception {
        press(m, FIRE);
        SGMidletTest.awaitScreen(m, NowPlayingScreen.class);
    }

    private static void end(SGMidlet m) throws Exception {
        m.getNavigator().refresh();
        m.destroyApp(true);
    }

    @Test
    public void listPagesMarksUnmarksDeletesAndOpensTheTrackView() throws Exception {
        SGMidlet m = startOnList();
        PagedIndex library = m.getNavigator();
        try {
            PlaylistScreen list = (PlaylistScreen) canvas(m).getCurrentScreen();
            // Private layout of the list: the band the rows are drawn in, the row groups and each
            // row's top offset.
            ClipRect band = (ClipRect) field(list, "listRect");
            ItemGroup[] rows = (ItemGroup[]) field(list, "trackItems");
            int[] offsets = (int[]) field(list, "itemOffsets");
            // The third item of the first row must not sit above the band's top.
            assertTrue(rows[0].getItem(2).getY() >= band.getY());
            assertTrue(rows[0].getY() >= 0);                   // the "Tagged" line lies in its row
            // The highlight must fit within one row's pitch, the gap between the first two
            // offsets.
            assertTrue(((ItemGroup) field(list, "selGroup")).getRect().getHeight() <= offsets[1] - offsets[0]);
            // The list opens on Second, so one DOWN moves to First.
            press(m, DOWN);
            assertEquals("First", library.getCurrent().getTrack().getName());
            // UP returns to Second, and the menu's second entry marks it, so one tag is enabled.
            // For a marked tag the same entry unmarks it, and the third entry deletes after a
            // dialog, leaving First alone and current.
            press(m, UP, LEFT_SOFT, DOWN, LEFT_SOFT);          // menu: details, favourite
            assertTrue(library.getCurrent().getMarked());
            assertEquals(1, library.getEnabledCount());
            press(m, LEFT_SOFT, DOWN, LEFT_SOFT);              // marked: details, not favourite
            assertFalse(library.getCurrent().getMarked());
            assertEquals(0, library.getEnabledCount());
            press(m, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);        // details, favourite, delete: asks first
            assertTrue(canvas(m).isDialogOpen());
            press(m, LEFT_SOFT);                               // yes
            // Gives the deletion time to finish before the library is counted.
            Thread.sleep(1500);
            assertEquals(1, library.getCount());
            assertEquals("First", library.getCurrent().getTrack().getName());
            openTrackView(m);
            // The track view puts the shown tag's title into GameNode.cache under {song-name},
            // which is how these tests read what it shows.
            assertEquals("First", GameNode.cache.get("{song-name}"));
        } finally {
            end(m);
        }
    }

    @Test
    public void listShowsAPageOfOneRow() throws Exception {
        SGMidlet m = start();
        try {
            // Set by reflection after start and before any tag is added, so each page of the list
            // holds one row and DOWN from Second has to turn the page to reach First.
            Field pageSize = PagedIndex.class.getDeclaredField("pageSize");
            pageSize.setAccessible(true);
            pageSize.set(m.getNavigator(), 1);                 // resource 0x6011 at 1
            m.getNavigator().addItem(new LibraryEntry(track("First", "Ann")));
            m.getNavigator().addItem(new LibraryEntry(track("Second", "Bob")));
            openList(m);
            press(m, DOWN);
            assertEquals("First", m.getNavigator().getCurrent().getTrack().getName());
        } finally {
            end(m);
        }
    }

    @Test
    public void trackViewStepsThroughTheLibraryAndOpensThePickedLink() throws Exception {
        SGMidlet m = startOnList();
        try {
            openTrackView(m);
            // Opened on Second, the newest; its album comes from the base art name that track
            // builds.
            assertEquals("Second", GameNode.cache.get("{song-name}"));
            assertEquals("Bob", GameNode.cache.get("{artist-name}"));
            assertEquals("Second album", GameNode.cache.get("{album-name}"));
            press(m, DOWN, FIRE);                              // the second link
            assertEquals("http://offer.example/2b", Emu.lastRequest);
            // RIGHT steps to the next older tag and LEFT back to the newer one.
            press(m, RIGHT);
            assertEquals("First", GameNode.cache.get("{song-name}"));
            press(m, FIRE);
            assertEquals("http://offer.example/1", Emu.lastRequest);
            press(m, RIGHT);                                   // the end: stays
            assertEquals("First", GameNode.cache.get("{song-name}"));
            press(m, LEFT);
            assertEquals("Second", GameNode.cache.get("{song-name}"));
        } finally {
            end(m);
        }
    }

    @Test
    public void detailsShowWhatTheTrackViewLeavesOutAndGoBack() throws Exception {
        SGMidlet m = start();
        PrintStream err = System.err;
        ByteArrayOutputStream painted = new ByteArrayOutputStream();
        // Exceptions thrown in paints on the event thread never reach this thread, so stderr is
        // captured and later searched for a NullPointerException.
        System.setErr(new PrintStream(painted, true));         // what the event thread's paints throw
        try {
            m.getNavigator().addItem(new LibraryEntry(track("Second", "Bob")));   // no links, as the service's tags
            openList(m);
            openTrackView(m);
            press(m, LEFT_SOFT, LEFT_SOFT);                    // menu: details
            ResultListScreen details = (ResultListScreen) SGMidletTest.awaitScreen(m, ResultListScreen.class);
            assertFalse(painted.toString().contains("NullPointerException"));
            // Rows 0, 1, 3, 5, 6 and 8 hold the Tagged line, the tag's time, its label, genre,
            // sub-genre and message; the last two stay hidden because track sets neither.
            TextItem[] rows = details.rows;
            assertEquals("Tagged", rows[0].getDisplayText());
            assertEquals(m.getNavigator().getCurrent().getTimeString(), rows[1].getDisplayText());
            assertEquals("Second label", rows[3].getDisplayText());
            assertEquals("Rock", rows[5].getDisplayText());
            assertFalse(rows[6].isVisible());                  // no sub-genre
            assertFalse(rows[8].isVisible());                  // no message
            press(m, RIGHT_SOFT);
            SGMidletTest.awaitScreen(m, NowPlayingScreen.class);
        } finally {
            // Restored before end so that later output goes to the real stderr again.
            System.setErr(err);
            end(m);
        }
    }

    /** The info screen on an empty library: its command menu is info, exit. */
    private static SystemInfoScreen startOnInfo(SGMidlet m) throws Exception {
        // On an empty library the command menu starts with info, so two left soft presses open it.
        press(m, LEFT_SOFT, LEFT_SOFT);
        return (SystemInfoScreen) SGMidletTest.awaitScreen(m, SystemInfoScreen.class);
    }

    @Test
    public void infoScrollsATopicAndChecksForUpdate() throws Exception {
        SGMidlet m = start();
        try {
            SystemInfoScreen info = startOnInfo(m);
            press(m, DOWN, FIRE);                              // how to tag: longer than the screen
            ScrollBar2 scroller = (ScrollBar2) field(info, "scroller");
            assertTrue(scroller.isVisible());
            press(m, DOWN, DOWN);
            // In a topic longer than the screen, two DOWN presses move the scroll offset past 0.
            assertTrue(scroller.getOffset() > 0);
            press(m, RIGHT_SOFT);                              // back to the topics
            // selectedId 0 means the topic list is shown and no topic is open.
            assertEquals(0, field(info, "selectedId"));
            press(m, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);      // check for update
            // isInputBlocked is private, so it is called by reflection.
            Method blocked = MainCanvas.class.getDeclaredMethod("isInputBlocked");
            blocked.setAccessible(true);
            // Waits up to 10 s, in 100 ms steps, until a dialog id of 5 or more is up and input is
            // no longer blocked.
            for (int i = 0; i < 100 && ((Integer) field(canvas(m), "dialogId") < 5 || (Boolean) blocked.invoke(canvas(m))); i++) {
                Thread.sleep(100);
            }
            // no service answers on the host the build wrote: "Network error" (6), with its OK shown
            assertEquals(6, field(canvas(m), "dialogId"));
            assertEquals("Network error", ((TextItem) field(canvas(m), "textBox")).getDisplayText());
            // The left button is the dialog's OK; it must be shown before the key can dismiss it.
            assertTrue(canvas(m).getLeftButton().isVisible());
            press(m, LEFT_SOFT);                               // OK
            // Up to 5 s for the dialog to close.
            for (int i = 0; i < 50 && canvas(m).isDialogOpen(); i++) {
                Thread.sleep(100);
            }
            assertFalse(canvas(m).isDialogOpen());
        } finally {
            end(m);
        }
    }

    /** The left soft key, select as on the other screens, opens the highlighted topic. */
    @Test
    public void infoLeftSoftKeyOpensTheHighlightedTopic() throws Exception {
        SGMidlet m = start();
        try {
            SystemInfoScreen info = startOnInfo(m);
            press(m, DOWN, LEFT_SOFT);                         // how to tag
            // A nonzero selectedId means a topic is open, while the info screen stays current.
            assertTrue((Integer) field(info, "selectedId") != 0);
            assertTrue(canvas(m).getCurrentScreen() == info);
        } finally {
            end(m);
        }
    }

    /**
     * Has no finally: the test ends by erasing the library and leaving through the Alert's Exit
     * command.
     */
    @Test
    public void hiddenSequencesShowDiagnosticsAndEraseTheLibrary() throws Exception {
        SGMidlet m = start();
        m.getNavigator().addItem(new LibraryEntry(track("First", "Ann")));
        SystemInfoScreen info = startOnInfo(m);
        press(m, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);          // device
        // The first hidden sequence, typed on the device topic, opens the diagnostic pages, which
        // showingInfo reports.
        press(m, '*', '4', '6', '3', '6', '*');
        assertTrue((Boolean) field(info, "showingInfo"));
        Object config = m.getInputHandler();
        // The guid is swapped by reflection for one without three dashes, and page 2, which shows
        // it, is painted onto an offscreen 240 by 320 image; the test fails if that paint throws.
        Field guid = config.getClass().getDeclaredField("guid");
        guid.setAccessible(true);
        guid.set(config, "guid-without-3-dashes");
        press(m, RIGHT);                                       // page 2: the guid
        info.paint(Image.createImage(240, 320).getGraphics());
        press(m, LEFT_SOFT);                                   // pages closed
        assertFalse((Boolean) field(info, "showingInfo"));
        // The second sequence erases the library: the count falls to 0 and an Alert replaces the
        // canvas.
        press(m, '*', '*', '3', '3', '5', '3', '8', '3', '*');
        assertEquals(0, m.getNavigator().getCount());
        assertTrue(Emu.current(m) instanceof Alert);
        // The Alert's Exit command destroys the midlet.
        Emu.command(m, "Exit");
        assertTrue(Emu.destroyed(m));
    }

    @Test
    public void contactsScanKeepsMobileWorkAndHomeNumbersSortedByName() throws Exception {
        File book = new File("target/pim-scan.txt");
        FileOutputStream out = new FileOutputStream(book);
        // One contact per line with tab-separated fields: a name field, then phone or email
        // entries typed after the slash. Zoe keeps her work number but not the fax. Jane keeps two
        // entries and is named from NAME as given name then family name, in capitals. Adam, with
        // only an SMS number, and Bob, with only an email, are dropped.
        out.write(("FORMATTED_NAME=Zoe Work\tTEL/WORK=+1555001\tTEL/FAX=+1555002\n"
                + "NAME=Doe;Jane\tTEL/MOBILE=+15550100\tTEL/HOME=+15550101\tTEL/MOBILE,SMS=+1555003\n"
                + "FORMATTED_NAME=Adam Sms\tTEL/SMS=+1555004\n"
                + "FORMATTED_NAME=Bob Mail\tEMAIL=bob@example.com\n").getBytes("UTF-8"));
        out.close();
        // The property's previous value is kept so the finally block can restore it, or clear it
        // when there was none.
        String before = System.setProperty("standin.contacts", book.getPath());
        final Vector[] found = new Vector[1];
        try {
            PimListScanner scanner = new PimListScanner(null);
            scanner.setListener(new Callback2() {
                public void invoke(Object source, int code, Object data) {
                    // Callback code 103 carries the Vector of contacts found.
                    if (code == 103) {
                        found[0] = (Vector) data;
                    }
                }
            });
            scanner.start();
            // Waits at most 5 s; if no result came, found[0] stays null and the size check below
            // fails with a NullPointerException.
            scanner.join(5000);
        } finally {
            if (before == null) {
                System.clearProperty("standin.contacts");
            } else {
                System.setProperty("standin.contacts", before);
            }
        }
        // Results are sorted by name, so Jane comes before Zoe.
        assertEquals(2, found[0].size());
        ContactItem jane = (ContactItem) found[0].elementAt(0);
        ContactItem zoe = (ContactItem) found[0].elementAt(1);
        assertEquals("JANE DOE / +15550101", jane.describe());        // home (0) before mobile (4)
        assertEquals(2, jane.getEntryCount());
        assertEquals("ZOE WORK / +1555001", zoe.describe());
        assertEquals(1, zoe.getEntryCount());
    }

    /** Leaves its library in target/library, where a window run can open it (README). */
    @Test
    public void libraryInFilesKeepsTagsAndCoversAcrossStarts() throws Exception {
        File root = new File("target/library");
        new File(root, "a").mkdirs();                          // the drive
        // The file-connection root is pointed at target/library, so the store's files land under
        // it on the host.
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getAbsolutePath()));
        SGMidlet m = start();
        try {
            LibraryStore files = new LibraryStore(m, 5);
            files.refresh();
            Track first = track("First", "Ann", "http://offer.example/1");
            // Only First gets cover data; the encode checks below expect bytes for it and null for
            // Second.
            first.setDataBase64("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
            assertTrue(files.addItem(new LibraryEntry(first)));
            assertTrue(files.addItem(new LibraryEntry(track("Second", "Bob", "http://offer.example/2a", "http://offer.example/2b"))));
            // The file must exist once the two adds have succeeded.
            assertTrue(new File(root, "a/sawgrass/sglib.szdat").isFile());

            // A second store on the same files already reports the two tags in its count; reload
            // then fills its page, newest first.
            LibraryStore again = new LibraryStore(m, 5);
            assertEquals(2, again.getCount());
            again.reload();
            assertEquals("Second", ((LibraryEntry) again.getPageItems().elementAt(0)).getTrack().getName());
            LibraryEntry older = (LibraryEntry) again.getPageItems().elementAt(1);
            assertEquals("First", older.getTrack().getName());
            assertEquals(69, again.encode(older).length);              // the 1x1 PNG cover
            assertNull(again.encode((LibraryEntry) again.getPageItems().elementAt(0)));
        } finally {
            m.destroyApp(true);
        }
    }

    /** Moves the library's cursor to a position, newest first. */
    private static LibraryEntry at(PagedIndex library, int position) {
        // Rewinds to the newest tag and steps forward position times, leaving the cursor on that
        // tag.
        library.rewind();
        for (int i = 0; i < position; i++) {
            library.moveNext();
        }
        return library.getCurrent();
    }

    private static PagedIndex fullLibrary(SGMidlet m) {
        PagedIndex library = m.getNavigator();
        // Tag 1 is added first, so once all 25 are in it sits at position 24 and Tag 25 at
        // position 0.
        for (int i = 1; i <= 25; i++) {
            library.addItem(new LibraryEntry(track("Tag " + i, "Ann")));
        }
        return library;
    }

    @Test
    public void fullLibraryReplacesItsOldestUnmarkedTagEvenWhenItCannotBeRead() throws Exception {
        SGMidlet m = start();
        try {
            PagedIndex library = fullLibrary(m);
            // newest first: Tag 1 is the oldest, mark it; Tag 2 then goes first, Tag 3 next
            library.setEnabled(at(library, 24), true);
            // At 25 tags an add replaces the oldest unmarked one, here Tag 2, so the count stays
            // 25 and Tag 3 becomes the oldest unmarked, at position 23.
            library.addItem(new LibraryEntry(track("Tag 26", "Ann")));
            assertEquals(25, library.getCount());
            assertEquals("Tag 1", at(library, 24).getTrack().getName());
            assertEquals("Tag 3", at(library, 23).getTrack().getName());

            // at left the cursor on Tag 3, so this is Tag 3's record id in the store.
            int unreadable = library.getCurrent().getId();
            RecordStore store = RecordStore.openRecordStore("sglib", false);
            store.setRecord(unreadable, new byte[] { 9 }, 0, 1);   // Tag 3 can no longer be read
            store.closeRecordStore();
            // Tag 3's record is now one byte that cannot be read, yet the add still replaces it:
            // the count stays 25 and Tag 27 is the newest.
            library.addItem(new LibraryEntry(track("Tag 27", "Ann")));
            assertEquals(25, library.getCount());
            library.rewind();
            assertEquals("Tag 27", library.getCurrent().getTrack().getName());
        } finally {
            end(m);
        }
    }

    @Test
    public void listOffersNoFavouriteBeyondTwentyFour() throws Exception {
        SGMidlet m = start();
        try {
            PagedIndex library = fullLibrary(m);
            // Marks positions 1 to 24, Tag 24 down to Tag 1, leaving only Tag 25 unmarked.
            for (int i = 1; i <= 24; i++) {
                library.setEnabled(at(library, i), true);
            }
            library.rewind();                                  // the newest, not a favourite
            openList(m);
            // With 24 tags marked the menu drops the favourite entry, so its second entry is
            // delete, which opens dialog 2 and marks nothing.
            press(m, LEFT_SOFT, DOWN, LEFT_SOFT);              // details, delete: no favourite
            assertTrue(canvas(m).isDialogOpen());
            assertEquals(2, field(canvas(m), "dialogId"));
            assertEquals(24, library.getEnabledCount());
            assertFalse(library.getCurrent().getMarked());
        } finally {
            end(m);
        }
    }
}
