/*
 * Host helper, not part of the product: registers MicroEmulator's JSR-75 FileConnection with its
 * root folder taken from the system property standin.fsRoot, so that file:///a/x in a run reads
 * <standin.fsRoot>/a/x (see README). Started with "--impl standin.FileRoot".
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplementationInitialization;

public class FileRoot implements ImplementationInitialization {

    private final FileSystem fs = new FileSystem();

    public void registerImplementation(Map parameters) {
        Map p = new HashMap();
        if (parameters != null) {
            p.putAll(parameters);
        }
        String root = System.getProperty("standin.fsRoot");
        if (root != null) {
            p.put("fsRoot", root);
        }
        fs.registerImplementation(p);
    }

    public void notifyMIDletStart() {
        fs.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        fs.notifyMIDletDestroyed();
    }
}
