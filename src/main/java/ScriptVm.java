/**
 * Interprets level scripts as bytecode on up to eight cooperative channels that share one 768-byte
 * memory. loadScript copies bytes from Main.levelData into memory and starts a channel there.
 * runChannels then steps each channel through stepChannel until it goes idle, blocks on a wait
 * that checkCondition tests, or an opcode ends the frame. Each channel keeps its wait as a
 * condition type and a value, and slotUnit maps script slot numbers to the unit groups that
 * placeUnit fills. reset must run before any loading, and runFrame drives one or two logic steps
 * per frame.
 */
public final class ScriptVm
{
    /**
     * Read position of each channel in memory. The value 768, one past the end, marks a channel as
     * idle and free for allocChannel.
     */
    public static int[] channelPos = new int[8];
    /**
     * Wait type checked by checkCondition for each channel. -1 means no wait is set, and values
     * come from the wait opcodes in executeTimed.
     */
    public static byte[] channelCondition = new byte[8];
    /**
     * Deadline or threshold that checkCondition compares against for the channel's current wait.
     */
    public static int[] channelValue = new int[8];
    /**
     * Maps a script slot number to the group index placeUnit chose, or -1 when no group was free.
     * Unit opcodes read all their operands first and then skip their work when the slot holds -1.
     */
    public static byte[] slotUnit = new byte[128];
    /**
     * Maps a slot to the channel opcode 2 started for it, so opcode 3 can stop that channel later.
     */
    public static byte[] slotChannel = new byte[128];
    /**
     * Holds every loaded script back to back. Opcode 4 keeps its loop counters here and changes
     * them in place.
     */
    public static byte[] memory = new byte[768];
    /**
     * Next free byte in memory. loadScript appends from here and reset sets it back to zero.
     */
    public static int memoryTop;

    /**
     * Must run before any script is loaded. channelPos starts as all zeros, which allocChannel
     * reads as busy, and setting every entry to 768 makes all eight channels free.
     */
    public static final void reset()
    {
        memoryTop = 0;
        for (int ch = 0; ch < 8; ch++)
        {
            channelPos[ch] = 768;
        }
    }

    /**
     * Copies levelData from index 0 up to the value Main.readEntry returns for this level, then
     * starts a channel on the copy.
     */
    public static final void loadLevel(int level)
    {
        loadScript(0, Main.readEntry("levels", level, false));
    }

    /**
     * Appends levelData from start up to, but not including, end and starts a channel with no slot
     * at the first copied byte. Jumps stay correct wherever the script lands because they are
     * offsets from the opcode's own address. memoryTop is not bounds-checked, so all scripts
     * loaded since reset must fit in 768 bytes, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static final void loadScript(int start, int end)
    {
        int startMemory = memoryTop;
        for (int k = start; k < end; k++)
        {
            memory[memoryTop++] = Main.levelData[k];
        }
        allocChannel(-1, startMemory);
    }

    /**
     * Takes the lowest idle channel, points it at pos with no wait, and records it in slotChannel
     * unless slot is -1. When all eight channels are busy, the request is dropped and slotChannel
     * stays unchanged.
     */
    private static void allocChannel(int slot, int pos)
    {
        int free = -1;
        for (int c = 0; c < 8; c++)
        {
            if (channelPos[c] == 768)
            {
                free = c;
                break;
            }
        }
        if (free == -1)
        {
            return;
        }
        if (slot != -1)
        {
            slotChannel[slot] = (byte) free;
        }
        channelPos[free] = pos;
        channelCondition[free] = -1;
    }
    /**
     * Runs one logic step. After ticking the timer it returns true at once if pending text was
     * taken or the win or loss timer fires. Otherwise it sets Main.ready, updates logic, runs the
     * channels, updates the view and returns false, even if one of these throws.
     */
    private static boolean finishIfDone()
    {
        Main.tickTimer();
        if (Main.takePendingText())
        {
            return true;
        }
        if (Main.checkWinTimer(Main.getTime()))
        {
            return true;
        }
        if (Main.checkLossTimer(Main.getTime()))
        {
            return true;
        }
        Main.ready = true;
        try
        {
            Main.updateLogic();
            runChannels(false);
            // The event flags are cleared only after runChannels. Waits of type 11 to 13 therefore
            // see flags raised during this step's logic update or by earlier opcodes for one pass
            // only.
            Main.eventFired = false;
            Main.stateEventFired = false;
            Main.firedEventMask = 0;
            Main.updateView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs a second logic step only when the first did not end on text or a timer.
     */
    public static final void runFrame()
    {
        if (finishIfDone())
        {
            return;
        }
        finishIfDone();
    }

    /**
     * Returns true while the wait should go on, which keeps the channel blocked; false releases
     * it. Type 0 is a deadline, types 1 to 6 compare counters, 7 to 10 compare the energy level,
     * 11 and 12 wait for event flags, and 13 waits for any bit of value in firedEventMask. Unknown
     * types release at once.
     */
    private static boolean checkCondition(int type, int value)
    {
        switch (type)
        {
        default:
            return false;
        case 0:
            // With value 5000 the channel stays blocked at time 4999 and runs again at 5000.
            if (value > Main.getTime())
            {
                return true;
            }
            else
            {
                return false;
            }
        case 12:
            if (!Main.stateEventFired)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 11:
            if (!Main.eventFired)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 13:
            // With value 6, meaning bits 1 and 2, the wait ends as soon as either bit appears in
            // firedEventMask.
            if ((Main.firedEventMask & value) == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 2:
            // Type 2 holds until score reaches the 16-bit threshold stored by opcode 67.
            if (Main.score < value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 3:
            // Type 3 holds until countC falls to value or below. It is set by opcode 91, and types
            // 4, 5 and 6 come from opcodes 92, 94 and 95.
            if (Main.countC > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 4:
            if (Main.enemiesKilled < value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 5:
            if (Main.countE > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 6:
            if (Main.playerLosses < value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 1:
            // Type 1, set by opcode 66, holds until aliveUnits falls to value or below.
            if (Main.aliveUnits > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 7:
            if (Main.getEnergyLevel() > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 8:
            if (Main.getEnergyLevel() > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 9:
            if (Main.getEnergyLevel() + Main.getEnergyLevel() > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        case 10:
            if (Main.getEnergyLevel() > value && Main.getEnergyLevel() > value)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Advances channels 0 to 7 in order. Unless force is set, nothing runs once levelOver is set,
     * and nothing runs while an entity is selected; in that case it only waits for the blink that
     * opcode 70 starts.
     */
    public static final void runChannels(boolean force)
    {
        if (Main.levelOver && !force)
        {
            return;
        }
        if (Main.selectedEntity != -1 && !force)
        {
            if (Main.blinkStart != -1)
            {
                // With blinkStart at 2000, the first call at a time above 3000 hands hudText to
                // pending text. The call after that deselects and runs the channels.
                if (Main.blinkStart < Main.getTime() - 1000)
                {
                    if (Main.hudText != null)
                    {
                        Main.setPendingText(Main.hudText, true);
                    }
                    Main.hudText = null;
                    Main.blinkStart = -1;
                }
                return;
            }
            else
            {
                Main.selectedEntity = -1;
            }
        }
        for (int ch = 0; ch < 8; ch++)
        {
            // A channel keeps executing until it goes idle, blocks on a wait, or an opcode ends
            // the frame. A script needs one of these to hand control to the next channel.
            while (channelPos[ch] < 768)
            {
                if (channelCondition[ch] != -1)
                {
                    // While the condition holds, this channel stays blocked for the rest of the
                    // pass and the loop moves to the next channel.
                    if (checkCondition(channelCondition[ch], channelValue[ch]))
                    {
                        break;
                    }
                    else
                    {
                        // -1 in channelCondition means no wait is in effect, so the next step
                        // executes an opcode.
                        channelCondition[ch] = -1;
                    }
                }
                else if (stepChannel(ch))
                {
                    // A frame-ending opcode leaves the whole pass, so higher-numbered channels
                    // wait for the next call.
                    return;
                }
            }
        }
    }

    /**
     * Returns a sign-extended byte from -128 to 127, which lets jump offsets point backwards.
     */
    private static int readByte(int channel)
    {
        return memory[channelPos[channel]++];
    }

    /**
     * Returns 0 to 255, for operands that form the high and low bytes of 16-bit values.
     */
    private static int readUnsignedByte(int channel)
    {
        return memory[channelPos[channel]++] & 0xff;
    }

    /**
     * Handles control opcodes: jumps, a counted loop, starting and stopping channels, and
     * conditional branches. pos is the opcode's own address and is the base of every offset. Every
     * case returns false, so the channel goes on.
     */
    private static boolean executeBasic(int channel, int op, int pos)
    {
        switch (op)
        {
        default:
            return false;
        case 3:
            channelPos[slotChannel[readByte(channel)]] = 768;
            return false;
        case 1:
            // Opcode 1 jumps unconditionally. With pos 40 and operand -10, the channel continues
            // at 30.
            channelPos[channel] = pos + readByte(channel);
            return false;
        case 4:
        {
            // Opcode 4 is a counted loop with a counter byte and a reload byte right after the
            // offset. While the counter is nonzero it is decremented and the jump is taken. At
            // zero it is reloaded and both bytes are skipped. With counter 2 and reload 2, the
            // jump is taken twice, the third pass falls through, and the counter is back at 2.
            int target = pos + readByte(channel);
            if (memory[channelPos[channel]] != 0)
            {
                memory[channelPos[channel]]--;
                channelPos[channel] = target;
            }
            else
            {
                memory[channelPos[channel]] = memory[channelPos[channel] + 1];
                channelPos[channel] += 2;
            }
            return false;
        }
        case 2:
        {
            // Opcode 2 reads the target first and then the slot. It starts another channel there,
            // and the current channel goes on to its next opcode.
            int target = pos + readByte(channel);
            allocChannel(readByte(channel), target);
            return false;
        }
        case 80:
        {
            // Opcode 80 jumps when the slot's group exists and its unitState differs from the
            // state byte. A slot holding -1 falls through.
            int target = pos + readByte(channel);
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            int state = readByte(channel);
            if (unit != -1 && Main.unitState[unit] != state)
            {
                channelPos[channel] = target;
            }
            return false;
        }
        case 5:
            channelPos[channel] = 768;
            return false;
        case 81:
        {
            int target = pos + readByte(channel);
            // Opcode 81 draws the roll before it reads the percent byte. With 30, the jump is
            // taken when the roll is below 30.
            int roll = Main.randomBelow(100);
            if (roll < readByte(channel))
            {
                channelPos[channel] = target;
            }
            return false;
        }
        case 110:
        {
            int target = pos + readByte(channel);
            // Opcode 110 skips one operand byte and jumps when the energy level is below the third
            // byte.
            readByte(channel);
            int state = readByte(channel);
            if (Main.getEnergyLevel() < state)
            {
                channelPos[channel] = target;
            }
            return false;
        }
        }
    }
    /**
     * Handles wait opcodes. Each stores a condition type in channelCondition and its threshold in
     * channelValue, and the channel then blocks until checkCondition returns false. Values that
     * pass through Main.scaleLevel are stored as that method returns them.
     */
    private static boolean executeTimed(int channel, int op)
    {
        switch (op)
        {
        default:
            return false;
        case 65:
        {
            // Operands 1 and 30 set a deadline 1*60000 + 30*1000 = 90000 ms after the current
            // time.
            int minutes = readByte(channel);
            int seconds = readByte(channel);
            channelCondition[channel] = 0;
            channelValue[channel] = Main.getTime() + minutes * 60000 + seconds * 1000;
            return false;
        }
        case 82:
            // Opcode 82 turns an operand of 0 to 3 into energy condition 7 to 10.
            channelCondition[channel] = (byte) (7 + readByte(channel));
            channelValue[channel] = Main.scaleLevel(readByte(channel));
            return false;
        case 66:
            channelCondition[channel] = 1;
            channelValue[channel] = Main.scaleLevel(readByte(channel));
            return false;
        case 98:
        {
            // Java evaluates the sum from left to right, so the first byte read is minutes and the
            // second is seconds.
            int delay = readByte(channel) * 60000 + readByte(channel) * 1000;
            Main.scriptDeadline = Main.getTime() + delay;
            // A zero delay still records scriptDeadline but does not block the channel.
            if (delay != 0)
            {
                channelCondition[channel] = 0;
                channelValue[channel] = Main.scriptDeadline;
            }
            return false;
        }
        case 92:
            channelCondition[channel] = 4;
            channelValue[channel] = readByte(channel);
            return false;
        case 91:
            channelCondition[channel] = 3;
            channelValue[channel] = readByte(channel);
            return false;
        case 90:
        {
            int minSeconds = readByte(channel);
            int maxSeconds = readByte(channel);
            channelCondition[channel] = 0;
            // With minSeconds 2 and maxSeconds 5, the deadline is now plus 2000 plus
            // randomBelow(3001).
            channelValue[channel] = Main.getTime() + minSeconds * 1000 + Main.randomBelow((maxSeconds - minSeconds) * 1000 + 1);
            return false;
        }
        case 94:
            channelCondition[channel] = 5;
            channelValue[channel] = readByte(channel);
            return false;
        case 67:
            channelCondition[channel] = 2;
            // The high byte comes first. Operands 0x01 and 0x2C give 300 before scaling.
            channelValue[channel] = readUnsignedByte(channel) << 8;
            channelValue[channel] = Main.scaleLevel(channelValue[channel] | readUnsignedByte(channel));
            return false;
        case 95:
            channelCondition[channel] = 6;
            channelValue[channel] = readByte(channel);
            return false;
        case 106:
            channelCondition[channel] = 13;
            channelValue[channel] = readByte(channel);
            return false;
        case 102:
            // Opcodes 102 and 103 take no operand and wait until eventFired or stateEventFired is
            // raised.
            channelCondition[channel] = 11;
            return false;
        case 103:
            channelCondition[channel] = 12;
            return false;
        }
    }
    /**
     * Handles opcodes that create, move, split, merge and relabel unit groups by script slot. No
     * case returns true, so a channel runs straight on.
     */
    private static boolean executeUnits(int channel, int op)
    {
        switch (op)
        {
        default:
            return false;
        case 64:
        {
            int team = readByte(channel);
            int cell = readByte(channel);
            int kind = readByte(channel);
            int minSize = Main.scaleLevel(readByte(channel));
            int maxSize = Main.scaleLevel(readByte(channel));
            // Positions are percentages of Main.FIELD. Multiplying before dividing keeps
            // precision, so operand 50 gives FIELD*50/100.
            int x = Main.FIELD * readByte(channel) / 100;
            int y = Main.FIELD * readByte(channel) / 100;
            // The size is the scaled minimum plus randomBelow(max - min + 1).
            placeUnit(team, cell, kind, minSize + Main.randomBelow(maxSize - minSize + 1), x, y);
            return false;
        }
        case 73:
        {
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            int state = readByte(channel);
            if (unit == -1)
            {
                return false;
            }
            // For teams below 2, opcode 73 also records the state as the last key and action,
            // raises stateEventFired for type 12 waits, spawns the team on state 3, and resets the
            // level timer.
            Main.unitState[unit] = (byte) state;
            if (Main.groupTeam[unit] < 2)
            {
                Main.setLastKey(Main.unitState[unit]);
                Main.setLastAction(Main.unitState[unit]);
                Main.stateEventFired = true;
                if (state == 3)
                {
                    Main.spawnTeam(Main.groupTeam[unit]);
                }
                Main.setLevelTimer(-1);
                Main.notifyDone();
            }
            return false;
        }
        case 74:
        {
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            int x = Main.FIELD * readByte(channel) / 100;
            int y = Main.FIELD * readByte(channel) / 100;
            // The speed byte is scaled so that 100 gives (100<<6)/100 = 64, the speed placeUnit
            // gives new groups; 50 gives 32.
            int speed = readByte(channel) << 6;
            speed /= 100;
            if (unit == -1)
            {
                return false;
            }
            Main.moveGroup(unit, x, y, 0);
            Main.groupSpeed[unit] = speed;
            return false;
        }
        case 79:
        {
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            int count = Main.scaleLevel(readByte(channel));
            if (unit != -1)
            {
                // Opcode 79 passes the scaled count to releaseUnitsAbove.
                Main.releaseUnitsAbove(unit, count);
            }
            return false;
        }
        case 93:
        {
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            int target = readByte(channel);
            int maxCount = Main.scaleLevel(readByte(channel));
            int sortMode = readByte(channel);
            if (unit == -1)
            {
                return false;
            }
            splitGroup(unit, target, maxCount, sortMode);
            return false;
        }
        case 76:
        {
            int slotA = readByte(channel);
            int slotB = readByte(channel);
            byte unitA = slotUnit[slotA];
            byte unitB = slotUnit[slotB];
            if (unitA != -1 && unitB != -1)
            {
                Main.mergeGroups(unitA, unitB);
            }
            return false;
        }
        case 78:
        {
            int slot = readByte(channel);
            byte unit = slotUnit[slot];
            if (unit != -1)
            {
                Main.layoutGroup(unit);
            }
            return false;
        }
        case 75:
            // Opcode 75 takes no operand.
            Main.updateGroups();
            return false;
        case 77:
        {
            int slotA = readByte(channel);
            int slotB = readByte(channel);
            byte unitA = slotUnit[slotA];
            byte unitB = slotUnit[slotB];
            if (unitA != -1 && unitB != -1)
            {
                // Opcode 77 sets the first group's alignment to 2 and records the second group in
                // its groupOf.
                Main.alignment[unitA] = 2;
                Main.groupOf[unitA] = (byte) unitB;
            }
            return false;
        }
        }
    }

    /**
     * Handles opcodes that set game parameters, messages, masks and waves. Only opcode 111, which
     * switches level, ends the frame.
     */
    private static boolean executeFlow(int channel, int op)
    {
        switch (op)
        {
        default:
            return false;
        case 112:
            Main.bufferedCount = readByte(channel) * 10;
            return false;
        case 89:
            Main.sceneParameter = readByte(channel);
            return false;
        case 109:
            Main.stepCount = readByte(channel);
            return false;
        case 99:
        {
            int duration = readByte(channel);
            for (int lane = 0; lane < 8; lane++)
            {
                int laneWeight = readByte(channel);
                // laneChance is compared with randomBelow(10000) in spawnUnit. Duration 10 and
                // weight 25 give 250.
                Main.laneChance[lane] = duration * laneWeight;
            }
            return false;
        }
        case 87:
        {
            // Opcode 87 reads and discards four operand bytes, so the channel skips them.
            readByte(channel);
            readByte(channel);
            readByte(channel);
            readByte(channel);
            return false;
        }
        case 101:
            // Message operands index names from 162 on, so operand 3 selects name 165.
            Main.setStatusMessage(Main.nameAt(162 + readByte(channel)));
            return false;
        case 115:
            Main.updateStats(Main.getTime());
            Main.setStatusMessage(Main.emptyString());
            return false;
        case 107:
        {
            int low = readByte(channel);
            int high = readByte(channel);
            // Bits are only added to allowMask here, never cleared.
            Main.allowMask |= Main.bitMask(low, high);
            return false;
        }
        case 114:
            Main.effectTimer = readByte(channel);
            return false;
        case 104:
        {
            readByte(channel);
            Main.setPaused(true);
            return false;
        }
        case 117:
            Main.hudVisible = true;
            Main.notifyDone();
            return false;
        case 116:
            Main.hudVisible = false;
            Main.notifyDone();
            return false;
        case 88:
            // The three wave operands are read in argument order, from left to right.
            Main.addWave(3, 0, readByte(channel), readByte(channel), readByte(channel));
            return false;
        case 86:
            Main.addWave(1, 0, readByte(channel), readByte(channel), readByte(channel));
            return false;
        case 111:
            Main.switchLevel(readByte(channel));
            return true;
        case 100:
            // activeMask is replaced, not merged, by a 16-bit value built from the high byte and
            // then the low byte.
            Main.activeMask = readUnsignedByte(channel) << 8;
            Main.activeMask |= readUnsignedByte(channel);
            return false;
        case 113:
            Main.effectTimer = readByte(channel);
            return false;
        }
    }

    /**
     * Handles opcodes for rounds, the camera, mode switches, the end of a level and on-screen
     * text. Opcodes 83, 84, 70 and 85 return true, which ends the current runChannels pass right
     * after them.
     */
    private static boolean executeSystem(int channel, int op)
    {
        switch (op)
        {
        default:
            return false;
        case 68:
            Main.resetRound();
            return false;
        case 69:
            // Camera targets are the operand times 1000, so 12 gives 12000.
            Main.cameraTargetX = readByte(channel) * 1000;
            Main.cameraTargetY = readByte(channel) * 1000;
            Main.computeCamera();
            return false;
        case 96:
            // Opcodes 96 and 105 keep normalMode and scriptedMode opposite to each other.
            Main.normalMode = false;
            Main.scriptedMode = true;
            return false;
        case 105:
            Main.normalMode = true;
            Main.scriptedMode = false;
            return false;
        case 72:
            // Opcode 72 visits every actor index and moves the cursor to the base of each group
            // found, so the last match wins. It then clears groupsHeld, which opcode 71 sets.
            for (int k = 0; k < Main.actorCount; k++)
            {
                int group = Main.findGroupWithCount(k);
                if (group != -1)
                {
                    Main.setCursorX(Main.baseX[group]);
                    Main.setCursorY(Main.baseY[group]);
                }
            }
            Main.groupsHeld = false;
            Main.notifyDone();
            return false;
        case 71:
            Main.groupsHeld = true;
            Main.notifyDone();
            return false;
        case 83:
            Main.levelOver = true;
            Main.startWinTimer(Main.getTime());
            return true;
        case 84:
            Main.levelOver = true;
            // Opcode 84 ends the level as a loss only when playerWipedOut is 1; otherwise it
            // counts as a win.
            if (Main.playerWipedOut == 1)
            {
                Main.startLossTimer(Main.getTime());
            }
            else
            {
                Main.startWinTimer(Main.getTime());
            }
            return true;
        case 70:
        {
            int slot = readByte(channel);
            // Opcode 70 selects the first body of the slot's group and stores its text for
            // runChannels to hand over after the blink. It ends the frame even when no body is
            // found.
            Main.selectedEntity = Main.findFirstOfGroup(slotUnit[slot]);
            int textIndex = readByte(channel);
            if (Main.selectedEntity != -1)
            {
                Main.blinkStart = Main.getTime();
                Main.hudText = Main.nameAt(162 + textIndex);
            }
            return true;
        }
        case 97:
        {
            // Opcode 97 leaves the focus unchanged when the group has no body.
            int unit = Main.findFirstOfGroup(slotUnit[readByte(channel)]);
            if (unit == -1)
            {
                return false;
            }
            Main.focusX = Main.posX[unit];
            Main.focusY = Main.posY[unit];
            return false;
        }
        case 85:
            Main.setPendingText(Main.nameAt(162 + readByte(channel)), false);
            return true;
        }
    }
    // Every opcode is offered to each handler in turn; a handler returning true stops the frame.
    private static boolean stepChannel(int channel)
    {
        // pos is taken before the opcode byte is read, so offsets count from the opcode's own
        // address.
        int pos = channelPos[channel];
        // The handlers use disjoint opcode numbers, so at most one of them acts. An unknown opcode
        // consumes only its own byte.
        int opcode = readByte(channel);
        if (executeBasic(channel, opcode, pos))
        {
            return true;
        }
        if (executeTimed(channel, opcode))
        {
            return true;
        }
        if (executeUnits(channel, opcode))
        {
            return true;
        }
        if (executeFlow(channel, opcode))
        {
            return true;
        }
        if (executeSystem(channel, opcode))
        {
            return true;
        }
        return false;
    }

    /**
     * Takes the first of 12 groups whose groupHealth is 0 and records it under the script slot
     * cell, or records -1 when none is free. It then spawns up to size bodies in a grid centred on
     * x,y. The grid is turned to face from x,y toward the point 5280,5280.
     */
    private static void placeUnit(int team, int cell, int kind, int size, int x, int y)
    {
        int slot = -1;
        for (int candidate = 0; candidate < 12; candidate++)
        {
            if (Main.groupHealth[candidate] == 0)
            {
                slot = candidate;
                break;
            }
        }
        slotUnit[cell] = (byte) slot;
        if (slot == -1)
        {
            return;
        }
        Main.groupTeam[slot] = (byte) team;
        Main.baseX[slot] = x;
        Main.baseY[slot] = y;
        Main.groupTargetX[slot] = x;
        Main.groupTargetY[slot] = y;
        Main.kills[slot] = 0;
        Main.groupSpeed[slot] = 64;
        Main.alignment[slot] = 0;
        if (team >= 2)
        {
            // Groups of team 2 and up are attached to the group found for a random actor index, or
            // to group 0 when none is found.
            Main.groupOf[slot] = (byte) Main.max(0, Main.findGroupWithCount(Main.randomBelow(Main.actorCount)));
        }
        // columns comes from Main.isqrt(size). The grid divides by it only inside the size > 0
        // branch.
        int columns = Main.isqrt(size);
        if (kind == 2)
        {
            Main.unitState[slot] = 4;
        }
        else
        {
            Main.unitState[slot] = 0;
        }
        Main.groupSize[slot] = (byte) size;
        Main.groupColumns[slot] = (byte) columns;
        int dx = 5280 - Main.baseX[slot];
        int dy = 5280 - Main.baseY[slot];
        int dist2 = Main.scaleProduct(dx, dx) + Main.scaleProduct(dy, dy);
        int dist = Main.fixedSqrt(dist2);
        // When the start lies within 64 of that point, the group faces (0, -64) instead.
        if (dist > 64)
        {
            Main.groupDx[slot] = Main.fixedDivide(dx, dist);
            Main.groupDy[slot] = Main.fixedDivide(dy, dist);
        }
        else
        {
            Main.groupDx[slot] = 0;
            Main.groupDy[slot] = -64;
        }
        int start = Main.randomBelow(Main.maxUnits);
        if (size > 0)
        {
            for (int attempt = 0; attempt < Main.maxUnits; attempt++)
            {
                // Each probe maps start to ((maxUnits/2+1)*start + maxUnits-1) mod maxUnits and
                // accepts only bodies whose bodyState is -2000. With maxUnits 10 and start 3, the
                // first probes are 7 and 1.
                start = ((Main.maxUnits / 2 + 1) * start + Main.maxUnits - 1) % Main.maxUnits;
                if (Main.bodyState[start] != -2000)
                {
                    continue;
                }
                // groupHealth starts at 0 for the chosen group and spawnUnit raises it, so it
                // serves as the grid index of the next body.
                byte health = Main.groupHealth[slot];
                // Offsets are centred on the group. With columns 3, index 4 is row 1 and column 1,
                // so ox = oy = 1088*(2-3+1)/2 = 0; index 0 gives -1088 on both axes.
                int ox = 1088 * (health / columns * 2 - columns + 1) / 2;
                int oy = 1088 * (health % columns * 2 - columns + 1) / 2;
                // The local offset is rotated by the facing (groupDx, groupDy) through
                // scaleProduct and then added to the base position.
                spawnUnit(start, kind, slot,
                     x + Main.scaleProduct(Main.groupDy[slot], ox) - Main.scaleProduct(Main.groupDx[slot], oy),
                     y - Main.scaleProduct(Main.groupDx[slot], ox) - Main.scaleProduct(Main.groupDy[slot], oy));
                // This must come after spawnUnit, which resets bodyIndex to -1.
                Main.bodyIndex[start] = (byte) health;
                // The loop stops once size bodies exist. If fewer free bodies are found, the group
                // stays smaller.
                if (Main.groupHealth[slot] == size)
                {
                    break;
                }
            }
        }
    }

    /**
     * Sets up one body for a group and raises that group's groupHealth. Bodies of teams below 2
     * add to the energy level. Other teams count into countC for kind 6, countE for kind 5, or
     * aliveUnits, which wait types 3, 5 and 1 read. A body of -1 is ignored.
     */
    public static final void spawnUnit(int body, int kind, int group, int x, int y)
    {
        if (body == -1)
        {
            return;
        }
        Main.bodyOwner[body] = (byte) group;
        Main.groupHealth[group]++;
        Main.bodyState[body] = 0;
        Main.entityParam[body] = 4;
        Main.bodyTarget[body] = -1;
        // kind indexes bonusTable, so it must be a valid index there.
        Main.bodyScore[body] = (short) Main.bonusTable[kind];
        Main.bodyTimer[body] = -2000;
        Main.lastMoveTime[body] = 0;
        Main.attackedMask[body] = 0;
        Main.bodyIndex[body] = -1;
        Main.bodyKind[body] = (byte) kind;
        Main.bodyRank[body] = 0;
        Main.bodyHitBy[body] = -1;
        Main.bodyLane[body] = -1;
        if (Main.groupTeam[group] < 2)
        {
            Main.setEnergyLevel(Main.getEnergyLevel() + 1);
        }
        else if (kind == 6)
        {
            Main.countC++;
        }
        else if (kind == 5)
        {
            Main.countE++;
        }
        else
        {
            for (int lane = 0; lane < 8; lane++)
            {
                // Each lane other than 3 may tag the body, with laneChance read as chance out of
                // 10000; a later lane overwrites an earlier one.
                if (Main.laneChance[lane] != 0 && lane != 3 && Main.randomBelow(10000) < Main.laneChance[lane])
                {
                    Main.bodyLane[body] = (byte) lane;
                }
            }
            Main.aliveUnits++;
        }
        Main.setPosition(body, x, y);
    }

    /**
     * Serves opcode 93. It creates an empty group at the source group's base under the target
     * slot. It then moves up to maxCount of the source's bodies in state 0, taken from one end of
     * a list sorted by y for even sortMode or by x for odd.
     */
    private static void splitGroup(int group, int slot, int maxCount, int sortMode)
    {
        // With size 0 no body is spawned, so the new group's health stays 0 until it is set below.
        placeUnit(Main.groupTeam[group], slot, 0, 0, Main.baseX[group], Main.baseY[group]);
        byte target = slotUnit[slot];
        if (target == -1)
        {
            return;
        }
        int count = 0;
        for (int u = 0; u < Main.maxUnits; u++)
        {
            if (Main.bodyOwner[u] == group && Main.bodyState[u] == 0)
            {
                // entityGroup serves as scratch space for the candidate body indexes.
                Main.entityGroup[count++] = (byte) u;
            }
        }
        int moved = Main.min(maxCount, count);

        boolean sorted;
        // This bubble sort puts candidates in ascending coordinate order and repeats until a pass
        // makes no swap.
        do
        {
            sorted = true;
            for (int j = 0; j < count - 1; j++)
            {
                byte left = Main.entityGroup[j];
                byte right = Main.entityGroup[j + 1];
                boolean swap;
                if ((sortMode & 1) == 0)
                {
                    swap = Main.posY[left] > Main.posY[right];
                }
                else
                {
                    swap = Main.posX[left] > Main.posX[right];
                }
                if (swap)
                {
                    Main.entityGroup[j] = right;
                    Main.entityGroup[j + 1] = left;
                    sorted = false;
                }
            }
        }
        while (!sorted);
        // Modes 0 and 3 take the lowest coordinates, and modes 1 and 2 take the highest. For
        // example, mode 2 with maxCount 2 moves the two bodies with the greatest y.
        if (sortMode == 0 || sortMode == 3)
        {
            for (int j = 0; j < moved; j++)
            {
                byte body = Main.entityGroup[j];
                Main.bodyOwner[body] = target;
                Main.bodyIndex[body] = -1;
            }
        }
        else
        {
            for (int j = 0; j < moved; j++)
            {
                byte body = Main.entityGroup[count - 1 - j];
                Main.bodyOwner[body] = target;
                Main.bodyIndex[body] = -1;
            }
        }
        // The moved count replaces the new group's health and is subtracted from the source group.
        Main.groupHealth[target] = (byte) moved;
        Main.groupHealth[group] -= (byte) moved;
    }
}
