package motorola.sawgrass;

import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.AppMidlet;
import unnamed.ServiceException;
import unnamed.GameNode;
import unnamed.GlyphMetrics;
import unnamed.KeyCanvas;
import unnamed.Log;
import unnamed.LocaleInfo;
import unnamed.MemoryLog;
import unnamed.NowPlayingScreen;
import unnamed.PlaylistScreen;
import unnamed.ResourceEntry;
import unnamed.ResourceFile;
import unnamed.ResultListScreen;
import unnamed.Screen;
import unnamed.LoaderScreen;
import unnamed.SoundPlayer;
import unnamed.SubscriptionScreen;
import unnamed.SystemInfoScreen;
import unnamed.TextField;
import unnamed.TitleScreen;
import unnamed.Track;
import unnamed.UiComponent;

/**
 * MIDlet host: owns the display, resource table and screen navigation, and listens to commands
 * only to close the fatal error alert.
 */
public final class SGMidlet
        extends AppMidlet
        implements CommandListener {

  private static final String DONE_LABEL = "ERROR";

  private static final short CONFIRM_SHOW_TEXT = 16900;
  private static final short CONFIRM_CANCEL_TEXT = 16902;

  private static final String LANG_DASH_COUNTRY = "Language-Country";

  public int scale;

  private final Display display;

  private MainCanvas screen;
  private ResourceFile resources;
  private String locale;
  private ServerConfig inputHandler;

  private PagedIndex navigator;
  private boolean busy;

  private Alert alert;

  public long startTime = System.currentTimeMillis();

  private boolean firstPress;

  // Navigation stack
  private Slot rootScreen;
  private Slot currentScreen;
  private Stack history;
  private Slot pendingScreen;
  private int phase;

  /**
   * Clears busy so the back key and main menu respond again; returns to the previous screen only
   * when retrySession reports false.
   */
  public final void onErrorDismissed() {
    busy = false;
    if (!super.startRecording()) {
      goBack();
    }
  }

  /**
   * With fromId the session is restored from getRequestId(), otherwise from getRecordingStream().
   */
  public final void restoreSession(boolean fromId) {
    if (fromId) {
      long id = getRequestId();
      super.recognizeById(id);
      return;
    }
    InputStream stream = getRecordingStream();
    super.recognizeStream(stream);
  }

  public final boolean retrySession() {
    return super.startRecording();
  }

  public final boolean restoreSession(InputStream stream) {
    return super.recognizeStream(stream);
  }

  public final boolean restoreSession(long id) {
    return super.recognizeById(id);
  }

  public SGMidlet() {
    display = Display.getDisplay(this);

    MemoryLog.install(this, false);

    busy = false;
    firstPress = true;
    history = new Stack();
  }

  protected final void startRomelet() {
    if (!createResources()) {
      showPhoneError("Could not create resources");
    } else {
      screen = new MainCanvas(this);
      screen.enter();
      Screen.setContext(this, screen);
      display.setCurrent(screen);
      LoaderScreen screen2 = new LoaderScreen();
      screen.beginTransition(screen2, 1);
    }
    markFinished();
  }

  protected final void pauseRomelet() {
    if (isRunning()) {
      cancel();
    }
    screen.stopTimer();
  }

  protected final void resumeRomelet() {

    MemoryLog.logMemory();
    
    updateLanguage ( false );

    if (!isFinished()) {
      showPhoneError("Startup interrupted. Please re-run.");
      return;
    }

    if (!loadResources()) {
      showPhoneError("Could not get resources");
      return;
    }

    UiComponent.updateAll();
    screen.layoutDialog();

    Screen sc = screen.getCurrentScreen();
    if ( sc != null ) {
      sc.onStop();
    }

    if (isStarting()) {
      releaseResources();
    }

    KeyCanvas canvas = screen;
    canvas.refreshDisplay();
    screen.startTimer();

    return;
  }

  protected final void destroyRomelet() {
    if (screen != null) {
      screen.exit();
      screen = null;
    }

    MemoryLog.uninstall();
  }

  protected final void printLine(String msg) {
    Log.print("dbg    : " + msg);
  }

  protected final void writeLine(String msg) {
    Log.print("ERROR  : " + msg);
  }

  public final Display getDisplay() {
    return display;
  }

  public final ResourceFile getResources() {
    return resources;
  }

  public final int getPrimaryColor() {
    return resources.getInt((short) (0x6006));
  }

  public final int getBackgroundColor() {
    return resources.getInt((short) (0x6007));
  }

  public final int getCursorColor() {
    return resources.getInt((short) (0x6008));
  }

  public final ServerConfig getInputHandler() {
    return inputHandler;
  }

  /**
   * Keeps only digit characters, e.g. "+44 20-7" gives "44207"; null stays null and input without
   * digits gives "".
   */
  public final String imei() {
    String fullnum = super.imei();    // raw number
    if (fullnum == null) {
      return null;
    }
    StringBuffer numonly = new StringBuffer();
    char digit;
    for (int i = 0 , len = fullnum.length(); i < len; i++) {
      if (Character.isDigit(digit = fullnum.charAt(i))) {
        numonly.append(digit);
      }
    }
    return numonly.toString();
  }

  public final String imsi() {
    return super.imsi();
  }

  public final PagedIndex getNavigator() {
    return navigator;
  }

  /**
   * Returns null on failure after raising the error alert, and dismissing that alert destroys the
   * application.
   */
  public final Image loadImage(short id) {
    Image img = null;
    try {
      img = resources.getResource(id).readImage();
    } catch (Throwable t) {
      showError("img 0x" + Integer.toHexString(id) + " not loaded", t);
      return img;
    }
    return img;
  }

  /**
   * Falls back to the hex id, e.g. 0x4303 gives "0x4303"; ids above 0x7fff are sign-extended, so
   * (short) 0x8000 gives "0xffff8000".
   */
  private String getResourceName(short id) {
    String name = null;
    try {
      ResourceEntry fred;
      fred = resources.getResource(id);
      name = fred.readString();
    } catch (Exception mais) {
      name = "0x" + Integer.toHexString(id);
    }
    return name;
  }

  public final String getTitle() {
    return resources.getString((short) (0x1a));
  }

  public final String getVersion() {
    return resources.getString((short) (0x1b));
  }

  public final String getFullTitle() {
    return getTitle() + getVersion();
  }

  private SubscriptionScreen getSubscriptionScreen() {
    return (SubscriptionScreen) screen.getCurrentScreen();
  }

  protected final void recognizeMicrophone() {
    playSound((short) (0x2201));
  }

  protected final void sendSample() {
    playSound((short) (0x2201));
    if (!tryLeaveScreen(false)) {
      return;
    }

    getSubscriptionScreen().showError();
  }

  /**
   * True when input is already configured and not forced, or fetchConfig succeeds; false leaves
   * the outcome shown on the subscription screen.
   */
  private boolean tryLeaveScreen(boolean forced) {
    int code;

    if (forced || !inputHandler.isConfigured()) {
      SubscriptionScreen subscr = getSubscriptionScreen();
      subscr.showConfirm();

      if (!inputHandler.fetchConfig(true)) {
        if (subscr.isFinished()) {
          return false;
        }

        // Stays set until onErrorDismissed, so the back key and showMainMenu ignore input
        // meanwhile.
        busy = true;
        code = inputHandler.getErrorCode();
        if (inputHandler.isStoreFull()) {
          subscr.showFailure();
          releaseResources();
          screen.showPrompt(new Short(CONFIRM_SHOW_TEXT), (short) 0, code);

        } else if (ServiceException.isTimeout(code)) {
          subscr.showFailure();
          releaseResources();
          openUrlAndNotify(inputHandler.getErrorMessage());

        } else {
          releaseResources();
          subscr.showRegisteringFailed();
        }

        return false;
      }
    }

    return true;
  }

  protected final void awaitResults() {
    SubscriptionScreen subscr = getSubscriptionScreen();
    subscr.showResult();
  }

  /**
   * Order matters: in-progress, stopped, error and result states are checked in turn, and each
   * branch returns before the next.
   */
  protected final void orbitComplete() {
    SubscriptionScreen subscr = getSubscriptionScreen();
    int code;

    if (isStarting()) {
      if (screen.isDialogOpen()) {
        return;
      }

      if (!busy) {
        subscr.showFailure();
        screen.showMessage(new Short(CONFIRM_CANCEL_TEXT), (short) 0, 0);
      }
      return;

    }

    if (isCancelledOrRecording()) {
      if (screen.isDialogOpen()) {
        return;
      }

      if (!busy) {
        goBack();
      }
      return;
    }

    if (hasError()) {
      code = getErrorCode();
      if (isRecordStoreFull()) {
        subscr.showFailure();
        screen.showPrompt(new Short(CONFIRM_SHOW_TEXT), (short) 0, code);

      } else if (ServiceException.isTimeout(code)) {
        subscr.showFailure();
        openUrlAndNotify(getErrorMessage());

      } else if (ServiceException.isKnownCode(code) || !firstPress) {
        subscr.showSubscriptionCheck();

      } else {
        firstPress = false;
        if (tryLeaveScreen(true)) {
          restoreSession(false);
        }

      }
      return;
    }

    Track track = getResult();
    if (track == null) {
      subscr.showCancelled();
      return;
    }

    subscr.showPrompt();

    LibraryEntry entry = new LibraryEntry(getResult());
    // A successful add clears history so back returns to the root; screen id 8 becomes 5 with the
    // entry flagged in showScreen.
    if (navigator.addItem(entry)) {
      history.removeAllElements();

      navigator.rewind();

      pushScreen(8, 4);

    } else if (navigator.isLoading()) {
      screen.showPrompt(new Short(CONFIRM_SHOW_TEXT), (short) 0, 0);

    } else {
      screen.showPrompt("Failed to save\n" + navigator.getFilter(), (short) 0, 0);

    }
  }

  /**
   * Call with first true before any call with false, since locale stays null until then and equals
   * would throw.
   */
  public final boolean updateLanguage(boolean first) {
    String language = null;
    boolean changed = false;
    if (first) {
      // A property such as "en-GB" overrides the device locale; without it the device locale is
      // used.
      String property = getAppProperty(LANG_DASH_COUNTRY);
      if (property == null) {
        LocaleInfo.initCurrent();
      } else {
        LocaleInfo.setCurrent(new LocaleInfo(property));
      }
      locale = LocaleInfo.getCurrent().toString();
      changed = true;
    } else {
      LocaleInfo.initCurrent();
      language = LocaleInfo.getCurrent().toString();
      if (!(locale.equals(language))) {
        changed = true;
        locale = language;
      }
    }
    recognizer.setLocale(locale);
    return changed;
  }

  private boolean createResources() {
    GlyphMetrics.disableAdjustment();
    boolean created = false;
    try {
      resources = new ResourceFile();
      GameNode.init(resources);

      // scale from resource 0x0010 feeds both GameNode and percentOf.
      scale = resources.getInt((short) 0x0010);
      GameNode.setScale(scale);

      created = true;
    } catch (Exception hel) {
      logObjectError(this, "createResources failed", hel);
    }
    return created;
  }

  public final boolean loadResources() {
    boolean loaded = false;
    try {

      String theLocale = locale;

      // When resource flag 40 is set, any locale starting with "zh" in any case becomes "zh_CN",
      // e.g. "ZH_TW".
      if (resources.getBoolean((short) 40)) {
        
        if ( theLocale.toLowerCase().startsWith("zh") ) {
          theLocale = "zh_CN";
        }
      }
      
      resources.setLocale(theLocale);

      setAppName(resources.getString((short) 65));

      int showPhoto = resources.getInt((short) 0x0016);
      getRecognizer().setCoverartSize(showPhoto);

      resources.getString((short) 96);
      resources.getString((short) 97);

      // create the digit labels, after resetting locale
      String[] names = new String[10];
      // Ten labels from ids 0x4300 to 0x4309, read after setLocale so they follow the new
      // language; missing ones get hex names.
      for (int i = 0; i < 10; i++) {
        names[i] = getResourceName((short) (0x4300 + i));
      }
      TextField.setCharLists(names);

      loaded = true;
    } catch (Exception hell) {
      logObjectError(this, "loadResources failed", hell);
    }
    return loaded;
  }

  /**
   * Flag 72 picks RmsLibrary over LibraryStore; both receive the int resource 0x6011.
   */
  public final void createNavigator() {
    if (resources.getBoolean((short) 72)) {
      navigator = new RmsLibrary(this, resources.getInt((short) 0x6011));
    } else {
      navigator = new LibraryStore(this, resources.getInt((short) 0x6011));
    }
  }

  public final void initInput() {
    inputHandler = new ServerConfig(this);
    inputHandler.loadRecord();
  }

  public final void commandAction(Command c, Displayable s) {
    if (s == alert) {
      destroyApp(true);
      return;
    }
  }

  public final void showError(String title, Throwable t) {
    logError("", title, t);
    showPhoneError(title + "\n" + AppMidlet.describeThrowable(t));
  }

  /** Display an error alert; dismissing it destroys the application. */
  public final void showPhoneError(String msg) {
    if (screen != null) screen.stopTimer();
    logObjectMessage(this, "showGenericPhoneError: " + msg);

    // Marks the app busy and stops the session before the alert takes the display.
    busy = true;
    cancel();

    alert = new Alert(DONE_LABEL, msg, null, AlertType.ERROR);
    // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
    alert.setTimeout(-2);
    alert.setCommandListener(this);

    display.setCurrent(alert);
  }

  public final void showMainMenu() {
    if (busy) {
      return;
    }
    showMenu(1);
  }

  /**
   * With an empty history this returns to rootScreen, which showMenu or showOverlay must have set
   * first.
   */
  public final void goBack() { 
    Slot screen = history.isEmpty() ? rootScreen : (Slot) history.pop();
    currentScreen = null;
    // reverse the transition direction
    screen.high = (screen.high == 1) ? 2
        : ((screen.high == 2) ? 1
        : ((screen.high == 3) ? 4
        : ((screen.high == 4) ? 3 : screen.high)));
    showScreen(screen);
  }

  public final void resumePending() {
    Slot screen = pendingScreen;
    pendingScreen = null;
    showScreen(screen);
  }

  private void pushScreen(int screen, int animation) {
    showScreen(new Slot(this, screen, animation, null));
  }

  /**
   * While the input handler holds a message, the requested screen is parked in pendingScreen and a
   * dialog is shown instead; resumePending later shows it.
   */
  private void showScreen(Slot screen) {
    String message;
    if ((message = inputHandler.getMessageOk()) != null) {
      inputHandler.clearMessageOk();
      pendingScreen = new Slot(this, screen);
      if (inputHandler.hasUpgrade()) {
        this.screen.showDialogFull(804, message, (short) 0, (short) (0x400a), (short) (0x400b), 0);
      } else {
        this.screen.showDialogFull(801, message, (short) 0, (short) (0x4014), (short) 0, 0);
      }

    } else {
      boolean relink = false;
      // Id 8 has no case of its own: it is shown as 5 with the entry flagged.
      if (screen.low == 8) {
        // screen 8 is the now playing screen with the entry flagged
        screen.low = 5;
        relink = true;
      }

      // The outgoing screen takes the new transition so goBack can play it in reverse.
      if (currentScreen != null) {
        currentScreen.high = screen.high;
        history.push(currentScreen);
      }
      // Set before the screen is built, so a construction failure still leaves it as current.
      currentScreen = new Slot(this, screen);

      Screen theScreen = null;

      try {
        switch (screen.low) {
          case 1:
            theScreen = new TitleScreen();
            break;

          case 2:
            theScreen = new PlaylistScreen();
            break;

          case 3:
            theScreen = new SystemInfoScreen();
            break;

          case 4:
            theScreen = new SubscriptionScreen();
            break;

          case 5:
            NowPlayingScreen playing = new NowPlayingScreen();
            LibraryEntry track = navigator.getCurrent();
            track.setFlagged(relink);
            playing.setTrack(track);
            theScreen = playing;
            break;

          case 7:
            ResultListScreen last = new ResultListScreen();
            last.setHost((LibraryEntry) screen.payload);
            theScreen = last;
            break;

          default:
            throw new Error("unknown screen");
        }
      } catch (Throwable fault) {
        showError("making new screen [ " + screen.low + " ]", fault);
        return;
      }
  
      // Skips the transition once the application is closing.
      if (isDestroyed()) {
        return;
      }

      try {
        this.screen.beginTransition(theScreen, screen.high);
      } catch (Throwable fault) {
        showError("bringing on screen [ " + screen.low + " ]", fault);
      }
    }
  }

  /**
   * Clearing currentScreen keeps the old screen off the history; history entries already stacked
   * remain.
   */
  public final void showMenu(int animation) {
    rootScreen = new Slot(this, 1, 0, null);
    currentScreen = null;
    pushScreen(1, animation);
  }

  public final void showOverlay(int animation) {
    rootScreen = new Slot(this, 2, 0, null);
    currentScreen = null;
    pushScreen(2, animation);
  }

  /**
   * Resets phase before the screen with id 4 is pushed.
   */
  public final void showGame(int animation) {
    phase = 0;
    pushScreen(4, animation);
  }

  public final void showResults() {
    pushScreen(3, 4);
  }

  public final void showHelp() {
    pushScreen(5, 4);
  }

  public final void showDetail(LibraryEntry entry) {
    showScreen(new Slot(this, 7, 4, entry));
  }

  public final void invoke(Object source, int evt, Object data) {
    if (source == recognizer) {
      // Engine events 14, 15 and 16 are consumed here and never reach super.onEvent.
      if (evt == 14) {
        return;
      } else if (evt == 15) {
        return;
      } else if (evt == 16) {
        return;
      }
    }

    if ( ( source ==  getRecognizer () ) ) {
      if ( ( evt == 1 ) ) {
        getSubscriptionScreen().showLoading();
      }
    }

    super.invoke ( source, evt, data);
  }

  /**
   * Returns false only for a null URL or an exception; when platformRequest needs the MIDlet to
   * exit first, the app is destroyed and true is still returned.
   */
  public final boolean openUrl(String url) {

    if (url == null) {
      return false;
    }

    boolean opened = false;
    try {
      if (platformRequest(url)) {
        destroyApp(true);
      }
      opened = true;
    } catch (Throwable t) {
      logObjectError(this, "Failed to open URL", t);
    }
    return opened;
  }

  private void openUrlAndNotify(String url) {
    if (url != null) {
      openUrl(url);
    }

    // Message 16901 is shown whether or not a URL was given.
    screen.showMessage(new Short((short) 16901), (short) 0, 0);
  }

  /**
   * Percentage of scale with a floor of 1, e.g. scale 150 and height 20 give 30, scale 3 and
   * height 20 give 0, raised to 1.
   */
  public final int percentOf(int height) {
    int value = scale * height / 100;
    return (value < 1) ? 1 : value;
  }

  private void playSound(short resId) {
    // Silent when muted, when the canvas is not shown, or when the Disable-Audio setting exists
    // with any value.
    if ( ( !isPaused () ) && ( screen.isShown () ) ) {
      if ( ( getProperty ( "Disable-Audio" ) != null ) ) {
        return;
      }
    } else {
      return;
    }
    if ( ( !resources.hasResource ( resId ) ) ) {
      logObjectMessage ( this, "playSound: resource 0x" + Integer.toHexString ( resId ) + " is not available!" );
      return;
    }
    try {
      ResourceEntry resource = resources.getResource(resId);
      if (resource == null) {
        return;
      }
      // Every sound is played with the single content type from resource 0x2210.
      String contentType = resources.getString((short) 0x2210);
      SoundPlayer.playAndWait(resource.openStream(), contentType);
    } catch (Throwable t) {
      logObjectError(this, "failed to play sound 0x" + Integer.toHexString(resId), t);
    }
  }

  public final void releaseResources() {
    // The base class is released before the engine.
    super.abort();
    if (recognizer != null) {
      recognizer.disconnect();
    }
  }
}
