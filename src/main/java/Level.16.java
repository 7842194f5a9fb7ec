import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {

    private static void updateScreen() {
        switch (frameTimer) {

            case 0:
                runScript(28, true);
                if (hasPendingFlag(2105360)) {
                    if (cursorIndex == 0) {
                        cursorX3 = saveBuffer[40];
                        openMainMenu();
                    } else {
                        frameTimer = 1;
                        changeScreen(8, 1);
                    }
                    Sound.playEffect(13);
                } else if (hasPendingFlag(1048576)) {
                    changeScreen(27, 0);
                }
                moveCursorVertical();
                return;

            case 1:
                runScript(8, true);
                drawTextAt(messages[118], 8, 4, false);
                if (hasPendingFlag(2105360)) {
                    if (cursorIndex == 0) {
                        frameTimer = 2;
                        cursorX3 = 0;
                        resetSeason(true);
                        saveOrLoad(true);
                        applyPreset(1);
                        selectedMode = saveBuffer[41];
                        cursorY4 = saveBuffer[42];
                        Sound.playEffect(13);
                    } else {
                        frameTimer = 0;
                    }
                }
                moveCursorStep();
                return;

            case 2:
                runScript(36, true);
                drawTextAt(messages[143 + divideByFive(cursorX3)], 36, 6, false);
                drawTextAt(labelsB[cursorX3 * 3], 36, 8, false);
                for (int i = 0; i < 7; i++) {
                    byte value = readRecord(cursorX3)[12 + i];
                    highlightColor = levelColor(value);
                    drawTextAt("" + value, 36, 30 + i, false);
                    highlightColor = -1;
                    // clip the bar graphic to the stat's percentage of its width
                    int packed = packedItemPosition(36, 23 + i);
                    // Example: a value of 50 clips the 64-pixel bar to 32 pixels.
                    graphics.setClip(packed & 0xFFFF, (packed & 0xFFFF0000) >> 16, value * 64 / 100, 4);
                    drawScriptItem(36, 23 + i);
                    // Restores the full 240x320 clip so later drawing is not cut off.
                    graphics.setClip(0, 0, 240, 320);
                }

                drawScriptItem(36, 41);
                drawScriptItem(36, 37);
                drawScriptItem(36, 38);
                // Neighbours wrap across the 30 entries, so entry 0 shows 29 on its left.
                drawSpriteFrame((cursorX3 - 1 + 30) % 30, 36, 39, false);
                drawSpriteFrame((cursorX3 + 1 + 30) % 30, 36, 40, false);
                drawScriptItem(36, 42);
                drawSpriteFrame(cursorX3, 36, 43, false);
                drawScriptItem(36, 44);
                drawScriptItem(36, 45);

                if (hasPendingFlag(2105360)) {
                    frameTimer = 3;
                    cursorIndex = 0;
                    Sound.playEffect(13);
                    break;
                }
                // held keys repeat every third tick
                if (hasPendingFlag(4100) || (hasRoundFlag(4100) && comboCounter > 0 && comboCounter % 3 == 0)) {
                    cursorX3 = (cursorX3 - 1 + 30) % 30;
                } else if (hasPendingFlag(16392) || (hasRoundFlag(16392) && comboCounter > 0 && comboCounter % 3 == 0)) {
                    cursorX3 = (cursorX3 + 1) % 30;
                } else if (hasPendingFlag(1048576)) {
                    changeScreen(27, 0);
                }
                return;

            case 3:
                runScript(12, true);
                drawTextAt(messages[58 + selectedMode], 12, 16, cursorIndex == 0);
                drawTextAt((saveBuffer[2] == 1) ? null : messages[56], 12, 17, cursorIndex == 1);
                drawTextAt(messages[61 + cursorY4], 12, 18, cursorIndex == 2);
                drawTextAt((saveBuffer[43] == 1) ? null : messages[56], 12, 19, cursorIndex == 3);

                if (cursorIndex < 4) {
                    drawSprite(-1, -1, 12, 20 + cursorIndex * 2);
                    drawSprite(-1, -1, 12, 20 + cursorIndex * 2 + 1);
                    drawScriptItem(12, 3);
                } else {
                    drawTextAt(messages[385], 12, 3, false);
                }

                // saveBuffer keeps the cursor entry in slot 40, mode in 41 and progress in 42.
                // Restart (case 1) and case 0 read them back.
                if (hasPendingFlag(2097152) && cursorIndex < 4) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveBuffer[40] = (byte) (cursorX3);
                    setCurrentDay(0);
                    saveOrLoad(true);

                    openMainMenu();
                    cursorIndex = 0;
                    Sound.playEffect(13);
                } else if (hasRoundFlag(4100)) {
                    if (cursorIndex == 0) {
                        // Mode wraps in 0..2 and progress in 0..3, matching messages 58+ and 61+.
                        selectedMode = (selectedMode - 1 + 3) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        cursorY4 = (cursorY4 - 1 + 4) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if (hasRoundFlag(16392)) {
                    if (cursorIndex == 0) {
                        selectedMode = (selectedMode + 1) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        cursorY4 = (cursorY4 + 1) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if ((cursorIndex == 4) && hasPendingFlag(2105360)) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveOrLoad(true);
                    changeScreen(6, 0);
                } else if (hasPendingFlag(1048576)) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveOrLoad(true);
                    frameTimer = 2;
                    cursorIndex = 0;
                } else {
                    moveCursorVertical();
                }

                // Case 3 resets input only while a key is held or pressed, so a held key toggles
                // once. Case 2 resets only on confirm.
                if (cursorPosition != 0) {
                    break;
                }
                return;

            default:
                return;
        }

        resetInput();
    }

    private static void updateStartMenu() {
        runScript(19, true);
        if (hasPendingFlag(1048576)) {
            changeScreen(27, 0);
            return;
        }
        if (hasPendingFlag(2105360)) {
            if (cursorIndex == 0) {
                changeScreen(18, 0);
            } else if (cursorIndex == 1) {
                changeScreen(53, 0);
            }
            Sound.playEffect(13);
            return;
        }
        moveCursorVertical();
    }

    private static void updateLevelSelect() {
        runScript(18, true);
        int skip = 0;
        int max = frameCounts.length;
        // skip is the total entries on earlier pages, used to index messages from 316. For
        // example, page 2 gives skip 4, so messages 320 and 321 are shown.
        for (int i = 0; i < cursorIndex; i++) skip += frameCounts[i];
        int pos = 65;
        int inc = 60;
        // Two-entry pages space lines 120 pixels apart; three-entry pages space them 60.
        if (frameCounts[cursorIndex] == 2) inc = 120;
        for (int i = 0; i < frameCounts[cursorIndex]; i++) {
            drawFilledRect(0xFF0000, 0, 10, pos, 10, 10);
            drawTextLayout(messages[316 + skip + i], 30, pos, 0xd0000, 200);
            pos += inc;
        }
        drawTextAt((cursorIndex + 1) + "/" + max, 18, 4, false);

        if (hasPendingFlag(1048576)) {
            changeScreen(19, 0);
        } else if (hasPendingFlag(16392)) {
            cursorIndex = (cursorIndex + 1) % max;
        } else if (hasPendingFlag(4100)) {
            cursorIndex = (cursorIndex - 1 + max) % max;
        }
    }

    private static void updateHighScores() {
        if (frameTicks == 0) {
            runScript(3, true);

            if (highScoreRows != null) highScoreRows = null;
            highScoreRows = new int[10][];
            drawOnlyMode = false;
            // Each row holds message index, start y, current y, y offset and tick counter. Its
            // offset comes from menuY after drawTextLayout runs with drawOnlyMode cleared; the last
            // row adds 192.
            for (int i = 0; i < 10; i++) {
                highScoreRows[i] = new int[5];
                highScoreRows[i][0] = 374 + i;
                highScoreRows[i][1] = 310;
                highScoreRows[i][2] = highScoreRows[i][1];
                highScoreRows[i][4] = 0;
                drawTextLayout(messages[highScoreRows[i][0]], 0, 0, 0x10, 200);
                int y = (i == 9 ? menuY + 192 : menuY);
                highScoreRows[i][3] = y;
            }
            drawOnlyMode = true;
            activeRow = 0;
            highScoreRows[0][2] = 310;

            blinkCounter = 0;
            frameTicks = 1;
        } else if (frameTicks == 1) {
            runScript(3, true);
            setClipRect(graphics, 20, 55, 200, 238);
            for (int i = 0; i < 10; i++) {
                // Rows already released keep scrolling until they pass y 55. They then reset and
                // are skipped while their tick counter is 0.
                if (activeRow > i) {
                    if (highScoreRows[i][4] == 0) {
                        continue;
                    }
                    highScoreRows[i][2] -= scrollSpeed;
                    int y = highScoreRows[i][2] + highScoreRows[i][3];
                    if (y < 55) {
                        highScoreRows[i][2] = highScoreRows[i][1];
                        highScoreRows[i][4] = 0;
                    }
                } else if (activeRow == i) {
                    // The active row eases from its start (310) to 192 over 24 ticks, then scrolls
                    // by scrollSpeed. Once its top passes 192, the next row starts, wrapping from 9
                    // to 0.
                    if (highScoreRows[i][2] > 192) {
                        highScoreRows[i][2] = easeValue(highScoreRows[i][4], 24, highScoreRows[i][1], 192);
                    } else {
                        highScoreRows[i][2] -= scrollSpeed;
                    }
                    highScoreRows[i][4]++;
                    int y = highScoreRows[i][2] + highScoreRows[i][3];
                    if (y < 192) {
                        activeRow = (activeRow + 1 + 10) % 10;
                        highScoreRows[activeRow][2] = 310;
                        highScoreRows[activeRow][4] = 0;
                    }
                } else if (activeRow < i) {
                    break;
                }
                // Only the first row appends the player name.
                String txt = (highScoreRows[i][0] == 374 ? messages[highScoreRows[i][0]] + "^" + messages[373] + ": " + PlayerData.playerName : messages[highScoreRows[i][0]]);
                drawTextLayout(txt, 120, highScoreRows[i][2], 0x10, 200);
            }
            setClipRect(graphics, 0, 0, 240, 320);
        }
        if (hasPendingFlag(1048576)) {
            highScoreRows = null;
            changeScreen(27, 0);
        }
    }

    /**
     * File layout: an unsigned-short size, 56 unsigned-short script offsets, then the record
     * bytes. Offsets of 32768 or more turn negative in the short table. On any read error the
     * exception is swallowed and entryBuffer may stay null.
     */
    private static void loadScript() {
        tileSpeeds = new short[56];
        try {
            DataInputStream df = openResource(messages[44]);
            int fileSize = df.readUnsignedShort();
            // the size includes the 56-entry offset table (112 bytes)
            entryBuffer = new byte[fileSize - 112];
            for (int i = 0; i < 56; i++) tileSpeeds[i] = (short) df.readUnsignedShort();
            df.read(entryBuffer, 0, fileSize - 112);
            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static int easeValue(int tick, int ticks, int startY, int yPos) {
        if (tick < 0) tick = 0;
        int delta = yPos - startY;
        if (tick >= ticks) return yPos;
        // Quadratic ease-out: the offset moves fastest at first and slows to zero at `ticks`.
        // Multiplying before dividing keeps integer precision. Example: ticks 24, tick 12, start
        // 310, target 192 gives 310 + (-118 * -432 / -576) = 310 - 88 = 222.
        return startY + (delta * tick * (tick - (ticks << 1)) / (-ticks * ticks));
    }

    private static void runScript(int index, boolean secondStep) {
        int o = 0;
        if (index != 0) {
            o = tileSpeeds[index - 1];
        }
        // Only the second step advances the frame counters, so a script run without it animates
        // nothing.
        if (secondStep) {
            clipActive = false;
            animFrame3++;
            idleTicks++;
            flipFrame++;
            itemCount = entryBuffer[o] + 1;
        }

        int pos = findItemOffset(index, 0);
        // The count byte sits just before the first record. A script with no records makes
        // findItemOffset return -1, so this read fails.
        int count = entryBuffer[pos - 1];
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, secondStep, false, 1);
            // Scripts 27 and 25 (the latter only while eventTimer is not -1) paint the background
            // over their first record, except on screen 100.
            if (((index == 27) || ((index == 25) && (eventTimer != -1))) &&
                    (i == 0) && (screenId != 100)) {
                drawManSprite();
            }
            if (i == 0 && screenId == 33 && (screenId2 == 8 || screenId2 == 13)) {
                drawScriptItem(23, 0);
            } else if (index == 25 && i == count - 1) {
                drawScriptItem(25, 4);
            }
        }
        pos = findItemOffset(index, 0);
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, secondStep, false, 2);
        }
    }

    private static void drawScriptItem(int s, int d) {
        executeScriptCommand(findItemOffset(s, d), false, true, 0);
    }

    static int packedItemPosition(int label, int y) {
        int offset = findItemOffset(label, y);
        int s = 4;
        // conditional records carry 5 extra header bytes
        if ((entryBuffer[offset + 3] & 4) != 0) s += 5;
        // Packs x in the low 16 bits and y in the high 16 bits. Callers unpack y with an
        // arithmetic shift, so a negative y keeps its sign.
        return readShortBE(entryBuffer, offset + s) & 0xFFFF |
               (readShortBE(entryBuffer, offset + s + 2) & 0xFFFF) << 16;
    }

    private static int itemX(int label, int y) {
        return packedItemCoords(label, y) & 0xFFFF;
    }

    private static int itemY(int label, int y) {
        return (packedItemCoords(label, y) & 0xFFFF0000) >> 16;
    }

    /**
     * Reads the two shorts 12 bytes past the x,y pair. In drawSpriteCommand's record layout these
     * are the width and height fields.
     */
    private static int packedItemCoords(int label, int y) {
        int offset = findItemOffset(label, y);
        int s = 4;
        if ((entryBuffer[offset + 3] & 4) != 0) s += 5;
        int low = readShortBE(entryBuffer, offset + s + 12);
        return (readShortBE(entryBuffer, offset + s + 14) & 0xFFFF) << 16 |
               low & 0xFFFF;
    }

    /**
     * Script 0 starts at offset 0; script n starts at tileSpeeds[n-1]. After one leading byte
     * comes the record count, then length-prefixed records. Returns -1 when index is outside
     * 0..count-1. Counts are signed bytes.
     */
    private static int findItemOffset(int label, int index) {
        int pos = 0;
        if (label != 0) {
            pos = tileSpeeds[label - 1];
        }
        pos++;
        int count = entryBuffer[pos++];
        if (index < 0 || index >= count) return -1;
        int currentCount = 0;
        while (currentCount++ < index) {
            pos = entryBuffer[pos] + pos + 1;
        }
        return pos;
    }

    private static int nextRecordOffset(int prev) {
        return entryBuffer[prev] + prev + 1;
    }

    /**
     * Record layout: length byte, type, group, mode. If mode bit 4 is set, 5 condition bytes
     * follow, the first compared with cursorIndex. Then comes the x,y short pair. Mode bit 0x10
     * draws only through drawScriptItem; bit 0x20 holds an animation on its last frame. Returns
     * the offset of the next record.
     */
    private static int executeScriptCommand(int index, boolean secondStep, boolean skip, int pass) {
        int next = nextRecordOffset(index);
        int pos = index + 1;
        int type = entryBuffer[pos++];
        int group = entryBuffer[pos++];
        int mode = entryBuffer[pos++];
        boolean conditioned = false;

        boolean isText = ((type == 7) && ((group == 49) || (group == 50) || (group == 51) || (group == 57)));
        if ((type == 2) && ((mode & 4) != 0)) isText = true;
        // Pass 2 only draws text, so text always lands above the graphics drawn in pass 1.
        if (!isText && pass == 2) return next;

        if ((mode & 4) != 0) {
            // The conditional item matching the cursor is the selected one. Selected text is held
            // back from pass 1 and drawn in pass 2. Unselected conditional items are drawn only if
            // they are text.
            if (secondStep && (entryBuffer[pos] == cursorIndex)) {
                if (isText && pass == 1) return next;
                pos += 5;
                conditioned = true;
            } else {
                if (pass == 2) return next;
                pos += 5;
                if (commandKind(type) != 2) return next;
            }
        }
        if (((mode & 0x10) != 0) && !skip) return next;
        if (type == 1) {
            if ((mode & 4) == 0 || conditioned)
                drawSprite(pos, -1, secondStep);
        } else {
            // While a slide-in is running, other non-sprite records in the same script are
            // skipped.
            if (clipActive && secondStep) return next;
            if (type == 0) {
                drawFilledRect(pos);
            } else if (commandKind(type) == 2) {
                drawTextCommand(type, pos, conditioned, null, mode);
            } else {
                cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
                cursorY3 = readShortBE(entryBuffer, pos); pos += 2;

                int param4 = entryBuffer[pos];
                if (highlightColor >= 0) param4 = highlightColor;
                int layer = commandLayer(type);
                if (commandKind(type) == 0) {
                    sprites[layer].drawFrame(graphics, group, cursorX2 + offsetX, cursorY3 + offsetY, 0, 0, 0, param4, -1);
                } else {
                    // Counters are incremented before drawing, so subtracting one makes the first
                    // frame 0.
                    int count = animFrame3 > 0 ? animFrame3 - 1 : 0;
                    if ((mode & 4) != 0) {
                        count = idleTicks > 0 ? idleTicks - 1 : 0;
                    }
                    if ((mode & 0x20) != 0
                            && count >= sprites[layer].getGroupLength(group)) {
                        count = sprites[layer].getGroupLength(group) - 1;
                    }
                    drawAnimatedSprite(layer, group, count, cursorX2 + offsetX, cursorY3 + offsetY, param4, 0);
                }
            }
        }
        return next;
    }

    /**
     * Kinds: -1 for negative types, 0 single sprite frame, 2 text, 3 region sprite (type 1), 1
     * animated frame for everything else.
     */
    private static int commandKind(int type) {
        if (type <= -1) {
            return -1;
        } else if ((type == 6) || (type == 11) ||
                (type == 13) || (type == 15) || (type == 17) || (type == 18) ||
                (type == 19)) {
            return 0;
        } else if ((type == 2) || (type == 3) || (type == 4)) {
            return 2;
        } else if (type == 1) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Types not listed give -1. That is not a valid sprites index, so only listed types may reach
     * sprite drawing.
     */
    private static int commandLayer(int type) {
        if (type == 6) {
            return 19;
        } else if (type == 7) {
            return 19;
        } else if (type == 4) {
            return 20;
        } else if (type == 8) {
            return 18;
        } else if (type == 9) {
            return 22;
        } else if (type == 11) {
            return 33;
        } else if (type == 30) {
            return 23;
        } else if ((type == 13) ||
                (type == 14)) {
            return 25;
        } else if ((type == 15) ||
                (type == 16)) {
            return 26;
        } else if (type == 17) {
            return 33;
        } else if (type == 18) {
            return 33;
        } else if (type == 21) {
            return 17;
        } else if ((type == 19) ||
                (type == 20)) {
            return 34;
        } else {
            return -1;
        }
    }

    /**
     * Width and height are stored relative to x,y and converted to right and bottom edges here.
     * For example, x 10 and width 50 give 60.
     */
    private static void drawFilledRect(int pos) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos); pos += 2;
        int p2 = readIntBE(entryBuffer, pos); pos += 4;
        int p3 = readShortBE(entryBuffer, pos) + cursorX2; pos += 2;
        int p4 = readShortBE(entryBuffer, pos) + cursorY3;
        graphics.setColor(p2);
        fillRectAt(cursorX2, cursorY3, p3, p4);
    }

    private static void drawSprite(int pos, int height, boolean secondStep) {
        drawSpriteCommand(pos, height, secondStep, 0);
    }

    private static void drawSpriteCommand(int pos, int i, boolean secondStep, int param) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos); pos += 2;
        int p1 = readIntBE(entryBuffer, pos); pos += 4;
        int c2 = readIntBE(entryBuffer, pos); pos += 4;
        int p2 = readShortBE(entryBuffer, pos); pos += 2;
        int p3 = readShortBE(entryBuffer, pos);
        // i arrives as a percentage of the width: 64 wide at 50 gives 32. With param 1 the
        // shortened region stays right-aligned.
        if (i != -1) {
            i = p2 * i / 100;
        }
        if (param == 1) {
            cursorX2 = cursorX2 + p2 - i;
        }
        if (overrideColor != 0) {
            p1 = overrideColor;
        }

        pos += 2;
        byte mode = entryBuffer[pos];
        byte steps = entryBuffer[++pos];

        // slide-in animation: move from the target position over (steps + 1) frames
        if (secondStep && steps > 0 && animFrame3 <= steps + 1) {
            clipActive = true;
            int toX = readShortBE(entryBuffer, ++pos); pos += 2;
            int toY = readShortBE(entryBuffer, pos);
            cursorX2 = toX - animFrame3 * (toX - cursorX2) / (steps + 1);
            cursorY3 = toY - animFrame3 * (toY - cursorY3) / (steps + 1);
            p2 = p2 * animFrame3 / (steps + 1);
            p3 = p3 * animFrame3 / (steps + 1);
        } else if (secondStep && clipActive) {
            clipActive = false;
            return;
        }

        // The byte is signed, so it is masked to compare against 255. Only mode 255 uses the
        // second colour word c2.
        if ((mode & 0xFF) != 255) {
            drawFramedBox(p1, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
            return;
        }
        drawFilledRect(p1, c2, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
    }

    private static void drawTextCommand(int type, int pos, boolean drawn, String project, int behavior) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos);
        drawMenuText(type, pos, drawn, project, behavior);
    }

}
