package unnamed;

import com.synolor.main.MIDApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 邮件列表屏幕：展示文件夹中的邮件，支持打开、新建、删除、标记和查找。
public final class MailListScreen extends ScrollList implements CommandListener {
    private long keyTime; // 按键移动时间
    private boolean busy = false;//正在后台处理
    private static int rowPadding = 15;//滚动条上下留白
    public int pressedRow;//按下时所在行
    public boolean pressedOnRow, pressedOnFirstButton, pressedOnSecondButton;
    private MailEntry[] mails = null;
    private String pendingMessage = AppConstants.syncBusyText;
    private int[] tabIds = null;
    private int selectedTab, tabIndex = 0;
    public int folderType;//文件夹类型
    private int folderKind; //邮件夹类型
    private String title3;//列表标题
    private boolean compactLayout = true;//双行显示
	public boolean selectAllFlag=false;
    private int lastDragRow = -1;
    public boolean multiSelect = false;

    //按文件夹类型加载列表
    public MailListScreen(int folder, boolean multiSelect) {
        if(AppConstants.selectedRows.size() > 0) {
            AppConstants.selectedRows.removeAllElements();
            AppConstants.selectedRows.trimToSize();
        }
        this.multiSelect = multiSelect;
        if (compactLayout) {
            super.rowHeight = (super.rowHeight - 4) * 2;
            ScrollList.visibleRows = (AppConstants.screenHeight - ScrollList.fontHeight) / super.rowHeight;
            super.listBottom = super.listY + super.rowHeight * ScrollList.visibleRows;
        }
        selectedIndex = AppConstants.savedSelectedIndex;
        topIndex = AppConstants.savedTopIndex;
        this.folderType = folder;
        this.folderKind = folder;
        this.tabIndex = MIDApp.instance.mapTypeToIndex((byte) folderKind);
        this.tabIds = (MIDApp.slots != null && MIDApp.slots.length > 0)
                ? new int[7 + MIDApp.slots.length - 3] : new int[7 - 3];
        // 创建并启动线程
        Thread t = new Thread(this);
        t.start();
    }

    //使用给定的邮件列表
    public MailListScreen(int folder, boolean multiSelect, MailEntry[] list) {
        if(AppConstants.selectedRows.size() > 0) {
            AppConstants.selectedRows.removeAllElements();
            AppConstants.selectedRows.trimToSize();
        }
        this.mails = list;
        this.multiSelect = multiSelect;
        if (compactLayout) {
            super.rowHeight = (super.rowHeight - 4) * 2;
            ScrollList.visibleRows = (AppConstants.screenHeight - ScrollList.fontHeight) / super.rowHeight;
            super.listBottom = super.listY + super.rowHeight * ScrollList.visibleRows;
        }
        selectedIndex = AppConstants.savedSelectedIndex;
        topIndex = AppConstants.savedTopIndex;
        this.folderType = folder;
        this.folderKind = folder;
        this.tabIndex = MIDApp.instance.mapTypeToIndex((byte) folderKind);
        this.tabIds = (MIDApp.slots != null && MIDApp.slots.length > 0)
                ? new int[7 + MIDApp.slots.length - 3] : new int[7 - 3];
        // 创建并启动线程
        Thread t = new Thread(this);
        t.start();
    }

    //根据文件夹类型添加菜单命令
    private void clampTopIndex() {
        this.addCommand(AppConstants.backCommand);
        if(this.multiSelect != true) {
            this.addCommand(AppConstants.newMailCommand);
        }
        if(this.folderKind == 1 && this.multiSelect != true) {
            if(MIDApp.currentAccount.isStatusFlag1() || MIDApp.currentAccount.isStatusFlag0()) {
                this.addCommand(AppConstants.syncCommand);
            } else {
                this.addCommand(AppConstants.receiveCommand);
            }
        }
        if(mails != null && mails.length > 0) {
            this.addCommand(AppConstants.deleteCommand);
            this.addCommand(AppConstants.clearSelectionCommand);
            this.addCommand(AppConstants.mailInfoCommand);
            boolean temp = false;
            if(folderType > 6) {
                for(int i = 0; i < mails.length; ++i) {
                    if(mails[i].type == 1) {
                        temp = true;
                        break;
                    }
                }
            }
            if(folderType == 1 || temp) {
                this.addCommand(AppConstants.markReadCommand);//标记已读
                this.addCommand(AppConstants.markUnreadCommand);//标记未读
            }
            if(folderKind == 1 || folderKind == 3 || folderKind > 5) {
                if(folderKind == 3 && multiSelect != true) {
                    this.addCommand(AppConstants.resendCommand);//重发
                }
                if(MIDApp.slots != null && MIDApp.slots.length > 0) {
                    this.addCommand(AppConstants.moveToGroupCommand);
                }
                if(multiSelect != true) {
                    this.addCommand(AppConstants.searchCommand);//查找
                }
            }
            if(folderKind == 2 && multiSelect != true) {
                this.addCommand(AppConstants.editCommand);
            }
        }
        this.setCommandListener(this);
    }
    public final void refresh() {
        if(multiSelect != true) {
            this.mails = null;
            this.mails = MIDApp.filterItems(this.folderKind, null);
        }
        this.clampTopIndex();
        int allQueued;
        if(this.folderKind == 2) {
            allQueued = 1;
            for(int listItem = 0; mails != null && listItem < mails.length; ++listItem) {
                if(mails[listItem].status != 13 && mails[listItem].status != 12) {
                    allQueued = 0;
                    break;
                }
            }
            if(allQueued == 0 && multiSelect != true) {
                this.addCommand(AppConstants.sendAllCommand);
            }
        }
        if(this.mails != null && this.mails.length > 0) {
            super.itemCount = this.mails.length;
        } else {
            super.itemCount = 0;
        }
        if(super.itemCount <= ScrollList.visibleRows && super.topIndex > 0) {
            super.topIndex = 0;
        }
        if(super.itemCount > ScrollList.visibleRows && super.itemCount - super.topIndex < ScrollList.visibleRows) {
            super.topIndex = super.itemCount - ScrollList.visibleRows;
        }
        if(super.selectedIndex >= super.itemCount) {
            super.selectedIndex = super.itemCount == 0 ? 0 : super.itemCount - 1;
        }
    }
    public final void commandAction(Command command, Displayable displayable) {
        int selectedRow = selectedIndex;
        if(command == AppConstants.backCommand) {//返回
            if(multiSelect != true) {
                clearItems();
                MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
            } else {
                clearItems();
                if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                }
                ScrollList listScreen = new MailListScreen(folderKind, false);
                MIDApp.instance.showScreen(listScreen);
            }
        } else if(command == AppConstants.searchCommand) {//查找
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            SearchForm searchForm = new SearchForm(folderKind, this);
            MIDApp.instance.showScreen(searchForm);
        } else if(command == AppConstants.clearSelectionCommand) {//取消选择
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            this.repaint();
            this.serviceRepaints();
        } else if(command == AppConstants.resendCommand || command == AppConstants.editCommand) {
            this.selectAllFlag = true;
            AppConstants.savedSelectedIndex = selectedRow;
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            MailRecordStore store = new MailRecordStore();
            if(store.getAvailableSize() < 51200) {
                LinkScreen lowStorage = new LinkScreen(AppConstants.lowStorageText, this, AppConstants.okCommand, null, null);
                MIDApp.instance.showScreen(lowStorage);
                return;
            }
            if(command != AppConstants.editCommand) {
                if(MIDApp.settings.mailCount >= AppConstants.maxTotalMails) {
                    if(!LinkScreen.getUnFlag()) {
                        LinkScreen.setUnFlag(true);
                        LinkScreen.showMessage(AppConstants.totalLimitText);
                    }
                    return;
                }
                if(MIDApp.currentAccount.connectTimeout >= AppConstants.maxAccountMails) {
                    if(!LinkScreen.getUnFlag()) {
                        LinkScreen.setUnFlag(true);
                        if(MIDApp.currentAccount.password != null && !MIDApp.currentAccount.password.trim().equals("")) {
                            LinkScreen.showMessage(MIDApp.currentAccount.password + AppConstants.accountLimitText);
                        } else {
                            LinkScreen.showMessage(MIDApp.currentAccount.address + AppConstants.accountLimitText);
                        }
                    }
                    return;
                }
            }
            if(!FileTool.checkAvailableSpace()) {
                LinkScreen storageError = new LinkScreen(AppConstants.storageErrorText, this, AppConstants.okCommand, null, null);
                MIDApp.instance.showScreen(storageError);
                return;
            }
            if(command == AppConstants.editCommand && folderKind == 2) {//从待发送队列中移除该邮件
                if(MailSender.mailboxes != null && MailSender.mailboxes.length > 0) {
                    synchronized(LockObjects.sendQueueLock) {
                        if(AccountSettings.currentKey != null && AccountSettings.currentKey.length() > 0
                                && AccountSettings.currentKey.equals(mails[selectedRow].user)) {
                            LinkScreen sendingScreen = new LinkScreen(AppConstants.mailSendingText, this, AppConstants.backCommand, null, null);
                            MIDApp.instance.showScreen(sendingScreen);
                            return;
                        }
                        for(int i = 0; i < MailSender.mailboxes.length; ++i) {
                            if(MailSender.mailboxes[i].id == mails[selectedRow].id) {
                                MailEntry[] rest = new MailEntry[MailSender.mailboxes.length - 1];
                                if(i == 0) {
                                    System.arraycopy(MailSender.mailboxes, 1, rest, 0, rest.length);
                                } else if(i == MailSender.mailboxes.length - 1) {
                                    System.arraycopy(MailSender.mailboxes, 0, rest, 0, rest.length);
                                } else {
                                    System.arraycopy(MailSender.mailboxes, 0, rest, 0, i);
                                    System.arraycopy(MailSender.mailboxes, i + 1, rest, i, rest.length - i);
                                }
                                MailSender.mailboxes = null;
                                MailSender.mailboxes = rest;
                                break;
                            }
                        }
                    }
                }
            }
            MailMessage mail = new MailMessage(mails[selectedRow]);
            String bodyPath = mails[selectedRow].path + "Acc" + mails[selectedRow].name + "/" + "Mail" + mails[selectedRow].id + "/mail.bdy";
            FileTool file = new FileTool();
            if (file.open(bodyPath, 1)) {//打开邮件
                byte[] tempData = file.readAll();
                file.close2();
                if ((mail = RecordCodec.readSettings(mail, tempData)).hasAttachments() && (command == AppConstants.resendCommand || command == AppConstants.editCommand)) {
                    if (file.open(mails[selectedRow].path + "Acc" + mails[selectedRow].name + "/" + "Mail" + mails[selectedRow].id + "/E0.bdy", 1)) {
                        byte[] attachmentData = file.readAll();
                        file.close2();
                        mail.attachments = RecordCodec.readEntries(attachmentData);
                    } else {
                        file.close2();
                    }
                }
            } else {
                file.close2();
                mail = null;
            }

            if (mail == null) {
                LinkScreen failScreen = new LinkScreen(AppConstants.loadFailedText, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(failScreen);
                return;
            }
            if (command == AppConstants.resendCommand) {//重发
                MailMessage copy = mail.copy();
                String attachmentDir = null;
                if (copy.hasAttachments()) {
                    attachmentDir = copy.basePath + "Acc" + copy.account + "/" + "Mail" + copy.mailId + "/";
                }
                if (copy.status == 11) {
                    copy.status = 4;
                } else if (copy.status == 10) {
                    copy.status = 5;
                }

                copy.user = MailUtils.parseDateFormats(MailUtils.formatRfc822Now());
                copy.folder = 4;
                MIDApp.instance.replacePrevious(this);

                ComposeForm compose = new ComposeForm(copy, 19);
                if (copy.hasAttachments() && attachmentDir != null) {
                    compose.saveDraftFiles(attachmentDir);
                }

                MIDApp.instance.showScreen(compose);
                return;
            }
            if (command == AppConstants.editCommand) {
                MIDApp.instance.replacePrevious(this);
                ComposeForm compose;
                (compose = new ComposeForm(mail, 18)).setMode(mails, selectedRow);
                MIDApp.instance.showScreen(compose);
                return;
            }
        } else if(command == AppConstants.deleteCommand) {//删除
            if(mails != null && mails.length > 0) {
                if(AppConstants.selectedIds.size() <= 0) {
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                    AppConstants.selectedIds.addElement(String.valueOf(mails[selectedRow].id));
                    this.selectAllFlag = true;
                } else {
                    this.selectAllFlag = false;
                }
                if(AppConstants.selectedIds.size() <= 0) {
                    return;
                }
                MailEntry[] chosen = new MailEntry[AppConstants.selectedIds.size()];
                int count = 0;

                for(int i = mails.length - 1; i >= 0; --i) {
                    if(AppConstants.selectedIds.indexOf(String.valueOf(mails[i].id)) != -1) {
                        chosen[count++] = mails[i];
                    }
                }
                if(folderKind == 2) {//同时从待发送队列中移除
                    if(MailSender.mailboxes != null && MailSender.mailboxes.length > 0) {
                        synchronized(LockObjects.sendQueueLock) {
                            if(AccountSettings.currentKey != null && AccountSettings.currentKey.length() > 0) {
                                for(int i = 0; i < chosen.length; ++i) {
                                    if(AccountSettings.currentKey.equals(chosen[i].user)) {
                                        LinkScreen sendingScreen = new LinkScreen(AppConstants.mailSendingText, this, AppConstants.backCommand, null, null);
                                        MIDApp.instance.showScreen(sendingScreen);
                                        return;
                                    }
                                }
                            }
                            MailEntry[] rest = null;
                            for(int i = 0; i < MailSender.mailboxes.length; ++i) {
                                if(AppConstants.selectedIds.indexOf(String.valueOf(MailSender.mailboxes[i].id)) != -1) {
                                    rest = new MailEntry[MailSender.mailboxes.length - 1];
                                    if(i == 0) {//删除第一个时
                                        System.arraycopy(MailSender.mailboxes, 1, rest, 0, rest.length);
                                    } else if(i == MailSender.mailboxes.length - 1) {//删除最后一个时
                                        System.arraycopy(MailSender.mailboxes, 0, rest, 0, rest.length);
                                    } else {
                                        System.arraycopy(MailSender.mailboxes, 0, rest, 0, i);
                                        System.arraycopy(MailSender.mailboxes, i + 1, rest, i, rest.length - i);
                                    }
                                    MailSender.mailboxes = null;
                                    MailSender.mailboxes = rest;
                                    --i;
                                }
                            }
                        }
                    }
                }
                this.openMails(chosen);
                return;
            }
        } else if(command == AppConstants.markReadCommand) {//标记已读
            if(mails != null && mails.length > 0) {
                int state = 0;
                if(AppConstants.selectedIds.size() <= 0) {
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                    AppConstants.selectedIds.addElement(String.valueOf(mails[selectedRow].id));
                    this.selectAllFlag = true;
                } else {
                    this.selectAllFlag = false;
                }
                if(AppConstants.selectedIds.size() > 0) {
                    synchronized(LockObjects.itemsLock) {
                        int[] mupdate = new int[AppConstants.selectedIds.size()];

                        for(int idx=MIDApp.items.length-1;idx>=0;idx--) {
                            if (AppConstants.selectedIds.indexOf(String.valueOf(MIDApp.items[idx].id)) != -1
                                    && (MIDApp.items[idx].status == 1 || MIDApp.items[idx].status == 0)) {
                                if (MIDApp.items[idx].status == 1) {
                                    MIDApp.items[idx].status = 3;
                                } else {
                                    MIDApp.items[idx].status = 2;
                                }
                                mupdate[state++] = idx;
                            }
                        }

                        if (this.multiSelect) {
                            for (int i = 0; i < mails.length; ++i) {
                                if (AppConstants.selectedIds.indexOf(String.valueOf(mails[i].id)) != -1
                                        && (mails[i].status == 1 || mails[i].status == 0)) {
                                    if (mails[i].status == 1) {
                                        mails[i].status = 3;
                                    } else {
                                        mails[i].status = 2;
                                    }
                                }
                            }
                        }

                        if(state > 0) {
                            if(folderKind == 1) {
                                MIDApp.activeCount -= state;
                            } else {
                                for(int i = 0; i < MIDApp.slots.length; ++i) {
                                    if(folderType == MIDApp.slots[i].total + 6) {
                                        MIDApp.slots[i].addAdded(-state);
                                    }
                                }
                            }
                            MailRecordStore db = new MailRecordStore();
                            if (db.saveHeaders(MIDApp.currentAccount.login, MIDApp.items) && MIDApp.currentAccount.isStatusFlag1()) {
                                //同步服务器端的已读标记
                                String[] muid = db.getHeadersUidls(MIDApp.currentAccount.login);
                                StatusFlags[] mflags = new StatusFlags[state];
                                StatusFlags[] merged = null;
                                synchronized (LockObjects.flagsLock) {
                                    StatusFlags[] msbuf = db.getUidTypes(MIDApp.currentAccount.login);
                                    boolean found = false;
                                    new StatusFlags();
                                    int index = 0;

                                    for (int i2 = 0; i2 < state; ++i2) {
                                        if (msbuf != null && msbuf.length > 0) {
                                            for (int k = 0; k < msbuf.length; ++k) {
                                                if (muid[mupdate[i2]] != null
                                                        && muid[mupdate[i2]].trim().equals(msbuf[k].label)) {
                                                    msbuf[k].setFlagTwo(true);
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!found) {
                                            StatusFlags ms = new StatusFlags();
                                            ms.label = muid[mupdate[i2]];
                                            ms.setFlagTwo(true);
                                            mflags[index++] = ms;
                                        }

                                        found = false;
                                    }

                                    if (msbuf != null && msbuf.length > 0) {
                                        merged = new StatusFlags[msbuf.length + index];
                                        System.arraycopy(msbuf, 0, merged, 0, msbuf.length);
                                        if (index > 0) {
                                            System.arraycopy(mflags, 0, merged, msbuf.length, index);
                                        }
                                    } else if (index > 0) {
                                        merged = new StatusFlags[index];
                                        System.arraycopy(mflags, 0, merged, 0, index);
                                    }

                                    db.saveUidTypes(MIDApp.currentAccount.login, merged);
                                }
                            }
                        }
                    }
                }
            }
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }

            MailListScreen mail;
            if(!this.multiSelect) {
                mail = new MailListScreen(this.folderKind, this.multiSelect);
            } else {
                mail = new MailListScreen(this.folderKind, this.multiSelect, this.mails);
            }

            MIDApp.instance.showScreen(mail);
            return;
        } else if(command == AppConstants.markUnreadCommand) {//标记未读
            if(mails != null && mails.length > 0) {
                int state = 0;
                if(AppConstants.selectedIds.size() <= 0) {
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                    AppConstants.selectedIds.addElement(String.valueOf(mails[selectedRow].id));
                    this.selectAllFlag = true;
                } else {
                    this.selectAllFlag = false;
                }
                if(AppConstants.selectedIds.size() > 0) {
                    synchronized(LockObjects.itemsLock) {
                        int[] mupdate = new int[AppConstants.selectedIds.size()];

                        for(int idx=MIDApp.items.length-1;idx>=0;idx--) {
                            if (AppConstants.selectedIds.indexOf(String.valueOf(MIDApp.items[idx].id)) != -1
                                    && (MIDApp.items[idx].status == 3 || MIDApp.items[idx].status == 2)) {
                                if (MIDApp.items[idx].status == 3) {
                                    MIDApp.items[idx].status = 1;
                                } else {
                                    MIDApp.items[idx].status = 0;
                                }
                                mupdate[state++] = idx;
                            }
                        }

                        if (this.multiSelect) {
                            for (int i = 0; i < mails.length; ++i) {
                                if (AppConstants.selectedIds.indexOf(String.valueOf(mails[i].id)) != -1
                                        && (mails[i].status == 3 || mails[i].status == 2)) {
                                    if (mails[i].status == 3) {
                                        mails[i].status = 1;
                                    } else {
                                        mails[i].status = 0;
                                    }
                                }
                            }
                        }

                        if(state > 0) {
                            if(folderKind == 1) {
                                MIDApp.activeCount += state;
                            } else {
                                for(int i = 0; i < MIDApp.slots.length; ++i) {
                                    if(folderType == MIDApp.slots[i].total + 6) {
                                        MIDApp.slots[i].addAdded(state);
                                    }
                                }
                            }
                            MailRecordStore db = new MailRecordStore();
                            if (db.saveHeaders(MIDApp.currentAccount.login, MIDApp.items) && MIDApp.currentAccount.isStatusFlag1()) {
                                //同步服务器端的未读标记
                                String[] muid = db.getHeadersUidls(MIDApp.currentAccount.login);
                                StatusFlags[] mflags = new StatusFlags[state];
                                StatusFlags[] merged = null;
                                synchronized (LockObjects.flagsLock) {
                                    StatusFlags[] msbuf = db.getUidTypes(MIDApp.currentAccount.login);
                                    boolean found = false;
                                    new StatusFlags();
                                    int index = 0;

                                    for (int i2 = 0; i2 < state; ++i2) {
                                        if (msbuf != null && msbuf.length > 0) {
                                            for (int k = 0; k < msbuf.length; ++k) {
                                                if (muid[mupdate[i2]] != null
                                                        && muid[mupdate[i2]].trim().equals(msbuf[k].label)) {
                                                    msbuf[k].setFlagTwo(false);
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!found) {
                                            StatusFlags ms = new StatusFlags();
                                            ms.label = muid[mupdate[i2]];
                                            ms.setFlagTwo(false);
                                            mflags[index++] = ms;
                                        }

                                        found = false;
                                    }

                                    if (msbuf != null && msbuf.length > 0) {
                                        merged = new StatusFlags[msbuf.length + index];
                                        System.arraycopy(msbuf, 0, merged, 0, msbuf.length);
                                        if (index > 0) {
                                            System.arraycopy(mflags, 0, merged, msbuf.length, index);
                                        }
                                    } else if (index > 0) {
                                        merged = new StatusFlags[index];
                                        System.arraycopy(mflags, 0, merged, 0, index);
                                    }

                                    db.saveUidTypes(MIDApp.currentAccount.login, merged);
                                }
                            }
                        }
                    }
                }
            }
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            MailListScreen mail1;
            if(!this.multiSelect) {
                mail1 = new MailListScreen(this.folderKind, this.multiSelect);
            } else {
                mail1 = new MailListScreen(this.folderKind, this.multiSelect, this.mails);
            }

            MIDApp.instance.showScreen(mail1);
            return;
        } else if(command == AppConstants.mailInfoCommand) {
            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            if(mails != null && mails.length > 0) {
                MailInfoScreen infoScreen = new MailInfoScreen(this, mails[selectedRow], mails, folderKind, multiSelect);
                MIDApp.instance.showScreen(infoScreen);
                return;
            }
            return;
        } else if(command == AppConstants.sendAllCommand) {//发送待发邮件
            if (mails != null && mails.length > 0) {
                if (AppConstants.selectedIds.size() <= 0) {
                    this.selectAllFlag = true;
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                    //添加当前选中的邮件ID
                    AppConstants.selectedIds.addElement(String.valueOf(mails[selectedRow].id));
                } else {
                    this.selectAllFlag = false;
                }
                if (AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                }
                if (!SyncCanvas.running) {
                    MIDApp.instance.replacePrevious(this);
                    MailSender sender = new MailSender(MIDApp.currentAccount, true);
                    sender.onAction();
                    return;
                } else {
                    LinkScreen busyScreen = new LinkScreen(AppConstants.sendBusyText, this, AppConstants.backCommand, null, null);
                    MIDApp.instance.showScreen(busyScreen);
                    return;
                }
            }
        } else if(command == AppConstants.moveToGroupCommand) {
            if (mails != null && mails.length > 0) {
                if (AppConstants.selectedIds.size() <= 0) {
                    this.selectAllFlag = true;
                    AppConstants.selectedIds.removeAllElements();
                    AppConstants.selectedIds.trimToSize();
                    AppConstants.selectedIds.addElement(String.valueOf(mails[selectedRow].id));
                } else {
                    this.selectAllFlag = false;
                }
                if (AppConstants.selectedIds.size() > 0) {
                    MailEntry[] chosen = new MailEntry[AppConstants.selectedIds.size()];
                    int count = 0;
                    for (int i = mails.length - 1; i >= 0; i--) {
                        if (AppConstants.selectedIds.indexOf(String.valueOf(mails[i].id)) != -1) {
                            chosen[count++] = mails[i];
                        }
                    }
                    MIDApp.instance.replacePrevious(this);
                    ProgressScreen moveScreen;
                    if (!this.multiSelect) {
                        moveScreen = new ProgressScreen(3, MIDApp.currentAccount, chosen, folderKind, AppConstants.backCommand, this, AppConstants.okCommand);
                    } else {
                        moveScreen = new ProgressScreen(3, MIDApp.currentAccount, chosen, mails, multiSelect, folderKind, AppConstants.backCommand, this, AppConstants.okCommand);
                    }
                    MIDApp.instance.showScreen(moveScreen);
                }
            }
            return;
        } else if (command == AppConstants.receiveCommand || command == AppConstants.syncCommand) {//收取邮件
            if (MIDApp.settings.mailCount >= AppConstants.maxTotalMails) {
                if (!LinkScreen.getUnFlag()) {
                    LinkScreen.setUnFlag(true);
                    LinkScreen.showMessage(AppConstants.totalLimitText);
                }
                return;
            }
            if (MIDApp.currentAccount.connectTimeout >= AppConstants.maxAccountMails) {
                if (!LinkScreen.getUnFlag()) {
                    LinkScreen.setUnFlag(true);
                    if (MIDApp.currentAccount.password != null && !MIDApp.currentAccount.password.trim().equals("")) {
                        LinkScreen.showMessage(MIDApp.currentAccount.password + AppConstants.accountLimitText);
                    } else {
                        LinkScreen.showMessage(MIDApp.currentAccount.address + AppConstants.accountLimitText);
                    }
                }
                return;
            }
            if (!FileTool.checkAvailableSpace()) {
                LinkScreen storageError = new LinkScreen(AppConstants.storageErrorText, this, AppConstants.okCommand, null, null);
                MIDApp.instance.showScreen(storageError);
                return;
            }
            if (!MailClient.escapePressed) {
                MIDApp.instance.replacePrevious(this);
                MailClient.escapePressed = true;
                new SyncSource(MIDApp.currentAccount);
                return;
            } else {
                LinkScreen busyScreen = new LinkScreen(this.pendingMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(busyScreen);
                return;
            }
        } else if (command == AppConstants.newMailCommand) {
            if (AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                AppConstants.selectedIds.removeAllElements();
                AppConstants.selectedIds.trimToSize();
            }
            MailRecordStore db = new MailRecordStore();
            if (db.getAvailableSize() < 51200) {
                LinkScreen lowStorage = new LinkScreen(AppConstants.lowStorageText, this, AppConstants.okCommand, null, null);
                MIDApp.instance.showScreen(lowStorage);
                return;
            }
            if (MIDApp.settings.mailCount >= AppConstants.maxTotalMails) {
                if (!LinkScreen.getUnFlag()) {
                    LinkScreen.setUnFlag(true);
                    LinkScreen.showMessage(AppConstants.totalLimitText);
                }
                return;
            }
            if (MIDApp.currentAccount.connectTimeout >= AppConstants.maxAccountMails) {
                if (!LinkScreen.getUnFlag()) {
                    LinkScreen.setUnFlag(true);
                    if (MIDApp.currentAccount.password != null && !MIDApp.currentAccount.password.trim().equals("")) {
                        LinkScreen.showMessage(MIDApp.currentAccount.password + AppConstants.accountLimitText);
                    } else {
                        LinkScreen.showMessage(MIDApp.currentAccount.address + AppConstants.accountLimitText);
                    }
                }

                return;
            }
            if (!FileTool.checkAvailableSpace()) {
                LinkScreen storageError = new LinkScreen(AppConstants.storageErrorText, this, AppConstants.okCommand, null, null);
                MIDApp.instance.showScreen(storageError);
                return;
            }
            //新建邮件
            MIDApp.instance.replacePrevious(this);
            ComposeForm compose = new ComposeForm(null, 16);
            MIDApp.instance.showScreen(compose);
            return;
        }
    }
    //绘制列表中的一行
    public final void paintRow(int row, Graphics g) {
        if(this.itemCount == 0) {
            g.setColor(31743);
            g.drawString(AppConstants.emptyListText, this.listX + (AppConstants.screenWidth - this.listX) / 2
                    , this.listY + (AppConstants.screenHeight - this.listY) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if(row >= this.itemCount) {
            return;
        } else {
            if(row % 2 != 0) {
                g.setColor(15790320);
            } else {
                g.setColor(16777215);
            }

            if(this.mails.length > 0 && row == this.selectedIndex) {
                ScrollList.fillGradient(g, this.listX + 36, this.listY + (row - this.topIndex)
                        * this.rowHeight + 1, this.scrollBarX - this.listX - 36, this.rowHeight - 2, 1);
            }

            if(AppConstants.statusIcons[this.mails[row].status] != null) {
                if(this.compactLayout) {
                    g.drawImage(AppConstants.statusIcons[this.mails[row].status]
                            , this.listX + 18, this.listY + (row - this.topIndex) * this.rowHeight + (this.rowHeight / 4 - 6)
                            , Graphics.TOP|Graphics.LEFT);
                } else {
                    g.drawImage(AppConstants.statusIcons[this.mails[row].status]
                            , this.listX + 18, this.listY + (row - this.topIndex) * this.rowHeight + this.rowHeight / 2 - 6
                            , Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(31743);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            //绘制复选框
            int y1 = this.listY + (row - this.topIndex) * this.rowHeight + this.rowHeight / 2 - 4;
            if(this.compactLayout) {
                y1 = this.listY + (row - this.topIndex) * this.rowHeight + this.rowHeight / 4 - 4;
            }
            g.drawRect(this.listX + 4, y1, 10, 10);//以下为在复选框里面画勾
            int id = this.mails[row].id;
            if(AppConstants.selectedIds.indexOf(String.valueOf(id)) != -1) {
                g.setColor(0);
                g.drawLine(this.listX + 6, y1 + 3, this.listX + 9, y1 + 8);
                g.drawLine(this.listX + 9, y1 + 8, this.listX + 16, y1 - 4);
            }
            //绘制列表各项内容
            if(this.mails[row].email != null) {
                g.setColor(0);
                g.setFont(AppConstants.normalFont);
                if(this.mails[row].status != 0 && this.mails[row].status != 1) {
                    g.setFont(AppConstants.normalFont);
                } else {
                    g.setFont(AppConstants.boldFont);
                }
                String sender = MailUtils.joinAddresses(MailUtils.splitAngleBrackets(this.mails[row].password));
                sender = MailUtils.trimNullSafe(sender);
                String subject = this.ellipsize(this.mails[row].email, 190);
                String senderText = this.ellipsize(sender, 150);
                String time = this.mails[row].user;
                if(this.compactLayout) {
                    String today = MailUtils.getCurrentTime().substring(0, MailUtils.getCurrentTime().indexOf(" "));
                    String shortTime;
                    if(MailUtils.isDigits(time)) {
                        String day = MailUtils.formatDate(Long.parseLong(time), (byte) 1, false);
                        if(today.trim().equals(day.trim())) {
                            shortTime = MailUtils.formatDate(Long.parseLong(time), (byte) 2, false);
                        } else {
                            shortTime = MailUtils.formatDate(Long.parseLong(time), (byte) 4, false);
                        }
                    } else {
                        String datePart = time.substring(0, time.indexOf(" "));
                        if(today.trim().equals(datePart.trim())) {
                            shortTime = time.substring(time.indexOf(" ") + 1, time.length() - 3);
                        } else {
                            shortTime = datePart.trim().substring(datePart.indexOf("-") + 1, datePart.length());
                        }
                    }

                    if(shortTime != null && !shortTime.equals("")) {
                        time = MailUtils.truncateWithEllipsis(shortTime, g.getFont().stringWidth("ww:00"), g.getFont());
                    } else {
                        time = MailUtils.getCurrentTime().substring(MailUtils.getCurrentTime().indexOf(" "), MailUtils.getCurrentTime().length());
                    }

                    senderText = MailUtils.truncateWithEllipsis(senderText, this.scrollBarX - 1
                            - g.getFont().stringWidth("ww:00") - 2 - (this.listX + 40), g.getFont());
                }

                int top = this.listY;
                if(DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                    top -= 7;
                }

                if(this.compactLayout) {
                    g.drawString(senderText, this.listX + 40, top + (row - this.topIndex) * this.rowHeight + 2
                            , Graphics.TOP | Graphics.LEFT);
                    g.drawString(time, this.scrollBarX - 1 - g.getFont().stringWidth(time)
                            , top + (row - this.topIndex) * this.rowHeight + 2, Graphics.TOP | Graphics.LEFT);
                    g.drawString(subject, this.listX + 40, top + (row - this.topIndex) * this.rowHeight + this.rowHeight / 2 + 2
                            , Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(subject, this.listX + 40, top + (row - this.topIndex) * this.rowHeight + 2
                            , Graphics.TOP | Graphics.LEFT);
                }

                g.drawLine(this.listX + 36, this.listY + (row - this.topIndex) * this.rowHeight + this.rowHeight
                        , AppConstants.screenWidth, this.listY + (row - this.topIndex) * this.rowHeight + this.rowHeight);
            }

        }
    }

    public final void init() {
        this.title3 = getFolderName(this.folderKind);//取文件夹的名称
        this.fillTabIds();
        this.refresh();
        int last;
        if(super.topIndex > super.itemCount - 1) {
            last = super.itemCount == 0 ? 0 : super.itemCount - 1;
            super.topIndex = last;
            AppConstants.savedTopIndex = last;
        }

        if(super.selectedIndex > super.itemCount - 1) {
            last = super.itemCount == 0 ? 0 : super.itemCount - 1;
            super.selectedIndex = last;
            AppConstants.savedSelectedIndex = last;
        }

        if(super.itemCount > ScrollList.visibleRows) {
            super.thumbHeight = (super.listBottom - super.listY - rowPadding * 2) * ScrollList.visibleRows / super.itemCount;
            super.thumbY = super.topIndex * (super.listBottom - super.listY - rowPadding * 2)
                    / super.itemCount + super.thumbHeight / 2 + rowPadding + super.listY;
        }

        if(super.topIndex == 0) {
            super.thumbY = super.listY;
        }

        if(super.topIndex == super.itemCount - ScrollList.visibleRows) {
            super.thumbY = super.listBottom - super.scrollBarThickness / 2;
        }

        this.repaint();
        this.serviceRepaints();
    }
    //根据文件夹类型返回邮件夹名称
    public static final String getFolderName(int type) {
        String name = "";
        if(type == 1) {
            name = AppConstants.inboxName;
        } else if(type == 2) {
            name = AppConstants.outboxName;
        } else if(type == 3) {
            name = AppConstants.sentName;
        } else if(type == 4) {
            name = AppConstants.draftsName;
        } else if(MIDApp.slots != null && MIDApp.slots.length > 0) {
            for(int i = 0; i < MIDApp.slots.length; ++i) {
                if(type == MIDApp.slots[i].total + 6) {
                    name = MIDApp.slots[i].label;
                    break;
                }
            }
        }

        return name;
    }

    private void fillTabIds() {
        this.tabIds[0] = 1;
        this.tabIds[1] = 2;
        this.tabIds[2] = 3;
        this.tabIds[3] = 4;
        if(MIDApp.slots != null && MIDApp.slots.length > 0) {
            for(int i = 0; i < MIDApp.slots.length; ++i) {
            	this.tabIds[i+4] = MIDApp.slots[i].total + 6;
            }
        }
    }
    public final void paintOverlay(Graphics graphics) {
        this.title3 = getFolderName(this.folderKind);
        if(this.multiSelect) {
            this.title3 = this.title3 + AppConstants.filteredSuffix;
        }
        this.fillTabIds();
        ScrollList.fillGradient(graphics, 0, 0, AppConstants.screenWidth, ScrollList.getFontHeight(), 0);
        graphics.setFont(AppConstants.normalFont);
        String title;
        int padit;
        int padit2 = graphics.getFont().stringWidth(this.title3);
        if(AppConstants.screenWidth - padit2 - this.listX >= 2) {
            title = this.title3;
            padit = (AppConstants.screenWidth - padit2 - this.listX) / 2;
        } else {
            //标题过长时截断
            int max = (AppConstants.screenWidth - this.listX) - 2;
            title = MailUtils.truncateWithEllipsis(this.title3, max, graphics.getFont());
            padit = (AppConstants.screenWidth - graphics.getFont().stringWidth(title) - this.listX) / 2;
        }

        MailUtils.drawOutlinedString(title, padit, 5, graphics, 0, 16777215);//画列表标题
    }

    private boolean isOnFirstButton(int xPos, int yPos) {
        return xPos >= this.scrollBarX - 50 && yPos >= 10 && xPos <= this.scrollBarX - 40 && yPos <= this.listY;
    }

    private boolean isOnSecondButton(int xPos, int yPos) {
        return xPos >= this.scrollBarX - 40
                && yPos >= 10 && xPos <= AppConstants.screenWidth && yPos <= this.listY;
    }//顶部按钮区域

    public final void pointerPressed(int xPos, int yPos) {
        this.lastDragRow = -1;
        this.pressedRow = this.rowAt(xPos, yPos);
        if(this.pressedRow != -1) {
            this.pressedOnRow = this.isRowVisible(xPos, yPos, this.pressedRow);
        } else {
            this.pressedOnFirstButton = this.isOnFirstButton(xPos, yPos);
            this.pressedOnSecondButton = this.isOnSecondButton(xPos, yPos);
        }

        super.pointerPressed(xPos, yPos);
    }

    public final void pointerDragged(int xPos, int yPos) {
        int row = this.rowAt(xPos, yPos);
        if(this.isRowVisible(xPos, yPos, row) && this.pressedOnRow) {
            if(this.lastDragRow == row) {
                return;
            }
            this.lastDragRow = row;
            this.repaintItem(row + this.topIndex);
        }
        super.dragState = 0;
    }

    public final void pointerReleased(int xPos, int yPos) {
        int row = this.rowAt(xPos, yPos);
        if(this.pressedRow == -1 && row == -1 && (this.pressedOnFirstButton && this.isOnFirstButton(xPos, yPos)
                || this.pressedOnSecondButton && this.isOnSecondButton(xPos, yPos))) {
            super.dragState = -1;
        } else {
            if(row == -1) {//未在list上松开
                super.dragState = -1;
            } else {
                if(this.isRowVisible(xPos, yPos, row) && this.pressedOnRow) {
                    if(super.dragState != 0) {
                        this.toggleSelection(row + this.topIndex);
                    }
                    super.dragState = -1;
                    this.lastDragRow = -1;
                } else {
                    if(!this.pressedOnRow && !this.isRowVisible(xPos, yPos, row) && xPos <= AppConstants.screenWidth - super.scrollBarThickness) {
                        super.dragState = -1;
                    } else {
                        return;
                    }

                    super.selectedIndex = super.topIndex + row;
                    this.saveState();
                    this.repaint();
                    this.serviceRepaints();
                    if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                        AppConstants.selectedIds.removeAllElements();
                        AppConstants.selectedIds.trimToSize();
                    }

                    if(this.folderKind == 4) {//打开草稿
                        MailRecordStore store = new MailRecordStore();
                        if (store.getAvailableSize() < 51200) {
                            LinkScreen lowStorage = new LinkScreen(AppConstants.lowStorageText, this, AppConstants.okCommand, null, null);
                            MIDApp.instance.showScreen(lowStorage);
                            return;
                        }

                        if (!FileTool.checkAvailableSpace()) {
                            LinkScreen storageError = new LinkScreen(AppConstants.storageErrorText, this, AppConstants.okCommand, null, null);
                            MIDApp.instance.showScreen(storageError);
                            return;
                        }

                        MailMessage message = new MailMessage(this.mails[row + this.topIndex]);
                        String bodyPath = this.mails[row + this.topIndex].path + "Acc" + this.mails[row + this.topIndex].name
                                + "/" + "Mail" + this.mails[row + this.topIndex].id + "/mail.bdy";
                        FileTool file;
                        if((file = new FileTool()).open(bodyPath, 1)) {
                            byte[] data = file.readAll();
                            file.close2();
                            if((message = RecordCodec.readSettings(message, data)).hasAttachments()) {
                                if(!file.open(this.mails[row + this.topIndex].path + "Acc"
                                        + this.mails[row + this.topIndex].name + "/" + "Mail" + this.mails[row + this.topIndex].id + "/E0.bdy", 1)) {
                                    file.close2();
                                } else {
                                    data = file.readAll();
                                    file.close2();
                                    message.attachments = RecordCodec.readEntries(data);
                                }
                            }
                        } else {
                            file.close2();
                            message = null;
                        }

                        if(message == null) {
                            LinkScreen failScreen = new LinkScreen(AppConstants.loadFailedText, this, AppConstants.backCommand, null, null);
                            MIDApp.instance.showScreen(failScreen);
                            return;
                        }

                        MIDApp.instance.replacePrevious(this);
                        ComposeForm compose;
                        (compose = new ComposeForm(message, 15)).setMode(this.mails, row + this.topIndex);
                        MIDApp.instance.showScreen(compose);
                    } else {
                        AppConstants.savedSelectedIndex = row + this.topIndex;
                        MailMessageCanvas messageCanvas = new MailMessageCanvas(this.mails, row + this.topIndex, this.multiSelect);
                    }
                }

            }
        }
    }

    private void toggleSelection(int index) {
        int id = this.mails[index].id;
        int pos;

        if((pos = AppConstants.selectedIds.indexOf(String.valueOf(id))) != -1) {
            AppConstants.selectedIds.removeElementAt(pos);
            AppConstants.selectedIds.trimToSize();
            AppConstants.selectedRows.removeElement(new Integer(index));
            AppConstants.selectedRows.trimToSize();
        } else {
            AppConstants.selectedIds.addElement(String.valueOf(id));
            AppConstants.selectedRows.addElement(new Integer(index));
        }

        this.saveState();
        this.repaint();
    }

    private void repaintItem(int index) {
        if(index < 0) {
            return;
        }

        int id = this.mails[index].id;
        int pos = AppConstants.selectedIds.indexOf(String.valueOf(id));
        if(pos != -1) {
            AppConstants.selectedIds.removeElementAt(pos);
            AppConstants.selectedIds.trimToSize();
        } else if(pos == -1) {
            AppConstants.selectedIds.addElement(String.valueOf(id));
        }

        int rowY = this.listY + (index - this.topIndex) * this.rowHeight + this.rowHeight / 2 - 4;
        if(this.compactLayout) {
            rowY = this.listY + (index - this.topIndex) * this.rowHeight + this.rowHeight / 4 - 4;
        }

        this.repaint(this.listX + 4, rowY - 8, 13, 18);
    }

    //保存选中状态和列表指针
    private void saveState() {
        AppConstants.savedSelectedIndex = super.selectedIndex;
        AppConstants.savedTopIndex = super.topIndex;
    }
    //按键响应
    public final void keyPressed(int keyCode) {
        this.keyTime = System.currentTimeMillis();
        if(!this.busy) {
            if(keyCode != AppConstants.keyUp) {
                if(keyCode != AppConstants.keyDown) {
                    if(keyCode != AppConstants.keyLeft) {
                        if(keyCode != AppConstants.keyRight) {
                            if(keyCode != AppConstants.keyFire) {
                                if(keyCode != AppConstants.keyLeftSoft) {
                                    if(keyCode != AppConstants.keyRightSoft) {
                                        //选中键切换勾选
                                        if(keyCode == AppConstants.keySelect && this.mails != null && this.mails.length > 0) {
                                            this.toggleSelection(super.selectedIndex);
                                        }
                                        return;

                                    }

                                    if(super.pendingRepaint) {
                                        super.pendingRepaint = false;
                                    } else {
                                        MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
                                    }

                                    this.repaint();
                                } else {
                                    if(super.pendingRepaint) {
                                        this.saveState();
                                    }

                                    this.repaint();
                                }
                                return;
                            }

                            if(AppConstants.selectedIds != null && AppConstants.selectedIds.size() > 0) {
                                AppConstants.selectedIds.removeAllElements();
                                AppConstants.selectedIds.trimToSize();
                            }
                            if(this.mails != null && this.mails.length > 0) {
                                if(this.folderKind == 4) {//打开草稿
                                    MailRecordStore db = new MailRecordStore();
                                    if (db.getAvailableSize() < 51200) {
                                        LinkScreen lowStorage = new LinkScreen(AppConstants.lowStorageText, this, AppConstants.okCommand, null, null);
                                        MIDApp.instance.showScreen(lowStorage);
                                        return;
                                    }

                                    if (!FileTool.checkAvailableSpace()) {
                                        LinkScreen storageError = new LinkScreen(AppConstants.storageErrorText, this, AppConstants.okCommand, null, null);
                                        MIDApp.instance.showScreen(storageError);
                                        return;
                                    }

                                    MailMessage message = new MailMessage(this.mails[super.selectedIndex]);
                                    String bodyPath = this.mails[super.selectedIndex].path + "Acc" + this.mails[super.selectedIndex].name
                                            + "/" + "Mail" + this.mails[super.selectedIndex].id + "/mail.bdy";
                                    FileTool file;
                                    if((file = new FileTool()).open(bodyPath, 1)) {
                                        byte[] data = file.readAll();
                                        file.close2();
                                        if((message = RecordCodec.readSettings(message, data)).hasAttachments() || message.getKind() == 2 || message.getKind() == 8) {
                                            boolean opened = file.open(this.mails[super.selectedIndex].path + "Acc"
                                                    + this.mails[super.selectedIndex].name + "/" + "Mail"
                                                    + this.mails[super.selectedIndex].id + "/E0.bdy", 1);
                                            if(!opened) {
                                                file.close2();
                                            } else {
                                                data = file.readAll();
                                                file.close2();
                                                message.attachments = RecordCodec.readEntries(data);
                                            }
                                        }
                                    } else {
                                        file.close2();
                                        message = null;
                                    }

                                    if(message == null) {
                                        LinkScreen failScreen = new LinkScreen(AppConstants.loadFailedText, this, AppConstants.backCommand, null, null);
                                        MIDApp.instance.showScreen(failScreen);
                                        return;
                                    }

                                    MIDApp.instance.replacePrevious(this);
                                    ComposeForm compose;
                                    (compose = new ComposeForm(message, 15)).setMode(this.mails, super.selectedIndex);
                                    MIDApp.instance.showScreen(compose);
                                } else {
                                    AppConstants.savedSelectedIndex = super.selectedIndex;
                                    MailMessageCanvas mailMessageCanvas = new MailMessageCanvas(this.mails, super.selectedIndex, this.multiSelect);
                                }
                            }

                            this.repaint();
                            return;
                        }

                        this.moveTab((byte) 1);
                        MIDApp.instance.showScreen(MIDApp.instance.createMailList(this.selectedTab));
                        this.saveState();

                    } else {
                        this.moveTab((byte) -1);
                        MIDApp.instance.showScreen(MIDApp.instance.createMailList(this.selectedTab));
                        this.saveState();

                    }
                } else {
                    this.scrollByRows(1);
                    this.scrollBy(1);
                    this.saveState();
                    this.repaint();
                }
            } else {
                this.scrollByRows(-1);
                this.scrollBy(-1);
                this.saveState();
                this.repaint();
            }
        }
    }
    //长按上下键时限制移动速度
    public final void keyRepeated(int keyCode) {
        long now = System.currentTimeMillis();
        if(keyCode != AppConstants.keyUp) {
            if(keyCode == AppConstants.keyDown && (now = System.currentTimeMillis()) - this.keyTime >= 300L) {
                this.keyTime = now;
                this.scrollByRows(1);
                this.scrollBy(1);
                this.saveState();
                this.repaint();
            }
        } else if(now - this.keyTime >= 300L) {
            this.keyTime = now;
            this.scrollByRows(-1);
            this.scrollBy(-1);
            this.saveState();
            this.repaint();
        }
    }
    //传入移动方向，前后+1
    private void moveTab(byte delta) {
        this.tabIndex = (this.tabIds.length + this.tabIndex + delta) % this.tabIds.length;
        this.selectedTab = this.tabIds[this.tabIndex];
    }
    //清空邮件对象数组
    private void clearItems() {
        if(this.mails != null && this.mails.length > 0) {
            for(int i = 0; i < this.mails.length; ++i) {
                this.mails[i] = null;
            }

            this.mails = null;

        }
    }

    private void openMails(MailEntry[] list) {
        if(list != null && list.length > 0) {
            int type = this.folderType;
            if(folderType > 6) {
                for(int i = 0; i < list.length; ++i) {
                    if(list[i].type == 1) {
                        type = 1;
                        break;
                    }
                }
            }
            MailAction action = null;
            if(!this.multiSelect) {
                action = new MailAction(list);
            } else {
                action = new MailAction(list, this.mails, this.multiSelect);
            }

            BrowserCanvas browserCanvas = new BrowserCanvas(AppConstants.deleteConfirmText, action, this, type);
            MIDApp.instance.showScreen(browserCanvas);
        }
    }

    private String ellipsize(String text, int maxWidth) {
        if(text != null && text.length() > 0) {
            Font font = AppConstants.listFont;
            if(AppConstants.listFont == null) {
                font = AppConstants.boldFont;
            }
            boolean overflow = false;
            int end = 0;

            while(!overflow && end < text.length()) {
                String substring = text.substring(0, end + 1);
                if(font.charsWidth(substring.toCharArray(), 0, substring.length()) > maxWidth) {
                    overflow = true;
                    continue;
                }
                end++;
            }
            if(overflow) { //超出宽度，截断并加省略号
                return text.substring(0, end - 1) + "...";
            }
            return text;
        }
        return "";
    }
}
