package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the device's contact book is not rebuilt, so this one is the type of a contact. */
public interface Contact extends PIMItem {
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_SMS = 64;
    int ATTR_WORK = 512;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int TEL = 115;
}
