package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Whole files on the phone's file system (JSR-75); a name is a path below "file:///", such as
 * "a/folder/7.szdat".
 */
public final class FileStore {
    /** Set when a write failed, which is taken as storage full; flush reports and clears it. */
    private static boolean writeFailed;

    /** Null when the file is missing or unreadable. */
    public static byte[] readFile(String name) {
        try {
            FileConnection file = (FileConnection) Connector.open("file:///" + name, Connector.READ);
            try {
                if (!file.exists()) return null;
                byte[] data = new byte[(int) file.fileSize()];
                DataInputStream in = file.openDataInputStream();
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                return data;
            } finally {
                file.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeFile(String name, byte[] data) {
        try {
            FileConnection folder = (FileConnection) Connector.open("file:///" + name.substring(0, name.lastIndexOf('/') + 1));
            try {
                if (!folder.exists()) folder.mkdir();
            } finally {
                folder.close();
            }
            FileConnection file = (FileConnection) Connector.open("file:///" + name);
            try {
                if (file.exists()) file.truncate(0);
                else file.create();
                OutputStream out = file.openOutputStream();
                out.write(data);
                out.close();
                return true;
            } finally {
                file.close();
            }
        } catch (Exception e) {
            writeFailed = true;
            return false;
        }
    }

    public static boolean deleteFile(String name) {
        try {
            FileConnection file = (FileConnection) Connector.open("file:///" + name);
            try {
                if (!file.exists()) return false;
                file.delete();
                return true;
            } finally {
                file.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** True when a write failed since the last call: the storage is full. */
    public static boolean flush() {
        boolean full = writeFailed;
        writeFailed = false;
        return full;
    }
}
