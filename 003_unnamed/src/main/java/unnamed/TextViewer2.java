package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Asks how to open an attachment of the given extension; the choice goes to the callback's onResult. */
public final class TextViewer2 extends List implements CommandListener {
    private final Displayable back;
    private final Callback callback;

    public TextViewer2(String ext, Displayable back, Callback callback) {
        super(AppConstants.titleOpen, List.IMPLICIT);
        this.back = back;
        this.callback = callback;
        append(AppConstants.labelOpen.getLabel() + " ." + ext, null);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(back);
        if (c == SELECT_COMMAND) callback.onResult("show");
    }
}
