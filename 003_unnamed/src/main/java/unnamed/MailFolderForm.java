/*
 * Manages a mail account's custom folders and the rules that move mail into them, using one class
 * for both a Form and a rule List. The mode given to the five-argument constructor picks the
 * screen: 0 lists folders, 1 creates a folder, 2 creates a rule, 3 renames a folder and 4 edits a
 * rule, while the two-argument constructor builds and shows the rule List. Each change reads
 * folders and rules through MailRecordStore and writes them back, and afterwards the code usually
 * opens a new instance rather than refreshing the current one. The account, the listed rule texts
 * and the copy-mode flag are static, so later instances depend on what earlier ones set. Folder
 * and rule deletion finish in onResult after a confirmation screen.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// MailFolderForm 自定义文件夹管理与移动规则设置
// 核心功能: 创建/重命名/删除文件夹、新建/编辑/删除/排序移动规则
// 界面包含表单(新建/编辑文件夹)和列表(管理移动规则+排序)两种视图
public final class MailFolderForm extends Form implements CommandListener, ItemCommandListener, Callback {
  /**
   * Folder labels in the same order as folders; left null when the account has no custom folders,
   * which the duplicate-name loops check before indexing.
   */
  private String[] folderNames;
  /**
   * Holds the name being created or renamed; in create mode it is replaced by a new Counter that
   * is appended to the folder array.
   */
  private Counter editedFolder = new Counter();
  /**
   * Move rules as loaded from storage; buildRuleList appends one List row per rule in this order,
   * so a List index is used directly as an index into this array.
   */
  private MailFlags[] rules;
  /**
   * Display texts made of state name, state group, subject and the move-to label plus the target
   * folder name, joined with dots.
   */
  private String[] ruleTexts = new String[30];
  /**
   * Static so that a new-rule or edit-rule form, which is a separate instance whose constructor
   * never fills this array, can check duplicates against the rows the rule List last showed.
   * buildRuleList resets every entry to "" before refilling it.
   */
  private static String[] listedRuleTexts = new String[30];
  /**
   * 0 folder list, 1 new folder, 2 new rule, 3 rename folder, 4 edit rule; it picks both the
   * layout in buildForm and the branch taken on OK and Cancel.
   */
  private int mode = 0;
  private int folderCount = 0;
  /**
   * The folder name before renaming; used to look up the folder id and to restore the label when
   * saving fails.
   */
  private String originalName = "";
  /**
   * Text of the chosen folder item or rule row; for folder items it still carries the "n)" prefix
   * until a handler strips it.
   */
  private String selectedText;
  private String context = "";
  // 系统文件夹名, 不能用作自定义文件夹名
  private String[] reservedNames = {"收件箱", "发件箱", "已发送", "草稿箱", "收藏夹", "Inbox", "Outbox", "Sent", "Drafts", "Archive"};
  /**
   * Static: the constructor overwrites it only when a non-null account is passed, and the
   * two-argument constructor uses whatever an earlier instance left here.
   */
  private static MailAccount account = null;
  /**
   * Reused as the record written when adding or editing a rule; the move commands replace it with
   * the selected element of rules, so identity comparisons against rules elements work there.
   */
  public MailFlags selectedEntry = new MailFlags();
  public MailFlags editedEntry = null;  // 编辑模式下的编辑条目
  /**
   * Folder names are limited to 10 characters, with no input constraint.
   */
  private TextField nameField = new TextField(AppConstants.folderNameLabel, "", 10, 0);  // 文件夹名称输入
  public static String[] stateNames = {AppConstants.stateName0, AppConstants.stateName1, AppConstants.stateName2, AppConstants.stateName3};
  /**
   * Type 4 is Choice.POPUP; the selected index is cast to a byte and stored as the rule state.
   */
  private ChoiceGroup stateChoice = new ChoiceGroup(AppConstants.stateLabel, 4, stateNames, null);  // 规则状态选择
  public static String[] folderOptions = new String[5];  // 目标文件夹选项
  private ChoiceGroup folderChoice = null;  // 目标文件夹选择
  /**
   * Only one group option exists, so the selected index is 0 and the stored upper flags value,
   * index times 16, is 0 for every new or edited rule.
   */
  public String[] stateGroups = {AppConstants.stateGroupName0};
  private ChoiceGroup stateGroupChoice = new ChoiceGroup(AppConstants.stateGroupLabel, 4, stateGroups, null);  // 规则状态分组选择
  private TextField subjectField = new TextField(AppConstants.subjectLabel, "", 100, 0);  // 规则文本输入
  public static Command moveUpCommand = null;  // 上移命令
  public static Command moveDownCommand = null;  // 下移命令
  public static Command moveTopCommand = null;  // 置顶命令
  public static Command moveBottomCommand = null;  // 置底命令
  public static Command renameCommand = null;  // 重命名命令
  public static Command editRuleCommand = null;  // 编辑规则命令
  public static Command ruleListCommand = null;  // 打开规则列表命令
  public static Command deleteFolderCommand = null;  // 删除文件夹命令
  public static Command deleteRuleCommand = null;  // 删除规则命令
  public static Command folderListCommand = null;  // 返回文件夹列表命令
  private Counter[] folders;  // 所有自定义文件夹
  public StringItem[] folderItems = new StringItem[5];  // 列表项, 最多5个
  public List ruleList = null;
  /**
   * Static flag read when deleting a folder: when true, UIDs of removed mail whose type is 1 are
   * marked in the stored UID types.
   */
  private static boolean copyModeEnabled = false;  // 复制模式标识

  // 构造函数, 初始化文件夹管理界面
  public MailFolderForm(int mode, String name, String context, MailAccount mailAccount, MailFlags entry) {
    super(AppConstants.folderFormTitle);
    this.mode = mode;
    // Passing null keeps the account set by an earlier instance.
    if (mailAccount != null) {
      account = mailAccount;
    }
    this.originalName = name;
    if (context != null && !context.trim().equals("")) {
      this.context = context;
    }
    DeviceSettings.createFormCommands();
    this.folders = null;
    MailRecordStore store = new MailRecordStore();
    // Folders are reloaded from storage on every construction, so each new instance reflects the
    // last save.
    this.folders = store.getCustomFolders(account.login);
    if (this.folders != null && this.folders.length > 0) {
      this.folderCount = this.folders.length;
    } else {
      this.folderCount = 0;
    }

    // 没有自定义文件夹时显示提示文本
    if (this.folderCount == 0) {
      // With no folders a single placeholder item is shown, and buildForm attaches no item
      // commands to it because folderCount is 0.
      this.folderItems = new StringItem[1];
      this.folderItems[0] = new StringItem("", AppConstants.noFolderText, Item.PLAIN);
    } else {
      this.folderNames = new String[folders.length];
      this.folderItems = new StringItem[folders.length];

      int index;
      for (index = 0; index < this.folders.length; ++index) {
        this.folderNames[index] = this.folders[index].label;
        // Item text is the 1-based position, a closing parenthesis and the name, e.g. "2)Work";
        // the rename and delete handlers strip everything through the first ")" to get the name
        // back.
        this.folderItems[index] = new StringItem(" ", String.valueOf(index + 1) + ")" + this.folderNames[index], Item.PLAIN);
      }

      // Rules are loaded here only when folders exist, so rules stays null otherwise.
      this.rules = store.getTransferConditions(account.login);
      if (this.rules != null && this.rules.length > 0) {
        for (index = 0; index < this.rules.length; ++index) {
          this.ruleTexts[index] = String.valueOf(MailFlags.stateName(this.rules[index].getState())) + "." + MailFlags.stateGroup(this.rules[index].getUpperFlags()) + "." + this.rules[index].subject + "." + AppConstants.moveToLabel + this.findFolderName(this.rules[index].accountId);
        }
      }
    }

    // 根据不同操作模式设置界面
    if (this.mode == 3) {
      // 重命名模式: 只显示名称输入框
      this.nameField.setString(name);
    } else if (this.mode == 4) {
      // 编辑模式: 显示完整的移动规则设置
      this.editedEntry = entry;

      int index;
      for (index = 0; index < stateNames.length; ++index) {
        // Matches on the trimmed display name of the stored state so the choice shows the rule's
        // current state; with no match the popup keeps its default first selection.
        if (MailFlags.stateName(entry.getState()).trim().equals(stateNames[index])) {
          this.stateChoice.setSelectedIndex(index, true);
          break;
        }
      }

      for (index = 0; index < stateGroups.length; ++index) {
        if (MailFlags.stateGroup(entry.getUpperFlags()).trim().equals(stateGroups[index])) {
          this.stateGroupChoice.setSelectedIndex(index, true);
        }
      }

      this.subjectField.setString(entry.subject);
      // Target options are the current folder names, so a rule can only be pointed at an existing
      // folder.
      folderOptions = folderNames;
      this.folderChoice = new ChoiceGroup(AppConstants.moveToLabel, 4, folderOptions, null);

      for (index = 0; index < folderOptions.length; ++index) {
        // Preselects the rule's target by comparing names, since findFolderName turns the stored
        // folder id into a label.
        if (this.findFolderName(entry.accountId).equals(folderOptions[index])) {
          this.folderChoice.setSelectedIndex(index, true);
          break;
        }
      }
    }

    // Only the folder list gets Back; every other mode gets Cancel, which commandAction routes
    // back to the screen the user came from.
    if (this.mode == 0) {
      this.addCommand(AppConstants.backCommand);
    } else {
      this.addCommand(AppConstants.cancelCommand);
    }

    this.buildForm();
  }

  // 构造函数, 构建移动规则列表
  public MailFolderForm(String context, boolean show) {
    // Builds only the List; buildForm is never called, so this Form stays empty, and with show
    // true the List, not this Form, is displayed.
    super(AppConstants.ruleListTitle);
    this.context = context;
    DeviceSettings.createFormCommands();
    this.buildRuleList();
    if (show) {
      MIDApp.instance.showScreen(this.ruleList);
    }
  }

  // 构建移动规则列表视图
  private void buildRuleList() {
    // A new List is made each time, so old rows and commands are dropped instead of being removed
    // one by one.
    this.ruleList = null;
    this.ruleList = new List(AppConstants.ruleListTitle, Choice.IMPLICIT);

    int index;
    // Reset to empty strings so entries beyond the current rule count do not keep rows from an
    // earlier listing; the duplicate check in mode 2 stops at the first empty entry.
    if (listedRuleTexts != null && listedRuleTexts.length > 0) {
      for (index = 0; index < listedRuleTexts.length; ++index) {
        listedRuleTexts[index] = "";
      }
    }

    this.folders = null;
    MailRecordStore store = new MailRecordStore();
    // Folders are reloaded because the rule texts show target names resolved through
    // findFolderName.
    this.folders = store.getCustomFolders(account.login);
    if (this.folders != null && this.folders.length > 0) {
      this.folderCount = this.folders.length;
    } else {
      this.folderCount = 0;
    }

    this.rules = null;
    this.rules = store.getTransferConditions(account.login);
    if (this.rules != null && this.rules.length > 0) {
      for (index = 0; index < this.rules.length; ++index) {
        this.ruleTexts[index] = String.valueOf(MailFlags.stateName(this.rules[index].getState())) + "." + MailFlags.stateGroup(this.rules[index].getUpperFlags()) + "." + this.rules[index].subject + "." + AppConstants.moveToLabel + this.findFolderName(this.rules[index].accountId);
        // listedRuleTexts, ruleTexts, rules and the List rows share one index, which the move,
        // edit and delete handlers rely on.
        listedRuleTexts[index] = this.ruleTexts[index];
        this.ruleList.append(this.ruleTexts[index], null);
      }

      // Commands that act on a selected row are added only when rows exist; new-rule and
      // back-to-folders are always offered.
      this.ruleList.addCommand(deleteRuleCommand);
      this.ruleList.addCommand(moveUpCommand);
      this.ruleList.addCommand(moveTopCommand);
      this.ruleList.addCommand(moveDownCommand);
      this.ruleList.addCommand(moveBottomCommand);
      this.ruleList.addCommand(editRuleCommand);
    }

    this.ruleList.addCommand(AppConstants.newRuleCommand);
    this.ruleList.addCommand(folderListCommand);
    this.ruleList.setCommandListener(this);
  }

  // 根据模式构建表单
  private void buildForm() {
    int index;

    // In the folder list, selecting an item runs rename as its default command, and each item also
    // offers delete and open-rules; the placeholder item gets none of these.
    if (this.mode == 0) {
      for (index = 0; index < this.folderItems.length; ++index) {
        if (this.folderCount != 0) {
          this.folderItems[index].setLayout(Item.LAYOUT_NEWLINE_AFTER);
          this.folderItems[index].setDefaultCommand(renameCommand);
          this.folderItems[index].addCommand(deleteFolderCommand);
          this.folderItems[index].addCommand(ruleListCommand);
          this.folderItems[index].setItemCommandListener(this);
        }

        this.append(this.folderItems[index]);
      }

      this.addCommand(AppConstants.newFolderCommand);
    } else if (this.mode == 1 || this.mode == 3) {
      // 创建/重命名文件夹模式
      this.append(this.nameField);
      this.addCommand(AppConstants.okCommand);
    } else if (this.mode == 2) {
      // 创建移动规则模式
      this.setTitle(AppConstants.ruleListTitle);
      this.append(this.stateChoice);
      this.append(this.stateGroupChoice);
      this.append(this.subjectField);
      // The options are taken from folderNames when the form is built, so a folder created later
      // appears only in a new instance.
      folderOptions = folderNames;
      this.folderChoice = new ChoiceGroup(AppConstants.moveToLabel, 4, folderOptions, null);
      this.append(this.folderChoice);
      this.addCommand(AppConstants.okCommand);
    } else if (this.mode == 4) {
      // 编辑移动规则模式
      this.setTitle(AppConstants.ruleListTitle);
      this.append(this.stateChoice);
      this.append(this.stateGroupChoice);
      this.append(this.subjectField);
      this.append(this.folderChoice);
      this.addCommand(AppConstants.okCommand);
    }

    this.setCommandListener(this);
  }

  public final void setCopyMode(boolean enabled) {
    // Sets a static field, so the setting is shared by all instances and lasts until changed
    // again.
    MailFolderForm.copyModeEnabled = enabled;
  }

  // 命令事件处理
  public final void commandAction(Command command, Displayable displayable) {
    int index;

    // Back is added to the form only in mode 0, where it clears the form and returns to the main
    // screen.
    if (command == AppConstants.backCommand) {
      // 返回上一级
      this.clearForm();
      if (this.mode == 0) {
        this.clearForm();
        MIDApp.instance.showMainScreen();
        return;
      }
    } else if (command == folderListCommand) {
      // 返回文件夹列表
      this.clearForm();
      // The context is cleared before the folder list is reopened with it.
      this.context = "";
      this.clearForm();
      MIDApp.instance.showScreen(new MailFolderForm(0, "", this.context, account, null));
      return;
    } else if (command == AppConstants.cancelCommand) {
      // 取消
      if (this.mode != 1 && this.mode != 3) {
        if (this.mode == 2 || this.mode == 4) {
          this.clearForm();
          this.buildRuleList();
          MIDApp.instance.showScreen(this.ruleList);
          return;
        }
      } else {
        this.clearForm();
        MIDApp.instance.showScreen(new MailFolderForm(0, "", this.context, account, null));
        return;
      }
    } else {
      // 新建文件夹 / 确定 / 新建移动规则
      if (command == AppConstants.newFolderCommand) {
        // At most five custom folders are allowed; the alert returns to this form.
        if (this.folders != null && this.folders.length >= 0 && this.folders.length >= 5) {
          LinkScreen limitAlert = new LinkScreen(AppConstants.folderLimitMessage, this, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(limitAlert);
          return;
        }

        this.clearForm();
        MIDApp.instance.showScreen(new MailFolderForm(1, "", this.context, account, null));
        return;
      }

      if (command == AppConstants.okCommand) {
        LinkScreen alert;
        int position;
        if (this.mode == 1) {
          // 创建文件夹模式: 验证名称
          if (!this.nameField.getString().trim().equals("") && !this.nameField.getString().trim().equals("\r") && !this.nameField.getString().trim().equals("\n") && !this.nameField.getString().trim().equals("\r\n")) {
            // Reserved names are compared after trimming, so " Inbox " is rejected as well.
            for (int reservedIndex = 0; reservedIndex < this.reservedNames.length; ++reservedIndex) {
              if (this.nameField.getString().trim().equals(this.reservedNames[reservedIndex])) {
                alert = new LinkScreen(AppConstants.reservedNameMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(alert);
                return;
              }
            }

            position = 0;
            // Duplicate check against existing names, both sides trimmed; with no folders the loop
            // is skipped.
            while (this.folderNames != null && this.folderNames.length > 0) {
              if (this.folderNames[position].trim().equals(this.nameField.getString().trim())) {
                alert = new LinkScreen(AppConstants.duplicateNameMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(alert);
                return;
              }

              ++position;
              if (position >= this.folderNames.length) {
                break;
              }
            }

            this.editedFolder = new Counter();
            // The stored label has its line breaks removed.
            this.editedFolder.label = MailUtils.removeLineBreaks(this.nameField.getString());
            Counter[] newFolders;
            if (this.folders != null && this.folders.length > 0) {
              // The new id is the last folder's id plus one, e.g. ids 1, 2 and 4 give 5; it stays
              // unique as long as the last folder holds the highest id.
              this.editedFolder.total = this.folders[this.folders.length - 1].total + 1;
              newFolders = new Counter[this.folders.length + 1];
              System.arraycopy(this.folders, 0, newFolders, 0, this.folders.length);
            } else {
              this.editedFolder.total = 1;
              newFolders = new Counter[1];
            }

            newFolders[newFolders.length - 1] = this.editedFolder;
            MailRecordStore store = new MailRecordStore();
            boolean saved;
            if (saved = store.saveCustomFolders(account.login, newFolders)) {
              // MIDApp.slots is replaced only when the edited account is the current account.
              if (MIDApp.currentAccount.login.equals(account.login)) {
                if (MIDApp.slots != null && MIDApp.slots.length > 0) {
                  // The first MIDApp.slots.length entries of newFolders are overwritten with the
                  // existing slot objects, which leaves the new folder in the last position when
                  // slots is shorter than newFolders.
                  System.arraycopy(MIDApp.slots, 0, newFolders, 0, MIDApp.slots.length);
                }

                MIDApp.slots = null;
                MIDApp.slots = newFolders;
              }

              MIDApp.instance.showScreen(new MailFolderForm(0, "", this.context, account, null));
              return;
            }

            // On failure the alert leads to a new folder list, not back to this form.
            alert = new LinkScreen(AppConstants.createFolderFailedMessage, new MailFolderForm(0, "", this.context, account, null), AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(alert);
            return;
          }

          alert = new LinkScreen(AppConstants.emptyNameMessage, this, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(alert);
          return;
        }

        if (this.mode == 2) {
          // 创建移动规则模式: 验证并保存
          try {
            // Same whitespace-only rule as for folder names.
            if (this.subjectField.getString().trim().equals("") || this.subjectField.getString().trim().equals("\r") || this.subjectField.getString().trim().equals("\n") || this.subjectField.getString().trim().equals("\r\n")) {
              alert = new LinkScreen(AppConstants.emptySubjectMessage, this, AppConstants.backCommand, null, null);
              MIDApp.instance.showScreen(alert);
              return;
            }

            String ruleText;
            if (listedRuleTexts != null && listedRuleTexts.length > 0) {
              // Built in the same format as the listed rows so a plain string comparison finds an
              // identical rule. The group byte is the choice index times 16, e.g. index 1 gives
              // 16, placing it in the upper four bits.
              ruleText = String.valueOf(MailFlags.stateName((byte)this.stateChoice.getSelectedIndex())) + "." + MailFlags.stateGroup((byte)(this.stateGroupChoice.getSelectedIndex() * 16)) + "." + this.subjectField.getString() + "." + AppConstants.moveToLabel + this.folderChoice.getString(this.folderChoice.getSelectedIndex());
              position = 0;

              // Walks the listed texts up to the first empty entry, counting rows in position;
              // that count caps the rules at ten.
              for (int listIndex = 0; listedRuleTexts != null && listedRuleTexts[listIndex] != null && listIndex < listedRuleTexts.length && !listedRuleTexts[listIndex].equals(""); ++listIndex) {
                if (listedRuleTexts[listIndex].equals(ruleText)) {
                  alert = new LinkScreen(AppConstants.duplicateRuleMessage, this, AppConstants.backCommand, null, null);
                  MIDApp.instance.showScreen(alert);
                  return;
                }

                ++position;
              }

              if (position >= 10) {
                alert = new LinkScreen(AppConstants.tooManyRulesMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(alert);
                return;
              }
            }

            if (this.rules != null && this.rules.length > 0) {
              // A new rule takes the last rule's order plus one, so it lists last, e.g. orders 1
              // to 3 give 4.
              this.selectedEntry.syncState = this.rules[this.rules.length - 1].syncState + 1;
            } else {
              this.selectedEntry.syncState = 1;
            }

            ruleText = this.folderChoice.getString(this.folderChoice.getSelectedIndex());
            // The target is stored as a folder id looked up by name; 0 is stored if no folder
            // matches.
            this.selectedEntry.accountId = this.findFolderId(ruleText);
            this.selectedEntry.setState((byte)this.stateChoice.getSelectedIndex());
            this.selectedEntry.subject = this.subjectField.getString();
            this.selectedEntry.setUpperFlags((byte)(this.stateGroupChoice.getSelectedIndex() * 16));
            MailRecordStore store = new MailRecordStore();
            synchronized(LockObjects.rulesLock) {
              // Rules live in the record store named "subdir" plus the login; a result above 0
              // counts as success.
              position = store.addRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.selectedEntry);
            }

            if (position > 0) {
              // The two-argument constructor rebuilds and shows the rule List, so the new rule
              // appears at once.
              new MailFolderForm(this.context, true);
              return;
            }

            alert = new LinkScreen(AppConstants.addRuleFailedMessage, this, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(alert);
            return;
          } catch (Exception exception) {
            exception.printStackTrace();
            return;
          }
        }

        if (this.mode == 3) {
          // 重命名文件夹模式
          index = 0;
          // Each pass compares one existing name and repeats the empty and reserved checks;
          // entering the unchanged name also counts as a duplicate, because the folder's own name
          // is in folderNames.
          while (this.folderNames != null && this.folderNames.length != 0) {
            if (this.folderNames[index] != null && this.folderNames[index].trim().equals(this.nameField.getString().trim())) {
              alert = new LinkScreen(AppConstants.duplicateNameMessage, this, AppConstants.backCommand, null, null);
              MIDApp.instance.showScreen(alert);
              return;
            }

            if (this.nameField.getString().trim().equals("") || this.nameField.getString().trim().equals("\r") || this.nameField.getString().trim().equals("\n") || this.nameField.getString().trim().equals("\r\n")) {
              alert = new LinkScreen(AppConstants.emptyNameMessage, this, AppConstants.backCommand, null, null);
              MIDApp.instance.showScreen(alert);
              return;
            }

            for (position = 0; position < this.reservedNames.length; ++position) {
              if (this.nameField.getString().trim().equals(this.reservedNames[position])) {
                alert = new LinkScreen(AppConstants.reservedNameMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(alert);
                return;
              }
            }

            ++index;
            if (index >= this.folderNames.length) {
              break;
            }
          }

          this.editedFolder.label = MailUtils.removeLineBreaks(this.nameField.getString());
          // The folder is found first by the id of its original name and then by its position in
          // folders.
          int folderId = this.findFolderId(this.originalName);
          position = -1;

          for (int folderIndex = 0; folderIndex < this.folders.length; ++folderIndex) {
            if (this.folders[folderIndex].total == folderId) {
              position = folderIndex;
              break;
            }
          }

          // 先修改内存, 再保存
          this.folders[position].label = this.editedFolder.label;

          MailRecordStore store = new MailRecordStore();
          boolean saved;
          if (saved = store.saveCustomFolders(account.login, this.folders)) {
            if (MIDApp.currentAccount.login.equals(account.login)) {
              // This assumes MIDApp.slots holds the folders in the same order as the stored
              // list, so position points at the same folder.
              MIDApp.slots[position].label = this.editedFolder.label;
            }

            MIDApp.instance.showScreen(new MailFolderForm(0, "", this.context, account, null));
            return;
          }

          // 保存失败, 恢复内存数据
          this.folders[position].label = this.originalName;
          alert = new LinkScreen(AppConstants.renameFailedMessage, new MailFolderForm(0, "", this.context, account, null), AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(alert);
          return;
        }

        if (this.mode == 4) {
          // 编辑移动规则模式
          try {
            if (this.subjectField.getString().trim().equals("") || this.subjectField.getString().trim().equals("\r") || this.subjectField.getString().trim().equals("\n") || this.subjectField.getString().trim().equals("\r\n")) {
              alert = new LinkScreen(AppConstants.emptySubjectMessage, this, AppConstants.backCommand, null, null);
              MIDApp.instance.showScreen(alert);
              return;
            }

            MailFlags entry = this.editedEntry;
            String newText = String.valueOf(MailFlags.stateName((byte)this.stateChoice.getSelectedIndex())) + "." + MailFlags.stateGroup((byte)(this.stateGroupChoice.getSelectedIndex() * 16)) + "." + this.subjectField.getString() + "." + AppConstants.moveToLabel + this.folderChoice.getString(this.folderChoice.getSelectedIndex());
            // oldText rebuilds the rule's current row text so it can be excluded: a new text that
            // matches only the rule's own old row, including an unchanged rule, is not treated as
            // a duplicate.
            String oldText = String.valueOf(MailFlags.stateName(entry.getState())) + "." + MailFlags.stateGroup(entry.getUpperFlags()) + "." + entry.subject + "." + AppConstants.moveToLabel + this.findFolderName(entry.accountId);

            // Stops at a null entry; since buildRuleList sets unused entries to "", the loop
            // normally runs over the whole array.
            for (index = 0; index < listedRuleTexts.length && listedRuleTexts[index] != null; ++index) {
              if (!listedRuleTexts[index].equals(oldText) && listedRuleTexts[index].equals(newText)) {
                LinkScreen duplicateAlert = new LinkScreen(AppConstants.duplicateRuleMessage, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(duplicateAlert);
                return;
              }
            }

            String targetName = this.folderChoice.getString(this.folderChoice.getSelectedIndex());
            this.selectedEntry.accountId = this.findFolderId(targetName);
            // Keeps the rule's order, so editing does not move it in the list.
            this.selectedEntry.syncState = entry.syncState;
            this.selectedEntry.setState((byte)this.stateChoice.getSelectedIndex());
            this.selectedEntry.subject = this.subjectField.getString();
            this.selectedEntry.setUpperFlags((byte)(this.stateGroupChoice.getSelectedIndex() * 16));
            MailRecordStore store = new MailRecordStore();
            int result = 0;
            synchronized(LockObjects.rulesLock) {
              // Replaces the record whose id is the edited rule's mailboxId.
              result = store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.selectedEntry, entry.mailboxId);
            }

            // Whether or not the update reports success, the List is rebuilt from storage; only
            // success shows a confirmation first.
            if (result > 0) {
              this.buildRuleList();
              LinkScreen resultAlert = new LinkScreen(AppConstants.updateRuleMessage, this.ruleList, AppConstants.backCommand, null, null);
              MIDApp.instance.showScreen(resultAlert);
              return;
            }

            this.buildRuleList();
            MIDApp.instance.showScreen(this.ruleList);
            return;
          } catch (Exception exception) {
            exception.printStackTrace();
            return;
          }
        }

        return;
      }

      if (command == AppConstants.newRuleCommand) {
        // Ten rules at most; the alert returns to the rule List.
        if (this.rules != null && this.rules.length >= 10) {
          LinkScreen limitAlert = new LinkScreen(AppConstants.ruleLimitMessage, this.ruleList, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(limitAlert);
          return;
        }

        this.clearForm();
        MIDApp.instance.showScreen(new MailFolderForm(2, "", this.context, account, null));
        return;
      }

      int order;
      int selectedIndex;
      if (command == moveBottomCommand) {
        // 置底
        if (this.ruleList.getSelectedIndex() == this.rules.length - 1) {
          LinkScreen lastAlert = new LinkScreen(AppConstants.alreadyLastMessage, this.ruleList, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(lastAlert);
          return;
        }

        selectedIndex = this.ruleList.getSelectedIndex();
        // getSelectedEntry returns the element of rules itself, so changing its syncState below
        // changes that array entry, and the identity tests in the loop find it.
        this.selectedText = listedRuleTexts[selectedIndex];
        this.selectedEntry = this.getSelectedEntry();
        order = this.selectedEntry.syncState;
        MailRecordStore store = new MailRecordStore();

        // Move to bottom shifts every rule after the selected one forward by one, and the selected
        // rule takes the last rule's old order. With orders 1..4 and the selected one at 2,
        // orders 3 and 4 become 2 and 3, and the selected rule becomes 4. Every rule is written
        // back, changed or not.
        for (index = 0; index < this.rules.length; ++index) {
          if (this.rules[index] != this.selectedEntry && this.rules[index].syncState > order) {
            --this.rules[index].syncState;
          } else if (this.rules[index] == this.selectedEntry) {
            // The last element's order is read before the loop reaches and decrements it, because
            // the selected row is never the last one here.
            this.rules[index].syncState = this.rules[this.rules.length - 1].syncState;
          }

          synchronized(LockObjects.rulesLock) {
            // Each rule is written separately under the rules lock, not as one batch.
            store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.rules[index], this.rules[index].mailboxId);
          }
        }

        this.clearForm();
        new MailFolderForm(this.context, true);
        return;
      } else if (command == moveDownCommand) {
        // 下移
        if (this.ruleList.getSelectedIndex() == this.rules.length - 1) {
          LinkScreen lastAlert = new LinkScreen(AppConstants.alreadyLastMessage, this.ruleList, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(lastAlert);
          return;
        }

        selectedIndex = this.ruleList.getSelectedIndex();
        this.selectedText = listedRuleTexts[selectedIndex];
        this.selectedEntry = this.getSelectedEntry();
        order = this.selectedEntry.syncState;
        // Swaps orders with the next rule, e.g. selected order 2 becomes 3 and the rule that had 3
        // gets 2; the selected rule is saved first.
        int newOrder = order + 1;
        this.selectedEntry.syncState = newOrder;
        MailRecordStore store = new MailRecordStore();
        synchronized(LockObjects.rulesLock) {
          store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.selectedEntry, this.selectedEntry.mailboxId);
        }

        index = 0;

        // 与原来排在下一位的规则交换位置
        while (true) {
          // The selected rule already holds newOrder, so it is skipped by identity; if no other
          // rule has newOrder, no second record changes.
          if (newOrder == this.rules[index].syncState && this.rules[index] != this.selectedEntry) {
            this.rules[index].syncState = order;
            synchronized(LockObjects.rulesLock) {
              store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.rules[index], this.rules[index].mailboxId);
            }
            break;
          }

          ++index;
          if (index == this.rules.length) {
            break;
          }
        }

        this.clearForm();
        new MailFolderForm(this.context, true);
        return;
      } else if (command == moveTopCommand) {
        // 置顶
        if (this.ruleList.getSelectedIndex() == 0) {
          LinkScreen firstAlert = new LinkScreen(AppConstants.alreadyFirstMessage, this.ruleList, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(firstAlert);
          return;
        }

        selectedIndex = this.ruleList.getSelectedIndex();
        this.selectedText = listedRuleTexts[selectedIndex];
        this.selectedEntry = this.getSelectedEntry();
        order = this.selectedEntry.syncState;
        MailRecordStore store = new MailRecordStore();

        for (index = 0; index < this.rules.length; ++index) {
          // Every rule ordered before the selected one moves back by one and the selected one
          // becomes 1, e.g. with orders 1 to 4 and the selected at 3, orders 1 and 2 become 2 and
          // 3, the selected becomes 1, and 4 stays.
          if (this.rules[index] != this.selectedEntry && this.rules[index].syncState < order) {
            ++this.rules[index].syncState;
          } else if (this.rules[index] == this.selectedEntry) {
            this.rules[index].syncState = 1;
          }

          synchronized(LockObjects.rulesLock) {
            store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.rules[index], this.rules[index].mailboxId);
          }
        }

        this.clearForm();
        new MailFolderForm(this.context, true);
        return;
      } else if (command == moveUpCommand) {
        // 上移
        if (this.ruleList.getSelectedIndex() == 0) {
          LinkScreen firstAlert = new LinkScreen(AppConstants.alreadyFirstMessage, this.ruleList, AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(firstAlert);
          return;
        }

        selectedIndex = this.ruleList.getSelectedIndex();
        this.selectedText = listedRuleTexts[selectedIndex];
        this.selectedEntry = this.getSelectedEntry();
        order = this.selectedEntry.syncState;
        // Mirror of move down, e.g. selected order 3 becomes 2 and the rule that had 2 gets 3.
        int newOrder = order - 1;
        this.selectedEntry.syncState = newOrder;
        MailRecordStore store = new MailRecordStore();
        synchronized(LockObjects.rulesLock) {
          store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.selectedEntry, this.selectedEntry.mailboxId);
        }

        index = 0;

        // 与原来排在上一位的规则交换位置
        while (true) {
          if (newOrder == this.rules[index].syncState && this.rules[index] != this.selectedEntry) {
            this.rules[index].syncState = order;
            synchronized(LockObjects.rulesLock) {
              store.updateRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), this.rules[index], this.rules[index].mailboxId);
            }
            break;
          }

          ++index;
          if (index == this.rules.length) {
            break;
          }
        }

        this.clearForm();
        new MailFolderForm(this.context, true);
        return;
      } else if (command == deleteRuleCommand) {
        // 删除规则
        selectedIndex = this.ruleList.getSelectedIndex();
        // The text is kept while the confirmation shows; the code 0 passed to it matches the
        // rule-deletion branch of onResult.
        this.selectedText = listedRuleTexts[selectedIndex];
        BrowserCanvas confirm = new BrowserCanvas(0, AppConstants.deleteRuleConfirmText, this, this.ruleList);
        MIDApp.instance.showScreen(confirm);
        return;
      } else if (command == List.SELECT_COMMAND || command == editRuleCommand) {
        // 编辑规则
        selectedIndex = this.ruleList.getSelectedIndex();
        this.selectedText = listedRuleTexts[selectedIndex];
        // The returned entry is not used; the rule is taken from rules by the same List index
        // below.
        this.getSelectedEntry();
        this.clearForm();
        // The row text is passed as the name argument and the rule object becomes the edited
        // entry.
        MIDApp.instance.showScreen(new MailFolderForm(4, this.selectedText, this.context, account, this.rules[selectedIndex]));
        return;
      }
    }
  }

  // 文件夹项命令处理
  public final void commandAction(Command command, Item item) {
    // Folder items carry "n)name"; the prefix is stripped only where a plain name is needed.
    this.selectedText = ((StringItem)item).getText();
    if (command == renameCommand) {
      // 重命名
      this.selectedText = this.selectedText.substring(this.selectedText.indexOf(")") + 1, this.selectedText.length());
      this.clearForm();
      MIDApp.instance.showScreen(new MailFolderForm(3, this.selectedText, this.context, account, null));
    } else if (command == ruleListCommand) {
      // 打开规则列表
      this.clearForm();
      // The rule List covers all rules of the account, not only those aimed at the chosen folder.
      this.buildRuleList();
      MIDApp.instance.showScreen(this.ruleList);
    } else if (command == deleteFolderCommand) {
      // 删除
      BrowserCanvas confirm = new BrowserCanvas(2, AppConstants.deleteFolderConfirmText, this, this);
      MIDApp.instance.showScreen(confirm);
    }
  }

  // 清空表单与命令
  public final void clearForm() {
    // Removes every item and the listed commands; Cancel and the back-to-folders command are not
    // among them, and removing a command the form lacks has no effect in MIDP.
    this.deleteAll();
    this.removeCommand(AppConstants.newFolderCommand);
    this.removeCommand(AppConstants.backCommand);
    this.removeCommand(editRuleCommand);
    this.removeCommand(moveDownCommand);
    this.removeCommand(moveUpCommand);
    this.removeCommand(moveTopCommand);
    this.removeCommand(moveBottomCommand);
    this.removeCommand(AppConstants.optionCommand);
    this.removeCommand(AppConstants.okCommand);
    this.removeCommand(deleteRuleCommand);
    this.removeCommand(AppConstants.newRuleCommand);
  }

  // 根据文件夹名称查询文件夹ID
  private int findFolderId(String name) {
    // Matches trimmed labels and returns the first match's id; 0 when nothing matches or there are
    // no folders.
    if (this.folders != null && this.folders.length > 0) {
      for (int index = 0; index < this.folders.length; ++index) {
        if (this.folders[index].label.trim().equals(name.trim())) {
          int id;
          return id = this.folders[index].total;
        }
      }
    }

    return 0;
  }

  // 根据文件夹ID查询文件夹名称
  private String findFolderName(int id) {
    // Returns "" for an unknown id, which makes a rule text end with the move-to label alone.
    if (this.folders != null && this.folders.length > 0) {
      for (int index = 0; index < this.folders.length; ++index) {
        if (this.folders[index].total == id) {
          String name;
          return name = this.folders[index].label;
        }
      }
    }

    return "";
  }

  // 获取当前选中的移动规则条目
  public final MailFlags getSelectedEntry() {
    // Null when there are no rules or no List; otherwise the entry at the List's selected index,
    // relying on rows having been appended in rules order.
    if (this.rules != null && this.rules.length > 0 && this.ruleList != null) {
      int selectedIndex = this.ruleList.getSelectedIndex();
      return this.rules[selectedIndex];
    } else {
      return null;
    }
  }

  public final void onAction() {
  }

  // 确认对话框回调(2: 删除文件夹, 0: 删除移动规则)
  public final void onResult(String result) {
    int folderId;
    // 删除文件夹
    if (Integer.parseInt(result.trim()) == 2) {
      // Strips the "n)" prefix from the item text saved by the item command handler.
      this.selectedText = this.selectedText.substring(this.selectedText.indexOf(")") + 1, this.selectedText.length());
      folderId = this.findFolderId(this.selectedText);
      Counter[] remainingFolders = new Counter[this.folders.length - 1];
      int removedIndex = -1;
      int count = 0;

      int index;
      // 从文件夹列表中移除目标文件夹
      for (index = 0; index < this.folders.length; ++index) {
        // Keeps every other folder in its original order.
        if (this.folders[index].total != folderId) {
          remainingFolders[count++] = this.folders[index];
        } else {
          removedIndex = index;
        }
      }

      // 收集目标为该文件夹的所有移动规则记录ID
      Vector recordIds = new Vector();
      if (this.rules != null && this.rules.length > 0) {
        for (index = 0; index < this.rules.length; ++index) {
          if (this.rules[index].accountId == folderId) {
            recordIds.addElement(String.valueOf(this.rules[index].mailboxId));
          }
        }
      }

      // Record ids are gathered as strings in a Vector and then parsed into an int array for
      // deleteRecords.
      int[] recordIdArray = null;
      int idIndex;
      if (recordIds.size() > 0) {
        recordIdArray = new int[recordIds.size()];

        for (idIndex = 0; idIndex < recordIds.size(); ++idIndex) {
          recordIdArray[idIndex] = Integer.parseInt((String)recordIds.elementAt(idIndex));
        }
      }

      // The folder list is saved first; if that fails, no rules, headers or mail files are
      // touched.
      synchronized(LockObjects.foldersLock) {
        MailRecordStore store = new MailRecordStore();

        boolean saved;
        if (!(saved = store.saveCustomFolders(account.login, remainingFolders))) {
          LinkScreen failAlert = new LinkScreen(AppConstants.deleteFolderFailedMessage, new MailFolderForm(0, "", this.context, account, null), AppConstants.backCommand, null, null);
          MIDApp.instance.showScreen(failAlert);
          return;
        }

        if (recordIdArray != null && recordIdArray.length > 0) {
          synchronized(LockObjects.rulesLock) {
            store.deleteRecords(String.valueOf((new StringBuffer("subdir")).append(account.login)), recordIdArray);
          }
        }

        String[] mailDirs = null;
        synchronized(LockObjects.headersLock) {
          MailEntry[] headers = null;
          // For the current account the in-memory MIDApp.items is filtered; other accounts read
          // their headers from storage.
          if (MIDApp.currentAccount.login.equals(account.login)) {
            headers = MIDApp.items;
          } else {
            headers = store.getHeaders(account.login);
          }

          // uidls is read as parallel to headers: the same index names the same message.
          String[] uidls = store.getHeadersUidls(account.login);
          Vector keptHeaders = new Vector();
          Vector keptUidls = new Vector();
          Vector flaggedUidls = new Vector();
          Vector dirs = new Vector();
          String mailPath = String.valueOf((new StringBuffer("Acc")).append(account.login)) + "/Mail";
          int headerIndex;
          // 收集该文件夹下的邮件路径, 标记为待删除
          if (headers != null && headers.length > 0) {
            for (headerIndex = 0; headerIndex < headers.length; ++headerIndex) {
              // Mail of this custom folder carries the folder id plus 6, e.g. folder id 2 matches
              // a folder value of 8.
              if (headers[headerIndex].folder == folderId + 6) {
                // Each removed message's directory is its path, then "Acc" plus the login plus
                // "/Mail", then its id and a slash.
                dirs.addElement(String.valueOf(headers[headerIndex].path) + mailPath + String.valueOf(headers[headerIndex].id) + "/");
                if (copyModeEnabled && headers[headerIndex].type == 1) {
                  flaggedUidls.addElement(uidls[headerIndex]);
                }
              } else {
                // 不在删除范围内的邮件保留
                keptHeaders.addElement(headers[headerIndex]);
                keptUidls.addElement(uidls[headerIndex]);
              }
            }
          }

          // Headers, UIDs and counters are rewritten only when at least one message was removed.
          if (dirs.size() > 0) {
            headers = new MailEntry[keptHeaders.size()];
            keptHeaders.copyInto(headers);
            uidls = new String[keptUidls.size()];
            keptUidls.copyInto(uidls);
            mailDirs = new String[dirs.size()];
            dirs.copyInto(mailDirs);
            store.saveHeaders(account.login, headers);
            store.saveHeadersUidls(account.login, uidls);
            StatusFlags[] newFlags = new StatusFlags[flaggedUidls.size()];
            StatusFlags[] existingFlags = null;
            StatusFlags[] mergedFlags = null;
            // 为被删除邮件的 UID 设置标记并保存
            if (copyModeEnabled && flaggedUidls.size() > 0) {
              synchronized(LockObjects.uidTypesLock) {
                existingFlags = store.getUidTypes(account.login);
                boolean found = false;
                StatusFlags entryFlags = new StatusFlags();
                int added = 0;

                // For each flagged UID, an existing entry with the same label gets flag four set;
                // UIDs with no entry become new entries appended after the existing ones.
                for (int uidIndex = 0; uidIndex < flaggedUidls.size(); ++uidIndex) {
                  found = false;
                  if (existingFlags != null && existingFlags.length > 0) {
                    for (int flagIndex = 0; flagIndex < existingFlags.length; ++flagIndex) {
                      if (flaggedUidls.elementAt(uidIndex) != null && ((String)flaggedUidls.elementAt(uidIndex)).trim().equals(existingFlags[flagIndex].label)) {
                        existingFlags[flagIndex].setFlagFour(true);
                        found = true;
                        break;
                      }
                    }
                  }

                  if (!found) {
                    entryFlags = new StatusFlags();
                    entryFlags.label = (String)flaggedUidls.elementAt(uidIndex);
                    entryFlags.setFlagFour(true);
                    newFlags[added] = entryFlags;
                    ++added;
                  }
                }

                if (existingFlags != null && existingFlags.length > 0) {
                  mergedFlags = new StatusFlags[existingFlags.length + added];
                  System.arraycopy(existingFlags, 0, mergedFlags, 0, existingFlags.length);
                  if (added > 0) {
                    System.arraycopy(newFlags, 0, mergedFlags, existingFlags.length, added);
                  }
                } else if (added > 0) {
                  mergedFlags = new StatusFlags[added];
                  System.arraycopy(newFlags, 0, mergedFlags, 0, added);
                }

                // Existing entries are changed in place, so they are saved even when nothing new
                // was added.
                store.saveUidTypes(account.login, mergedFlags);
              }
            }

            // Both counters drop by the number of removed messages, e.g. 3 directories lower each
            // by 3; the account is then rewritten as record 1 of "acc" plus the login.
            MIDApp.settings.mailCount -= mailDirs.length;
            if (MIDApp.currentAccount.login.equals(account.login)) {
              MIDApp.currentAccount.connectTimeout -= mailDirs.length;
              store.updateRecord("acc" + MIDApp.currentAccount.login, MIDApp.currentAccount, 1);
              MIDApp.items = headers;
            }
          }
        }

        // Directories are deleted after the headers are saved and outside the header lock, but
        // still inside the folders lock.
        if (mailDirs != null && mailDirs.length > 0) {
          FileTool fileTool = new FileTool();

          for (int dirIndex = 0; dirIndex < mailDirs.length; ++dirIndex) {
            fileTool.deleteDir(mailDirs[dirIndex]);
          }
        }

        if (MIDApp.currentAccount.login.equals(account.login)) {
          // The in-memory slots are replaced by the remaining folders only for the current
          // account.
          MIDApp.clearSlots();
          MIDApp.slots = remainingFolders;
        }
        MIDApp.instance.showScreen(new MailFolderForm(0, "", this.context, account, null));
      }
    } else if (Integer.parseInt(result.trim()) == 0) {
      // 删除移动规则
      folderId = this.getSelectedEntry().mailboxId;
      MailRecordStore store = new MailRecordStore();
      boolean deleted = false;
      synchronized(LockObjects.rulesLock) {
        deleted = store.deleteRecord(String.valueOf((new StringBuffer("subdir")).append(account.login)), folderId);
      }

      // The List is rebuilt from storage whether or not the delete succeeded.
      this.buildRuleList();
      if (deleted) {
        MIDApp.instance.showScreen(this.ruleList);
      } else {
        LinkScreen failAlert = new LinkScreen(AppConstants.deleteRuleFailedMessage, this.ruleList, AppConstants.backCommand, null, null);
        MIDApp.instance.showScreen(failAlert);
      }
    }
  }
}
