package motorola.sawgrass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emu.Emu;
import unnamed.Screen;
import unnamed.TitleScreen;

/** The start of the song tagger through its MIDlet: loader screen, main menu, exit, fatal error. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SGMidletTest {
    private static final int LEFT_SOFT = -6;
    private static final int DOWN = -2;

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    /** Waits up to 10 s for the canvas to show the given kind of screen. */
    public static Screen awaitScreen(SGMidlet m, Class<?> kind) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object canvas = Emu.current(m);
            if (canvas instanceof MainCanvas) {
                Screen s = ((MainCanvas) canvas).getCurrentScreen();
                if (kind.isInstance(s) && !((MainCanvas) canvas).isDialogOpen()) {
                    Thread.sleep(2000);   // its entry slides end, then it takes keys
                    return s;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " on " + Emu.current(m));
    }

    /** Runs first, while no resource file has been read into memory yet. */
    @Test
    public void a_missingResourceFileShowsAlertWhoseDismissalEndsTheMidlet() throws Exception {
        File res = new File("target/classes/0.res");
        File away = new File("target/classes/0.res.away");
        assertTrue(res.renameTo(away));
        SGMidlet m;
        try {
            m = Emu.start(SGMidlet.class);
        } finally {
            away.renameTo(res);
        }
        Alert alert = (Alert) Emu.current(m);
        assertEquals("Could not create resources", alert.getString());
        Emu.command(m, Emu.commands(m).get(0));
        assertTrue(Emu.destroyed(m));
    }

    @Test
    public void b_startShowsTheMainMenu() throws Exception {
        SGMidlet m = Emu.start(SGMidlet.class);
        awaitScreen(m, TitleScreen.class);
        m.destroyApp(true);
    }

    @Test
    public void c_exitFromTheCommandMenuAsksFirstAndYesEnds() throws Exception {
        SGMidlet m = Emu.start(SGMidlet.class);
        MainCanvas canvas = (MainCanvas) Emu.current(m);
        awaitScreen(m, TitleScreen.class);
        Emu.key(m, LEFT_SOFT);          // opens the command menu: info, exit (the library is empty)
        Thread.sleep(1000);
        Emu.key(m, DOWN);
        Emu.key(m, LEFT_SOFT);          // exit: asks first
        Thread.sleep(1000);
        assertTrue(canvas.isDialogOpen());
        assertTrue(!Emu.destroyed(m));
        Emu.key(m, LEFT_SOFT);          // yes
        for (int i = 0; i < 100 && !Emu.destroyed(m); i++) {
            Thread.sleep(50);
        }
        assertTrue(Emu.destroyed(m));
    }
}
