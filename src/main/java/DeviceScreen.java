/**
 * The handset's canvas size, set by Main at start before LayoutConstants is first used.
 */
public final class DeviceScreen {
  /**
   * In pixels; both stay 0 until Main.startApp sets them.
   */
  public static int width;
  public static int height;
}
