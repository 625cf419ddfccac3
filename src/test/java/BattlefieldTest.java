/*
 * Drives the game through Game.runScript and Game.frames and then checks Main's shared static
 * state. The tests cover a placed group's formation and march, a fight to its end, counts after
 * merge, split and release, body colours drawn by paintFrame, and the fixed-point helpers at their
 * edges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattlefieldTest {
    @Test
    public void aPlacedGroupStandsInFormationAndMarchesToItsTarget() {
        Game.runScript(64, 0, 0, 0, 15, 15, 30, 30, 102, 74, 0, 60, 60, 100, 5);
        Game.frames(1);
        int group = ScriptVm.slotUnit[0];
        // The group starts with nine bodies.
        assertEquals(9, Main.groupHealth[group]);
        int[] offsetX = new int[Main.maxUnits];
        int[] offsetY = new int[Main.maxUnits];
        int indices = 0;
        for (int b = 0; b < Main.maxUnits; b++) {
            if (Main.bodyState[b] != -2000) {
                // One bit per formation index; 511 means indices 0..8 are all present, so nine
                // bodies hold nine distinct indices.
                indices |= 1 << Main.bodyIndex[b];
                offsetX[b] = Main.posX[b] - Main.baseX[group];
                offsetY[b] = Main.posY[b] - Main.baseY[group];
                for (int other = 0; other < b; other++) {
                    if (Main.bodyState[other] != -2000) {
                        int dx = Main.posX[b] - Main.posX[other];
                        int dy = Main.posY[b] - Main.posY[other];
                        // No two bodies are closer than 1080, just under the 1088 grid spacing.
                        assertTrue(dx * dx + dy * dy >= 1080 * 1080);
                    }
                }
            }
        }
        assertEquals(511, indices);

        Game.press(-5);
        Game.frames(80);
        // The base has reached 6336 on both axes, and each body keeps its offset from the base
        // within 2 units, so the formation moved as a whole.
        assertEquals(6336, Main.baseX[group]);
        assertEquals(6336, Main.baseY[group]);
        for (int b = 0; b < Main.maxUnits; b++) {
            if (Main.bodyState[b] != -2000) {
                assertEquals(offsetX[b], Main.posX[b] - 6336, 2);
                assertEquals(offsetY[b], Main.posY[b] - 6336, 2);
            }
        }
    }

    @Test
    public void opposingGroupsFightUntilOneSideIsGoneAndTheCountWaitEnds() {
        // Seeds Stopwatch.random so the asserted counts come out the same on each run.
        Stopwatch.random = new Random(4);
        Game.runScript(64, 0, 0, 0, 15, 15, 50, 50, 64, 2, 1, 1, 4, 4, 50, 50, 66, 0, 5);
        Game.frames(1);
        int player = ScriptVm.slotUnit[0];
        int enemy = ScriptVm.slotUnit[1];
        // Runs until channel 0 reaches 768, levelData's length, or 500 frames pass.
        for (int i = 0; i < 500 && ScriptVm.channelPos[0] < 768; i++) {
            Game.frames(1);
        }
        assertEquals(768, ScriptVm.channelPos[0]);
        // freeBody lowers energy and groupHealth together, so they end equal. Losses are the 9
        // starting player bodies minus the survivors, each enemy kill is worth bonusTable[1], and
        // each side's kills match the other side's losses.
        assertEquals(0, Main.aliveUnits);
        assertEquals(0, Main.groupHealth[enemy]);
        assertEquals(Main.groupHealth[player], Main.getEnergyLevel());
        assertEquals(2, Main.enemiesKilled);
        assertEquals(2 * Main.bonusTable[1], Main.score);
        assertEquals(9 - Main.getEnergyLevel(), Main.playerLosses);
        assertEquals(2, Main.kills[player]);
        assertEquals(Main.playerLosses, Main.kills[enemy]);
    }

    @Test
    public void mergeSplitAndReleaseKeepCountsAndFormationIndices() {
        Game.runScript(64, 0, 0, 0, 15, 15, 30, 30, 64, 1, 1, 0, 10, 10, 70, 70,
            76, 0, 1, 93, 0, 2, 5, 0, 79, 2, 2, 75, 5);
        Game.frames(1);
        int kept = ScriptVm.slotUnit[0];
        int split = ScriptVm.slotUnit[2];
        // 4095 is bits 0..11, so the kept group's 12 bodies hold indices 0..11, and isqrt(12)
        // gives 3 columns.
        assertEquals(12, Main.groupHealth[kept]);
        assertEquals(1, Main.groupHealth[split]);
        assertEquals(13, Main.getEnergyLevel());
        assertEquals(2, Main.actorCount);
        int[] indices = new int[12];
        for (int b = 0; b < Main.maxUnits; b++) {
            if (Main.bodyState[b] != -2000) {
                indices[Main.bodyOwner[b]] |= 1 << Main.bodyIndex[b];
            }
        }
        assertEquals(4095, indices[kept]);
        assertEquals(1, indices[split]);
        assertEquals(12, Main.groupSize[kept]);
        assertEquals(3, Main.groupColumns[kept]);
    }

    @Test
    public void paintFrameDrawsPlayerBodiesBlueAndEnemyBodiesRed() {
        Game.runScript(64, 0, 0, 0, 2, 2, 40, 50, 64, 2, 1, 1, 2, 2, 60, 40, 5);
        Game.frames(1);
        int player = Main.findFirstOfGroup(ScriptVm.slotUnit[0]);
        int enemy = Main.findFirstOfGroup(ScriptVm.slotUnit[1]);
        Image image = Image.createImage(132, 176);
        // Nine pixels of a colour make one 3 x 3 body, and the pixel gap between the squares
        // matches the world gap >> 6 within 1.
        Main.paintFrame(image.getGraphics(), 132, 176);
        int[] blue = find(image, 0x0000ff);
        int[] red = find(image, 0xff0000);
        assertEquals(9, blue[2]);
        assertEquals(9, red[2]);
        assertEquals(Main.posX[enemy] - Main.posX[player] >> 6, red[0] - blue[0], 1);
        assertEquals(Main.posY[enemy] - Main.posY[player] >> 6, red[1] - blue[1], 1);
    }

    /** The top-left pixel of a colour in the image, and how many pixels have it. */
    private static int[] find(Image image, int color) {
        int[] pixels = new int[132 * 176];
        image.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        int[] found = {-1, -1, 0};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == color) {
                // found[2]++ == 0 holds only for the first match, so the position kept is the
                // first one in row-major scan.
                if (found[2]++ == 0) {
                    found[0] = i % 132;
                    found[1] = i / 132;
                }
            }
        }
        return found;
    }

    @Test
    public void mathHelpersAtTheirEdges() {
        // 46340 is the floor root of Integer.MAX_VALUE, bitMask(0, 31) has every bit set, -64 /
        // 128 in 64ths is -32, and fixedSqrt(16) is 32 because the root of a quarter is a half.
        assertEquals(0, Main.isqrt(0));
        assertEquals(1, Main.isqrt(1));
        assertEquals(3, Main.isqrt(15));
        assertEquals(4, Main.isqrt(16));
        assertEquals(46340, Main.isqrt(Integer.MAX_VALUE));
        assertEquals(0, Main.randomBelow(0));
        assertEquals(0, Main.randomBelow(1));
        assertEquals(-1, Main.bitMask(0, 31));
        assertEquals(14, Main.bitMask(1, 3));
        assertEquals(-32, Main.fixedDivide(-64, 128));
        assertEquals(32, Main.fixedSqrt(16));
    }
}
