/*
 * Tests SimsApp by starting it through Emu and inspecting the SimsCanvas it shows. They check that
 * startup paints scene zero, that each key sets its game action only after one decayFlags call and
 * loses it after the next, and that draw and text items paint until they are removed. They also
 * check how the two MoreGames properties choose off, static or wap mode. The pixel checks rely on
 * count, which paints one frame over a red screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import emu.Emu;

public class SimsAppTest {
    /** Paints the canvas over a red 240x320 screen and counts the pixels of one colour. */
    private static int count(SimsCanvas c, int rgb) {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 240, 320);
        c.paint(g);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int p : px) {
            // Alpha is masked off, so only the RGB value is compared with rgb.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsSceneZeroScaledTwiceAndTheTimerDecaysKeys() throws Exception {
        SimsApp m = Emu.start(SimsApp.class);
        SimsCanvas c = (SimsCanvas) Emu.current(m);
        assertEquals(0, SimsCanvas.currentScene);
        // the blank scene, scaled 2x; MicroEmulator's drawRGB ignores translate, so it covers the header band
        assertEquals(240 * 302, count(c, 0xffffff));
        Emu.key(m, Canvas.KEY_NUM5);
        // Polls up to 400 times with 5 ms sleeps, about two seconds, so the 100 ms timer has time
        // first to set FIRE and then to decay it.
        for (int i = 0; i < 400 && !c.isFlagSet(Canvas.FIRE); i++) {
            Thread.sleep(5);
        }
        assertTrue(c.isFlagSet(Canvas.FIRE));
        for (int i = 0; i < 400 && c.isFlagSet(Canvas.FIRE); i++) {
            Thread.sleep(5);
        }
        assertFalse(c.isFlagSet(Canvas.FIRE));
    }

    @Test
    public void keysSetTheirGameActionForOneDecay() throws Exception {
        SimsApp m = Emu.start(SimsApp.class);
        SimsCanvas c = (SimsCanvas) Emu.current(m);
        // Stops the timer, so only the explicit decayFlags calls below change the flags.
        m.setPaused(true);
        int[][] keySlot = { { -1, Canvas.UP }, { -2, Canvas.DOWN }, { -3, Canvas.LEFT }, { -4, Canvas.RIGHT },
                { -5, Canvas.FIRE }, { Canvas.KEY_NUM2, Canvas.UP }, { Canvas.KEY_NUM4, Canvas.LEFT },
                { Canvas.KEY_NUM6, Canvas.RIGHT }, { Canvas.KEY_NUM8, Canvas.DOWN }, { Canvas.KEY_NUM1, Canvas.GAME_A } };
        for (int[] ks : keySlot) {
            Emu.key(m, ks[0]);
            // A key press alone does not set its action; the first decay sets it and the second
            // clears it.
            assertFalse(c.isFlagSet(ks[1]));
            c.decayFlags();
            assertTrue("key " + ks[0], c.isFlagSet(ks[1]));
            c.decayFlags();
            assertFalse(c.isFlagSet(ks[1]));
        }
    }

    @Test
    public void drawAndTextItemsShowInTheFrameUntilRemoved() throws Exception {
        SimsApp m = Emu.start(SimsApp.class);
        SimsCanvas c = (SimsCanvas) Emu.current(m);
        Node sprite = c.addDrawItem(0, 60, 70, 0, 330, 1, 0);
        // The drawn item fills a 16 by 16 block with black, 0x000000.
        assertEquals(16 * 16, count(c, 0));
        c.removeDrawItemFromAnyLayer(sprite);
        assertEquals(0, count(c, 0));
        Node text = c.addTextItemSingle(0, 10, 100, "Hi", 1, 0, 0x78);
        assertTrue(count(c, 0x585897) > 0);
        c.removeOverlay(text);
        assertEquals(0, count(c, 0x585897));
    }

    @Test
    public void moreGamesPropertiesGiveOffStaticOrWap() throws Exception {
        // Each row holds MoreGames_Impl, MoreGames_WAP_URI and the expected mode. "WAP" in upper
        // case is accepted, "wap" with a blank URI gives off, and "wapstatic" gives static without
        // a URI and wap with one.
        String[][] cases = { { null, null, "off" }, { "bogus", "http://localhost/", "off" },
                { "static", null, "static" }, { "WAP", "http://localhost/", "wap" }, { "wap", " ", "off" },
                { "wapstatic", "", "static" }, { "wapstatic", "http://localhost/", "wap" } };
        for (String[] cs : cases) {
            Emu.setAppProperty("MoreGames_Impl", cs[0]);
            Emu.setAppProperty("MoreGames_WAP_URI", cs[1]);
            Emu.start(SimsApp.class);
            String mode = !MoreGamesConfig.isEnabled() ? "off" : MoreGamesConfig.isStatic() ? "static" : "wap";
            assertEquals(cs[0] + " " + cs[1], cs[2], mode);
        }
    }
}
