import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Static setup runs on first use of any member; it builds a MenuScreen before setting started, so
 * code reached from that constructor sees started as false.
 */
public final class Config {
  public static GameCanvas screen;
  public static boolean enabled;
  public static Command okCommand;
  public static Command cancelCommand;

  public static boolean keyPassThrough;

  public static int mode;
  public static int level;
  public static boolean started;

  static {
    enabled = true;
    mode = 2;
    level = 1;

    new MenuScreen();
    started = true;
    keyPassThrough = false;

    new Hashtable();
    new Hashtable();
    new Hashtable();

    new Vector();
  }
}
