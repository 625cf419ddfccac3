/*
 * Checks the text pager: a message typed out over time and paged on key presses, the script held
 * until the message closes, the hint shown after a selection, line breaking, and packed rect
 * fields. Tests mix real sleeps and stepped frames, since typing and the hint delay follow the
 * clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextTest {
    @Test
    public void aMessageTypesOutPagesOnFireAndHoldsTheScriptUntilClosed() {
        Game.start();
        Main.switchLevel(0);
        Game.frames(1);
        // Level 0 opens on text nameAt(163), and channel 0 must stay at held for as long as that
        // text is open.
        assertEquals(Main.nameAt(163), TextPager.text);
        int held = ScriptVm.channelPos[0];
        Game.sleep(100);
        Game.frames(1);
        int typed = TextPager.highlightLength;
        assertTrue(typed >= 3);
        Game.sleep(100);
        Game.frames(1);
        assertTrue(TextPager.highlightLength > typed);
        assertTrue(TextPager.highlightLength < TextPager.lineLengths[0]);

        // The first -5 completes the current line. The second moves topLine to 1 and starts the
        // text just past the {p} marker, which is 3 characters long.
        Game.press(-5);
        assertEquals(TextPager.lineLengths[TextPager.lineIndex], TextPager.highlightLength);
        assertEquals(0, TextPager.topLine);
        Game.press(-5);
        assertEquals(1, TextPager.topLine);
        assertEquals(Main.nameAt(163).indexOf("{p}") + 3, TextPager.textStart);
        assertFalse(TextPager.isPending());
        // Three frames later the channel still has not moved. Two more presses close the text, and
        // the next frame lets the script go on.
        Game.frames(3);
        assertEquals(held, ScriptVm.channelPos[0]);
        Game.press(-5);
        Game.press(-5);
        assertNull(TextPager.text);
        Game.frames(1);
        assertTrue(ScriptVm.channelPos[0] > held);
    }

    @Test
    public void theHintOpensAfterTheBlinkAndScrollsALinePerPressAndRepeat() {
        // 800 ms after the selection no hint is open yet, and 250 ms more opens text nameAt(164).
        Game.runScript(64, 0, 0, 0, 10, 10, 50, 50, 70, 0, 2, 5);
        Game.frames(1);
        assertTrue(Main.selectedEntity != -1);
        Game.sleep(800);
        Game.frames(1);
        assertNull(TextPager.text);
        Game.sleep(250);
        Game.frames(1);
        assertEquals(Main.nameAt(164), TextPager.text);
        assertTrue(TextPager.isPending());

        // Holding -2 scrolls one line within two frames and one more after 850 ms of repeat. -1
        // scrolls back, and -6 closes the hint.
        Main.onKeyPressed(-2);
        Game.frames(2);
        assertEquals(1, TextPager.topLine);
        Game.sleep(850);
        Game.frames(1);
        assertEquals(2, TextPager.topLine);
        Main.onKeyReleased(-2);
        Game.sleep(10);
        Main.onKeyPressed(-1);
        Game.frames(1);
        assertEquals(1, TextPager.topLine);
        Main.onKeyReleased(-1);
        Game.press(-6);
        assertNull(TextPager.text);
    }

    @Test
    public void aLineBreaksAfterTheLastWordThatFitsAndRightAfterAPageMarker() {
        Game.start();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // A width one pixel short of "aaa bbb c" gives 8, the end of "aaa bbb ", so "ccc" is not
        // split. "ab{p}cd" gives 5, right after the marker, and from offset 1 of "xab\ncd" the
        // result is 3.
        assertEquals(8, Main.measureLineLength(0, font.stringWidth("aaa bbb c") - 1, "aaa bbb ccc", 0));
        assertEquals(5, Main.measureLineLength(0, 1000, "ab{p}cd", 0));
        assertEquals(3, Main.measureLineLength(0, 1000, "xab\ncd", 1));
    }

    @Test
    public void packedHeightAndPackedWidthReadTheirFieldsOfARect() {
        Game.start();
        // The packed rect boxInnerRect must give back the separate boxInnerHeight and
        // boxInnerWidth constants.
        assertEquals(LayoutConstants.boxInnerHeight, Main.getPackedHeight(LayoutConstants.boxInnerRect));
        assertEquals(LayoutConstants.boxInnerWidth, Main.getPackedWidth(LayoutConstants.boxInnerRect));
    }
}
