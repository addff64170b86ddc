/*
 * Stand-in for JSR-75 PIM (the phone book), which neither MicroEmulator nor a registry serves: only
 * the members the project calls. The contacts come from standin.pim.ContactStore (see README).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close() throws PIMException;
}
