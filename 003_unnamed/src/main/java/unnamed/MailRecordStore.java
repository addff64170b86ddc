/*
 * Stores the mail client's data in MIDP record stores: one fixed "sys" table, plus per-account
 * tables named by a prefix ("acc", "header", "uidl", "headersUIDL", "headersStatusTemp", "subdir")
 * followed by the login. Most public methods follow the same steps: open a table through
 * openStore, read or write it, then close it in a finally block. Because there is a single store
 * field, only one table is open at a time, and a method that calls another store method must close
 * its own table first. List-valued tables keep all their data in record 1, encoded and decoded by
 * RecordCodec. Failures are written to Log and reported as null, 0 or false instead of being
 * thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MailRecordStore {
    /** Accounts handed over by the service registration, and the default name it gives. */
    public static MailAccount[] accounts;
    public static String defaultName = "";


    /**
     * The one open handle shared by every method. openStore sets it and closeStore clears it. A
     * method that calls getCount while holding it must call closeStore first, because getCount
     * reopens this same field on another table.
     */
    private RecordStore store = null;

    /**
     * Creates the table if it is absent, so counting an unknown table leaves an empty table behind
     * and returns 0. For names starting with "header", the result is the first 4-byte big-endian
     * int of record 1, not the number of records. For example, a header table whose record 1
     * begins with the int 12 yields 12. A plain table with 3 records yields 3.
     */
    public final int getCount(String tableName) {
        if (this.openStore(tableName, true)) {
            int count = 0;
            try {
                count = store.getNumRecords();
                // This prefix test also matches "headersUIDL" and "headersStatusTemp" names, so
                // those tables take the int-reading path too.
                if (count > 0 && tableName.startsWith("header")) {
                    // 若为Header数据表，Header数量保存在第一条记录开头，因此要额外读取
                    byte[] previousCount = store.getRecord(1);
                    // Resetting to 0 means a missing or zero-length record 1 counts as no headers,
                    // instead of falling back to the record count.
                    count = 0;
                    if (previousCount != null && previousCount.length > 0) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(previousCount));
                        count = dis.readInt();
                        dis.close();
                    }
                }
            } catch (Exception e) {
                count = 0;
                Log.begin();
                Log.write("\u83b7\u53d6Header\u6570\u91cf\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                // Runs after count is set and before the return, so the table is closed on both
                // the success path and the error path.
                this.closeStore();
            }
            return count;
        }
        return 0;
    }

    /**
     * On success the caller owns the open handle and must call closeStore. On any failure the
     * method logs and returns false, including a store that does not exist when createIfNecessary
     * is false.
     */
    private boolean openStore(String tableName, boolean createIfNecessary) {
        try {
            // Clearing the field first ensures that a failed open leaves no stale handle behind
            // for closeStore.
            this.store = null;
            this.store = RecordStore.openRecordStore(tableName, createIfNecessary);
            return true;
        } catch (Exception e) {
            this.store = null;
            Log.begin();
            Log.write("\u6253\u5f00" + tableName + "\u6570\u636e\u8868\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
            Log.end();
            return false;
        }
    }

    /**
     * Opens (creating if needed) the "sys" table only to ask the record store system how much
     * space it reports free. Returns 0 if the open or the query fails.
     */
    public final int getAvailableSize() {
        if (this.openStore("sys", true)) {
            int sizeAvailable = 0;
            try {
                sizeAvailable = this.store.getSizeAvailable();
                // The finally block still closes the table after this return.
                return sizeAvailable;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u6570\u636e\u5e93\u53ef\u7528\u7a7a\u95f4\u5927\u5c0f\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                closeStore();
            }
            return sizeAvailable;
        }
        return 0;
    }

    /**
     * Takes space-separated logins, where a leading "*" is stripped from each. Returns true as
     * soon as any login's headersUIDL table exists. For example, "*a1 b2" checks headersUIDLa1 and
     * then headersUIDLb2. Opening with createIfNecessary false means the check never creates a
     * table, though each missing table still produces a log entry from openStore.
     */
    public final boolean hasUidlStore(String accountsString) {
        // 依次检查每个账户的headersUIDL数据表是否存在
        String[] accounts = MailUtils.splitByString(accountsString, " ");
        // The local array hides the static accounts field within this method.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].startsWith("*")) // 去掉开头的"*"
                accounts[i] = accounts[i].substring(1, accounts[i].length());
            // 连接数据表
            if (this.openStore("headersUIDL" + accounts[i], false)) {
                closeStore();
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every record store this suite owns, "sys" included, wiping all stored data. One
     * Log.begin/end pair wraps the loop. A store that fails to delete is logged and skipped, and
     * the loop continues with the rest.
     */
    public final void deleteAllStores() {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null && stores.length > 0) {
            Log.begin();
            for (int i = 0; i < stores.length; i++) {
                try {
                    // 删除数据表
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (Exception e) {
                    Log.write("\u5220\u9664" + stores[i] + "\u6570\u636e\u8868\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                }
            }
            Log.end();
        }

    }

    /**
     * Returns the stored AccountSettings with mailCount filled in, or null if reading fails.
     * mailCount is the sum of getCount over the header table of each space-separated login in
     * accountInfo, with any leading "*" removed.
     */
    public final AccountSettings getSysInfo() {
        // 连接数据表
        if (this.openStore("sys", true)) {
            AccountSettings sys = null;
            // 读取系统信息记录
            try {
                // An empty sys table means first run: default settings are written as record 1 and
                // returned, with mailCount left as reset sets it.
                if (store.getNumRecords() > 0) {
                    sys = (AccountSettings) RecordCodec.read(store.getRecord(1), "sys");
                    // Must close before the loop, because each getCount call reopens the shared
                    // store field. The later closeStore in finally then finds the field null and
                    // does nothing.
                    this.closeStore();
                    // 统计总的邮件数量
                    String[] logins = MailUtils.splitByString(sys.accountInfo, " ");
                    int count = 0;
                    if (logins != null && logins.length > 0) {
                        for (int i = 0; i < logins.length; i++) {
                            // A login given as "*x" and one given as "x" both map to the table
                            // "headerx".
                            count += this.getCount(logins[i].startsWith("*") ? "header" + logins[i].substring(1, logins[i].length()) : "header" + logins[i]);
                        }
                    }
                    sys.mailCount = count;
                } else {
                    sys = new AccountSettings();
                    sys.reset();
                    byte[] saveData = RecordCodec.toBytes(sys);
                    store.addRecord(saveData, 0, saveData.length);
                }
                return sys;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u7cfb\u7edf\u5bf9\u8c61\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
            sys = null;
            return sys;
        }
        return null;
    }

    /**
     * Decodes record 1 of the login's "acc" table and sets its login field from the argument. On
     * an empty or new table, getRecord(1) throws, so the result is null. The table is still
     * created as a side effect.
     */
    public final MailAccount getAccount(String login) {
        if (this.openStore("acc" + login, true)) {
            MailAccount account = null;
            try {
                account = (MailAccount) RecordCodec.read(store.getRecord(1), "acc");
                account.login = login;
                return account;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u5e10\u6237\u5bf9\u8c61\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
                account = null;
                return account;
            } finally {
                this.closeStore();
            }
        }
        return null;
    }

    /**
     * Record 1 of the login's "subdir" table holds the folder list, while any later records hold
     * transfer conditions. Returns null when the table has no records or record 1 is empty.
     */
    public final Counter[] getCustomFolders(String login) {
        // 连接数据表
        if (this.openStore("subdir" + login, true)) {
            try {
                // 若无自定义文件夹
                if (store.getNumRecords() <= 0) {
                    return null;
                }
                byte[] record;
                return (record = store.getRecord(1)) != null && record.length > 0 ? RecordCodec.readIndexedStrings(record) : null;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u81ea\u5b9a\u4e49\u6587\u4ef6\u5939\u5bf9\u8c61\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return null;
    }

    /**
     * 获取所有的转移条件对象。若不存在转移条件对象返回空
     *
     * @param login 连接数据表用
     */
    public final MailFlags[] getTransferConditions(String login) {
        // Reads every record except ID 1 as a MailFlags, then sorts the results by syncState. For
        // example, records with IDs 1, 2 and 4 give count 3, an array of 2, and entries decoded
        // from IDs 2 and 4. The array size count - 1 depends on record 1 being one of the records.
        if (this.openStore("subdir" + login, true)) {
            try {
                // 若不存在转移条件对象
                int count;
                if ((count = store.getNumRecords()) <= 1) {
                    return null;
                }
                // 取得转移条件的记录ID
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                // 读取所有的转移条件并保存
                MailFlags[] conditions = new MailFlags[count - 1];
                count = 0;
                MailFlags tempCondition;
                int recordID;
                while (re.hasNextElement()) {
                    if ((recordID = re.nextRecordId()) != 1) { // 跳过第一条文件夹记录
                        tempCondition = (MailFlags) RecordCodec.read(store.getRecord(recordID), "subdir");
                        // Each condition keeps its own record ID here. That is the ID that
                        // updateRecord and deleteRecord take for the "subdir" table.
                        tempCondition.mailboxId = recordID;
                        conditions[count++] = tempCondition;
                    }
                }
                conditions = sortTransferConditions(conditions);
                return conditions;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u8f6c\u79fb\u6761\u4ef6\u5bf9\u8c61\u5931\u8d25\uff0c\u6d88\u606f\uff1a"
                        + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return null;
    }

    /**
     * The argument is the login, without the "header" prefix. Record 1 is decoded with
     * readReceipts, and each entry's name is set to that login. Returns null when the table is
     * empty, record 1 has no bytes, or decoding fails.
     */
    public final MailEntry[] getHeaders(String tableName) {
        if (this.openStore("header" + tableName, true)) {
            MailEntry[] headers;
            try {
                int count;
                if ((count = store.getNumRecords()) <= 0) {
                    headers = null;
                    return headers;
                }
                byte[] record = store.getRecord(1);
                headers = null;
                if (record != null && record.length > 0) {
                    headers = RecordCodec.readReceipts(record);
                    for (int i = 0; i < headers.length; i++) {
                        headers[i].name = tableName;
                    }
                }
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6Header\u5bf9\u8c61\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
                headers = null;
                return headers;
            } finally {
                this.closeStore();
            }
            return headers;
        }
        return null;
    }

    /**
     * Decodes record 1 of the login's "uidl" table into a Vector of strings. Returns null when
     * there are no records, record 1 is zero-length, or reading fails. saveReceivedUidls writes
     * the matching format.
     */
    public final Vector getReceivedUidls(String login) {
        // 连接数据表
        if (this.openStore("uidl" + login, true)) {
            Vector uidls;
            try {
                int count;
                if ((count = store.getNumRecords()) <= 0) {
                    uidls = null;
                    return uidls;
                }
                byte[] record;
                uidls = (record = store.getRecord(1)) != null && record.length > 0 ? RecordCodec.readStrings(record) : null;
            } catch (Exception e) {
                Log.begin();
                Log.write("getReceivedUIDL():\u83b7\u53d6\u5df2\u8bfb\u90ae\u4ef6\u5bf9\u8c61\u7684UIDL\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
                uidls = null;
                return uidls;
            } finally {
                this.closeStore();
            }
            return uidls;
        }
        return null;
    }

    /**
     * Counterpart of saveHeadersUidls. It decodes record 1 of the "headersUIDL" table with
     * readOptionalStrings and gives null for an empty table, an empty record, or an error.
     */
    public final String[] getHeadersUidls(String login) {
        String[] uidls;
        // 读取已读邮件的UIDLs
        if (this.openStore("headersUIDL" + login, true)) {
            try {
                int count;
                if ((count = store.getNumRecords()) <= 0) {
                    uidls = null;
                    return uidls;
                }
                byte[] record;
                uidls = (record = store.getRecord(1)) != null && record.length > 0 ? RecordCodec.readOptionalStrings(record) : null;
            } catch (Exception e) {
                Log.begin();
                Log.write("getHeadersUID():\u83b7\u53d6\u5df2\u8bfb\u90ae\u4ef6\u5bf9\u8c61\u7684UIDL\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
                uidls = null;
                return uidls;
            } finally {
                this.closeStore();
            }
            return uidls;
        }
        return null;
    }

    /**
     * 连接数据表，获取邮件的状态
     */
    public final StatusFlags[] getUidTypes(String tableName) {
        // Record 1 of the "headersStatusTemp" table is decoded with readNamedFlags, the reverse of
        // saveUidTypes. Returns null if the record is empty or missing.
        if (this.openStore("headersStatusTemp" + tableName, true)) {
            StatusFlags[] uidTypes;
            try {
                int count;
                if ((count = store.getNumRecords()) <= 0) {
                    uidTypes = null;
                    return uidTypes;
                }
                byte[] record;
                uidTypes = (record = store.getRecord(1)) != null && record.length > 0 ? RecordCodec.readNamedFlags(record) : null;
            } catch (Exception e) {
                Log.begin();
                Log.write("getUIDTypes():\u83b7\u53d6\u5df2\u8bfb\u90ae\u4ef6\u5bf9\u8c61\u7684UIDL\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
                uidTypes = null;
                return uidTypes;
            } finally {
                closeStore();
            }
            return uidTypes;

        }
        return null;
    }

    /**
     * Returns one MailAccount per login whose "acc" record 1 decodes, in list order with leading
     * "*" removed. Logins that fail are logged and left out, so the array can be shorter than the
     * list. Returns null if the string is empty or no account loads.
     */
    public final MailAccount[] getAccounts(String logins, boolean needHeaderCount) {
        MailAccount[] accounts = null;
        // 若字符串不为空
        if (logins != null && logins.length() > 0 && !logins.equals("")) {
            String[] accountSet = MailUtils.splitByString(logins, " ");
            Vector tempAccounts = new Vector(2);
            MailAccount tempAccount = null;
            Log.begin();
            // 依次读取账户列表中的记录
            for (int i = 0; i < accountSet.length; i++) {
                if (accountSet[i].startsWith("*")) // 去掉开头的"*"
                    accountSet[i] = accountSet[i].substring(1, accountSet[i].length());
                // 连接数据表
                if (this.openStore("acc" + accountSet[i], true)) {
                    try {
                        tempAccount = (MailAccount) RecordCodec.read(store.getRecord(1), "acc");
                        // 保存账号名
                        tempAccount.login = accountSet[i];
                        // 获取Header数量（保存在此成员中）
                        if (needHeaderCount) {
                            // Closes the account table before getCount opens the header table
                            // through the same store field. The finally closeStore is then a
                            // no-op.
                            closeStore();
                            // The header count is stored in connectTimeout. Any caller that passes
                            // needHeaderCount true must read the count from that field.
                            tempAccount.connectTimeout = getCount("header" + accountSet[i]);
                        }
                        // 添加到临时列表
                        tempAccounts.addElement(tempAccount);
                    } catch (Exception e) {
                        Log.write("\u6253\u5f00\u6807\u53f7\u4e3a" + accountSet[i] + "\u7684\u5e10\u6237\u8868\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                    } finally {
                        this.closeStore();
                    }
                }
            }
            Log.end();
            // 若存在账户，将列表中的账户对象转移至数组中
            if (tempAccounts.size() > 0) {
                accounts = new MailAccount[tempAccounts.size()];
                tempAccounts.copyInto(accounts);
            }
        }
        return accounts;
    }

    /**
     * 从数据表中读取当前账户的附件转换类型
     */
    public final AttType getAttachmentType(String login) {
        // Record 2 of the login's "acc" table holds the AttType, read with the "attType" tag. When
        // the table has fewer than two records, a default is built by load(), appended with
        // addRecord, and returned. Any failure gives null.
        if (openStore("acc" + login, true)) {
            AttType attType = null;
            try {
                int count;
                if ((count = store.getNumRecords()) >= 2) {
                    attType = (AttType) RecordCodec.read(store.getRecord(2), "attType");
                } else {
                    attType = new AttType();
                    attType.load();
                    byte[] defaultData = RecordCodec.toBytes(attType);
                    // 写入默认数据
                    store.addRecord(defaultData, 0, defaultData.length);
                }
            } catch (Exception e) {
                Log.begin();
                Log.write("\u83b7\u53d6\u5e10\u6237" + login + "\u7684\u9644\u4ef6\u8f6c\u6362\u6570\u636e\u5931\u8d25\uff0c\u6d88\u606f\uff1a"
                        + e.getMessage(), (byte) 2);
                Log.end();
                attType = null;
            } finally {
                this.closeStore();
            }
            return attType;
        }
        return null;
    }

    /**
     * Safe to call repeatedly, since a null field returns at once. The field is cleared even when
     * closing throws, so the next openStore starts with no handle.
     */
    private void closeStore() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            store = null;
            Log.begin();
            Log.write("\u5173\u95ed\u6570\u636e\u8868\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
            Log.end();
        }
    }

    /**
     * Deletes a whole table. A table that is already absent counts as success. Other failures
     * return false, such as MIDP refusing to delete a store that is still open.
     */
    public final boolean deleteStore(String tableName) {
        try {
            RecordStore.deleteRecordStore(tableName);
            return true;
        } catch (RecordStoreNotFoundException e) {
            // 若表不存在，也返回成功
            return true;
        } catch (Exception e) {
            Log.begin();
            Log.write("\u5220\u9664" + tableName + "\u6570\u636e\u8868\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
            Log.end();
        }
        return false;
    }

    /**
     * IDs outside 1 to getNextRecordID() - 1 are skipped and still return true. For example, with
     * next ID 5, a recordID of 7 deletes nothing and returns true. An in-range ID that was already
     * deleted makes deleteRecord throw, so the method returns false.
     */
    public final boolean deleteRecord(String tableName, int recordID) {
        if (this.openStore(tableName, true)) {
            try {
                if (recordID > 0 && recordID < store.getNextRecordID()) {
                    store.deleteRecord(recordID);
                }
                return true;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u5220\u9664" + tableName + "\u7684\u7b2c"
                        + recordID + "\u6761\u6570\u636e\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * Returns null when every ID is deleted. Otherwise it returns the positions within recordIDs,
     * not the IDs, of the failed deletions. For example, IDs {3, 5, 9} where only 5 fails give
     * {1}. If the table cannot be opened, the recordIDs array itself is returned. recordIDs must
     * not be null, because its length sizes the result before the open.
     */
    public final int[] deleteRecords(String tableName, int[] recordIDs) {
        int[] result = new int[recordIDs.length];
        int failed = 0;
        // 连接数据表
        if (this.openStore(tableName, true)) {
            Log.begin();

            for (int i = 0; i < recordIDs.length; i++) {
                try {
                    store.deleteRecord(recordIDs[i]);
                } catch (Exception e) {
                    // failed counts up from 0, so the failed positions fill the front of result in
                    // the order they occurred.
                    result[failed++] = i;
                    Log.write("\u5220\u9664" + tableName + "\u7684\u7b2c"
                            + i + "\u6761\u6570\u636e\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                }
            }
            Log.end();

            // 关闭表
            this.closeStore();
            if (failed == 0) {
                return null;
            }
            // When every deletion failed, result is already full and is returned without copying.
            if (failed == result.length) {
                return result;
            }
            int[] newResult = new int[failed];
            for (int i = 0; i < failed; i++) {
                newResult[i] = result[i];
            }
            return newResult;
        }
        // 若无法打开表，则全部删除失败
        else {
            return recordIDs;
        }
    }

    /**
     * Returns the ID that MIDP assigns to the new record. MIDP IDs start at 1, so the 0 returned
     * on any failure cannot be mistaken for a real ID.
     */
    public final int addRecord(String tableName, Object newRecord) {
        if (this.openStore(tableName, true)) {
            // 保存数据记录
            byte[] saveData = RecordCodec.toBytes(newRecord);
            int newID = 0;
            try {
                newID = store.addRecord(saveData, 0, saveData.length);
            } catch (Exception e) {
                newID = 0;
                Log.begin();
                Log.write("\u5411" + tableName + "\u6570\u636e\u8868\u6dfb\u52a0\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
            return newID;
        }
        return 0;
    }

    /**
     * 向数据表添加MailEntry对象，若表不存在将自动创建。
     */
    public final boolean saveHeaders(String tableName, MailEntry[] headers) {
        // Writes the whole header list as record 1 of "header" plus tableName: it is added if the
        // table is empty, otherwise record 1 is overwritten. A null or empty array stores a
        // zero-length record, which getHeaders reads back as null and getCount as 0.
        if (this.openStore("header" + tableName, true)) {
            // 保存数据记录————若邮件数量为0，将写入空记录
            byte[] saveData = new byte[0];
            int length = 0;
            if (headers != null && headers.length > 0) {
                saveData = RecordCodec.writeReceipts(headers);
                length = saveData.length;
            }
            try {
                int recordCount = store.getNumRecords();
                // 若不存在记录，写入新数据
                if (recordCount <= 0) {
                    store.addRecord(saveData, 0, length);
                }
                // 若存在记录
                else {
                    store.setRecord(1, saveData, 0, length);
                }
                return true;
            } catch (RecordStoreFullException e) {
                Log.begin();
                Log.write("Header\u6570\u636e\u8868\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5bfc\u81f4\u66f4\u65b0Header\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0Header\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * 向数据表中添加已读邮件的UIDL 若表不存在自动新建
     *
     * @param uidls 已读邮件的UIDL列表
     */
    public final boolean saveReceivedUidls(String tableName, Vector uidls) {
        // Same pattern as saveHeaders, for the "uidl" table. It writes the Vector with
        // writeStrings, or a zero-length record when the Vector is null or empty, into record 1.
        if (this.openStore("uidl" + tableName, true)) {
            byte[] saveData = new byte[0];
            int length = 0;
            if (uidls != null && uidls.size() > 0) {
                saveData = RecordCodec.writeStrings(uidls);
                length = saveData.length;
            }
            try {
                int recordCount = store.getNumRecords();
                if (recordCount <= 0) {
                    // 若不存在记录，写入新数据
                    store.addRecord(saveData, 0, length);
                } else {
                    // 若存在记录，更新第一条记录
                    store.setRecord(1, saveData, 0, length);
                }
                return true;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0\u5df2\u8bfb\u90ae\u4ef6\u7684UID\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * Writes record 1 of the "headersUIDL" table with writeOptionalStrings. A null or empty array
     * leaves the record zero-length, which getHeadersUidls returns as null.
     */
    public final boolean saveHeadersUidls(String tableName, String[] uidls) {
        if (this.openStore("headersUIDL" + tableName, true)) {
            byte[] saveData = new byte[0];
            int length = 0;
            if (uidls != null && uidls.length > 0) {
                saveData = RecordCodec.writeOptionalStrings(uidls);
                length = saveData.length;
            }
            try {
                int recordCount = store.getNumRecords();
                if (recordCount <= 0) {
                    // 若不存在记录，写入新数据
                    store.addRecord(saveData, 0, length);
                } else {
                    // 若存在记录，更新第一条记录
                    store.setRecord(1, saveData, 0, length);
                }
                return true;
            } catch (RecordStoreFullException e) {
                Log.begin();
                Log.write("UID\u6570\u636e\u8868\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5bfc\u81f4\u66f4\u65b0Header\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0\u90ae\u4ef6\u7684UID\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * 向数据库中添加UIDType
     *
     * @param uidTypes 邮件状态数组
     */
    public final boolean saveUidTypes(String tableName, StatusFlags[] uidTypes) {
        // Stores the status array in record 1 of "headersStatusTemp" plus tableName, in the format
        // that getUidTypes decodes. A full store is logged separately from other failures.
        if (this.openStore("headersStatusTemp" + tableName, true)) {
            byte[] saveData = new byte[0];
            int length = 0;
            if (uidTypes != null && uidTypes.length > 0) {
                saveData = RecordCodec.writeNamedFlags(uidTypes);
                length = saveData.length;
            }
            try {
                int recordCount = store.getNumRecords();
                if (recordCount <= 0) {
                    // 若不存在记录，写入新数据
                    store.addRecord(saveData, 0, length);
                } else {
                    // 若存在记录，更新第一条记录
                    store.setRecord(1, saveData, 0, length);
                }
                return true;
            } catch (RecordStoreFullException e) {
                Log.begin();
                Log.write("UIDType\u6570\u636e\u8868\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5bfc\u81f4\u66f4\u65b0Header\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0\u90ae\u4ef6\u72b6\u6001\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * 保存自定义文件夹，若表不存在将自动创建。若数组为空则写入空记录。
     */
    public final boolean saveCustomFolders(String tableName, Counter[] folders) {
        // Only record 1 is written, so the transfer conditions kept in later records of the same
        // "subdir" table are left untouched.
        if (this.openStore("subdir" + tableName, true)) {
            byte[] saveData = new byte[0];
            int length = 0;
            if (folders != null && folders.length > 0) { // 保存为字节流
                saveData = RecordCodec.writeIndexedStrings(folders);
                length = saveData.length;
            }
            try {
                int recordCount = store.getNumRecords();
                if (recordCount <= 0) {
                    // 若不存在记录，写入新数据
                    store.addRecord(saveData, 0, length);
                } else {
                    // 若存在记录，更新第一条记录
                    store.setRecord(1, saveData, 0, length);
                }
                return true;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0\u81ea\u5b9a\u4e49\u6587\u4ef6\u5939\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e, (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return false;
    }

    /**
     * Returns 0 on success and returns recordID on any failure, including a failed open. For
     * example, a failed update of record 4 returns 4. The record must already exist, because
     * setRecord does not create it.
     */
    public final int updateRecord(String tableName, Object newRecord, int recordID) {
        if (this.openStore(tableName, true)) { // 保存数据记录
            byte[] saveData = RecordCodec.toBytes(newRecord);
            try {
                store.setRecord(recordID, saveData, 0, saveData.length);
                return 0;
            } catch (Exception e) {
                Log.begin();
                Log.write("\u66f4\u65b0" + tableName + "\u6570\u636e\u8868\u8bb0\u5f55\u5931\u8d25\uff0c\u6d88\u606f\uff1a" + e,
                        (byte) 2);
                Log.end();
            } finally {
                this.closeStore();
            }
        }
        return recordID;
    }

    /**
     * 冒泡法对转移条件排序
     */
    private MailFlags[] sortTransferConditions(MailFlags[] conditions) {
        // Sorts in place by ascending syncState and returns the same array. Using a strict > means
        // equal values keep their order. After each pass the largest remaining value has reached
        // the end, so count shrinks the range of the inner loop. The sort stops after a pass with
        // no swaps. For example, 3,1,2 becomes 1,3,2 and then 1,2,3 in the first pass, and the
        // second pass makes no swaps.
        boolean flag = true;
        MailFlags temp;
        int count = 0;
        while (flag) {
            flag = false;
            for (int k = 0; k < conditions.length - count - 1; k++) {
                if (conditions[k].syncState > conditions[k + 1].syncState) {
                    temp = conditions[k];
                    conditions[k] = conditions[k + 1];
                    conditions[k + 1] = temp;
                    flag = true;
                }
            }
            count++;
        }
        return conditions;
    }
}
