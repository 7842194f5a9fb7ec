import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {

    public static final int[] frameCounts = {2, 2, 2, 2, 3, 2};
    public static final int[] offsetTable;
    public static final int[] valueTable;
    public static final int[] sizeTable;
    public static final int[] limitTable;
    public static Graphics graphics;
    public static int screenId;
    public static int frameTicks;
    public static Random random;
    public static int repaintPending;
    public static int keyRepeatTicks;
    public static Sprite[] sprites;
    public static int scrollX;
    public static int scrollY;
    static int timerValue;
    static int stepCount;
    static int levelIndex;
    static int stageIndex;
    static Entity[] entities;
    static Animation[] animations;
    static Animation[] effectAnimations;
    static Image bufferImage;
    static int frameTimer;
    public static int selectedMode;
    public static int progressMax;
    public static int cursorY4;
    static int eventTimer;
    static short[] tileData;
    static String[] menuItems;
    static String[] labelsB;
    static boolean isPaused;
    static boolean isLoaded;
    static boolean isRunning;
    static boolean isReady;
    static int menuState;
    static int menuCursor;
    static int menuTimer;
    public static int score;
    static final int BASE_X;
    static final int BASE_Y;
    static final int BASE_SIZE;
    static int loadProgress;
    public static int menuY;
    public static boolean drawOnlyMode;
    public static String[] messages;
    static int[][] labels;
    static int activeRow;
    static int scrollStep;
    static short[] scriptOffsets;
    static byte[] mapBytes;
    static int screenId2;
    static int cursorIndex;
    static int itemCount;
    static int animFrame3;
    static boolean clipActive;
    static int idleTicks;
    static int flipFrame;
    static int offsetX;
    static int offsetY;
    static int highlightColor;
    static int overrideColor;
    static int cursorX2;
    static int cursorY3;
    static int blinkCounter;
    static byte[] saveData;

    private static void updateScreen() {
        switch (frameTimer) {

            case 0:
                runScript(28, true);
                if (pressedKey(2105360)) {
                    if (cursorIndex == 0) {
                        cursorY4 = saveData[40];
                        openMainMenu();
                    } else {
                        frameTimer = 1;
                        changeScreen(8, 1);
                    }
                    Sound.playEffect(13);
                } else if (pressedKey(1048576)) {
                    changeScreen(27, 0);
                }
                moveCursorVertical();
                return;

            case 1:
                runScript(8, true);
                drawTextAt(messages[118], 8, 4, false);
                if (pressedKey(2105360)) {
                    if (cursorIndex == 0) {
                        frameTimer = 2;
                        cursorY4 = 0;
                        resetState(true);
                        syncRecords(true);
                        loadHeader(1);
                        selectedMode = saveData[41];
                        progressMax = saveData[42];
                        Sound.playEffect(13);
                    } else {
                        frameTimer = 0;
                    }
                }
                moveCursorStep();
                return;

            case 2:
                runScript(36, true);
                drawTextAt(messages[143 + divideByFive(cursorY4)], 36, 6, false);
                drawTextAt(labelsB[cursorY4 * 3], 36, 8, false);
                for (int i = 0; i < 7; i++) {
                    byte value = readRecord(cursorY4)[12 + i];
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
                drawSpriteFrame((cursorY4 - 1 + 30) % 30, 36, 39, false);
                drawSpriteFrame((cursorY4 + 1 + 30) % 30, 36, 40, false);
                drawScriptItem(36, 42);
                drawSpriteFrame(cursorY4, 36, 43, false);
                drawScriptItem(36, 44);
                drawScriptItem(36, 45);

                if (pressedKey(2105360)) {
                    frameTimer = 3;
                    cursorIndex = 0;
                    Sound.playEffect(13);
                    break;
                }
                // held keys repeat every third tick
                if (pressedKey(4100) || (keyHeld(4100) && keyRepeatTicks > 0 && keyRepeatTicks % 3 == 0)) {
                    cursorY4 = (cursorY4 - 1 + 30) % 30;
                } else if (pressedKey(16392) || (keyHeld(16392) && keyRepeatTicks > 0 && keyRepeatTicks % 3 == 0)) {
                    cursorY4 = (cursorY4 + 1) % 30;
                } else if (pressedKey(1048576)) {
                    changeScreen(27, 0);
                }
                return;

            case 3:
                runScript(12, true);
                drawTextAt(messages[58 + selectedMode], 12, 16, cursorIndex == 0);
                drawTextAt((saveData[2] == 1) ? null : messages[56], 12, 17, cursorIndex == 1);
                drawTextAt(messages[61 + progressMax], 12, 18, cursorIndex == 2);
                drawTextAt((saveData[43] == 1) ? null : messages[56], 12, 19, cursorIndex == 3);

                if (cursorIndex < 4) {
                    drawScriptItemAt(-1, -1, 12, 20 + cursorIndex * 2);
                    drawScriptItemAt(-1, -1, 12, 20 + cursorIndex * 2 + 1);
                    drawScriptItem(12, 3);
                } else {
                    drawTextAt(messages[385], 12, 3, false);
                }

                // saveData keeps the cursor entry in slot 40, mode in 41 and progress in 42.
                // Restart (case 1) and case 0 read them back.
                if (pressedKey(2097152) && cursorIndex < 4) {
                    saveData[41] = (byte) (selectedMode);
                    saveData[42] = (byte) (progressMax);
                    saveData[40] = (byte) (cursorY4);
                    setPosition(0);
                    syncRecords(true);

                    openMainMenu();
                    cursorIndex = 0;
                    Sound.playEffect(13);
                } else if (keyHeld(4100)) {
                    if (cursorIndex == 0) {
                        // Mode wraps in 0..2 and progress in 0..3, matching messages 58+ and 61+.
                        selectedMode = (selectedMode - 1 + 3) % 3;
                    } else if (cursorIndex == 1) {
                        saveData[2] = (byte) ((saveData[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        progressMax = (progressMax - 1 + 4) % 4;
                    } else if (cursorIndex == 3) {
                        saveData[43] = (byte) ((saveData[43] == 1) ? 0 : 1);
                    }
                } else if (keyHeld(16392)) {
                    if (cursorIndex == 0) {
                        selectedMode = (selectedMode + 1) % 3;
                    } else if (cursorIndex == 1) {
                        saveData[2] = (byte) ((saveData[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        progressMax = (progressMax + 1) % 4;
                    } else if (cursorIndex == 3) {
                        saveData[43] = (byte) ((saveData[43] == 1) ? 0 : 1);
                    }
                } else if ((cursorIndex == 4) && pressedKey(2105360)) {
                    saveData[41] = (byte) (selectedMode);
                    saveData[42] = (byte) (progressMax);
                    syncRecords(true);
                    changeScreen(6, 0);
                } else if (pressedKey(1048576)) {
                    saveData[41] = (byte) (selectedMode);
                    saveData[42] = (byte) (progressMax);
                    syncRecords(true);
                    frameTimer = 2;
                    cursorIndex = 0;
                } else {
                    moveCursorVertical();
                }

                // Case 3 presents a frame only while a repaint is pending. Case 2 presents only on
                // confirm.
                if (repaintPending != 0) {
                    break;
                }
                return;

            default:
                return;
        }

        presentFrame();
    }

    private static void updateStartMenu() {
        runScript(19, true);
        if (pressedKey(1048576)) {
            changeScreen(27, 0);
            return;
        }
        if (pressedKey(2105360)) {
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
            drawImageRegion(0xFF0000, 0, 10, pos, 10, 10);
            drawTextWide(messages[316 + skip + i], 30, pos, 0xd0000, 200);
            pos += inc;
        }
        drawTextAt((cursorIndex + 1) + "/" + max, 18, 4, false);

        if (pressedKey(1048576)) {
            changeScreen(19, 0);
        } else if (pressedKey(16392)) {
            cursorIndex = (cursorIndex + 1) % max;
        } else if (pressedKey(4100)) {
            cursorIndex = (cursorIndex - 1 + max) % max;
        }
    }

    private static void updateHighScores() {
        if (frameTicks == 0) {
            runScript(3, true);

            if (labels != null) labels = null;
            labels = new int[10][];
            drawOnlyMode = false;
            // Each row holds message index, start y, current y, y offset and tick counter. Its
            // offset comes from menuY after drawTextWide runs with drawOnlyMode cleared; the last
            // row adds 192.
            for (int i = 0; i < 10; i++) {
                labels[i] = new int[5];
                labels[i][0] = 374 + i;
                labels[i][1] = 310;
                labels[i][2] = labels[i][1];
                labels[i][4] = 0;
                drawTextWide(messages[labels[i][0]], 0, 0, 0x10, 200);
                int y = (i == 9 ? menuY + 192 : menuY);
                labels[i][3] = y;
            }
            drawOnlyMode = true;
            activeRow = 0;
            labels[0][2] = 310;

            blinkCounter = 0;
            frameTicks = 1;
        } else if (frameTicks == 1) {
            runScript(3, true);
            drawPanel(graphics, 20, 55, 200, 238);
            for (int i = 0; i < 10; i++) {
                // Rows already released keep scrolling until they pass y 55. They then reset and
                // are skipped while their tick counter is 0.
                if (activeRow > i) {
                    if (labels[i][4] == 0) {
                        continue;
                    }
                    labels[i][2] -= scrollStep;
                    int y = labels[i][2] + labels[i][3];
                    if (y < 55) {
                        labels[i][2] = labels[i][1];
                        labels[i][4] = 0;
                    }
                } else if (activeRow == i) {
                    // The active row eases from its start (310) to 192 over 24 ticks, then scrolls
                    // by scrollStep. Once its top passes 192, the next row starts, wrapping from 9
                    // to 0.
                    if (labels[i][2] > 192) {
                        labels[i][2] = easeValue(labels[i][4], 24, labels[i][1], 192);
                    } else {
                        labels[i][2] -= scrollStep;
                    }
                    labels[i][4]++;
                    int y = labels[i][2] + labels[i][3];
                    if (y < 192) {
                        activeRow = (activeRow + 1 + 10) % 10;
                        labels[activeRow][2] = 310;
                        labels[activeRow][4] = 0;
                    }
                } else if (activeRow < i) {
                    break;
                }
                // Only the first row appends the player name.
                String txt = (labels[i][0] == 374 ? messages[labels[i][0]] + "^" + messages[373] + ": " + PlayerData.playerName : messages[labels[i][0]]);
                drawTextWide(txt, 120, labels[i][2], 0x10, 200);
            }
            drawPanel(graphics, 0, 0, 240, 320);
        }
        if (pressedKey(1048576)) {
            labels = null;
            changeScreen(27, 0);
        }
    }

    /**
     * File layout: an unsigned-short size, 56 unsigned-short script offsets, then the record
     * bytes. Offsets of 32768 or more turn negative in the short table. On any read error the
     * exception is swallowed and mapBytes may stay null.
     */
    private static void loadScript() {
        scriptOffsets = new short[56];
        try {
            DataInputStream df = openResource(messages[44]);
            int fileSize = df.readUnsignedShort();
            // the size includes the 56-entry offset table (112 bytes)
            mapBytes = new byte[fileSize - 112];
            for (int i = 0; i < 56; i++) scriptOffsets[i] = (short) df.readUnsignedShort();
            df.read(mapBytes, 0, fileSize - 112);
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
            o = scriptOffsets[index - 1];
        }
        // Only the second step advances the frame counters, so a script run without it animates
        // nothing.
        if (secondStep) {
            clipActive = false;
            animFrame3++;
            idleTicks++;
            flipFrame++;
            itemCount = mapBytes[o] + 1;
        }

        int pos = findItemOffset(index, 0);
        // The count byte sits just before the first record. A script with no records makes
        // findItemOffset return -1, so this read fails.
        int count = mapBytes[pos - 1];
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, secondStep, false, 1);
            // Scripts 27 and 25 (the latter only while eventTimer is not -1) paint the background
            // over their first record, except on screen 100.
            if (((index == 27) || ((index == 25) && (eventTimer != -1))) &&
                    (i == 0) && (screenId != 100)) {
                drawBackground();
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
        if ((mapBytes[offset + 3] & 4) != 0) s += 5;
        // Packs x in the low 16 bits and y in the high 16 bits. Callers unpack y with an
        // arithmetic shift, so a negative y keeps its sign.
        return readShortBE(mapBytes, offset + s) & 0xFFFF |
               (readShortBE(mapBytes, offset + s + 2) & 0xFFFF) << 16;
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
        if ((mapBytes[offset + 3] & 4) != 0) s += 5;
        int low = readShortBE(mapBytes, offset + s + 12);
        return (readShortBE(mapBytes, offset + s + 14) & 0xFFFF) << 16 |
               low & 0xFFFF;
    }

    /**
     * Script 0 starts at offset 0; script n starts at scriptOffsets[n-1]. After one leading byte
     * comes the record count, then length-prefixed records. Returns -1 when index is outside
     * 0..count-1. Counts are signed bytes.
     */
    private static int findItemOffset(int label, int index) {
        int pos = 0;
        if (label != 0) {
            pos = scriptOffsets[label - 1];
        }
        pos++;
        int count = mapBytes[pos++];
        if (index < 0 || index >= count) return -1;
        int currentCount = 0;
        while (currentCount++ < index) {
            pos = mapBytes[pos] + pos + 1;
        }
        return pos;
    }

    private static int nextRecordOffset(int prev) {
        return mapBytes[prev] + prev + 1;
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
        int type = mapBytes[pos++];
        int group = mapBytes[pos++];
        int mode = mapBytes[pos++];
        boolean conditioned = false;

        boolean isText = ((type == 7) && ((group == 49) || (group == 50) || (group == 51) || (group == 57)));
        if ((type == 2) && ((mode & 4) != 0)) isText = true;
        // Pass 2 only draws text, so text always lands above the graphics drawn in pass 1.
        if (!isText && pass == 2) return next;

        if ((mode & 4) != 0) {
            // The conditional item matching the cursor is the selected one. Selected text is held
            // back from pass 1 and drawn in pass 2. Unselected conditional items are drawn only if
            // they are text.
            if (secondStep && (mapBytes[pos] == cursorIndex)) {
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
                cursorX2 = readShortBE(mapBytes, pos); pos += 2;
                cursorY3 = readShortBE(mapBytes, pos); pos += 2;

                int param4 = mapBytes[pos];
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
                    drawAnimFrame(layer, group, count, cursorX2 + offsetX, cursorY3 + offsetY, param4, 0);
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
        cursorX2 = readShortBE(mapBytes, pos); pos += 2;
        cursorY3 = readShortBE(mapBytes, pos); pos += 2;
        int p2 = readIntBE(mapBytes, pos); pos += 4;
        int p3 = readShortBE(mapBytes, pos) + cursorX2; pos += 2;
        int p4 = readShortBE(mapBytes, pos) + cursorY3;
        graphics.setColor(p2);
        fillRectangle(cursorX2, cursorY3, p3, p4);
    }

    private static void drawSprite(int pos, int height, boolean secondStep) {
        drawSpriteCommand(pos, height, secondStep, 0);
    }

    private static void drawSpriteCommand(int pos, int i, boolean secondStep, int param) {
        cursorX2 = readShortBE(mapBytes, pos); pos += 2;
        cursorY3 = readShortBE(mapBytes, pos); pos += 2;
        int p1 = readIntBE(mapBytes, pos); pos += 4;
        int c2 = readIntBE(mapBytes, pos); pos += 4;
        int p2 = readShortBE(mapBytes, pos); pos += 2;
        int p3 = readShortBE(mapBytes, pos);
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
        byte mode = mapBytes[pos];
        byte steps = mapBytes[++pos];

        // slide-in animation: move from the target position over (steps + 1) frames
        if (secondStep && steps > 0 && animFrame3 <= steps + 1) {
            clipActive = true;
            int toX = readShortBE(mapBytes, ++pos); pos += 2;
            int toY = readShortBE(mapBytes, pos);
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
            drawRegion(p1, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
            return;
        }
        drawImageRegion(p1, c2, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
    }

    private static void drawTextCommand(int type, int pos, boolean drawn, String project, int behavior) {
        cursorX2 = readShortBE(mapBytes, pos); pos += 2;
        cursorY3 = readShortBE(mapBytes, pos);
        drawMenuText(type, pos, drawn, project, behavior);
    }

}
