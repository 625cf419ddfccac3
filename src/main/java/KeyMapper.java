/*
 * Turns a key code into a game action. When useNativeLookup is set, it asks the canvas directly.
 * Otherwise it scans keyMap's rows of key code and action, and asks the canvas only for codes the
 * table lacks. 999 marks a code the canvas rejects with an exception.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
  public static final int[][] keyMap =
      new int[][] {
        {-1, 1},
        {-4, 5},
        {-2, 6},
        {-3, 2},
        {-6, 0},
        {-7, 0},
        {-5, 8},
        {-10, 8},
        {49, 0},
        {50, 1},
        {51, 0},
        {52, 2},
        {53, 8},
        {54, 5},
        {55, 9},
        {56, 6},
        {57, 10},
        {48, 0},
        {42, 11},
        {35, 12}
      };

  public static boolean useNativeLookup;

  static {
    useNativeLookup = false;
  }

  public static int getGameAction(final Canvas canvas, final int keyCode) {
    if (KeyMapper.useNativeLookup) {
      try {
        return canvas.getGameAction(keyCode);
      } catch (Exception exception) {
        System.out.println("invalid getGameAction key");
        return 999;
      }
    }
    // The first matching row wins. For example, 53 yields 8, and -5 and -10 also yield 8.
    for (int i = 0; i < KeyMapper.keyMap.length; ++i) {
      if (KeyMapper.keyMap[i][0] == keyCode) {
        return KeyMapper.keyMap[i][1];
      }
    }
    int result = 999;

    try {
      result = canvas.getGameAction(keyCode);
    } catch (Exception exception) {
      // keyCode unmapped by the device; fall back to the 999 invalid action
    }

    return result;
  }
}
