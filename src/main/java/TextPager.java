/*
 * Pages one shared text through a fixed-height box. Nearly all paging state is static, so every
 * TextPager instance reads and moves the same text, line table and position. lineLengths caches
 * the character length of each of up to 100 lines and is filled lazily by paginate through Main's
 * measuring. topLine and lineCount describe the visible page, and textStart is its first
 * character. Call init, then setText, which clears the cache, resets the position and paginates.
 * After that, advance, rewind and update move the page and re-paginate, with {p} markers forcing
 * page breaks.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager
{
    public int marginX;
    public int marginY;
    private int wrapWidth;
    private int pageHeight;
    /**
     * Returned by getWidthLimit while more text remains and the pager is not hidden.
     */
    private int lineLimit;
    public long layoutKey;
    public boolean autoWrap;
    public boolean scrollable;
    public boolean hidden;
    public boolean centered;
    public boolean breakOnMarker;
    private boolean bottomAligned;
    /**
     * Whether text remains beyond the current page. Changes made through setPending notify Main.
     */
    private static boolean pending;
    public static String text;
    public static int topLine;
    public static int textStart;
    /**
     * A value of -1 marks a line not yet measured. The 100 entries bound how many lines paginate
     * can reach.
     */
    public static short[] lineLengths;
    public static int lineCount;
    public static int savedTick;
    public static int cursorLine;
    public static int pageOffset;
    public static int highlightLength;
    public static int lineIndex;
    public static int scrollSum;
    public static int scrollOffset;

    public TextPager() {
        this.autoWrap = false;
        this.scrollable = false;
        this.hidden = false;
        this.centered = false;
        this.breakOnMarker = true;
        this.bottomAligned = false;
    }

    public final void setHidden(final boolean hidden) {
        this.hidden = hidden;
        savedTick = Main.getCurrentTime();
    }

    public final void paint(final Graphics graphics) {
        paintAt(graphics, 0, 0);
    }

    public final void paintAt(final Graphics g, final int layoutIdx, final int ox) {
        Main.applyLayout(this.layoutKey, layoutIdx, ox);
        final int lineHeight = this.bottomAligned ? 17 : 20;
        // isLastStepDone returns true in this class, so the scrolling branch runs only for
        // subclasses that override it.
        if (this.scrollable && !this.isLastStepDone()) {
            if (Main.isSplashReady()) {
                Main.drawTextRuns(g, 0, 0, TextPager.text, TextPager.textStart, TextPager.lineLengths, TextPager.topLine, TextPager.lineIndex - TextPager.topLine, this.marginY, this.marginX, lineHeight);
            }
            final short saved = TextPager.lineLengths[TextPager.lineIndex];
            // The line at lineIndex is temporarily cut to highlightLength so only its first part
            // is drawn. It is then restored so the cached lengths stay correct for paging.
            TextPager.lineLengths[TextPager.lineIndex] = (short) TextPager.highlightLength;
            Main.drawTextRuns(g, 0, TextPager.scrollOffset, TextPager.text, TextPager.scrollSum, TextPager.lineLengths, TextPager.lineIndex, 1, this.marginY, this.marginX, lineHeight);
            TextPager.lineLengths[TextPager.lineIndex] = saved;
        }
        else {
            // With the values set by reset and no centering, cursorLine -1 and pageOffset 0, the
            // vertical offset here is 0.
            Main.drawTextRuns(g, 0, TextPager.cursorLine + TextPager.pageOffset + 1, TextPager.text, TextPager.textStart, TextPager.lineLengths, TextPager.topLine, TextPager.lineCount, this.marginY, this.marginX, lineHeight);
        }
        Main.popTransform();
    }

    public final void advance() {
        if (!this.isLastStepDone()) {
            // Jumps the highlight to the last visible line. The lengths of the skipped lines are
            // added to scrollSum, so it stays the character offset of lineIndex.
            for (int i = TextPager.lineIndex; i < TextPager.topLine + TextPager.lineCount - 1; ++i) {
                TextPager.scrollSum += TextPager.lineLengths[i];
            }
            TextPager.lineIndex = TextPager.topLine + TextPager.lineCount - 1;
            TextPager.highlightLength = TextPager.lineLengths[TextPager.lineIndex];
        }
        else {
            // For a centered pager, reset sets pageOffset to the page height and hides it. The
            // first advance then clears that offset instead of turning the page.
            if (this.hidden && TextPager.pageOffset > 0) {
                TextPager.pageOffset = 0;
            }
            else {
                // The next page starts after the visible lines. For example, topLine 3 with
                // lineCount 4 moves to 7.
                TextPager.topLine += TextPager.lineCount;
                if (this.scrollable) {
                    TextPager.highlightLength = 0;
                    for (int j = TextPager.lineIndex; j < TextPager.topLine; ++j) {
                        TextPager.scrollSum += TextPager.lineLengths[j];
                    }
                    TextPager.lineIndex = TextPager.topLine;
                    TextPager.scrollOffset = 0;
                }
                if (this.autoWrap) {
                    TextPager.cursorLine = -1;
                    // When autoWrap paging stops on height, the last counted line is the one whose
                    // characters were not passed over. Stepping back one line shows it again at
                    // the top.
                    --TextPager.topLine;
                }
            }
            this.paginate();
        }
        TextPager.savedTick = Main.getCurrentTime();
        Main.markDirty(true);
    }

    public boolean isLastStepDone() {
        return true;
    }

    public static boolean isPending() {
        return TextPager.pending;
    }

    public static boolean hasContent() {
        return TextPager.topLine > 0 || TextPager.cursorLine < -1;
    }

    public final void paginate() {
        // After reset cursorLine is -1, so the height sum starts at 0.
        int lineHeightSum = TextPager.cursorLine + 1;
        TextPager.lineCount = 0;
        // textStart is rebuilt from the cached lengths of every line before topLine, so those
        // lines must already be measured.
        recomputeLength();

        int pos = TextPager.textStart;
        int currentStyleWidth = -1;
        final int scrollAreaHeight = this.pageHeight;

        // Stops at the end of the text, when the page is full, or at the 100-line table limit.
        while (pos < TextPager.text.length() && lineHeightSum < scrollAreaHeight && TextPager.topLine + TextPager.lineCount < 100) {
            currentStyleWidth = Main.selectStyleWidth(currentStyleWidth, TextPager.text, pos, this.marginY, this.marginX);
            if (TextPager.lineLengths[TextPager.topLine + TextPager.lineCount] < 0) {
                // Only unmeasured lines are measured, so lengths found earlier are reused when
                // paging back.
                TextPager.lineLengths[TextPager.topLine + TextPager.lineCount] = (short)Main.measureLineLength(currentStyleWidth, this.wrapWidth, TextPager.text, pos);
            }
            lineHeightSum += Main.getFontHeight(currentStyleWidth);

            // autoWrap needs the sum to stay strictly below the page height. With height 100, a
            // line bringing the sum to exactly 100 is consumed normally but not in autoWrap mode.
            if (this.autoWrap ? (lineHeightSum < scrollAreaHeight) : (lineHeightSum <= scrollAreaHeight)) {
                pos += TextPager.lineLengths[TextPager.topLine + TextPager.lineCount];
                if (!this.autoWrap) {
                    ++TextPager.lineCount;
                }
            }
            if (this.autoWrap) {
                // In autoWrap mode a line is counted even when it did not fit, which the autoWrap
                // branch of advance relies on.
                ++TextPager.lineCount;
            }
            final int breakIndex = pos - TextPager.lineLengths[TextPager.topLine + TextPager.lineCount - 1];
            final int markerIndex = TextPager.text.indexOf("{p}", breakIndex);
            // indexOf gives -1 when no marker remains, and that fails the range test. A {p}
            // starting inside the line just consumed ends the page after that line.
            if (markerIndex >= breakIndex && markerIndex < pos && this.breakOnMarker) {
                break;
            }
        }

        // Stays pending while text remains within the table limit. A centered autoWrap pager also
        // stays pending while textStart is inside the text.
        setPending(pos < TextPager.text.length() && TextPager.topLine + TextPager.lineCount < 100 || (this.autoWrap && this.centered && TextPager.textStart < TextPager.text.length()));
    }

    public final int getWidthLimit() {
        // -128 is returned when nothing more is pending and the last step is done, or when hidden.
        return (!isPending() && this.isLastStepDone()) || this.hidden ? -128 : this.lineLimit;
    }

    public static void recomputeLength() {
        // Example: lengths 10, 12 and 8 with topLine 2 give textStart 22.
        TextPager.textStart = 0;
        for (int i = 0; i < TextPager.topLine; ++i) {
            TextPager.textStart += TextPager.lineLengths[i];
        }
    }

    /**
     * Counts one line height for the current top line first. It then steps topLine back one line
     * at a time while the total stays within pageHeight. Only topLine changes here; the paginate
     * call after it recomputes textStart.
     */
    public final void rewind() {
        int accumulatedHeight = 0;
        int pos = TextPager.textStart;
        final int scrollAreaHeight = this.pageHeight;
        final int nextStyleWidth = -1;
        accumulatedHeight += Main.getFontHeight(Main.selectStyleWidth(nextStyleWidth, TextPager.text, pos, this.marginY, this.marginX));
        boolean consumedPageBreak = false;

        while (accumulatedHeight <= scrollAreaHeight && TextPager.topLine > 0) {
            final int lineStart = pos - TextPager.lineLengths[TextPager.topLine - 1];
            final int breakIndex = TextPager.text.indexOf("{p}", lineStart);
            // The first marker crossed is allowed. A second one stops the step back, so rewinding
            // never crosses into an earlier marked page.
            if (breakIndex >= lineStart && breakIndex < pos && this.breakOnMarker) {
                if (consumedPageBreak) {
                    break;
                }
                consumedPageBreak = true;
            }
            --TextPager.topLine;
            pos = lineStart;
            accumulatedHeight += Main.getFontHeight(Main.selectStyleWidth(nextStyleWidth, TextPager.text, pos, this.marginY, this.marginX));
        }
    }


    public final void setText(final String text) {
        TextPager.text = text;
        // The cache is cleared before paginating because the cached lengths belong to the previous
        // text.
        clearLengths();
        this.reset();
        this.paginate();
    }

    /**
     * wrapWidth and pageHeight are unpacked from the layout through Main. Nothing is paginated
     * here, so setText must follow before paint or advance.
     */
    public final void init(final long layout, final int marginX, final int marginY, final int lineLimit) {
        this.layoutKey = layout;
        this.wrapWidth = Main.getPackedWidth(layout);
        this.pageHeight = Main.getPackedHeight(layout);
        this.marginX = marginX;
        this.marginY = marginY;
        TextPager.topLine = 0;
        TextPager.textStart = 0;
        TextPager.pending = true;
        this.lineLimit = lineLimit;
        clearLengths();
    }

    public static void clearText() {
        // paginate and paint need a text set again through setText after this.
        TextPager.text = null;
    }

    public void update() {
        final int direction = Main.getPressedDirection();
        final int prevTop = TextPager.topLine;
        // Direction 1 moves back a page through rewind, and direction 4 moves forward by the
        // visible line count.
        if (direction == 1) {
            this.rewind();
        }
        else if (direction == 4) {
            TextPager.topLine += TextPager.lineCount;
        }
        if (TextPager.topLine < 0) {
            TextPager.topLine = 0;
        }
        else if (TextPager.topLine > prevTop && !isPending()) {
            TextPager.topLine = prevTop;
        }
        // Repaginating, repainting and clearing held keys happen only when the page actually
        // moved.
        if (TextPager.topLine != prevTop) {
            this.paginate();
            Main.markDirty(true);
            Main.clearKeysDown();
        }
    }

    private static void setPending(final boolean b) {
        // Main is notified only on a real change, not on repeated equal values.
        if (b != TextPager.pending) {
            TextPager.pending = b;
            Main.onPendingChanged();
        }
    }

    private static void clearLengths() {
        for (int i = 0; i < 100; ++i) {
            TextPager.lineLengths[i] = -1;
        }
    }

    private void reset() {
        TextPager.textStart = (TextPager.topLine = 0);
        // Setting pending to true here lets the following paginate notify Main if all the text
        // fits on one page.
        TextPager.pending = true;
        TextPager.cursorLine = -1;
        if (this.centered) {
            // A centered pager starts a full page height down and hidden, so its text begins off
            // the box.
            TextPager.pageOffset = this.pageHeight;
            this.setHidden(true);
        }
        else {
            TextPager.pageOffset = 0;
        }
        TextPager.highlightLength = 0;
        TextPager.lineIndex = 0;
        TextPager.scrollOffset = 0;
        TextPager.scrollSum = 0;
        TextPager.savedTick = Main.getCurrentTime();
    }

    static {
        // The 100 entries match the bounds used in clearLengths and paginate.
        TextPager.lineLengths = new short[100];
    }
}
