package unnamed;

import javax.microedition.lcdui.Command;

/** The device model and the file-root policy. */
public final class DeviceSettings {
    /** The JAD's version key, set by MIDApp; "V8" models get font commands instead of buttons. */
    public static String deviceModel = "";

    /** The path of a file root, from its name ("phone/") or an already built path. */
    public static String buildRootPath(String root) {
        return root.startsWith("/") ? root : "/" + root;
    }

    /** True when mail may be stored under this root: the root of AppConstants.rootPrefix. */
    public static boolean isMailRoot(String root) {
        return root != null && buildRootPath(root).startsWith(AppConstants.rootPrefix);
    }

    /** The text of a line up to its first line break, with tabs shown as spaces. */
    public static String firstLineOf(String line) {
        if (line == null) return "";
        int end = line.indexOf('\n');
        int cr = line.indexOf('\r');
        if (cr >= 0 && (end < 0 || cr < end)) end = cr;
        return (end >= 0 ? line.substring(0, end) : line).replace('\t', ' ');
    }

    public static void createFormCommands() {
        if (MailFolderForm.moveUpCommand != null) return;
        MailFolderForm.moveUpCommand = new Command("Move up", Command.SCREEN, 3);
        MailFolderForm.moveDownCommand = new Command("Move down", Command.SCREEN, 4);
        MailFolderForm.moveTopCommand = new Command("Move to top", Command.SCREEN, 5);
        MailFolderForm.moveBottomCommand = new Command("Move to bottom", Command.SCREEN, 6);
        MailFolderForm.renameCommand = new Command("Rename", Command.SCREEN, 1);
        MailFolderForm.editRuleCommand = new Command("Edit rule", Command.SCREEN, 1);
        MailFolderForm.ruleListCommand = new Command("Rules", Command.SCREEN, 2);
        MailFolderForm.deleteFolderCommand = new Command("Delete folder", Command.SCREEN, 2);
        MailFolderForm.deleteRuleCommand = new Command("Delete rule", Command.SCREEN, 2);
        MailFolderForm.folderListCommand = new Command("Folders", Command.BACK, 1);
    }
}
