/**
 * Reveals paged text line by line. update() grows the highlighted length of the current line by
 * one for every 30 ms since savedTick. Once a line is fully highlighted, the next call moves to
 * the following line, adding the font height to scrollOffset and the line's length to scrollSum.
 * Finishing the last visible line calls Main.notifyDone().
 */
public final class Sequencer extends TextPager
{
    public Sequencer()
    {
        scrollable = true;
    }

    public final boolean isLastStepDone()
    {
        // The last visible line is topLine + lineCount - 1.
        boolean lastLine = lineIndex == topLine + lineCount - 1;
        boolean lineDone = highlightLength >= lineLengths[lineIndex];
        if (lastLine && lineDone)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void update()
    {
        if (!isLastStepDone())
        {
            stepOnce();
        }
    }

    private void stepOnce()
    {
        boolean lineDone = highlightLength >= lineLengths[lineIndex];
        if (lineDone)
        {
            highlightLength = 0;
            int width = Main.selectStyleWidth(-1, text, scrollSum, marginY, marginX);
            scrollOffset += Main.getFontHeight(width);
            scrollSum += lineLengths[lineIndex];
            lineIndex++;
        }
        else
        {
            int now = Main.getCurrentTime();
            // With 95 ms elapsed, steps is 3 and the highlight is capped at the line length.
            int steps = (now - savedTick) / 30;
            highlightLength = Main.min(highlightLength + steps, lineLengths[lineIndex]);
            if (steps > 0)
            {
                // savedTick only moves when at least one whole step has passed, so shorter
                // intervals add up across calls.
                savedTick = now;
            }
        }

        boolean done;
        if (isLastStepDone())
        {
            Main.notifyDone();
            done = true;
        }
        else
        {
            done = false;
        }
        Main.markDirty(done);
    }
}
