/*
 * Stand-in for JSR-75 PIM (the phone book), which neither MicroEmulator nor a registry serves: only
 * the members the project calls. The contacts come from standin.pim.ContactStore (see README).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ATTR_NONE = 0;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_SMS = 256;
    int ATTR_WORK = 512;
}
