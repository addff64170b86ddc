package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Asks in which form to download an attachment of the given extension; the kind chosen goes to the callback's onResult. */
public final class DownloadKindList extends List implements CommandListener {
    private final Displayable back;
    private final Callback callback;

    public DownloadKindList(String ext, Displayable back, Callback callback) {
        super(AppConstants.labelFetch + " ." + ext, List.IMPLICIT);
        this.back = back;
        this.callback = callback;
        append(AppConstants.labelOriginal, null);
        // the conversion kinds of MailUtils.getTypeName between ORIGINAL (0) and NOTICE (9)
        for (int type = 1; type < 9; type++) append(MailUtils.getTypeName(type).toLowerCase(), null);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(back);
        if (c == SELECT_COMMAND) callback.onResult(getString(getSelectedIndex()));
    }
}
