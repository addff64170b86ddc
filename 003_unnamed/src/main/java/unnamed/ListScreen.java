package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Mode 1 lists a mail's addresses; mode 3 picks recipients from those given. OK (action 3) puts the ticked addresses in the vector and the target item.
 */
public final class ListScreen extends List implements CommandListener {
    public static int action;
    private final Callback owner;
    private final Vector selected;
    private final StringItem target;

    public ListScreen(int mode, Callback owner, Vector selected, StringItem target) {
        super(target == null ? AppConstants.addressesCommand.getLabel() : target.getLabel(), mode == 3 ? List.MULTIPLE : List.IMPLICIT);
        this.owner = owner;
        this.selected = selected;
        this.target = target;
        for (int i = 0; selected != null && i < selected.size(); i++) {
            setSelectedIndex(append(String.valueOf(selected.elementAt(i)), null), mode == 3);
        }
        if (mode == 3) addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void performAction() {
        if (action == 3) commandAction(AppConstants.okCommand, this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.okCommand && selected != null) {
            selected.removeAllElements();
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < size(); i++) {
                if (isSelected(i)) {
                    selected.addElement(getString(i));
                    text.append(getString(i)).append(';');
                }
            }
            if (target != null) target.setText(text.toString());
        }
        if (c != SELECT_COMMAND) MIDApp.instance.showScreen((Displayable) owner);
    }
}
