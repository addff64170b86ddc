/*
 * Browses the device file system in a list, starting at the roots from FileSystemRegistry and
 * entering any selected name ending in "/". A pick either records the current folder or a file
 * entry in the caller's Vector, then returns to the caller's screen and calls the callback's
 * onAction; Back returns without touching the Vector.
 */
package unnamed;

import com.synolor.main.MIDApp;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Browses the file roots. In DEFAULT_MODE "OK" picks the folder shown and adds its path to the
 * result; in MODE_LIST picking a file adds an Account entry (email = path, timestamp = size).
 * Then the callback's onAction runs on the screen to return to.
 */
public final class PickerDialog extends List implements CommandListener {
    public static final int DEFAULT_MODE = 0, MODE_LIST = 1;
    private int mode;
    private Vector out;
    private Displayable back;
    private Callback callback;
    /**
     * The folder shown, ending in "/"; "/" itself means the list of roots.
     */
    private String dir = "/";

    public PickerDialog() {
        super("", List.IMPLICIT);
    }

    public PickerDialog(int mode, Vector out, Displayable back, Callback callback, int kind, String title, String start) {
        super(title, List.IMPLICIT);
        this.mode = mode;
        this.out = out;
        this.back = back;
        this.callback = callback;
        show("/");
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    /** The file roots. */
    public final Vector getItems() {
        Vector roots = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) roots.addElement(e.nextElement());
        return roots;
    }

    private void show(String path) {
        dir = path;
        deleteAll();
        String[] names;
        if (path.equals("/")) {
            Vector roots = getItems();
            names = new String[roots.size()];
            roots.copyInto(names);
        } else {
            names = new FileTool().listFiles(path);
        }
        // A null name array leaves the list empty.
        for (int i = 0; names != null && i < names.length; i++) append(names[i], null);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.backCommand) {
            MIDApp.instance.showScreen(back);
            return;
        }
        String name = getSelectedIndex() < 0 ? null : getString(getSelectedIndex());
        if (c == SELECT_COMMAND && name != null && name.endsWith("/")) {
            // Only names ending in "/" are entered, so dir keeps its trailing slash: "/" plus
            // "phone/" gives "/phone/".
            show(dir + name);
            return;
        }
        if (mode == DEFAULT_MODE) {
            // Records the folder shown, not the selected name, for OK or for select on a file.
            out.addElement(dir);
        } else if (name != null) {
            FileTool file = new FileTool();
            Account entry = new Account();
            // Drops the leading slash, so "/phone/a.txt" becomes "phone/a.txt"; if the file cannot
            // be opened, timestamp is not set here.
            entry.email = (dir + name).substring(1);
            entry.name = name;
            if (file.open(dir + name, javax.microedition.io.Connector.READ)) entry.timestamp = file.getFileSize();
            file.close2();
            out.addElement(entry);
        } else {
            return;
        }
        // The caller's screen is shown first so the callback can replace it in onAction.
        MIDApp.instance.showScreen(back);
        callback.onAction();
    }
}
