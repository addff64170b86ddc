package emu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/** MicroEmulator in-process, as its Headless launcher sets it up: starts MIDlets and drives their screens. */
public final class Emu {
    /** Reaches Common's protected application properties, so a test can set them. */
    static final class HostCommon extends Common {
        HostCommon(EmulatorContext c) { super(c); }

        void setAppProperty(String key, String value) {
            if (value == null) {
                jad.getMainAttributes().remove(new Attributes.Name(key));
            } else {
                jad.getMainAttributes().putValue(key, value);
            }
        }
    }

    private static HostCommon common;
    /** The last URL a MIDlet handed to platformRequest (the phone's browser). */
    public static volatile String lastRequest;
    /** The run's 240x320 device (README), which the build puts on the test class path. */
    private static final String DEVICE = "hostdevice/device.xml";
    private static MIDlet running;

    public static synchronized void init() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String n) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }
            public boolean platformRequest(String url) { lastRequest = url; return false; }
        };
        common = new HostCommon(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
    }

    /** Sets an application property as a JAD line would; null removes it. */
    public static void setAppProperty(String key, String value) {
        init();
        common.setAppProperty(key, value);
    }

    /** Starts a MIDlet; like a phone, it first ends the one started before, whose timers would paint over the new one. */
    public static <T extends MIDlet> T start(Class<T> cls) throws Exception {
        init();
        if (running != null && !destroyed(running)) {
            MIDletBridge.getMIDletAccess(running).destroyApp(true);
        }
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            T m = cls.newInstance();
            running = m;
            MIDletBridge.getMIDletAccess(m).startApp();
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    public static boolean destroyed(MIDlet m) {
        return MIDletBridge.getMIDletContext(m) == null;
    }

    /** Waits until the MIDlet's event thread has run what was queued before (setCurrent, repaint). */
    public static void flush(MIDlet m) throws InterruptedException {
        for (int r = 0; r < 3; r++) {
            if (destroyed(m)) {
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(m).callSerially(new Runnable() { public void run() { done.countDown(); } });
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread did not answer");
            }
        }
    }

    public static Displayable current(MIDlet m) throws InterruptedException {
        flush(m);
        return Display.getDisplay(m).getCurrent();
    }

    /** Waits up to 5 s for the current screen to be other than the given one. */
    public static Displayable awaitOther(MIDlet m, Displayable d) throws InterruptedException {
        for (int i = 0; i < 100 && current(m) == d; i++) {
            Thread.sleep(50);
        }
        return current(m);
    }

    static DisplayAccess access(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    public static List<String> commands(MIDlet m) throws InterruptedException {
        flush(m);
        List<String> out = new ArrayList<String>();
        Vector v = access(m).getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            out.add(((CommandUI) v.elementAt(i)).getCommand().getLabel());
        }
        return out;
    }

    /** Fires the command with that label on the current screen, on the event thread, like a soft key. */
    public static void command(MIDlet m, String label) throws InterruptedException {
        final Displayable d = current(m);
        Command found = null;
        Vector v = access(m).getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((CommandUI) v.elementAt(i)).getCommand();
            if (label.equals(c.getLabel())) {
                found = c;
            }
        }
        if (found == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        final Command c = found;
        final DisplayAccess da = access(m);
        final CountDownLatch ran = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                try {
                    da.commandAction(c, d);
                } finally {
                    ran.countDown();
                }
            }
        });
        if (!ran.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("command did not run");
        }
        flush(m);
    }

    /** Presses and releases a key on the current screen (-1..-4 arrows, -5 fire, -6/-7 soft keys). */
    public static void key(MIDlet m, final int code) throws InterruptedException {
        final DisplayAccess da = access(m);
        final CountDownLatch ran = new CountDownLatch(1);
        // on the event thread, as the device delivers keys, so that a key never meets a paint half done
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                try {
                    da.keyPressed(code);
                    da.keyReleased(code);
                } finally {
                    ran.countDown();
                }
            }
        });
        if (!ran.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("key did not run");
        }
        flush(m);
    }
}
