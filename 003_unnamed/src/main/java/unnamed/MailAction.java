/*
 * Deletes mail entries, or one entry from a message's attachment list, and then moves the UI to
 * the next screen. Each constructor sets a mode: 0 for a batch of mail entries, 1 for the
 * message's own attachment list, and 2 for the children of an attachment folder. onAction acts on
 * that mode. For entries, syncItems removes them from the shared MIDApp.items under mailLock,
 * rewrites the stored headers and UIDLs, lowers the counters and deletes each mail directory;
 * onAction may then merge flags for type-1 entries before it shows the mail list. For attachments,
 * handleItem updates the list in memory and in its .bdy file, deletes the entry's files and
 * reopens a list or a stored screen; itemIndex must point into that list before onAction runs.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;

public final class MailAction implements Callback
{
  /**
   * Folder type taken from the first entry; syncItems uses it to choose which counter to lower (1,
   * 2, 3, 4, or a user folder above 6).
   */
  public int accountType = 0;

  /**
   * Entries to delete; syncItems stores a fetched UIDL in the token of some type-1 entries, and
   * onAction sets the array to null after use.
   */
  public MailEntry[] items = null;
  /**
   * Full displayed list when selectAll is set; after a successful delete syncItems keeps only the
   * entries whose ids are not in items, or sets it to null if none remain.
   */
  public MailEntry[] extraItems = null;
  public boolean selectAll = false;
  public MailMessage account = null;
  /**
   * Counts entries whose status is 0 or 1, once in the constructor; syncItems subtracts it from
   * activeCount or from a slot's added counter.
   */
  public int unreadCount = 0;
  /**
   * The default -2 is out of range, so handleItem needs a real index set before onAction in modes
   * 1 and 2.
   */
  public int itemIndex = -2;
  /**
   * Values for action, checked after an attachment entry is removed: reopen the list with its
   * saved page state, reopen it at the removed index (the default, -4), or show screen.
   */
  public static int ACTION_RETURN_TO_LIST = -3;
  public static int ACTION_OPEN_FOLDER = -4;
  public static int ACTION_SHOW_SCREEN = -5;
  public int action = -4;
  public MailFolder parentFolder = null;
  /**
   * Page state handed back to the attachment list when action is ACTION_RETURN_TO_LIST.
   */
  public MailFolder pageInfo = new MailFolder();

  /**
   * Copy of the list rows and position made by saveItems, passed to every AttachmentListScreen
   * that handleItem builds.
   */
  private MailEntry[] savedItems = null;
  private int savedPosition = -1;
  /**
   * 0 deletes mail entries, 1 works on account.attachments, 2 works on parentFolder.children.
   */
  private byte mode = -1;
  /**
   * Set by syncItems when the account has status flag 1 and a deleted entry has type 1; onAction
   * then records that entry's UIDL in the stored flags.
   */
  private boolean labelsChanged = false;
  /**
   * Flags are written only when this root, trimmed, equals AppConstants.trackedRootPath.
   */
  public String rootPath = AppConstants.storageRoot;
  public Displayable screen = null;

  /**
   * The entry's folder gives accountType, and a status of 0 or 1 makes unreadCount 1.
   */
  public MailAction(MailEntry entry) { this.mode = 0;
    this.accountType = entry.folder;
    this.items = new MailEntry[1];
    this.items[0] = entry;
    if ((this.items[0].status == 1) || (this.items[0].status == 0))
      this.unreadCount += 1; }

  /**
   * A null or empty array leaves accountType and unreadCount at 0, and syncItems then only clears
   * the shared selection.
   */
  public MailAction(MailEntry[] entries)
  {
    this.mode = 0;
    this.items = entries;
    if ((this.items != null) && (this.items.length > 0)) {
      this.accountType = this.items[0].folder;
      for (int i = 0; i < this.items.length; i++)
        if ((this.items[i].status == 1) || (this.items[i].status == 0))
          this.unreadCount += 1;
    }
  }
  /**
   * accountType and unreadCount come from allEntries, not from entries, so the count covers the
   * whole displayed list.
   */
  public MailAction(MailEntry[] entries, MailEntry[] allEntries, boolean selectAll) {
    this.mode = 0;
    this.items = entries;
    this.extraItems = allEntries;
    this.selectAll = selectAll;
    if ((this.extraItems != null) && (this.extraItems.length > 0)) {
      this.accountType = this.extraItems[0].folder;
      for (int i = 0; i < this.extraItems.length; i++)
        if ((this.extraItems[i].status == 1) || (this.extraItems[i].status == 0))
          this.unreadCount += 1;
    }
  }
  /**
   * Mode 1: the list is account.attachments, stored in the body file E0.bdy.
   */
  public MailAction(MailMessage account) {
    this.mode = 1;
    this.parentFolder = null;
    this.account = account;
  }
  /**
   * Mode 2: the list is folder.children, stored in a body file named after folder.address.
   */
  public MailAction(MailFolder folder, MailMessage account) {
    this.mode = 2;
    this.parentFolder = folder;
    this.account = account;
  }

  /**
   * Copies the references into a new array, so later changes to the caller's array do not alter
   * the rows restored into the list; a null entries throws.
   */
  public final void saveItems(MailEntry[] entries, int position)
  {
    this.savedItems = new MailEntry[entries.length];
    System.arraycopy(entries, 0, this.savedItems, 0, entries.length);
    this.savedPosition = position;
  }

  public final void onResult(String result)
  {
  }

  public final void onAction()
  {
    if (this.mode == 0) {
      MailListScreen listScreen = null;
      // syncItems runs before the list screen is built, so MIDApp.items already holds only the
      // remaining entries; true also covers an empty selection.
      boolean deleted = syncItems();
      if (!this.selectAll)
        listScreen = new MailListScreen(this.accountType, false);
      else
        listScreen = new MailListScreen(this.accountType, this.selectAll, this.extraItems);

      if (deleted) {
        // Flags are merged only when entries were removed, the root matches and some type-1 entry
        // received a UIDL token.
        if ((this.rootPath != null) && (this.rootPath.trim().equals(AppConstants.trackedRootPath)) && (this.labelsChanged)) {
          // Sized for the worst case where no entry already has a stored flag; newCount counts the
          // filled slots.
          StatusFlags[] newFlags = new StatusFlags[this.items.length];
          StatusFlags[] mergedFlags = null;
          MailRecordStore store = null;
          // flagLock keeps the read, merge and write of the stored flag list together.
          synchronized (LockObjects.flagLock) {
            store = new MailRecordStore();

            StatusFlags[] storedFlags = store.getUidTypes(MIDApp.currentAccount.login);
            boolean found = false;
            StatusFlags flags = null;
            int newCount = 0;
            for (int k = 0; k < this.items.length; k++)
              if (this.items[k].type == 1) {
                if ((storedFlags != null) && (storedFlags.length > 0))
                  for (int m = 0; m < storedFlags.length; m++)
                    if ((this.items[k].token != null) && (this.items[k].token.trim().equals(storedFlags[m].label))) {
                      storedFlags[m].setFlagFour(true);
                      found = true;
                      break;
                    }
                if (!found) {
                  flags = new StatusFlags();
                  flags.label = this.items[k].token;
                  flags.setFlagFour(true);
                  newFlags[(newCount++)] = flags;
                }
                // found is reset for each type-1 entry. The merged array is the stored flags
                // followed by the new ones, e.g. 3 stored and 2 new give 5; if both are empty,
                // mergedFlags stays null and is saved as null.
                found = false; } if ((storedFlags != null) && (storedFlags.length > 0)) {
              mergedFlags = new StatusFlags[storedFlags.length + newCount];
              System.arraycopy(storedFlags, 0, mergedFlags, 0, storedFlags.length);
              if (newCount > 0)
                System.arraycopy(newFlags, 0, mergedFlags, storedFlags.length, newCount);
            } else if (newCount > 0) {
              mergedFlags = new StatusFlags[newCount];
              System.arraycopy(newFlags, 0, mergedFlags, 0, newCount);
            }
            store.saveUidTypes(MIDApp.currentAccount.login, mergedFlags);
          }
        }

        // If the current index lies within the visible range it jumps to the range's last value,
        // e.g. range 10..19 and index 12 give 19.
        if (AppConstants.visibleRange.size() > 0) {
          int first = ((Integer)AppConstants.visibleRange.elementAt(0)).intValue();
          int last = ((Integer)AppConstants.visibleRange.elementAt(AppConstants.visibleRange.size() - 1)).intValue();
          if ((AppConstants.currentIndex >= first) && (AppConstants.currentIndex <= last)) {
            AppConstants.currentIndex = last;
          }
        }

        // items is cleared on both paths, so a later onAction finds an empty selection.
        this.items = null;
        MIDApp.instance.showScreen(listScreen);
      } else {
        this.items = null;
        // On failure the user sees deleteFailedText and then goes on to the same list screen.
        LinkScreen linkScreen = new LinkScreen(AppConstants.deleteFailedText, listScreen, AppConstants.okText, null, null);
        MIDApp.instance.showScreen(linkScreen);
      }
    } else if (this.mode == 1) {
      handleItem(this.mode);
    } else {
      handleItem(this.mode);
    }
  }

  private boolean syncItems() {
    // With nothing to delete, only the shared selection is cleared, and the call counts as a
    // success.
    if ((this.items == null) || (this.items.length <= 0))
    {
      if ((AppConstants.selectedIds != null) && 
        (AppConstants.selectedIds.size() > 0)) {
        AppConstants.selectedIds.removeAllElements();
      }
      return true;
    }
    MailEntry[] remainingItems = null;
    MailEntry[] remainingExtra = null;
    MailRecordStore store = null;
    String[] remainingUidls = null;
    String[] uidls = null;
    boolean saved = false;
    synchronized (LockObjects.mailLock) {
      // Assumes every selected entry is in MIDApp.items: e.g. 5 stored and 2 selected give 3
      // remaining slots.
      remainingItems = new MailEntry[MIDApp.items.length - this.items.length];
      if ((this.selectAll) && 
        (this.extraItems.length - this.items.length > 0)) {
        remainingExtra = new MailEntry[this.extraItems.length - this.items.length];
      }

      remainingUidls = new String[remainingItems.length];
      store = new MailRecordStore();
      // uidls runs parallel to MIDApp.items, so uidls[j] belongs to MIDApp.items[j] and is kept or
      // dropped with it.
      uidls = store.getHeadersUidls(MIDApp.currentAccount.login);
      int i = 0;
      for (int j = 0; j < MIDApp.items.length; j++) {
        int k = 0;
        // Entries match by id; k reaching items.length means MIDApp.items[j] was not selected and
        // is kept.
        for (k = 0; k < this.items.length; k++) {
          if (MIDApp.items[j].id != this.items[k].id)
            continue;
          // Only on accounts with status flag 1 does a deleted type-1 entry keep its UIDL in
          // token, for the flag merge in onAction.
          if ((!MIDApp.currentAccount.isStatusFlag1()) || 
            (this.items[k].type != 1)) break;
          this.labelsChanged = true;

          this.items[k].token = uidls[j]; break;
        }

        if (k >= this.items.length) {
          remainingItems[i] = MIDApp.items[j];
          remainingUidls[i] = uidls[j];
          i++;
        }
      }

      // Headers are written first, but success depends only on the UIDL save; if it fails, nothing
      // in memory changes and no files are deleted.
      store.saveHeaders(MIDApp.currentAccount.login, remainingItems);
      saved = store.saveHeadersUidls(MIDApp.currentAccount.login, remainingUidls);

      if (saved) {
        int m;
        if (this.selectAll) {
          if ((remainingExtra != null) && (remainingExtra.length > 0)) {
            m = 0;
            int n = 0;
            // Keeps, in order, each extra entry whose id is not among the deleted ones.
            for (int i1 = 0; i1 < this.extraItems.length; i1++) {
              for (n = 0; n < this.items.length; n++)
                if (this.extraItems[i1].id == this.items[n].id) {
                  break;
                }
              if (n >= this.items.length) {
                remainingExtra[(m++)] = this.extraItems[i1];
              }
            }
            this.extraItems = remainingExtra;
          } else {
            this.extraItems = null;
          }
        }

        if ((AppConstants.selectedIds != null) && (AppConstants.selectedIds.size() > 0)) {
          AppConstants.selectedIds.removeAllElements();
          AppConstants.selectedIds.trimToSize();
        }

        // The shared list is swapped in only after the store has accepted the new UIDLs.
        MIDApp.clearItems();
        MIDApp.items = remainingItems;
        // Totals drop by the number of deleted entries; activeCount and a slot's added counter
        // drop by unreadCount.
        MIDApp.settings.mailCount = MIDApp.settings.mailCount - this.items.length;

        MIDApp.currentAccount.connectTimeout -= this.items.length;
        if (this.accountType == 1) {
          MIDApp.inboxCount -= this.items.length;
          MIDApp.activeCount -= this.unreadCount;
        } else if (this.accountType == 2) {
          MIDApp.draftCount -= this.items.length;
        } else if (this.accountType == 3) {
          MIDApp.sentCount -= this.items.length;
        } else if (this.accountType == 4) {
          MIDApp.trashCount -= this.items.length;
        } else if ((this.accountType > 6) && (MIDApp.slots != null) && 
          (MIDApp.slots.length > 0)) {
          // user folders use type ids above 6
          for (m = 0; m < MIDApp.slots.length; m++) {
            // A user folder whose total is t has type t + 6, e.g. total 2 matches accountType 8.
            if (this.accountType != MIDApp.slots[m].total + 6)
              continue;
            MIDApp.slots[m].addRemoved(-this.items.length);
            MIDApp.slots[m].addAdded(-this.unreadCount);
            break;
          }

        }

      }

    }

    // Directories are removed outside the lock, one per entry, at path + Acc<login>/Mail<id>/,
    // e.g. login 7 and id 42 give ...Acc7/Mail42/.
    if (saved) {
      FileTool fileTool = new FileTool();
      String mailDir = "Acc" + MIDApp.currentAccount.login + "/" + "Mail";
      for (int k = 0; k < this.items.length; k++) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.items[k].path);
        buffer.append(mailDir);
        buffer.append(this.items[k].id);
        buffer.append("/");
        fileTool.deleteDir(buffer.toString());
      }
      return true;
    }return false;
  }

  /**
   * bodyPath is the file that holds the chosen list; its name is E0.bdy for the message's own
   * attachments and E<address>.bdy for a folder's children.
   */
  private void handleItem(byte itemMode)
  {
    MailFolder folder = null;
    MailFolder[] folders;
    String bodyPath;
    if (itemMode == 1) {
      folders = this.account.attachments;
      bodyPath = this.account.basePath + "Acc" + this.account.account + "/" + "Mail" + this.account.mailId + "/" + "E0" + ".bdy";
    } else {
      folders = this.parentFolder.children;
      bodyPath = this.parentFolder.path + "Acc" + this.account.account + "/" + "Mail" + this.account.mailId + "/" + "E" + this.parentFolder.address + ".bdy";
    }

    folder = folders[this.itemIndex];

    // Records whether the entry was enabled; this later decides whether one exact file is deleted
    // or every matching file under each mail root.
    int wasEnabled = 0;
    if (folder.isEnabled()) {
      folder.setEnabled(false);
      wasEnabled = 1;
    }

    // A mode 2 entry is reset to mode 0 and stays in the list; a mode 4 entry is cut out; any
    // other mode leaves the list as it is.
    if (folder.getMode() == 2) {
      folder.setMode((byte)0);
      folders[this.itemIndex] = folder;
    } else if (folder.getMode() == 4) {
      if (folders.length - 1 > 0) {
        MailFolder[] remaining = new MailFolder[folders.length - 1];
        if (this.itemIndex == 0) {
          System.arraycopy(folders, 1, remaining, 0, remaining.length);
        } else if (this.itemIndex == folders.length - 1) {
          System.arraycopy(folders, 0, remaining, 0, remaining.length);
        } else {
          // Middle removal: e.g. length 4 and itemIndex 1 copy element 0, then elements 2 and 3
          // into slots 1 and 2.
          System.arraycopy(folders, 0, remaining, 0, this.itemIndex);
          System.arraycopy(folders, this.itemIndex + 1, remaining, this.itemIndex, remaining.length - this.itemIndex);
        }
        folders = remaining;
      } else {
        // Removing the only entry leaves no list, which is handled below as a message without
        // attachments.
        folders = null;
      }

    }

    boolean saved = false;

    FileTool fileTool = new FileTool();

    // ACTION_SHOW_SCREEN skips all writing and counts as saved.
    if (this.action != ACTION_SHOW_SCREEN) {
      if ((folders != null) && (folders.length > 0))
      {
        // The remaining list is encoded and written to bodyPath; saved stays false if the file
        // cannot be opened or the write fails.
        if (fileTool.open(bodyPath, 3)) {
          saved = fileTool.write(RecordCodec.writeEntries(folders));
        }
        fileTool.close2();
        // A new FileTool is used for the deletions after the closed one.
        fileTool = new FileTool();
      } else {
        this.account.setHasAttachments(false);

        // With no entries left, statuses 4, 11, 7, 9 and 1 drop by one, e.g. 4 becomes 3, and the
        // message's row in MIDApp.items is replaced by its new entry.
        byte status = this.account.status;
        if ((status == 4) || (status == 11) || (status == 7) || (status == 9) || (status == 1)) {
          this.account.status = (byte)(status - 1);
        }
        MailEntry entry = this.account.toEntry();
        int index = -1;
        synchronized (LockObjects.mailLock) {
          for (int k = 0; k < MIDApp.items.length; k++)
            if (MIDApp.items[k].id == entry.id) {
              MIDApp.items[k] = entry;
              index = k;
              break;
            }
          MailRecordStore store;
          // If the headers cannot be saved, the old enabled flag and status are restored on the
          // stored row; the body file is deleted only on success.
          if (!(saved = (store = new MailRecordStore()).saveHeaders(MIDApp.currentAccount.login, MIDApp.items))) {
            MIDApp.items[index].setEnabled(true);
            MIDApp.items[index].status = status;
          }
        }
        if (saved) fileTool.deleteFile(bodyPath);

      }

    }
    else {
      saved = true;
      if ((folders == null) || (folders.length <= 0))
        this.account.setHasAttachments(false);
    }

    // The owner receives the new list, and files are deleted, only after a successful save.
    if (saved) {
      if (itemMode == 1)
        this.account.attachments = folders;
      else {
        this.parentFolder.children = folders;
      }
      if (wasEnabled == 0) {
        // Path is Acc<account>/Mail<mailId>/<address>.<host>; a password other than empty or the
        // four marker strings is added as a further extension without its leading '-', e.g. "-abc"
        // adds ".abc".
        String filePath = folder.path + "Acc" + this.account.account + "/" + "Mail" + this.account.mailId + "/" + folder.address + "." + folder.host;

        if ((folder.password != null) && (!folder.password.equals("")) && (!folder.password.equals("original")) && (!folder.password.equals("notconvert")) && (!folder.password.equals("unsurport")))
        {
          filePath = filePath + "." + (!folder.password.startsWith("-") ? folder.password : folder.password.substring(1, folder.password.length()));
        }
        fileTool.deleteFile(filePath);
      } else {
        // Every file root that DeviceSettings.isMailRoot accepts is scanned, and files in
        // PushEmail/Acc<account>/Mail<mailId>/ whose names start with the address or with E plus
        // the address are deleted.
        String root = null;
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
          if (!DeviceSettings.isMailRoot(root = DeviceSettings.buildRootPath((String)roots.nextElement()))) {
            continue;
          }
          String mailDir = root + "PushEmail/Acc" + this.account.account + "/" + "Mail" + this.account.mailId + "/";
          String[] files = fileTool.listFiles(mailDir);
          if ((files != null) && (files.length > 0)) {
            for (int m = 0; m < files.length; m++) {
              if ((files[m].startsWith("E" + folder.address)) || 
                (files[m].startsWith(folder.address))) {
                fileTool.deleteFile(mailDir + files[m]);
              }
            }
          }
        }
      }
    }
    else {
      // After a failed save the user returns to the previous screen, and none of the navigation
      // below runs.
      LinkScreen linkScreen = new LinkScreen(AppConstants.saveFailedText, MIDApp.instance.previousScreen, AppConstants.okText, null, null);
      MIDApp.instance.showScreen(linkScreen);
      return;
    }

    // The list is rebuilt with the saved rows, the removed index and pageInfo, and is drawn
    // through showText, not showScreen.
    if (this.action == ACTION_RETURN_TO_LIST) {
      AttachmentListScreen listScreen = new AttachmentListScreen(this.account);
      listScreen.setChildren(this.savedItems, this.savedPosition);
      listScreen.selected = this.itemIndex;
      listScreen.current = this.pageInfo;
      listScreen.resolveType(new AttType());
      listScreen.showText();
      return;
    }

    if (this.action == ACTION_SHOW_SCREEN) {
      MIDApp.instance.showScreen(this.screen);
      return;
    }

    // Default: reopen the list the entry came from, inside parentFolder when there is one, with
    // the cursor at itemIndex.
    if (this.parentFolder != null) {
      AttachmentListScreen listScreen = new AttachmentListScreen(this.account, this.parentFolder);
      listScreen.setChildren(this.savedItems, this.savedPosition);
      listScreen.selectItem(this.itemIndex);
      MIDApp.instance.showScreen(listScreen);
    } else {
      AttachmentListScreen listScreen = new AttachmentListScreen(this.account);
      listScreen.setChildren(this.savedItems, this.savedPosition);
      listScreen.selectItem(this.itemIndex);
      MIDApp.instance.showScreen(listScreen);
    }
  }

  /**
   * Drops the entry arrays and the saved rows; the counters, mode and action keep their values.
   */
  public final void reset()
  {
    this.items = null;
    this.extraItems = null;
    this.savedItems = null;
  }
}
