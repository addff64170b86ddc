package unnamed;

/**
 * Shared locks and stop markers. Names that guard the same data are one object: the header
 * list, the send queue, the status flags table, the account records and the folder records.
 */
public final class LockObjects {
    public static final Object mailLock = new Object(), LOCK = mailLock, lock = mailLock, itemsLock = mailLock,
            headerLock = mailLock, headersLock = mailLock;
    public static final Object sendLock = new Object(), sendQueueLock = sendLock, outboxLock = sendLock;
    public static final Object statusLock = new Object(), flagLock = statusLock, flagsLock = statusLock, uidTypesLock = statusLock;
    public static final Object accountLock = new Object(), storeLock = accountLock;
    public static final Object foldersLock = new Object(), subdirLock = foldersLock, rulesLock = foldersLock;
    public static final Object connectLock = new Object(), listLock = new Object(), filterLock = new Object();
    /** The account whose receive is to stop: its login, "All" or "No". */
    public static String stopAccount = "No";
    /** The account whose send is to stop: its login, "All" or "No". */
    public static String cancelTarget = "No";
    public static boolean stopAccountSwitch, stopConnect, stopGetFilter, stopSetFilter;
    public static boolean loginRunning, mailboxesLoading, locked;
    public static boolean waitConfirmed, reWaitConfirmed, recipientConfirmed;
}
