/*
 * Moves a set of selected mail entries to targetFolder, saves the result and shows a summary
 * screen. onAction works on a copy of the MIDApp.items array while holding LockObjects.lock. It
 * changes each matched entry's folder, counts the moves for the counters and, when keepRemaining
 * is set, removes moved ids from the remaining list. The new array is saved through
 * MailRecordStore. Only if that succeeds does it replace MIDApp.items and shift folder counts from
 * the source to the target. Afterwards it shows a message screen built with a mail list.
 */
package unnamed;

import com.synolor.main.MIDApp;

public final class SyncTask implements Callback {
    public MailEntry[] accounts = null;
    public MailEntry[] remaining = null;
    public boolean keepRemaining = false;
    public int targetFolder = 0;
    public int entryType = 0;
    public int folder = 0;
    public int skippedCount = 0;

    public final void onResult(String entResult) {}

    public SyncTask(MailEntry[] actVec, int targetFol) {
        accounts = actVec;
        // The source folder is read from the first entry, so all given entries are treated as
        // coming from that folder.
        folder = accounts[0].folder;
        targetFolder = targetFol;
    }

    public SyncTask(MailEntry[] actVec, int targetFol, MailEntry[] remActVec, boolean keepLast) {
        accounts = actVec;
        folder = accounts[0].folder;
        targetFolder = targetFol;
        remaining = remActVec;
        keepRemaining = keepLast;
    }

    public final void onAction() {
        Object o = LockObjects.lock;

        synchronized (o) {
            // The array is copied, but its MailEntry objects are shared with MIDApp.items, so
            // folder changes touch the live entries.
            MailEntry[] newItems = new MailEntry[MIDApp.items.length];

            System.arraycopy(MIDApp.items, 0, newItems, 0, newItems.length);
            int unreadCnt = 0;
            int activeCnt = 0;

            int[] rem = new int[accounts.length];
            int[] movedIdx = new int[accounts.length];
            int[] oldFolder = new int[accounts.length];
            int movedCnt = 0;

            for (int i = 0; i < accounts.length; ++i) {
                entryType = accounts[i].type;

                // entries are never moved between folder 1 and folder 3
                if (entryType == 1 && targetFolder == 3 || entryType == 3 && targetFolder == 1) {
                    ++skippedCount;
                } else {
                    // Matches by id and stops at the first hit. The entry's index and old folder
                    // are recorded for a rollback, and statuses 4, 0 and 1 add to unreadCnt.
                    for (int j = 0; j < newItems.length; ++j) {
                        if (accounts[i].id == newItems[j].id) {
                            movedIdx[movedCnt] = j;
                            oldFolder[movedCnt] = newItems[j].folder;
                            ++movedCnt;
                            newItems[j].folder = targetFolder;
                            if (newItems[j].status == 4 || newItems[j].status == 0 || newItems[j].status == 1) {
                                ++unreadCnt;
                            }

                            if (keepRemaining) {
                                rem[activeCnt] = accounts[i].id;
                                ++activeCnt;
                            }
                            break;
                        }
                    }
                }
            }

            if (keepRemaining) {
                int newlen = 0;

                // newlen subtracts the moved count from the length of remaining, e.g. 6 remaining
                // with 2 moved leaves a new array of 4. With none left, remaining becomes null.
                newlen = remaining.length - activeCnt;

                if (newlen > 0) {
                    MailEntry[] remaining1 = new MailEntry[newlen];
                    int k = 0;

                    for (int m = 0; m < remaining.length; ++m) {

                        int n;
                        for (n = 0; n < activeCnt && remaining[m].id != rem[n]; ++n) {
                        }

                        if (n >= activeCnt) {
                            remaining1[k] = remaining[m];
                            ++k;
                        }
                    }
                    remaining = remaining1;

                } else {
                    remaining = null;
                }
            }

            if (skippedCount != accounts.length) {
                // changeCount counts every entry that was not skipped, whether or not its id was
                // found, e.g. 5 selected with 1 skipped gives 4.
                int changeCount = accounts.length - skippedCount;

                MailRecordStore handler = new MailRecordStore();
                boolean updated;

                updated = handler.saveHeaders(MIDApp.currentAccount.login, newItems);
                if (!updated) {
                    // The entries are shared with MIDApp.items, so their folders are put back.
                    for (int r = movedCnt - 1; r >= 0; --r) {
                        newItems[movedIdx[r]].folder = oldFolder[r];
                    }
                }
                if (updated) {
                    int i;
                    MIDApp.clearItems();
                    MIDApp.items = newItems;

                    // Folder 1 adjusts inboxCount and activeCount, and folder 3 adjusts sentCount.
                    // Any other folder adjusts the slot whose total + 6 equals it, with addRemoved
                    // taking the entry count and addAdded the status count.
                    if (folder == 1) {
                        MIDApp.inboxCount -= changeCount;
                        MIDApp.activeCount -= unreadCnt;
                    } else if (folder == 3) {
                        MIDApp.sentCount -= changeCount;
                    } else {
                        for (i = 0; i < MIDApp.slots.length; ++i) {
                            if (folder == MIDApp.slots[i].total + 6) {
                                MIDApp.slots[i].addRemoved(-changeCount);
                                MIDApp.slots[i].addAdded(-unreadCnt);
                                break;
                            }
                        }
                    }

                    // The same counts are added to the target, mirroring the subtraction above.
                    if (targetFolder == 1) {
                        MIDApp.inboxCount += changeCount;
                        MIDApp.activeCount += unreadCnt;
                    } else if (targetFolder == 3) {
                        MIDApp.sentCount += changeCount;
                    } else {
                        for (i = 0; i < MIDApp.slots.length; ++i) {
                            if (targetFolder == MIDApp.slots[i].total + 6) {
                                MIDApp.slots[i].addRemoved(changeCount);
                                MIDApp.slots[i].addAdded(unreadCnt);
                                break;
                            }
                        }
                    }

                }
            }
        }

        MailListScreen obj = null;
        // Without keepRemaining a fresh list of the source folder is built; otherwise the list
        // shows the filtered remaining entries.
        if (!keepRemaining) {
            obj = MIDApp.instance.createMailList(folder);
        } else {
            obj = new MailListScreen(folder, keepRemaining, remaining);
        }

        // The message reads prefix, selected count, middle, moved count and suffix, e.g. 5 and 4
        // for the case above.
        String msg = new StringBuffer().append(AppConstants.movedPrefix).append(accounts.length).append(AppConstants.movedMiddle).append(accounts.length - skippedCount).append(AppConstants.movedSuffix).toString();

        LinkScreen screen = new LinkScreen(msg, obj, AppConstants.okCommand, null, null);

        AppConstants.itemCache.removeAllElements();
        AppConstants.itemCache.trimToSize();

        MIDApp.instance.showScreen(screen);
    }
}
