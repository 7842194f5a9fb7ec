import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the level screen, with all state in static fields. It holds the drawing passes for
 * actors, round timer, overlay and status, and a 15-entry action queue stored flat in columnNames.
 */
public final class Level extends Canvas implements Runnable {
    private static void drawSprites(boolean tinted) {
        // When true, each sprites2 actor is drawn with targetFlag forced to 4, and targetFlag is set
        // to -1 afterwards, not back to its earlier value.
        boolean snapshot =
            (Fighter.targetFlag != 4
                && gameMode == 8
                && Fighter.roundCounter % 5 == 1
                && (sprites2[0].subState == 101
                || sprites2[0].subState == 102
                && !controller.isAirborne())
            );

        // Draw-order codes: below 10 index sprites2, 10 and 11 index players[0] and players[1],
        // and anything else draws the controller.
        for (int i = 0; i < drawOrder.length; i++)
            if (drawOrder[i] < 10) {
                if (snapshot)
                    Fighter.targetFlag = 4;

                sprites2[drawOrder[i]].render(graphics, tinted);

                if (snapshot)
                    Fighter.targetFlag = -1;
            } else if (drawOrder[i] < 12) {
                players[drawOrder[i] - 10].render(graphics, tinted);

                // A finished player is drawn a second time, untinted, with animation 28 for
                // player 0 or 27 for player 1. Its own frame is saved first and restored
                // afterwards so later frames are unaffected.
                if (players[drawOrder[i] - 10].isFinished()) {
                    int frameCol = ((Entity) players[drawOrder[i] - 10]).kind;
                    int frameRow = ((Entity) players[drawOrder[i] - 10]).frame;

                    ((Entity)players[drawOrder[i] - 10]).kind = drawOrder[i] - 10 == 0 ? 28 : 27;
                    ((Entity)players[drawOrder[i] - 10]).frame = 0;

                    players[drawOrder[i] - 10].render(graphics, false);

                    ((Entity)players[drawOrder[i] - 10]).kind = frameCol;
                    ((Entity)players[drawOrder[i] - 10]).frame = frameRow;

                    // The >> 8 drops the low 8 bits of idx1, so the marker offset is kept in
                    // 1/256 pixel units.
                    int screenX = (Entity.screenX(((Entity) players[drawOrder[i] - 10]).posX)
                        + 2
                        + (sprites[((Entity) players[drawOrder[i] - 10]).spriteIndex].idx1 >> 8)
                        );

                    int screenY = sprites[((Entity) players[drawOrder[i] - 10]).spriteIndex].idy1 >> 8;
                    // Subtraction binds before the shift. Altitude 0 gives 108, altitude 27648 gives 0,
                    // and altitude 1280 gives 103.
                    int depthOffset = (27648 - ((Entity) players[drawOrder[i] - 10]).altitude >> 8);

                    // The HP value is shown only when byteBuffer2[2] is 0, no animation runs and
                    // gameMode is at most 4. Otherwise "--" takes its place.
                    if (byteBuffer2[2] == 0 && !animating && gameMode <= 4) {
                        drawTextLine(hpMax + "",
                            Entity.screenX(((Entity) players[drawOrder[i] - 10]).posX)
                            + 2
                            + (sprites[((Entity)players[drawOrder[i] - 10]).spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                ((Entity) players[drawOrder[i] - 10]).posY
                            )
                            - 107
                            + (sprites[((Entity) players[drawOrder[i] - 10]).spriteIndex].idy1 >> 8)
                            + (27648 - ((Entity)players[drawOrder[i] - 10]).altitude >> 8),
                            24592
                        );

                        // cellY counts how many more frames draw the side marker: 30 px right of
                        // player 0, 30 px left of player 1.
                        if (cellY > 0) {
                            sprites[8].drawEntry(
                                graphics,
                                29,
                                0,
                                screenX + (drawOrder[i] - 10 == 0 ? 30 : -30),
                                Entity.screenY(((Entity) players[drawOrder[i] - 10]).posY)
                                    - 107 + screenY + depthOffset + 10,
                                ((Entity) players[drawOrder[i] - 10]).facing,
                                0,
                                0,
                                0,
                                -1
                            );

                            // One frame is used up per finished player drawn, so two finished
                            // players use two in one pass.
                            cellY--;
                        }
                    } else {
                        drawTextLine(
                            "--",
                            Entity.screenX(((Entity) players[drawOrder[i] - 10]).posX)
                            + 2
                            + (sprites[((Entity) players[drawOrder[i] - 10]).spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                ((Entity) players[drawOrder[i] - 10]).posY
                            )
                            - 107
                            + (sprites[((Entity) players[drawOrder[i] - 10]).spriteIndex].idy1 >> 8)
                            + (27648 - ((Entity) players[drawOrder[i] - 10]).altitude >> 8),
                            24592
                        );
                    }
                }
            } else {
                controller.render(graphics, tinted);
            }
    }

    private static void drawRoundTimer() {
        int leftBlink = effectVolume;
        int rightBlink = brightness;
        int leftValue;
        int rightValue;

        // With the screen flipped the two blink counters trade sides, and the fallback values swap
        // between candidates[0] and candidates[31].
        if (flipped) {
            leftBlink = rightBlink;
            rightBlink = effectVolume;
            // Above 12 the counter shows the HUD value. At 12 or below it falls back to the
            // candidates entry.
            leftValue = leftBlink > 12 ? hudRight : candidates[31];
            rightValue = rightBlink > 12 ? hudLeft : candidates[0];
        } else {
            leftValue = leftBlink > 12 ? hudLeft : candidates[0];
            rightValue = rightBlink > 12 ? hudRight : candidates[31];
        }

        // Equals cameraX3 - 240. The HUD slides in proportion: cameraX3 428 gives remaining 188
        // and slideY 55, cameraX3 240 gives 0, and smaller values give a negative slide.
        int remaining = cameraX3 + 120 - 360;
        int slideY = remaining * 55 / 188;

        setClipRect(graphics, 0, 0, 240, 320);

        sprites[9].drawFrame(
            graphics, cameraX2,
            120 - slideY,
            0, 0, 0, 0, 0, -1
        );

        if (blinkTimer2 <= 0) {
            // A negative counter keeps the value steady. Otherwise it is visible on 4 of every 6
            // frames, when counter % 6 is 0..3.
            if (leftBlink < 0 || leftBlink % 6 <= 3) {
                drawTextLine(
                    leftValue + "",
                    keyMap6[cameraX2] - slideY,
                    colStart[cameraX2],
                    24593
                );
            }

            if (rightBlink < 0 || rightBlink % 6 <= 3) {
                drawTextLine(
                    rightValue + "",
                    altValueXs[cameraX2] - slideY,
                    colStart[cameraX2],
                    24593
                );
            }
        }

        // Both counters drop once per call, so the blink ends and the value reverts after the
        // counter passes 12 and later 0.
        brightness--;
        effectVolume--;

        // A negative bytesWritten hides the clock entirely.
        if (bytesWritten >= 0L) {
            int min;
            drawTextLine(
                (
                    (min = timePart(0)) >= 10
                        ? "" : "0")
                    + min,
                cellMap[cameraX2] - slideY, keyMap8[cameraX2], 16417
            );

            // statusText mirrors the drawn clock as "MM : SS". Both parts are zero-padded, so 7
            // minutes 5 seconds gives "07 : 05".
            statusText = (min >= 10 ? "" : "0") + min + " : ";

            drawTextLine(" : ", cellMap[cameraX2] - slideY, keyMap8[cameraX2], 16385);

            int sec;

            String secStr =
                (
                    (sec = timePart(1)) < 10
                        ? "0" : "")
                        + sec;

            // The leading space and +2 x shift place the seconds after the " : " separator drawn
            // at the same anchor.
            drawTextLine(
                " " + secStr,
                cellMap[cameraX2] + 2 - slideY,
                keyMap8[cameraX2],
                16385
            );

            statusText += secStr;
        }

        drawTextLine(
            (byteBuffer2[2] == 0
                ? "" + hpMax : "--"),
            (labelXs[cameraX2] - slideY),
            gridSizes[cameraX2],
            16416
        );

        drawIdleEffects();
    }

    private static void drawOverlay() {
        boolean showScoreP1 = false;
        boolean showScoreP2 = false;
        boolean slideMode = false;

        // Default is actor 5 with no group offset. Slide mode switches to actor 0 and shifts every
        // sprite group by 4, so groups 3..6 become 7..10.
        int targetSlot = 5;
        int scriptState = 0;

        if (sprites2[0].subState != 113) {
            sprites[22].drawFrame(
                graphics, 28, 10, 130,
                0, 0, 0, 0, -1
            );

            int frame = 29;

            // At a slide height of 50 or more, frames 30 and 31 alternate on the parity of
            // animTick2.
            if (Fighter.slideHeight >= 50)
                frame = animTick2 % 2L == 0L ? 30 : 31;

            setClipRect(
                graphics, 0, 130 - Fighter.slideHeight, 240, Fighter.slideHeight
            );

            sprites[22].drawFrame(
                graphics, frame, 10, 130,
                0, 0, 0, 0, -1
            );

            setClipRect(graphics, 0, 0, 240, 320);

            sprites[22].drawFrame(
                graphics, 32, 10, 130,
                0, 0, 0, 0, -1
            );

            if (sprites2[0].subState == 115) {
                runScript(32, true);
            } else if (sprites2[0].subState == 116) {
                showItem(-1, 21, 0);
                drawTextAt(messages[337], 21, 1, false);
                graphics.setColor(0);

                setClipRect(graphics, 0, 308, 240, 12);
                fillRectAt(0, 308, 240, 12);
                drawScriptItem(32, 4);
            }

            slideMode = true;
            targetSlot = 0;
            scriptState = 4;
        }

        // While busy, the return also skips the score texts and the final setClipRect.
        if (busyFlag != 0) {
            return;
        }

        if (((Entity) sprites2[targetSlot]).flags == 33
            && (sprites2[targetSlot].subState == 114
                || sprites2[targetSlot].subState == 109
                || sprites2[targetSlot].subState == 110)) {

            int announceFrames = sprites[22].getGroupLength(3 + scriptState);
            int finishFrames = sprites[22].getGroupLength(
                6 + scriptState
            );

            int finishSpeed = (slideMode ? 1 : 0);

            // Timeline by timer: an announce group, then 20 ticks flashing groups 5/4 every 2
            // ticks with scores, then a finish group. With announceFrames 10 and finishFrames 8,
            // ticks 0-9 announce, 10-29 flash, 30-37 finish, and 38+ fall through.
            if ( ((Entity) sprites2[targetSlot]).countdown
                < announceFrames) {

                drawSprite(
                    3 + scriptState,
                    ((Entity) sprites2[targetSlot]).countdown,
                    49,
                    finishSpeed
                );

            } else if (((Entity) sprites2[targetSlot]).countdown
                < announceFrames + 20
            ) {

                drawSprite(
                    (((Entity) sprites2[targetSlot]).countdown % 4 < 2 ? 5 : 4)
                        + scriptState,
                    0,
                    49,
                    finishSpeed
                );

                // Only one score line shows: P1 in slide mode, P2 otherwise.
                showScoreP1 = slideMode;
                showScoreP2 = !slideMode;
            } else if (((Entity) sprites2[targetSlot]).countdown
                < announceFrames + 20 + finishFrames
            ) {

                drawSprite(
                    6 + scriptState,
                    ((Entity) sprites2[targetSlot]).countdown - announceFrames - 20,
                    49,
                    finishSpeed
                );

            } else if (!slideMode) {
                sprites[25].drawFrame(
                    graphics,
                    1,
                    120,
                    0, 0, 0, 0, 0, -1
                );

                drawFilledRect(
                    0, -1,
                    0, 280,
                    240, 40
                );
            }
        } else {
            if (!slideMode &&
                (((Entity) sprites2[5]).flags != 33
                    || sprites2[5].subState != 111)
                ) {

                sprites[25].drawFrame(
                    graphics,
                    1,
                    120,
                    0, 0, 0, 0, 0, -1
                );

            }
        }

        if (showScoreP1) {
            drawTextAt(Fighter.scores[0] + "", 49, 4, false);
            drawTextAt(labels2[fadeStep], 49, 2, false);
        }

        if (showScoreP2) {
            drawTextAt(Fighter.scores[1] + "", 49, 5, false);
            drawTextAt(labels2[endSlot], 49, 3, false);
        }

        if (slideMode
            && activeLevel == -1
            && (achievementCount == -1
                || achievementCount == 7
                || achievementCount == 8)
            && ((Entity) sprites2[0]).flags == 33
            && sprites2[0].subState != 110
            && sprites2[0].subState != 116
            && (sprites2[0].subState != 112
                || ((Entity) sprites2[0]).countdown != 90)
            ) {

            drawSprite(-1, -1, 49, 6);
            drawTextAt(labels2[fadeStep], 49, 7, false);
            drawTextAt(labels2[endSlot], 49, 8, false);

            // Five result rows: column A is scores[2+i] and column B is scores[7+i]. The last
            // argument highlights a value that beats the opposite column. Zero values are not
            // drawn.
            for (int i = 0; i < 5; i++) {
                if (!Fighter.finished) {
                    drawTextAt("" + (i + 1), 49, 9 + i, false);
                }

                if (Fighter.scores[2 + i] != 0) {
                    drawTextAt(
                        Fighter.scores[2 + i] + "",
                        49,
                        14 + i,
                        Fighter.scores[2 + i] > Fighter.scores[7 + i]
                    );
                }

                if (Fighter.scores[7 + i] != 0) {
                    drawTextAt(
                        Fighter.scores[7 + i] + "",
                        49,
                        19 + i,
                        Fighter.scores[7 + i] > Fighter.scores[2 + i]
                    );

                    // After the match finishes, the row number is drawn only while playing, and
                    // rows with a nonzero B value get "e" instead.
                    if (Fighter.finished) {
                        drawTextAt("e", 49, 9 + i, false);
                    }
                }
            }

            drawTextAt(
                Fighter.scores[0] + "",
                49,
                24,
                Fighter.scores[0] > Fighter.scores[1]
            );

            drawTextAt(
                Fighter.scores[1] + "",
                49,
                25,
                Fighter.scores[1] > Fighter.scores[0]
            );

        }

        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void drawStatus() {
        runScript(51, false);

        drawTextAt(labels2[fadeStep], 51, 2, false);
        drawTextAt(
            candidates[0] + "/" + Fighter.maxValues[mapIndex],
            51,
            3,
            false
        );

        // The cast applies before the division, and the two frames show tens and units: 37000
        // gives 37, drawing frames 3 and 7. Values of 100 or more give a tens frame above 9.
        int remaining = (int) bytesWritten / 1000;

        sprites[10].drawFrame(
            graphics, remaining / 10,
            21, 31,
            0, 0, 0, 0, -1
        );

        sprites[10].drawFrame(
            graphics,
            remaining % 10,
            38, 31,
            0, 0, 0, 0, -1
        );
    }

    // Queue entries are five shorts each: the type, then four values; a zero type marks a free entry.
    private static void addQueueEntry(int type, int slot, int value, int targetType, int targetScore) {
        int idx;
        // The scan stops only at a zero type, so a free entry must exist before adding.
        for (idx = 0; columnNames[idx * 5 + 0] != 0; idx++);

        // Each field is narrowed through byte, so values outside -128..127 wrap: 200 is stored as
        // -56.
        columnNames[idx * 5 + 0] = (short)(byte) type;
        columnNames[idx * 5 + 1] = (short)(byte) slot;
        columnNames[idx * 5 + 2] = (short)(byte) value;
        columnNames[idx * 5 + 3] = (short)(byte) targetType;
        columnNames[idx * 5 + 4] = (short)(byte) targetScore;
    }

    private static void processQueue() {
        for (int i = 0; i < 15; i++) {
            // Type 2 is a swap between two slots. The first actor's team and guard level pass to
            // the second actor, and the first gets team 100. The entry then becomes type 3.
            if (columnNames[i * 5 + 0] == 2) {
                short slotA = columnNames[i * 5 + 1];
                short slotB = columnNames[i * 5 + 2];
                int temp = ((Entity) actorsB[positions[slotA]]).id;

                // Guard level and team are read before reassignment, and copyFrom reads
                // positions[slotB] before swapRange exchanges the two positions.
                actorsB[positions[slotA]].guardLevel = sprites2[temp].guardLevel;
                ((Entity) actorsB[positions[slotA]]).id = 100;
                ((Entity) actorsB[positions[slotB]]).id = temp;

                sprites2[temp].copyFrom(positions[slotB]);

                // Inventory is updated only for slots below 15. slotB gets 3 if the outgoing actor
                // is enraged, else 0.
                if (slotA < 15) {
                    inventory[slotA] = 0;

                    inventory[slotB] = (byte)
                        (actorsB[positions[slotA]].enrageFlag
                            ? 3 : 0);
                }

                swapRange(
                    positions,
                    slotA,
                    slotB,
                    1
                );

                columnNames[i * 5 + 0] = 3;
            } else if (columnNames[i * 5 + 0] == 4) {
                // Type 4 entries are released after one pass.
                columnNames[i * 5 + 0] = 0;
            }
        }
    }

    private static int pickFreeSlot(int excludedSlot) {
        int slot;

        // With a non-negative random value the slot is 20..29. It is retried until it differs from
        // excludedSlot, fits itemCounts[cursorY5], and holds a non-enraged actor. If no slot
        // qualifies, the loop does not end.
        while ((slot = Entity.randomRange(0, 128) % 10 + 5 + 15) == excludedSlot
            || slot == -1
            || slot - 15 + 1 > itemCounts[cursorY5]
            || actorsB[positions[slot]].enrageFlag);

        return slot;
    }

    private static int countEntries(int type) {
        int count = 0;
        for (int i = 0; i < 15; i++) {
            if (columnNames[i * 5 + 0] == type)
                count++;
        }

        return count;
    }

    private static int indexOfEntry(int type, int from) {
        // A start of -1 means search from entry 0.
        int i = from == -1 ? 0 : from;

        for (; i < 15; i++) {

            if (columnNames[i * 5 + 0] == type)
                return i;
        }

        return -1;
    }

    private static int getEntryField(int idx, int field) {
        // Only the four value fields are readable here. Field 0 (type) and others return -1.
        return field >= 1 && field <= 4 ? columnNames[idx * 5 + field]
            : -1;
    }

    private static int pickNextEntry() {
        int idx = 0;

        // Priority: pending swaps (2 or 3) purge types 1 and 5..10 and return the first type 3,
        // which is -1 if only type 2 exists. Next comes type 4 with the same purge, then types
        // 5..9, which purge type 1, then type 1.
        if (indexOfEntry(3, -1) != -1
            || indexOfEntry(2, -1) != -1
            ) {

            removeEntries(5);
            removeEntries(6);
            removeEntries(7);
            removeEntries(8);
            removeEntries(9);
            removeEntries(10);
            removeEntries(1);

            return indexOfEntry(3, -1);
        }

        if ((idx = indexOfEntry(4, -1)) != -1) {
            removeEntries(5);
            removeEntries(6);
            removeEntries(7);
            removeEntries(8);
            removeEntries(9);
            removeEntries(10);
            removeEntries(1);

            return idx;
        }

        for (int i = 5; i <= 9; i++) {
            if ((idx = indexOfEntry(i, -1)) != -1) {
                removeEntries(1);

                return idx;
            }
        }

        idx = indexOfEntry(1, -1);
        return idx;
    }

    private static void removeEntries(int type) {
        for (int i = 0; i < 15; i++) {

            if (columnNames[i * 5 + 0] == type) {
                columnNames[i * 5 + 0] = 0;

                // Later entries shift down one place so occupied entries stay contiguous from
                // index 0.
                for (int k = i; k < 14; k++) {
                    columnNames[k * 5 + 0] = columnNames[(k + 1) * 5 + 0];
                    columnNames[k * 5 + 1] = columnNames[(k + 1) * 5 + 1];
                    columnNames[k * 5 + 2] = columnNames[(k + 1) * 5 + 2];
                    columnNames[k * 5 + 3] = columnNames[(k + 1) * 5 + 3];
                    columnNames[k * 5 + 4] = columnNames[(k + 1) * 5 + 4];
                }
            }
        }
    }

    static void checkAndIssue(int action, int slot) {
        int count = 0;

        if (!((Entity) sprites2[slot]).team) {
            return;
        }

        if (action == 5) {
            // Action 5 is issued only when count / tileOrder[1] beats Fighter.bestScore, which
            // is raised to that value.
            count = playerStat(0, ((Entity) sprites2[slot]).rosterIndex, ((Entity) sprites2[slot]).team);

            int kills;
            if ((kills = count / tileOrder[1]) > Fighter.bestScore)
                Fighter.bestScore = kills;
            else
                return;
        } else if (action == 6) {
            count = playerStat(15, ((Entity) sprites2[slot]).rosterIndex, ((Entity) sprites2[slot]).team);

            // Actions 6..9 fire only on a positive multiple of their divisor: with divisor 5,
            // counts 5 and 10 fire and 7 does not.
            if (count % tileOrder[3] != 0 || count <= 0) {
                return;
            }
        } else if (action == 7) {
            count = playerStat(18, ((Entity) sprites2[slot]).rosterIndex, ((Entity) sprites2[slot]).team);

            if (count % tileOrder[5] != 0 || count <= 0) {
                return;
            }
        } else if (action == 8) {
            count = playerStat(17, ((Entity) sprites2[slot]).rosterIndex, ((Entity) sprites2[slot]).team);

            if (count % tileOrder[7] != 0 || count <= 0) {
                return;
            }
        } else if (action == 9) {
            count = playerStat(16, ((Entity) sprites2[slot]).rosterIndex, ((Entity) sprites2[slot]).team);

            if (count % tileOrder[9] != 0
                || count <= 0
            ) {
                return;
            }
        }

        findBestTarget(slot, action);

        animPhase = 0;

        // The slot field encodes an inactive actor as index + 15.
        addQueueEntry(action,
            ((Entity) sprites2[slot]).team ? ((Entity) sprites2[slot]).rosterIndex : ((Entity) sprites2[slot]).rosterIndex + 15,
            count,
            pairBuffer[0],
            pairBuffer[1]
        );
    }

    private static void findBestTarget(int candidate, int excluded) {
        int bestType = -1;
        int bestScore = -1;

        for (int t = 0; t < 5; t++) {

            if (t != excluded) {
                int score = playerStat(t, ((Entity) sprites2[candidate]).rosterIndex, ((Entity) sprites2[candidate]).team);

                // Any score whose quotient exceeds -1 qualifies, including 0, and later types
                // overwrite earlier ones. The odd tileOrder entries must be nonzero.
                if (-1 < score / tileOrder[t * 2 + 1]) {
                    bestType = t;
                    bestScore = score;
                }
            }
        }

        pairBuffer[0] = bestType;
        pairBuffer[1] = bestScore;
    }
}
