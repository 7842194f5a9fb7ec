import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {

    private static void updateState() {
        if (bgScroll == 320) {
            bgScroll = 72;
        }
        // While the lock counts down, keys are cleared every tick before the state runs, so no
        // state sees input.
        if (nextScreen > 0) {
            resetInput();
            nextScreen--;
        }
        switch (screenId) {
            case 0:
                runIntroStep();
                return;
            case 2:
                updateSoundPrompt();
                return;
            case 3:
                updateMenu();
                return;
            case 4:
                Sound.stopAll();
                // Sound is stopped on every paused tick, and the pause screen is drawn before its
                // input is handled.
                runProgressStep();
                runGameStartStep();
                return;
            case 5:
                updatePlaying();
                return;
            case 6:
                updateScreen();
                return;
            case 8:
                advancePhase();
                return;
            case 9:
                handleBoxScore();
                return;
            case 10:
                handleTeamSelect();
                return;
            case 14:
                updateMatchSetup();
                return;
            case 16:
                updateOptionToggles();
                return;
            case 17:
                updateCharacterSelect();
                return;
            case 19:
                return;
            case 21:
                updateResults();
                return;
            case 22:
                handlePlayerDetail();
                return;
            case 25:
                updateHighScores();
                return;
            case 26:
                updateLevelSelect();
                return;
            case 29:
                updateTitleScreen();
                return;
            case 31:
                {
                    // translate the pressed key into the code the promotion screen expects
                    int promoKey = 0;
                    // The first matching mask wins; if no mask matches, promoKey stays 0.
                    if (cursorPosition != 0) {
                        int key;
                        if (hasPendingFlag(4100)) {
                            key = 23;
                            promoKey = key;
                        } else if (hasPendingFlag(16392)) {
                            key = 24;
                            promoKey = key;
                        } else if (hasPendingFlag(1025)) {
                            key = 21;
                            promoKey = key;
                        } else if (hasPendingFlag(65538)) {
                            key = 32;
                            promoKey = key;
                        } else if (hasPendingFlag(1048576)) {
                            key = 26;
                            promoKey = key;
                        } else if (hasPendingFlag(2097152) || hasPendingFlag(2105360)) {
                            key = 25;
                            promoKey = key;
                        }
                    }
                    Promo.paint(graphics);
                    // When the promotion screen reports it is done, control goes through the
                    // transition state (8) to screen 27.
                    if (Promo.update(promoKey)) {
                        flagA = true;
                        backAllowed = true;
                        cursorX = 27;
                        cursorY = -1;
                        // scoreLimit is reset only after the state switch, so a later visit starts
                        // from 0.
                        setState(8);
                        scoreLimit = 0;
                        return;
                    }
                    break;
                }
            case 33:
                handleInput();
                return;
            case 34:
                updateOptionsScreen();
                return;
            case 35:
                drawRosterScreen();
                return;
            case 36:
                updateSettingsMenu();
                return;
            case 37:
                handleMainMenu();
                return;
            case 38:
                updateSelectionScreen();
                return;
            case 39:
                drawStatsScreen();
                return;
            case 42:
                drawSummaryScreen();
                return;
            case 43:
                drawDetailScreen();
                return;
            case 44:
                drawSelectScreen();
                return;
            case 45:
                drawMainMenu();
                return;
            case 49:
                updateTitle();
                return;
            case 50:
                updateStartMenu();
                return;
            case 51:
                handleSeasonMenu();
                break;
            case 100:
                runSplashStep();
                return;
            default:
                break;
        }
    }

    private static void handleRoundEnd() {
        if (screenId == 9 && confirmState == 2 || screenId == 10 || screenId == 21) {
            phase = -3;
            if (screenId == 21) {
                if (deathTimer != -1) {
                    // onPhaseChange runs for phase -3 through 6, ten calls in all, before the saved
                    // mode and players are restored. A deathTimer of -1 means nothing was saved.
                    while (phase <= 6) {
                        onPhaseChange(true, false);
                        phase++;
                    }
                    phase = 0;
                    gameMode = deathTimer;
                    cursorX3 = endingBoost;
                    cursorY5 = delayTicks;
                    flipped = cheatsOn;
                    if (deathTimer == 16) {
                        busyFlag = 0;
                    }
                    changeScreen(25, 0);
                    return;
                }
                flagA = true;
                backAllowed = true;
                cursorX = 53;
                cursorY = -1;
            } else {
                // Coming from the round intro (state 9), no outgoing transition is played.
                flagA = screenId != 9;
                backAllowed = true;
                cursorX = -1;
                cursorY = screenId;
                if (screenId == 10) {
                    // In story mode a won round advances the chapter, then returns through state
                    // 37 with the difficulty read from saveBuffer[41].
                    if (autoPlay) {
                        setCurrentDay(currentIndex + 1);
                        cursorY = 37;
                        selectedMode = saveBuffer[41];
                        saveOrLoad(true);
                    } else {
                        changeScreen(gameMode == 16 ? 45 : 43, mapIndex);
                    }
                }
            }
            setState(8);
        }
    }

    private static void handleGameKeys() {
        if (hasPendingFlag(2097152) && bonusFlag && screenId == 5) {
            changeScreen(23, 0);
            Sound.stopAll();
            Sound.stopMusic();
        }
        // This casts sprites2[focusUnit] to Entity, so in modes 0-4 that slot must hold an
        // Entity. Nothing fires during replay, after time runs out, or while the action is 36 or
        // -1.
        if (hasPendingFlag(524288) && gameMode <= 4 && screenId == 5 && !animating && ((Entity) sprites2[focusUnit]).flags != 36 && ((Entity) sprites2[focusUnit]).flags != -1 && bytesWritten > 0L) {
            int cooldown;
            // If any of bits 16-30 of the fighter flags are set, action 5 runs, bits 7-8 of
            // codeState are cleared and the cooldown becomes 0. Otherwise the special needs
            // specialReady, and without it the method returns with activeIndex unchanged.
            if ((sprites2[focusUnit].stateTime & 0x7fff0000) != 0) {
                applyLayout(5);
                codeState &= ~0x180;
                cooldown = 0;
            } else {
                if (!sprites2[focusUnit].specialReady) {
                    return;
                }
                applyLayout(7);
                cooldown = 800;
            }
            activeIndex = cooldown;
        }
    }

    private static void updateGame() {
        Fighter.activeCount = 0;
        for (int index = 0; index < 10; index++) {
            // Only the slots listed for the current game mode are updated. Mode 32 adds slot 2
            // only from wave 9 on.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (index == 0 || index == 5) || (gameMode == 8 || gameMode == 64) && index == 0
                    || gameMode == 32 && (index == 0 || index == 1 || index == 2 && busyFlag >= 9 || index == 5 || index == 6)) {
                sprites2[index].update();
            }
        }
        // Every 40 frames, except during replay, the pool entries referenced by positions 5..14
        // and 20..29 gain one energy, capped at Fighter.maxEnergy.
        if (!animating && frameTick % 40L == 0L) {
            for (int index = 5; index < 15; index++) {
                actorsB[positions[index]].energy++;
                if (actorsB[positions[index]].energy > Fighter.maxEnergy) {
                    actorsB[positions[index]].energy = Fighter.maxEnergy;
                }
            }
            for (int index = 20; index < 30; index++) {
                actorsB[positions[index]].energy++;
                if (actorsB[positions[index]].energy > Fighter.maxEnergy) {
                    actorsB[positions[index]].energy = Fighter.maxEnergy;
                }
            }
            int chance;
            // This is roughly an 8% chance per 40-frame check. It needs a valid time-limit index,
            // checked before timeLimits is read, and bytesWritten at least 30000 below its starting
            // limit. It spawns kinds 15..19 and stops once more than 4 kind-2 actors exist.
            if (gameMode <= 4 && (chance = Entity.randomRange(0, 1000) % 100) < 8 && cursorY4 > -1 && bytesWritten <= timeLimits[cursorY4] - 30000 && countEntries(2) <= 4) {
                int kind;
                int position = pickFreeSlot(kind = Entity.randomRange(0, 100) % 5 + 15);
                addQueueEntry(2, kind, position, 0, 0);
            }
        }
        recountSlots();
        // updatePlaying resets cellX to -1 every tick, so the event lookup runs at most once
        // per tick.
        if (bytesWritten >= 0L && cellX == -1) {
            cellX = pickAction();
            if (cellX >= 0 && activeSlot >= 0) {
                sprites2[activeSlot].setState(30, 1);
            }
        }
        recountSlots();
        controller.update();
        recountSlots();
        if (exitRequested) {
            // Each slot takes two shorts, x at 2*i and y at 2*i+1, so historyBuffer needs at
            // least 260 entries. The position is stored before updateCamera runs this tick, and
            // the casts keep only the low 16 bits.
            historyBuffer[historyTail << 1] = (short) cameraX3;
            historyBuffer[(historyTail << 1) + 1] = (short) cameraY3;
        }
        updateCamera(false);
        // This passes false only when pause is pressed, allowed and state is 5. That is the same
        // condition under which handleGameKeys opens the pause screen.
        processInput(!hasPendingFlag(2097152) || !bonusFlag || screenId != 5);
        if (exitRequested) {
            // ring buffer of 130 recorded positions
            historyTail = (historyTail + 130 + 1) % 130;
            // When the write index catches up with the start, the oldest slot is dropped, so at
            // most 129 positions are kept. For example, with start 0 and end 129, end wraps to 0,
            // which equals start, so start moves to 1.
            if (historyTail == historyHead) {
                historyHead = (historyHead + 130 + 1) % 130;
            }
        }
        if (animating) {
            if (hasPendingFlag(1048576)) {
                // If the cursor is not already on the newest slot (end - 1), it moves to the slot
                // before that. With historyTail 0, the newest is 129 and the cursor goes to 128.
                if (readIndex != (historyTail - 1 + 130) % 130) {
                    readIndex = (historyTail - 1 - 1 + 130) % 130;
                }
                confirmed = false;
                confirmedNew = true;
                Sound.stopAll();
            }
            updateTitleMenu();
        }
        handleGameKeys();
        handleRoundEnd();
    }

    private static void updatePlaying() {
        animTick2 += 1L;
        if (gameMode == 16 && sprites2[0].subState != 117 && sprites2[0].subState != 112 || gameMode == 8 && sprites2[0].subState != 105 && sprites2[0].subState != 104) {
            Sound.playMusic(-1, true);
        }
        if (flagAd) {
            resetMatch(false);
        }
        Fighter.inGame = true;
        cellX = -1;
        tickEventQueue();
        if (gameMode == 32 || gameMode == 16 && busyFlag != 0) {
            updateScene();
        }
        updateGame();
    }

    private static void updateSoundPrompt() {
        runScript(8, true);
        drawTextAt(messages[289], 8, 4, false);
        if (hasPendingFlag(66563)) {
            moveCursorStep();
            return;
        }
        if (hasPendingFlag(2105360)) {
            // Selection 0 turns sound on. Any other selection leaves gameOverFlag as it was.
            if (cursorIndex == 0) {
                gameOverFlag = true;
            }
            clearSprite(24);
            // The loader starts with frameTick at 0 and no pending keys.
            screenId = 100;
            Sound.playEffect(13);
            resetInput();
            frameTick = 0L;
        }
    }

    private static void updateTitleScreen() {
        // messageTarget is cleared only once Sound reports it as current, so playback is retried
        // every frame until then.
        if (messageTarget == 7) {
            Sound.playMusic(messageTarget, false);
            if (Sound.currentId == messageTarget) {
                messageTarget = -1;
            }
        }
        drawImageAt(splashImage, 0, 0);
        // blinking prompt
        if (frameTick % 12L < 6L) {
            // The prompt is visible for 6 frames out of every 12.
            drawTextLine(messages[388], 120, 285, 18);
        }
        if (cursorPosition != 0) {
            resetInput();
            changeScreen(27, 0);
            // The title image is dropped once the title screen is left and is not used again.
            splashImage = null;
        }
    }

    private static void setMenuEntry(int value) {
        // Slot 7 is the fifth item of menu 3, since items start at slot 3.
        menuTable[3][7] = value;
    }

    private static int currentMenuItem() {
        // Slot 1 of a menu holds its item count and items start at slot 3. The count is added so
        // the index wraps. With count 5, selection 3 and offset 4, (3+4+5)%5 = 2, so menuTable[m][5]
        // is returned.
        return menuTable[activeMenuIndex][3 + (cursorIndex + scrollOffset + menuTable[activeMenuIndex][1]) % menuTable[activeMenuIndex][1]];
    }

    private static void updateMenu() {
        drawMenu();
        handleMenuSelect();
    }

    private static void drawMenu() {
        if (messageTarget == 7 && screenId2 == 27) {
            Sound.playMusic(messageTarget, false);
            if (Sound.currentId == messageTarget) {
                messageTarget = -1;
            }
        }
        switch (frameTicks) {
            // The layout is loaded on entering the menu, and the figure cycle restarts at 0.
            case 0:
                if (gameActive) {
                    runScript(screenId2, true);
                }
                frameTicks = 1;
                blinkCounter = 0;
                return;
            case 1:
                if (gameActive) {
                    runScript(screenId2, true);
                }
                if (screenId2 != 13) {
                    drawMenuItems(15, 20);
                    return;
                }
                break;
            // frameTicks 2 opens the queued cursorX with the menu offset reset.
            case 2:
                runScript(screenId2, false);
                scrollOffset = 0;
                changeScreen(cursorX, 0);
                break;
            default:
                break;
        }
    }

    private static void handleMenuSelect() {
        if (frameTicks != 1) {
            return;
        }
        if (hasPendingFlag(2105360)) {
            if (screenId2 == 13) {
                if (cursorIndex == 0) {
                    gameActive = false;
                    return;
                }
                changeScreen(27, 0);
                return;
            }
            Sound.stopAll();
            Sound.playEffect(13);
            if (highlightIndex == 73) {
                gameMode = 2;
                applyPreset(0);
                selectedMode = saveBuffer[0];
                cursorY4 = saveBuffer[13];
                cursorX3 = keyMap10[Entity.randomRange(0, 40) % 5];
                // Redraws until the two differ. The loop ends only if the two choice tables allow
                // different picks.
                do {
                    cursorY5 = colEnd[Entity.randomRange(0, 40) % 5];
                } while (cursorX3 == cursorY5);
                // saveBuffer[6] picks the next screen: 0 shows the option toggles (16), otherwise
                // the story text (25).
                changeScreen(saveBuffer[6] == 0 ? 16 : 25, 0);
                flipped = true;
                activeSide = cursorX3;
                phase = 0;
                return;
            }
            if (highlightIndex == 74) {
                cursorIndex = 0;
                gameMode = 1;
                setState(17);
                cursorX3 = 0;
                cursorY5 = 1;
                paused2 = true;
                applyPreset(0);
                selectedMode = saveBuffer[0];
                cursorY4 = saveBuffer[13];
                flipped = true;
                phase = 0;
                return;
            }
            if (highlightIndex == 75) {
                gameMode = 4;
                setState(6);
                // Below 30 in saveBuffer[40] the tournament starts at step 0. Otherwise progress is
                // reset and saved, and play resumes at step 2.
                if (saveBuffer[40] < 30) {
                    frameTimer = 0;
                } else {
                    frameTimer = 2;
                    cursorX3 = 0;
                    resetSeason(false);
                    saveOrLoad(true);
                }
                cursorIndex = 0;
                applyPreset(1);
                selectedMode = saveBuffer[41];
                cursorY4 = saveBuffer[42];
                phase = 0;
                return;
            }
            if (highlightIndex == 76) {
                autoPlay = false;
                changeScreen(9, 0);
                flipped = true;
                phase = 0;
                return;
            }
            if ((highlightIndex == 81 || highlightIndex == 82 || highlightIndex == 83) && Promo.isAvailable()) {
                String loadingText = messages[363];
                System.out.println("IGP.enterIGP(loadingStr, 0);");
                Promo.enter(loadingText, 0);
                // The flag in saveBuffer[11] is cleared and saved only once.
                if (saveBuffer[11] == 1) {
                    saveBuffer[11] = 0;
                    saveOrLoad(true);
                }
                flipped = true;
                phase = 0;
                screenId = 31;
                return;
            }
            if (highlightIndex == 77) {
                changeScreen(29, 0);
                return;
            }
            if (highlightIndex == 78) {
                changeScreen(19, 0);
                return;
            }
            if (highlightIndex == 79) {
                changeScreen(3, 0);
                return;
            }
            if (highlightIndex == 86) {
                changeScreen(13, 1);
                return;
            }
        } else {
            // On screen 27 the other keys scroll the menu instead of moving the selection.
            if (screenId2 == 27) {
                moveCursorWrap(menuTable[activeMenuIndex][1]);
                return;
            }
            moveCursorVertical();
        }
    }

    /**
     * Sprites go in slots 27..32, and a slot is loaded only while it is empty.
     */
    private static void loadManSprites() {
        for (int index = 0; index < 6; index++) {
            if (sprites[27 + index] == null) {
                Gauge[] target = sprites;
                openResource(new StringBuffer().append("/man_").append(1 + index).append(".bin").toString());
                target[27 + index] = new Gauge(readResource(0));
                sprites[27 + index].buildImages(0, 0, -1, -1, true);
            }
        }
    }

    private static void releaseManSprites(boolean releaseAll) {
        // Without releaseAll, one figure is picked at random and kept while the other five are
        // freed. With releaseAll, the pick is cleared and all six are freed.
        if (!releaseAll && eventTimer == -1) {
            eventTimer = Entity.randomRange(0, 100) % 6;
        }
        if (releaseAll) {
            eventTimer = -1;
        }
        for (int index = 0; index < 6; index++) {
            if (index != eventTimer) {
                clearSprite(27 + index);
            }
        }
    }

    private static void drawManSprite() {
        int slide = 255;
        int man = eventTimer;
        if (eventTimer == -1) {
            // cycle through the six figures, sliding each one in and out
            if (++blinkCounter > 1085) {
                blinkCounter = 0;
            }
            // The timer runs 0..1085, which is 6 figures times 181 frames, so man is always 0..5.
            man = blinkCounter / 181;
            int phase;
            int value;
            // Per 181-frame phase: frames 0-4 give slide 0, which draws the figure 146 px right of
            // its layout x. Frames 5-77 raise slide by 2 per frame. Frames 78-107 hold 146, which
            // is in place. Frames 108-180 fall back toward 0. Phase 40 gives slide 70, drawn 76 px
            // right.
            if ((phase = blinkCounter % 181) < 5) {
                value = 0;
                slide = value;
            } else if (phase >= 78 && phase < 108) {
                value = 146;
                slide = value;
            } else {
                int high;
                int low;
                if (phase >= 5 && phase < 78) {
                    high = phase;
                    low = 5;
                    value = (high - low) * 2;
                    slide = value;
                } else if (phase >= 108 && phase < 181) {
                    high = 181;
                    low = phase;
                    value = (high - low) * 2;
                    slide = value;
                }
            }
        }
        // packed position: x in the low 16 bits, y in the high 16 bits
        int position = packedItemPosition(27, 2 + man);
        int yOffset = 0;
        // A fixed figure gets no horizontal slide and is raised by the height of layout item 4 of
        // screen 25.
        if (eventTimer != -1) {
            slide = 146;
            yOffset = -itemY(25, 4);
        }
        // The clip stops the figure above the bottom 9 rows. The full 240x320 clip is restored
        // right after so later drawing is not cut.
        graphics.setClip(0, 0, 240, 311);
        sprites[27 + man].drawFrame(graphics, 0, (position & 0xffff) + 146 - slide, (position >> 16 & 0xffff) + yOffset, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateCharacterSelect() {
        // The roster has 30 characters, or 32 when saveBuffer[18] is nonzero. Names and indices wrap
        // over that count.
        int characterCount = saveBuffer[18] == 0 ? 30 : 32;
        runScript(14, true);
        drawTextAt(paused2 ? null : messages[139], 14, 3, false);
        for (int side = 0; side < 2; side++) {
            boolean first;
            int base = (first = side == 0) ? 6 : 16;
            if (first == paused2) {
                showItem(-1, 14, base);
                drawSprite(-1, -1, 14, base + 8);
                drawSprite(-1, -1, 14, base + 9);
            }
            drawScriptItem(14, base + 2);
            drawScriptItem(14, base + 3);
            // Adding characterCount keeps the modulo nonnegative, so with 30 characters the name
            // before index 0 is 29.
            drawSpriteFrame(((first ? cursorX3 : cursorY5) + characterCount - 1) % characterCount, 14, base + 4, false);
            drawSpriteFrame(((first ? cursorX3 : cursorY5) + characterCount + 1) % characterCount, 14, base + 5, false);
            String[] labels;
            int labelIndex;
            if (first) {
                labels = messages;
                labelIndex = 180;
            } else {
                labels = messages;
                labelIndex = 181;
            }
            drawTextAt(labels[labelIndex], 14, base + 1, false);
            drawScriptItem(14, base + 6);
            drawSpriteFrame(first ? cursorX3 : cursorY5, 14, base + 7, false);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            highlightColor = levelColor(value = readRecord(cursorX3)[12 + stat]);
            drawTextAt(new StringBuffer().append("").append(value).toString(), 14, 48 + stat, false);
            highlightColor = -1;
            int position;
            int barX = (position = packedItemPosition(14, 41 + stat)) & 0xffff;
            // Bar width is value*64/100, so a stat of 100 shows 64 px and 50 shows 32. The y half
            // of the packed position is read from the high 16 bits.
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawScriptItem(14, 41 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            highlightColor = levelColor(value = readRecord(cursorY5)[12 + stat]);
            drawTextAt(new StringBuffer().append("").append(value).toString(), 14, 69 + stat, false);
            highlightColor = -1;
            int position;
            int barX = (position = packedItemPosition(14, 62 + stat)) & 0xffff;
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawScriptItem(14, 62 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        // Confirming is allowed only when the two picks differ.
        if (cursorX3 != cursorY5) {
            drawScriptItem(14, 4);
        }
        if (hasPendingFlag(2105360) && cursorX3 != cursorY5) {
            changeScreen(15, 0);
            Sound.playEffect(13);
        } else {
            if (hasPendingFlag(66563)) {
                paused2 = !paused2;
                return;
            }
            // Holding the key repeats the step on every third repeat tick.
            if (hasPendingFlag(16392) || hasRoundFlag(16392) && comboCounter > 0 && comboCounter % 3 == 0) {
                if (paused2) {
                    cursorX3 = (cursorX3 + 1) % characterCount;
                    return;
                }
                cursorY5 = (cursorY5 + 1) % characterCount;
                return;
            }
            if (hasPendingFlag(4100) || hasRoundFlag(4100) && comboCounter > 0 && comboCounter % 3 == 0) {
                if (paused2) {
                    cursorX3 = (cursorX3 - 1 + characterCount) % characterCount;
                    return;
                }
                cursorY5 = (cursorY5 - 1 + characterCount) % characterCount;
                return;
            }
            if (!hasPendingFlag(1048576)) {
                return;
            }
            changeScreen(27, 0);
        }
        resetInput();
    }

    private static void updateMatchSetup() {
        runScript(15, true);
        // selectedMode must stay 0..2 and cursorY4 0..3, because they index text entries.
        drawTextAt(messages[58 + selectedMode], 15, 15, cursorIndex == 0);
        drawTextAt(saveBuffer[2] == 1 ? null : messages[56], 15, 16, cursorIndex == 1);
        drawTextAt(messages[61 + cursorY4], 15, 17, cursorIndex == 2);
        drawTextAt(flipped ? null : messages[176], 15, 18, cursorIndex == 3);
        drawSprite(-1, -1, 15, 20 + cursorIndex * 2);
        drawSprite(-1, -1, 15, 20 + cursorIndex * 2 + 1);
        setClipRect(graphics, 0, 0, 240, 320);
        if (cursorIndex != 4) {
            drawScriptItem(15, 3);
        } else {
            drawTextAt(messages[385], 15, 3, false);
        }
        // The confirm key does nothing on row 4. Difficulty and time limit are stored in
        // saveBuffer[0] and saveBuffer[13] before leaving.
        if (hasPendingFlag(2097152) && cursorIndex != 4) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            activeSide = flipped ? cursorX3 : cursorY5;
            saveOrLoad(true);
            changeScreen(saveBuffer[7] == 0 ? 16 : 25, 0);
            Sound.playEffect(13);
        } else if (hasPendingFlag(1048576)) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            saveOrLoad(true);
            setState(17);
        } else if (hasRoundFlag(4100)) {
            if (cursorIndex == 0) {
                selectedMode = (selectedMode - 1 + 3) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                // Wraps within the four time limits, so 0 steps back to 3.
                cursorY4 = (cursorY4 - 1 + 4) % 4;
            } else if (cursorIndex == 3) {
                flipped = !flipped;
            }
        } else if (hasRoundFlag(16392)) {
            if (cursorIndex == 0) {
                selectedMode = (selectedMode + 1) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                cursorY4 = (cursorY4 + 1) % 4;
            } else if (cursorIndex == 3) {
                flipped = !flipped;
            }
        } else if (cursorIndex == 4 && hasPendingFlag(2105360)) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            saveOrLoad(true);
            changeScreen(6, 0);
        } else {
            moveCursorVertical();
        }
        if (cursorPosition != 0) {
            resetInput();
        }
    }

    private static void updateOptionToggles() {
        runScript(6, true);
        int count = itemCount;
        for (int index = 0; index < count; index++) {
            drawTextAt(byteBuffer2[index] == 0 ? null : messages[56], 6, 23 + index, cursorIndex == index);
        }
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2);
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2 + 1);
        if (hasRoundFlag(4100)) {
            // Both direction keys flip the same flag.
            byteBuffer2[cursorIndex] = (byte) (byteBuffer2[cursorIndex] == 1 ? 0 : 1);
        } else if (hasRoundFlag(16392)) {
            byteBuffer2[cursorIndex] = (byte) (byteBuffer2[cursorIndex] == 1 ? 0 : 1);
        } else if (hasPendingFlag(1048576)) {
            // Tournament mode keeps its nine flags in saveBuffer[28..36], other modes in
            // saveBuffer[19..27], so byteBuffer2 needs at least nine entries.
            if (gameMode == 4) {
                setState(6);
                frameTimer = 3;
                System.arraycopy(byteBuffer2, 0, saveBuffer, 28, 9);
                cursorIndex = 0;
            } else {
                System.arraycopy(byteBuffer2, 0, saveBuffer, 19, 9);
                changeScreen(15, 4);
            }
            saveOrLoad(true);
        }
        // Selection moves on every tick, including the tick a flag is flipped.
        moveCursorVertical();
        if (cursorPosition != 0) {
            resetInput();
        }
    }
}
