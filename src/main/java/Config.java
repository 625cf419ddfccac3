import javax.microedition.lcdui.Command;

/**
 * Static setup runs on first use of any member; it builds a MenuScreen before setting
 * platformCheckPending, so code reached from that constructor sees it as false.
 */
public final class Config {
  public static GameCanvas screen;
  public static boolean delayedKeysEnabled;
  public static Command okCommand;
  public static Command cancelCommand;

  public static boolean keyPassThrough;

  public static int okAction;
  public static int cancelAction;
  public static boolean platformCheckPending;

  static {
    delayedKeysEnabled = true;
    okAction = 2;
    cancelAction = 1;

    new MenuScreen();
    platformCheckPending = true;
    keyPassThrough = false;
  }
}
