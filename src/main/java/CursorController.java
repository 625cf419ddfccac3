/**
 * Scrolls a paged text view when a direction key repeats. update() moves topLine by one line, or
 * by a page or rewind() when breakOnMarker is set, then clamps it. It repaginates and marks the
 * screen dirty only when topLine really changed.
 */
public final class CursorController extends TextPager
{
    public CursorController()
    {
        breakOnMarker = false;
    }

    public final void update()
    {
        int tick = Main.getRepeatedKey(savedTick, 800);
        if (tick < 0)
        {
            return;
        }
        int dir = Main.getPressedDirection();
        int prevTop = topLine;
        if (dir == 1)
        {
            if (breakOnMarker)
            {
                rewind();
            }
            else
            {
                topLine--;
            }
        }
        else if (dir == 4)
        {
            if (breakOnMarker)
            {
                topLine += lineCount;
            }
            else
            {
                topLine++;
            }
        }
        if (topLine < 0)
        {
            topLine = 0;
        }
        else if (topLine > prevTop && !isPending())
        {
            // Reached only for a downward move while isPending() is false. The move is undone, so
            // topLine grows only while isPending() holds.
            topLine = prevTop;
        }
        if (topLine != prevTop)
        {
            paginate();
            Main.markDirty(true);
            savedTick = tick;
        }
    }
}
