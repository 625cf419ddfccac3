/*
 * Runs the game as a MIDlet: startApp builds the canvas, reads the text lines and MIDI tunes,
 * starts a real clock and a game clock and loads level 0. A background thread then calls
 * ScriptVm.runFrame about every 50 ms while the app is shown, and repaints whenever markDirty has
 * flagged a change. onKeyPressed and onKeyReleased route keys to unpausing, the open text pager or
 * the unit cursor. Battle state lives in static parallel arrays per group (12) and per body (64),
 * a body slot being free while its bodyState is -2000; updateLogic changes that state and
 * paintFrame draws it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game's core: the MIDlet, the frame loop, the clocks and level flow, the text pagers, the
 * keys, the battlefield and the sound. Field positions are in 64ths of a pixel.
 */
public final class Main extends MIDlet implements Runnable {

    // The start and the frame loop.
    private static GameView view;
    /**
     * Read by the frame thread on each pass; destroyApp clears it, which ends the loop after its
     * current sleep.
     */
    static volatile boolean running;
    /**
     * False while hidden by pauseApp, so no frames run, but the loop keeps polling so onShow can
     * resume it.
     */
    private static volatile boolean shown;
    /**
     * Set by markDirty and cleared by the frame thread, so several changes within one pass give
     * one repaint.
     */
    private static boolean repaintWanted;

    /**
     * A later call, after pauseApp, finds view already built and only resumes. The first call does
     * the one-time setup: it records the canvas size in DeviceScreen before any layout is used,
     * and it starts the frame thread last, after level 0 is loaded.
     */
    public void startApp() {
        if (view != null) {
            onShow();
            return;
        }
        view = new GameView();
        DeviceScreen.width = view.getWidth();
        DeviceScreen.height = view.getHeight();
        Config.screen = view;
        Config.okCommand = new Command("OK", Command.OK, 1);
        Config.cancelCommand = new Command("Back", Command.BACK, 1);
        view.addCommand(Config.okCommand);
        view.addCommand(Config.cancelCommand);
        view.setCommandListener(new MenuScreen());
        readText();
        readTunes();
        // realClock is paused only while the app is hidden, gameClock also while the game is
        // paused, so getTime stops during a pause while getCurrentTime keeps running for blinking
        // and key repeat.
        realClock = new Stopwatch(null);
        gameClock = new Stopwatch(realClock);
        realClock.start();
        gameClock.start();
        switchLevel(0);
        shown = true;
        Display.getDisplay(this).setCurrent(view);
        running = true;
        new Thread(this).start();
    }

    public void pauseApp() {
        onHide();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * Sleeps a fixed 50 ms after each pass, so there are at most about 20 passes a second, fewer
     * when runFrame takes time.
     */
    public void run() {
        while (running) {
            if (shown) {
                ScriptVm.runFrame();
            }
            // The flag is cleared before the repaint is requested, so a markDirty made during the
            // repaint is kept for the next pass.
            if (repaintWanted) {
                repaintWanted = false;
                view.requestRepaint();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    // Clocks, pause, timers and levels.
    private static Stopwatch realClock;
    private static Stopwatch gameClock;
    private static boolean paused;
    /**
     * -1 means no wait is running; otherwise the time the win or loss wait began, which
     * checkWinTimer and checkLossTimer compare against.
     */
    private static int winTimer = -1;
    private static int lossTimer = -1;
    private static int level;
    private static int dataEnd;
    private static int levelTimer;
    private static int stats;
    /**
     * Holds the loaded entries back to back; readEntry writes from offset 0 or appends after
     * dataEnd.
     */
    public static byte[] levelData = new byte[768];
    public static boolean ready;
    public static boolean levelOver;
    public static int scriptDeadline;
    public static int bufferedCount;
    public static int sceneParameter;
    public static int stepCount;
    public static int effectTimer;
    public static int activeMask;
    public static int allowMask;

    public static int getCurrentTime() {
        return realClock.elapsedTime;
    }

    public static int getTime() {
        return gameClock.elapsedTime;
    }

    /**
     * getCurrentTime and getTime only read the clocks' elapsedTime fields, which these updates
     * refresh.
     */
    public static void tickTimer() {
        realClock.update();
        gameClock.update();
    }

    public static void onShow() {
        realClock.start();
        shown = true;
    }

    public static void onHide() {
        shown = false;
        realClock.pause();
    }

    /**
     * Stops only gameClock. updateLogic also returns early while paused, and the next key press
     * unpauses.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        if (pause) {
            gameClock.pause();
        } else {
            gameClock.start();
        }
        markDirty(true);
    }

    public static void startWinTimer(int time) {
        winTimer = time;
    }

    public static void startLossTimer(int time) {
        lossTimer = time;
    }

    /**
     * Returns true for the whole wait once a win timer is set. When 3000 of the caller's time
     * units have passed, it moves to the next level, and the resetRound in switchLevel sets the
     * timer back to -1. Example: started at 1000, now 3999 keeps waiting, now 4000 switches.
     */
    public static boolean checkWinTimer(int now) {
        if (winTimer < 0) {
            return false;
        }
        if (now - winTimer >= 3000) {
            switchLevel(level + 1);
        }
        return true;
    }

    /**
     * The same wait as checkWinTimer, but it reloads the current level.
     */
    public static boolean checkLossTimer(int now) {
        if (lossTimer < 0) {
            return false;
        }
        if (now - lossTimer >= 3000) {
            switchLevel(level);
        }
        return true;
    }

    /**
     * Any n at or past the level count wraps to 0, so winning the last level starts the first
     * again. The field is reset and the script machine cleared before the new level's script is
     * loaded.
     */
    public static void switchLevel(int n) {
        level = n < countEntries("levels") ? n : 0;
        resetRound();
        ScriptVm.reset();
        ScriptVm.loadLevel(level);
    }

    /**
     * Only the resource's first byte, the entry count (0..255); an IOException counts as no
     * entries.
     */
    private static int countEntries(String name) {
        try {
            InputStream in = Main.class.getResourceAsStream("/" + name);
            int count = in.read();
            in.close();
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Resources hold one byte N, N big-endian two-byte lengths, then the N entries' bytes.
     */
    public static int readEntry(String name, int index, boolean append) {
        // append keeps the earlier entries and places this one right after them.
        int start = append ? dataEnd : 0;
        try {
            DataInputStream in = new DataInputStream(Main.class.getResourceAsStream("/" + name));
            int count = in.readUnsignedByte();
            int skip = 0;
            int length = 0;
            // Every length is read, even past index, because the entry bytes start only after the
            // whole table; lengths before index add up to the bytes to skip. Example: lengths 10,
            // 20, 30 and index 2 skip 30 bytes and read 30.
            for (int i = 0; i < count; i++) {
                int entryLength = in.readUnsignedShort();
                if (i < index) {
                    skip += entryLength;
                } else if (i == index) {
                    length = entryLength;
                }
            }
            // An index at or past count leaves length 0, so nothing is read and dataEnd becomes
            // start. An entry must fit in levelData's 768 bytes from start.
            in.skipBytes(skip);
            in.readFully(levelData, start, length);
            in.close();
            dataEnd = start + length;
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure dataEnd falls back to start, so a partly read entry is not
            // counted.
            dataEnd = start;
        }
        return dataEnd;
    }

    /**
     * Frees every body, empties all 12 groups and the script slots, and zeroes the counters;
     * cursor and focus go to the field centre, FIELD / 2 = 5280. Clearing winTimer and lossTimer
     * here is what ends a win or loss wait.
     */
    public static void resetRound() {
        for (int b = 0; b < maxUnits; b++) {
            bodyState[b] = -2000;
        }
        for (int g = 0; g < 12; g++) {
            groupHealth[g] = 0;
        }
        for (int s = 0; s < ScriptVm.slotUnit.length; s++) {
            ScriptVm.slotUnit[s] = -1;
        }
        energy = aliveUnits = countC = countE = score = enemiesKilled = playerLosses = actorCount = playerWipedOut = 0;
        selectedEntity = selectedGroup = blinkStart = -1;
        hudText = null;
        levelOver = groupsHeld = eventFired = stateEventFired = scriptedMode = false;
        firedEventMask = 0;
        winTimer = lossTimer = -1;
        normalMode = true;
        cursorX = cursorY = focusX = focusY = FIELD / 2;
    }

    public static void setLevelTimer(int value) {
        levelTimer = value;
    }

    public static void updateStats(int value) {
        stats = value;
    }

    /**
     * Bits low..high inclusive: the right shift keeps bits 0..high, the left shift keeps low..31,
     * and the AND keeps both. Example low 1, high 3: 15 & ~1 = 14.
     */
    public static int bitMask(int low, int high) {
        return (-1 >>> (31 - high)) & (-1 << low);
    }

    // Text: the dialog and the hint.
    private static Vector strings = new Vector();
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Graphics graphics;
    private static int savedTranslateX;
    private static int savedTranslateY;
    private static int[] savedClip = new int[4];
    private static String pendingText;
    private static boolean pendingHint;
    private static TextPager pager;
    private static String statusMessage = "";

    private static void readText() {
        try {
            InputStream in = Main.class.getResourceAsStream("/text");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            while ((end = all.indexOf('\n', start)) >= 0) {
                strings.addElement(all.substring(start, end));
                start = end + 1;
            }
            strings.addElement(all.substring(start));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String nameAt(int index) {
        return (String) strings.elementAt(index);
    }

    public static String emptyString() {
        return "";
    }

    public static void setPendingText(String text, boolean hint) {
        pendingText = text;
        pendingHint = hint;
    }

    /**
     * Queued text replaces any open pager: a hint gets a CursorController, other text a Sequencer,
     * both laid out in the box's inner rect. Returns true and updates the pager on each call while
     * one is open, and false once pagerKey has closed it.
     */
    public static boolean takePendingText() {
        if (pendingText != null) {
            pager = pendingHint ? (TextPager) new CursorController() : new Sequencer();
            pager.init(LayoutConstants.boxInnerRect, 0, 0, 0);
            pager.setText(pendingText);
            pendingText = null;
            markDirty(true);
        }
        if (pager == null) {
            return false;
        }
        pager.update();
        return true;
    }

    /**
     * FIRE or key code -7 moves the pager on while it has more to show, and closes it only when
     * done. Key code -6 closes it at once. Any other key is ignored while the pager is open.
     */
    private static void pagerKey(int keyCode, int action) {
        if (action == Canvas.FIRE || keyCode == -7) {
            if (!pager.isLastStepDone() || TextPager.isPending()) {
                pager.advance();
                return;
            }
        } else if (keyCode != -6) {
            return;
        }
        // Closing drops the pager and the shared TextPager text, so takePendingText returns false
        // again.
        pager = null;
        TextPager.clearText();
        markDirty(true);
    }

    public static void setStatusMessage(String message) {
        statusMessage = message;
    }

    public static void notifyDone() {
        markDirty(true);
    }

    public static void onPendingChanged() {
        markDirty(true);
    }

    /**
     * Only ever sets the flag; the frame loop in run clears it.
     */
    public static void markDirty(boolean changed) {
        if (changed) {
            repaintWanted = true;
        }
    }

    /**
     * A packed rect holds x in bits 48..63, y in 32..47, width in 16..31 and height in 0..15. The
     * origin moves to the rect, shifted right by dx and down by row whole heights, and drawing is
     * clipped to one rect. The previous state is kept in single fields, so each call needs
     * popTransform before the next, and paintFrame must have set graphics first.
     */
    public static void applyLayout(long rect, int row, int dx) {
        Graphics g = graphics;
        savedTranslateX = g.getTranslateX();
        savedTranslateY = g.getTranslateY();
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
        int height = getPackedHeight(rect);
        g.translate((int) (rect >>> 48) + dx, ((int) (rect >>> 32) & 0xffff) + row * height);
        g.clipRect(0, 0, getPackedWidth(rect), height);
    }

    public static void popTransform() {
        Graphics g = graphics;
        // Graphics.translate adds to the current translation, so applying the difference returns
        // exactly to the saved origin.
        g.translate(savedTranslateX - g.getTranslateX(), savedTranslateY - g.getTranslateY());
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * The packed rect's height; TextPager takes its page height from here.
     */
    public static int getPackedHeight(long rect) {
        return (int) rect & 0xffff;
    }

    /**
     * The packed rect's width; TextPager takes its wrap width from here.
     */
    public static int getPackedWidth(long rect) {
        return (int) (rect >>> 16) & 0xffff;
    }

    /**
     * The result depends only on current; a negative value becomes 0.
     */
    public static int selectStyleWidth(int current, String text, int pos, int marginY, int marginX) {
        return current >= 0 ? current : 0;
    }

    /**
     * A fixed 20 whatever the style.
     */
    public static int getFontHeight(int style) {
        return 20;
    }

    /**
     * Chars from pos that make the next line: the words that fit in width, ending after a line
     * end or right after a page marker, which takes no width.
     */
    public static int measureLineLength(int style, int width, String text, int pos) {
        // wordEnd is the index just past the last space taken so far, where a line that is too
        // long gets cut.
        int i = pos;
        int wordEnd = pos;
        int lineWidth = 0;
        while (i < text.length()) {
            // A page marker ends the line and is counted in it, so the next line starts after the
            // marker.
            if (text.startsWith("{p}", i)) {
                return i + 3 - pos;
            }
            char c = text.charAt(i);
            if (c == '\n') {
                return i + 1 - pos;
            }
            lineWidth += font.charWidth(c);
            // Overflow cuts after the last space, keeping the space on this line; with no space it
            // cuts before the char that overflowed, and max(1, ...) still moves on when a single
            // char is too wide. Example, 6-pixel chars, width 30, "ab cd ef": the space at index 5
            // reaches 36, so 3 chars, "ab ", are returned.
            if (lineWidth > width) {
                return max(1, (wordEnd > pos ? wordEnd : i) - pos);
            }
            i++;
            if (c == ' ') {
                wordEnd = i;
            }
        }
        return max(1, i - pos);
    }

    /**
     * Draws count consecutive lines from lengths[first], line n at y + marginY + n * pitch,
     * stopping early at a negative length. Page markers and newlines count in the lengths, as
     * measureLineLength counts them, but are not drawn.
     */
    public static void drawTextRuns(Graphics g, int x, int y, String text, int start, short[] lengths, int first, int count, int marginY, int marginX, int pitch) {
        g.setFont(font);
        g.setColor(0xffffff);
        int pos = start;
        for (int line = 0; line < count && lengths[first + line] >= 0; line++) {
            int end = pos + lengths[first + line];
            StringBuffer run = new StringBuffer();
            for (int k = pos; k < end; k++) {
                if (text.startsWith("{p}", k)) {
                    // Skips two more marker chars; the loop's k++ skips the third.
                    k += 2;
                } else if (text.charAt(k) != '\n') {
                    run.append(text.charAt(k));
                }
            }
            g.drawString(run.toString(), x + marginX, y + marginY + line * pitch, Graphics.TOP | Graphics.LEFT);
            pos = end;
        }
    }

    public static boolean isSplashReady() {
        return ready;
    }

    // Input.
    private static int pressedMask;
    private static int pressTime;
    private static int cursorX;
    private static int cursorY;
    private static int selectedGroup = -1;
    private static int lastKey;
    private static int lastAction;
    public static boolean eventFired;
    public static boolean stateEventFired;
    public static int firedEventMask;

    /**
     * One bit per direction, the same masks updateView tests, so a diagonal holds two bits.
     */
    private static int directionBit(int action) {
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.DOWN:
                return 4;
            case Canvas.LEFT:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Held directions are tracked first, so they count even when the key unpauses or goes to the
     * pager. After that only one handler runs: a paused game is unpaused, an open pager takes the
     * key, or else the key is recorded for scripts and drives group selection.
     */
    public static void onKeyPressed(int keyCode) {
        int action = KeyMapper.getGameAction(Config.screen, keyCode);
        int bit = directionBit(action);
        if (bit != 0) {
            pressedMask |= bit;
            realClock.update();
            pressTime = getCurrentTime();
        }
        if (paused) {
            setPaused(false);
        } else if (pager != null) {
            pagerKey(keyCode, action);
        } else {
            eventFired = true;
            // The guard keeps the shift within an int's 32 bits.
            if (action < 32) {
                firedEventMask |= 1 << action;
            }
            // While groups are held the key is still recorded for scripts, but selection is left
            // unchanged and no repaint is requested.
            if (groupsHeld) {
                return;
            }
            if (action == Canvas.FIRE || keyCode == -7) {
                // The first FIRE picks the player group nearest the cursor; the next one sends it
                // to the cursor with alignment 0 and clears the choice. With no player group the
                // pick stays -1, so the next FIRE tries again.
                if (selectedGroup == -1) {
                    selectedGroup = nearestPlayerGroup();
                } else {
                    moveGroup(selectedGroup, cursorX, cursorY, 0);
                    stateEventFired = true;
                    selectedGroup = -1;
                }
            } else if (keyCode == -6) {
                selectedGroup = -1;
            }
            markDirty(true);
        }
    }

    /**
     * Only live groups with team below 2, the player side; strict < gives ties to the lower index,
     * and -1 means none.
     */
    private static int nearestPlayerGroup() {
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        for (int g = 0; g < 12; g++) {
            if (groupHealth[g] > 0 && groupTeam[g] < 2) {
                int d = distance(cursorX - baseX[g], cursorY - baseY[g]);
                if (d < best) {
                    best = d;
                    nearest = g;
                }
            }
        }
        return nearest;
    }

    public static void onKeyReleased(int keyCode) {
        pressedMask &= ~directionBit(KeyMapper.getGameAction(Config.screen, keyCode));
    }

    public static int getPressedDirection() {
        return pressedMask;
    }

    public static void clearKeysDown() {
        pressedMask = 0;
    }

    /**
     * Returns the time the caller should keep as its next last, or -1 for no step. A direction
     * must be held, and it must either have been pressed after last or have waited delay since
     * last. Example last 1000, delay 200, no new press: now 1150 gives -1, now 1200 gives 1200.
     */
    public static int getRepeatedKey(int last, int delay) {
        if (pressedMask == 0) {
            return -1;
        }
        int now = getCurrentTime();
        if (pressTime > last || now - last >= delay) {
            return now;
        }
        return -1;
    }

    public static void setLastKey(int key) {
        lastKey = key;
    }

    public static void setLastAction(int action) {
        lastAction = action;
    }

    public static void setCursorX(int x) {
        cursorX = x;
    }

    public static void setCursorY(int y) {
        cursorY = y;
    }

    // The battlefield.
    static final int FIELD = 10560;
    public static final int maxUnits = 64;
    private static int energy;
    private static int cameraX;
    private static int cameraY;
    /**
     * Per-group arrays, 0..11. groupHealth counts the group's live bodies and a group at 0 is
     * treated as gone; a groupTeam below 2 marks the player side throughout.
     */
    public static byte[] groupHealth = new byte[12];
    public static byte[] groupTeam = new byte[12];
    public static byte[] alignment = new byte[12];
    public static byte[] groupOf = new byte[12];
    public static byte[] unitState = new byte[12];
    public static byte[] groupSize = new byte[12];
    public static byte[] groupColumns = new byte[12];
    public static int[] baseX = new int[12];
    public static int[] baseY = new int[12];
    public static int[] groupTargetX = new int[12];
    public static int[] groupTargetY = new int[12];
    public static int[] kills = new int[12];
    public static int[] groupSpeed = new int[12];
    public static int[] groupDx = new int[12];
    public static int[] groupDy = new int[12];
    /**
     * Per-body arrays: bodyOwner is the group index, bodyIndex the formation place set by
     * layoutGroup, and bodyState -2000 a free slot.
     */
    public static byte[] bodyOwner = new byte[maxUnits];
    public static byte[] bodyIndex = new byte[maxUnits];
    public static byte[] bodyKind = new byte[maxUnits];
    public static byte[] bodyLane = new byte[maxUnits];
    public static byte[] bodyHitBy = new byte[maxUnits];
    public static byte[] bodyRank = new byte[maxUnits];
    public static byte[] entityGroup = new byte[maxUnits];
    public static int[] bodyState = new int[maxUnits];
    public static int[] posX = new int[maxUnits];
    public static int[] posY = new int[maxUnits];
    public static int[] bodyTarget = new int[maxUnits];
    public static int[] bodyTimer = new int[maxUnits];
    public static int[] lastMoveTime = new int[maxUnits];
    public static int[] attackedMask = new int[maxUnits];
    public static int[] entityParam = new int[maxUnits];
    public static short[] bodyScore = new short[maxUnits];
    public static int[] laneChance = new int[8];
    public static int[] bonusTable = new int[] {10, 10, 20, 20, 30, 50, 50, 100};
    public static int aliveUnits;
    public static int enemiesKilled;
    public static int countC;
    public static int playerLosses;
    public static int countE;
    public static int score;
    public static int actorCount;
    public static int playerWipedOut;
    public static boolean groupsHeld;
    public static boolean normalMode;
    public static boolean scriptedMode;
    public static boolean hudVisible;
    public static int selectedEntity = -1;
    /**
     * -1 turns blinking off; any other value makes the selected entity flash in paintFrame.
     */
    public static int blinkStart = -1;
    public static String hudText;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int focusX;
    public static int focusY;

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Floor square root by the bit-pair method, for n >= 0: bit starts at the largest power of 4
     * not above n, and each step decides one result bit. Example 15: bit 4 leaves n 11 and root 4,
     * bit 1 leaves n 6 and root 3, result 3.
     */
    public static int isqrt(int n) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Both inputs are in 64ths, so the product has 12 fraction bits and the shift brings it back
     * to 6. Example 32 * 32 >> 6 = 16, a half of a half.
     */
    public static int scaleProduct(int a, int b) {
        return a * b >> 6;
    }

    /**
     * a is scaled by 64 first, so the quotient is in 64ths. Example -64 / 128 gives -32, minus one
     * half; b must not be 0.
     */
    public static int fixedDivide(int a, int b) {
        return (a << 6) / b;
    }

    /**
     * Keeps the 64ths scale, since sqrt(v * 64) = sqrt(v / 64) * 64. Example 16, a quarter, gives
     * 32, a half.
     */
    public static int fixedSqrt(int value) {
        return isqrt(value << 6);
    }

    /**
     * The unsigned shift clears the sign bit, so the remainder falls in 0..n-1; n <= 0 gives 0.
     */
    public static int randomBelow(int n) {
        if (n <= 0) {
            return 0;
        }
        return (Stopwatch.nextRandom() >>> 1) % n;
    }

    /**
     * A percentage of maxUnits, rounded down: 50 gives 32.
     */
    public static int scaleLevel(int value) {
        return value * maxUnits / 100;
    }

    /**
     * For points inside the field, dx * dx + dy * dy stays below about 223 million and fits in an
     * int.
     */
    private static int distance(int dx, int dy) {
        return isqrt(dx * dx + dy * dy);
    }

    private static int clamp(int value, int low, int high) {
        return max(low, min(high, value));
    }

    public static int getEnergyLevel() {
        return energy;
    }

    public static void setEnergyLevel(int value) {
        energy = value;
    }

    /**
     * FIELD, 10560 in 64ths, is the field's side, 165 pixels; each axis is held within 0..FIELD.
     */
    public static void setPosition(int body, int x, int y) {
        posX[body] = clamp(x, 0, FIELD);
        posY[body] = clamp(y, 0, FIELD);
    }

    /**
     * The k-th live player-side group counting from 0; the short-circuit && decrements k only for
     * groups that qualify. -1 when there are k or fewer.
     */
    public static int findGroupWithCount(int k) {
        for (int g = 0; g < 12; g++) {
            if (groupHealth[g] > 0 && groupTeam[g] < 2 && k-- == 0) {
                return g;
            }
        }
        return -1;
    }

    /**
     * The lowest-numbered live body of the group, or -1.
     */
    public static int findFirstOfGroup(int group) {
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000 && bodyOwner[b] == group) {
                return b;
            }
        }
        return -1;
    }

    /**
     * Sets the target and a new heading, a unit vector in 64ths toward it. Within 64 units, one
     * pixel, the old heading is kept, which also avoids dividing by zero. Example dx 300, dy 400:
     * dist 500, heading 38, 51.
     */
    public static void moveGroup(int group, int x, int y, int align) {
        groupTargetX[group] = x;
        groupTargetY[group] = y;
        alignment[group] = (byte) align;
        int dx = x - baseX[group];
        int dy = y - baseY[group];
        int dist = distance(dx, dy);
        if (dist > 64) {
            groupDx[group] = fixedDivide(dx, dist);
            groupDy[group] = fixedDivide(dy, dist);
        }
    }

    /**
     * Numbers the group's live bodies 0..n-1 in slot order and sets the column count to
     * floor(sqrt(n)), at least 1; 12 bodies give 3. It must run again whenever bodies join or
     * leave, since walkToSlot places bodies by these numbers.
     */
    public static void layoutGroup(int group) {
        int n = 0;
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000 && bodyOwner[b] == group) {
                bodyIndex[b] = (byte) n++;
            }
        }
        groupSize[group] = (byte) n;
        groupColumns[group] = (byte) max(1, isqrt(n));
    }

    public static void updateGroups() {
        for (int g = 0; g < 12; g++) {
            if (groupHealth[g] > 0) {
                layoutGroup(g);
            }
        }
        countActors();
    }

    private static void countActors() {
        actorCount = 0;
        for (int g = 0; g < 12; g++) {
            if (groupHealth[g] > 0 && groupTeam[g] < 2) {
                actorCount++;
            }
        }
    }

    /**
     * Moves every live body of from to into and adds up the counts. from keeps its other fields
     * but is treated as gone at health 0.
     */
    public static void mergeGroups(int into, int from) {
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000 && bodyOwner[b] == from) {
                bodyOwner[b] = (byte) into;
            }
        }
        groupHealth[into] += groupHealth[from];
        groupHealth[from] = 0;
        layoutGroup(into);
    }

    /**
     * Lays out first so the numbers match the current bodies, frees each body numbered count or
     * above without a killer, so nothing is scored, then numbers again. Example health 12, count
     * 9: three bodies are freed.
     */
    public static void releaseUnitsAbove(int group, int count) {
        layoutGroup(group);
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000 && bodyOwner[b] == group && bodyIndex[b] >= count) {
                freeBody(b, -1);
            }
        }
        layoutGroup(group);
    }

    /**
     * A body's death: its counter goes down and, with a killer group, the kill is scored.
     */
    private static void freeBody(int body, int killer) {
        // Which counter falls depends on side and kind: player bodies lower energy, enemy kinds 6
        // and 5 lower countC and countE, and other enemies lower aliveUnits.
        int group = bodyOwner[body];
        bodyState[body] = -2000;
        groupHealth[group]--;
        bodyHitBy[body] = (byte) killer;
        boolean player = groupTeam[group] < 2;
        if (player) {
            energy--;
        } else if (bodyKind[body] == 6) {
            countC--;
        } else if (bodyKind[body] == 5) {
            countE--;
        } else {
            aliveUnits--;
        }
        // killer -1 is a removal, not a kill: no kill, loss or score is counted.
        if (killer == -1) {
            return;
        }
        // The killer group gets the kill; a lost player body counts as a loss, and a killed enemy
        // adds its bodyScore.
        kills[killer]++;
        if (player) {
            playerLosses++;
        } else {
            score += bodyScore[body];
            enemiesKilled++;
        }
    }

    /**
     * Refills each live group of the team with bodies of the kind of its first live body, taking
     * free slots in order while groupHealth is below groupSize from the last layout, then numbers
     * the group again. A group with health above 0 is taken to have a live body.
     */
    public static void spawnTeam(int team) {
        for (int g = 0; g < 12; g++) {
            if (groupHealth[g] > 0 && groupTeam[g] == team) {
                int kind = bodyKind[findFirstOfGroup(g)];
                for (int b = 0; b < maxUnits && groupHealth[g] < groupSize[g]; b++) {
                    if (bodyState[b] == -2000) {
                        ScriptVm.spawnUnit(b, kind, g, baseX[g], baseY[g]);
                    }
                }
                layoutGroup(g);
            }
        }
    }

    /**
     * One battle step in three passes: bases move toward their targets, then bodies walk toward
     * their slots around the moved bases, then each live body may kill its nearest enemy. Nothing
     * moves while paused.
     */
    public static void updateLogic() {
        if (paused) {
            return;
        }
        for (int g = 0; g < 12; g++) {
            // groupsHeld freezes only player-side bases.
            if (groupHealth[g] > 0 && !(groupsHeld && groupTeam[g] < 2)) {
                int tx = groupTargetX[g];
                int ty = groupTargetY[g];
                // Alignment 2 follows another group's current base instead of the stored target.
                if (alignment[g] == 2) {
                    tx = baseX[groupOf[g]];
                    ty = baseY[groupOf[g]];
                }
                int dx = tx - baseX[g];
                int dy = ty - baseY[g];
                int dist = distance(dx, dy);
                // Within one step the base snaps onto the target; otherwise it moves speed units
                // along the line. Example dx 600, dy 800, speed 100: dist 1000, step 60, 80.
                if (dist <= groupSpeed[g]) {
                    baseX[g] = tx;
                    baseY[g] = ty;
                } else {
                    baseX[g] += dx * groupSpeed[g] / dist;
                    baseY[g] += dy * groupSpeed[g] / dist;
                }
            }
        }
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000) {
                walkToSlot(b);
            }
        }
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000) {
                int enemy = nearestEnemy(b);
                // A body freed earlier in this pass is skipped and cannot strike back; each
                // attacker has a 1 in 10 chance per step.
                if (enemy != -1 && randomBelow(10) == 0) {
                    freeBody(enemy, bodyOwner[b]);
                }
            }
        }
        countActors();
        // 1 exactly when energy has reached 0.
        playerWipedOut = energy == 0 ? 1 : 0;
    }

    /**
     * Steps a body up to 128 units toward its place in the group's grid, turned by its facing.
     */
    private static void walkToSlot(int body) {
        int g = bodyOwner[body];
        // Index -1 means the body has not been numbered yet, so the group is laid out first.
        if (bodyIndex[body] == -1) {
            layoutGroup(g);
        }
        int columns = groupColumns[g];
        // Slot offset from the base on a grid 1088 units (17 pixels) apart, centred for a square
        // group, with the row from index / columns and the column from index % columns. Example
        // columns 3, index 7: ox 1088, oy 0.
        int ox = 1088 * (bodyIndex[body] / columns * 2 - columns + 1) / 2;
        int oy = 1088 * (bodyIndex[body] % columns * 2 - columns + 1) / 2;
        // The offset is turned by the group's heading (groupDx, groupDy) before it is added to the
        // base.
        int dx = baseX[g] + scaleProduct(groupDy[g], ox) - scaleProduct(groupDx[g], oy) - posX[body];
        int dy = baseY[g] - scaleProduct(groupDx[g], ox) - scaleProduct(groupDy[g], oy) - posY[body];
        int dist = distance(dx, dy);
        // Longer moves are scaled down to 128 but keep their direction. Example 300, 400: dist
        // 500, step 76, 102.
        if (dist > 128) {
            dx = dx * 128 / dist;
            dy = dy * 128 / dist;
        }
        setPosition(body, posX[body] + dx, posY[body] + dy);
    }

    /**
     * The nearest live body of the other side within 1088 units; best starts one above that range,
     * and ties go to the lower slot.
     */
    private static int nearestEnemy(int body) {
        boolean player = groupTeam[bodyOwner[body]] < 2;
        int nearest = -1;
        int best = 1088 + 1;
        for (int e = 0; e < maxUnits; e++) {
            if (bodyState[e] != -2000 && (groupTeam[bodyOwner[e]] < 2) != player) {
                int d = distance(posX[e] - posX[body], posY[e] - posY[body]);
                if (d < best) {
                    best = d;
                    nearest = e;
                }
            }
        }
        return nearest;
    }

    public static void computeCamera() {
        focusX = cameraTargetX;
        focusY = cameraTargetY;
    }

    /**
     * In normal mode each held direction moves the cursor 128 units (2 pixels), and diagonals
     * combine. The camera is centred on the cursor, or on focus in scriptedMode, then clamped; a
     * screen bigger than the field gives a negative upper bound, so the camera stays at 0. Example
     * 132 pixels wide: width 8448, cursor 5280, cameraX 1056.
     */
    public static void updateView() {
        if (normalMode) {
            if ((pressedMask & 1) != 0) {
                cursorY -= 128;
            }
            if ((pressedMask & 2) != 0) {
                cursorX += 128;
            }
            if ((pressedMask & 4) != 0) {
                cursorY += 128;
            }
            if ((pressedMask & 8) != 0) {
                cursorX -= 128;
            }
            cursorX = clamp(cursorX, 0, FIELD);
            cursorY = clamp(cursorY, 0, FIELD);
        }
        int width = DeviceScreen.width << 6;
        int height = DeviceScreen.height << 6;
        cameraX = clamp((scriptedMode ? focusX : cursorX) - width / 2, 0, FIELD - width);
        cameraY = clamp((scriptedMode ? focusY : cursorY) - height / 2, 0, FIELD - height);
        markDirty(true);
    }

    /**
     * Stores g so applyLayout and popTransform act on this frame's Graphics. After a black clear
     * it draws nothing more until ready, only a message once the level is over, and otherwise
     * field, bodies, cursor, HUD, pause banner and text box in that order.
     */
    public static void paintFrame(Graphics g, int width, int height) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        if (!ready) {
            return;
        }
        if (levelOver) {
            g.setColor(0xffffff);
            g.drawString(nameAt(lossTimer >= 0 ? 1 : 0), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.setColor(0x3c7828);
        // Field and bodies change 64ths to pixels with >> 6 after subtracting the camera; the
        // arithmetic shift rounds negatives down.
        g.fillRect(-cameraX >> 6, -cameraY >> 6, FIELD >> 6, FIELD >> 6);
        // While blinking, the selected entity is hidden in alternate 200-unit spans of real time.
        boolean blinkOff = blinkStart != -1 && getCurrentTime() / 200 % 2 == 0;
        for (int b = 0; b < maxUnits; b++) {
            if (bodyState[b] != -2000 && !(b == selectedEntity && blinkOff)) {
                int owner = bodyOwner[b];
                int color = groupTeam[owner] < 2 ? 0x0000ff : 0xff0000;
                // OR with 0x808080 lightens the selected group by setting the top bit of each
                // colour channel.
                g.setColor(owner == selectedGroup ? color | 0x808080 : color);
                // A 3 x 3 square centred on the body's pixel.
                g.fillRect((posX[b] - cameraX >> 6) - 1, (posY[b] - cameraY >> 6) - 1, 3, 3);
            }
        }
        if (normalMode) {
            int x = cursorX - cameraX >> 6;
            int y = cursorY - cameraY >> 6;
            g.setColor(0xffffff);
            g.drawLine(x - 3, y, x + 3, y);
            g.drawLine(x, y - 3, x, y + 3);
        }
        if (hudVisible) {
            g.setColor(0);
            g.fillRect(LayoutConstants.footerX, LayoutConstants.footerY, LayoutConstants.footerWidth, LayoutConstants.footerHeight);
            g.setColor(0xffffff);
            g.drawString(statusMessage, LayoutConstants.footerLabelX, LayoutConstants.footerLabelY, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(energy), LayoutConstants.footerTextX + LayoutConstants.footerTextWidth, LayoutConstants.footerLabelY, Graphics.TOP | Graphics.RIGHT);
        }
        if (paused) {
            g.setColor(0xffffff);
            g.drawString(nameAt(2), LayoutConstants.bannerX + LayoutConstants.bannerWidth / 2, LayoutConstants.bannerY + LayoutConstants.bannerHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (pager != null) {
            g.setColor(0x000040);
            g.fillRect(LayoutConstants.boxX, LayoutConstants.boxY, LayoutConstants.boxWidth, LayoutConstants.boxHeight);
            pager.paint(g);
            g.setColor(0xffffff);
            if (TextPager.hasContent()) {
                drawArrow(g, LayoutConstants.boxUpX, LayoutConstants.boxUpY + LayoutConstants.boxUpHeight, -LayoutConstants.boxUpHeight);
            }
            if (TextPager.isPending()) {
                drawArrow(g, LayoutConstants.boxDownX, LayoutConstants.boxDownY, LayoutConstants.boxDownHeight);
            }
        }
    }

    /**
     * An 8-pixel base at y with the tip depth below it, or above for a negative depth.
     */
    private static void drawArrow(Graphics g, int x, int y, int depth) {
        g.fillTriangle(x, y, x + 8, y, x + 4, y + depth);
    }

    // Sound.
    static Vector tunes = new Vector();

    /**
     * Loads /0.mid, /1.mid and on until a number has no resource; a tune that fails to load is
     * stored as null, so vector indexes stay equal to file numbers.
     */
    private static void readTunes() {
        InputStream in;
        for (int i = 0; (in = Main.class.getResourceAsStream("/" + i + ".mid")) != null; i++) {
            Player player = null;
            try {
                player = PlayerFactory.createPlayer(in, "audio/midi");
            } catch (Exception e) {
                e.printStackTrace();
            }
            tunes.addElement(player);
        }
    }

    /**
     * Type 1 plays a tone with note a, duration b * 10 ms and volume c; type 3 starts tune a with
     * loop count b and sets its volume to c after starting. Other types do nothing. Any exception,
     * from a null tune included, is printed and dropped.
     */
    public static void addWave(int type, int channel, int a, int b, int c) {
        try {
            if (type == 1) {
                Manager.playTone(a, b * 10, c);
            } else if (type == 3) {
                Player player = (Player) tunes.elementAt(a);
                player.setLoopCount(b);
                player.start();
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
