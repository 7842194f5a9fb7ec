import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {
    public static final int[] frameCounts = {2, 2, 2, 2, 3, 2};
    public static final int[] sizeTable;
    public static final int[] frameTicks;
    public static final int[] rowOffsets;
    public static final int[] colOffsets;
    public static final int[] gridSizes;
    public static final int[] playerOneChoices;
    public static final int[] playerTwoChoices;
    public static final int[] altValues;
    public static final int[] stepValues;
    public static String[] itemNames;
    public static Graphics graphics;
    public static boolean running;
    public static int state;
    public static int subState;
    public static long frameCount;
    public static Random random;
    public static int anyKey;
    public static int keyFlags;
    public static int keyMask;
    public static int keyRepeat;
    public static Sprite[] sprites;
    public static byte[] resourceData;
    public static int heightMode;
    static int cameraX;
    static int cameraY;
    static int scrollX;
    static int scrollY;
    static Actor[] actors;
    static Actor[] actorPool;
    static Fighter[] fighters;
    static Fighter[] fighterPool;
    static Arena arena;
    static Image titleImage;
    static int loadStep;
    static int tournamentStep;
    public static int difficulty;
    public static int timeLimitIndex;
    public static int playerOne;
    public static int playerTwo;
    public static int playerCharacter;
    static int menuLeft;
    static int menuTop;
    public static boolean playAsFirst;
    public static boolean soundOn;
    public static int currentMenu;
    static int[][] menus;
    static int menuOffset;
    static int shownMan;
    static boolean editingFirst;
    static int hintIndex;
    static int hintTimer;
    static int hintCount;
    static int returnItem;
    static int roundPhase;
    static short[] layoutData;
    static int promoStep;
    static byte[] poolIndices;
    static String[] menuTexts;
    static boolean transitionOut;
    static boolean transitionIn;
    static int nextScreen;
    static int returnState;
    static int gameMode;
    static boolean storyMode;
    static int roundScore;
    static int roundTime;
    static long gameTicks;
    public static int waveCount;
    static int replayIndex;
    static int specialCooldown;
    static int timerTick;
    static int cameraOffset;
    static int storyPage;
    static int storyLine;
    static int unlockIndex;
    static int unlockTimer;
    static int waveIndex;
    static int savedMode;
    static int savedPlayerOne;
    static int savedPlayerTwo;
    static boolean savedPlayAsFirst;
    static int recordIndex;
    public static int recordCount;
    static final int boundLow;
    static final int boundHigh;
    static int backTimer;
    public static short[] replayPositions;
    public static boolean recording;
    public static int replayStart;
    public static int replayEnd;
    public static boolean replaying;
    public static int replayCursor;
    public static boolean replayRunning;
    public static boolean replayStopped;
    public static int playerIndex;
    public static final int[] timeLimits;
    public static int eventIndex;
    public static int eventActor;
    public static byte[] optionFlags;
    public static long timeLeft;
    static int actionFlags;
    static boolean resetPending;
    public static int inputLockFrames;
    public static int pendingMusic;
    public static String[] texts;
    static int menuScreen;
    static int menuSelection;
    static int menuAction;
    static int optionCount;
    static int textColor;
    static int manTimer;
    static boolean pauseAllowed;
    public static int chapter;
    static byte[] saveData;

    private static void updateState() {
        if (heightMode == 320) {
            heightMode = 72;
        }
        // While the lock counts down, keys are cleared every tick before the state runs, so no
        // state sees input.
        if (inputLockFrames > 0) {
            clearKeys();
            inputLockFrames--;
        }
        switch (state) {
            case 0:
                updateLogo();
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
                drawPause();
                updatePause();
                return;
            case 5:
                updatePlaying();
                return;
            case 6:
                updateControls();
                return;
            case 8:
                updateTransition();
                return;
            case 9:
                updateRoundIntro();
                return;
            case 10:
                updateRoundResult();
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
                updateTournament();
                return;
            case 22:
                updateHighScores();
                return;
            case 25:
                updateStoryText();
                return;
            case 26:
                updateRecords();
                return;
            case 29:
                updateTitleScreen();
                return;
            case 31:
                {
                    // translate the pressed key into the code the promotion screen expects
                    int promoKey = 0;
                    // The first matching mask wins; if no mask matches, promoKey stays 0.
                    if (anyKey != 0) {
                        int key;
                        if (isKeyPressed(4100)) {
                            key = 23;
                            promoKey = key;
                        } else if (isKeyPressed(16392)) {
                            key = 24;
                            promoKey = key;
                        } else if (isKeyPressed(1025)) {
                            key = 21;
                            promoKey = key;
                        } else if (isKeyPressed(65538)) {
                            key = 32;
                            promoKey = key;
                        } else if (isKeyPressed(1048576)) {
                            key = 26;
                            promoKey = key;
                        } else if (isKeyPressed(2097152) || isKeyPressed(2105360)) {
                            key = 25;
                            promoKey = key;
                        }
                    }
                    Promo.paint(graphics);
                    // When the promotion screen reports it is done, control goes through the
                    // transition state (8) to screen 27.
                    if (Promo.update(promoKey)) {
                        transitionOut = true;
                        transitionIn = true;
                        nextScreen = 27;
                        returnState = -1;
                        // promoStep is reset only after the state switch, so a later visit starts
                        // from 0.
                        switchState(8);
                        promoStep = 0;
                        return;
                    }
                    break;
                }
            case 33:
                updateHelp();
                return;
            case 34:
                updateAbout();
                return;
            case 35:
                updateCredits();
                return;
            case 36:
                updateExitConfirm();
                return;
            case 37:
                updateStoryIntro();
                return;
            case 38:
                updateStoryEnding();
                return;
            case 39:
                updateUnlocks();
                return;
            case 42:
                updateSurvivalIntro();
                return;
            case 43:
                updateSurvivalResult();
                return;
            case 44:
                updateWaveResult();
                return;
            case 45:
                updateWaveSummary();
                return;
            case 49:
                updateLanguage();
                return;
            case 50:
                updateResetConfirm();
                return;
            case 51:
                updateUnlockNotice();
                break;
            case 100:
                updateLoading();
                return;
            default:
                break;
        }
    }

    private static void handleRoundEnd() {
        if (state == 9 && roundPhase == 2 || state == 10 || state == 21) {
            loadStep = -3;
            if (state == 21) {
                if (savedMode != -1) {
                    // loadMatch runs for loadStep -3 through 6, ten calls in all, before the saved
                    // mode and players are restored. A savedMode of -1 means nothing was saved.
                    while (loadStep <= 6) {
                        loadMatch(true, false);
                        loadStep++;
                    }
                    loadStep = 0;
                    gameMode = savedMode;
                    playerOne = savedPlayerOne;
                    playerTwo = savedPlayerTwo;
                    playAsFirst = savedPlayAsFirst;
                    if (savedMode == 16) {
                        waveIndex = 0;
                    }
                    openScreen(25, 0);
                    return;
                }
                transitionOut = true;
                transitionIn = true;
                nextScreen = 53;
                returnState = -1;
            } else {
                // Coming from the round intro (state 9), no outgoing transition is played.
                transitionOut = state != 9;
                transitionIn = true;
                nextScreen = -1;
                returnState = state;
                if (state == 10) {
                    // In story mode a won round advances the chapter, then returns through state
                    // 37 with the difficulty read from saveData[41].
                    if (storyMode) {
                        setChapter(chapter + 1);
                        returnState = 37;
                        difficulty = saveData[41];
                        saveRecord(true);
                    } else {
                        openScreen(gameMode == 16 ? 45 : 43, returnItem);
                    }
                }
            }
            switchState(8);
        }
    }

    private static void handleGameKeys() {
        if (isKeyPressed(2097152) && pauseAllowed && state == 5) {
            openScreen(23, 0);
            Sound.stopAll();
            Sound.stopMusic();
        }
        // This casts actors[playerIndex] to Fighter, so in modes 0-4 that slot must hold a
        // Fighter. Nothing fires during replay, after time runs out, or while the action is 36 or
        // -1.
        if (isKeyPressed(524288) && gameMode <= 4 && state == 5 && !replaying && ((Fighter) actors[playerIndex]).action != 36 && ((Fighter) actors[playerIndex]).action != -1 && timeLeft > 0L) {
            int cooldown;
            // If any of bits 16-30 of the fighter flags are set, action 5 runs, bits 7-8 of
            // actionFlags are cleared and the cooldown becomes 0. Otherwise the special needs
            // specialReady, and without it the method returns with specialCooldown unchanged.
            if ((actors[playerIndex].flags & 0x7fff0000) != 0) {
                triggerAction(5);
                actionFlags &= ~0x180;
                cooldown = 0;
            } else {
                if (!actors[playerIndex].specialReady) {
                    return;
                }
                triggerAction(7);
                cooldown = 800;
            }
            specialCooldown = cooldown;
        }
    }

    private static void updateGame() {
        Actor.activeCount = 0;
        for (int index = 0; index < 10; index++) {
            // Only the slots listed for the current game mode are updated. Mode 32 adds slot 2
            // only from wave 9 on.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (index == 0 || index == 5) || (gameMode == 8 || gameMode == 64) && index == 0
                    || gameMode == 32 && (index == 0 || index == 1 || index == 2 && waveIndex >= 9 || index == 5 || index == 6)) {
                actors[index].update();
            }
        }
        // Every 40 frames, except during replay, the pool entries referenced by poolIndices 5..14
        // and 20..29 gain one energy, capped at Actor.maxEnergy.
        if (!replaying && frameCount % 40L == 0L) {
            for (int index = 5; index < 15; index++) {
                actorPool[poolIndices[index]].energy++;
                if (actorPool[poolIndices[index]].energy > Actor.maxEnergy) {
                    actorPool[poolIndices[index]].energy = Actor.maxEnergy;
                }
            }
            for (int index = 20; index < 30; index++) {
                actorPool[poolIndices[index]].energy++;
                if (actorPool[poolIndices[index]].energy > Actor.maxEnergy) {
                    actorPool[poolIndices[index]].energy = Actor.maxEnergy;
                }
            }
            int chance;
            // This is roughly an 8% chance per 40-frame check. It needs a valid time-limit index,
            // checked before timeLimits is read, and timeLeft at least 30000 below its starting
            // limit. It spawns kinds 15..19 and stops once more than 4 kind-2 actors exist.
            if (gameMode <= 4 && (chance = Fighter.randomInt(0, 1000) % 100) < 8 && timeLimitIndex > -1 && timeLeft <= timeLimits[timeLimitIndex] - 30000 && countActors(2) <= 4) {
                int kind;
                int position = spawnPosition(kind = Fighter.randomInt(0, 100) % 5 + 15);
                spawn(2, kind, position, 0, 0);
            }
        }
        checkCollisions();
        // updatePlaying resets eventIndex to -1 every tick, so the event lookup runs at most once
        // per tick.
        if (timeLeft >= 0L && eventIndex == -1) {
            eventIndex = findEvent();
            if (eventIndex >= 0 && eventActor >= 0) {
                actors[eventActor].setEffect(30, 1);
            }
        }
        checkCollisions();
        arena.update();
        checkCollisions();
        if (recording) {
            // Each slot takes two shorts, x at 2*i and y at 2*i+1, so replayPositions needs at
            // least 260 entries. The position is stored before updateCamera runs this tick, and
            // the casts keep only the low 16 bits.
            replayPositions[replayEnd << 1] = (short) cameraX;
            replayPositions[(replayEnd << 1) + 1] = (short) cameraY;
        }
        updateCamera();
        // This passes false only when pause is pressed, allowed and state is 5. That is the same
        // condition under which handleGameKeys opens the pause screen.
        processInput(!isKeyPressed(2097152) || !pauseAllowed || state != 5);
        if (recording) {
            // ring buffer of 130 recorded positions
            replayEnd = (replayEnd + 130 + 1) % 130;
            // When the write index catches up with the start, the oldest slot is dropped, so at
            // most 129 positions are kept. For example, with start 0 and end 129, end wraps to 0,
            // which equals start, so start moves to 1.
            if (replayEnd == replayStart) {
                replayStart = (replayStart + 130 + 1) % 130;
            }
        }
        if (replaying) {
            if (isKeyPressed(1048576)) {
                // If the cursor is not already on the newest slot (end - 1), it moves to the slot
                // before that. With replayEnd 0, the newest is 129 and the cursor goes to 128.
                if (replayCursor != (replayEnd - 1 + 130) % 130) {
                    replayCursor = (replayEnd - 1 - 1 + 130) % 130;
                }
                replayRunning = false;
                replayStopped = true;
                Sound.stopAll();
            }
            updateReplay();
        }
        handleGameKeys();
        handleRoundEnd();
    }

    private static void updatePlaying() {
        gameTicks += 1L;
        if (gameMode == 16 && actors[0].animation != 117 && actors[0].animation != 112 || gameMode == 8 && actors[0].animation != 105 && actors[0].animation != 104) {
            Sound.playMusic(-1, true);
        }
        if (resetPending) {
            resetMatch(false);
        }
        Actor.inGame = true;
        eventIndex = -1;
        updateTimer();
        if (gameMode == 32 || gameMode == 16 && waveIndex != 0) {
            updateWaves();
        }
        updateGame();
    }

    private static void updateSoundPrompt() {
        loadLayout(8, true);
        drawLayoutText(texts[289], 8, 4, false);
        if (isKeyPressed(66563)) {
            toggleSelection();
            return;
        }
        if (isKeyPressed(2105360)) {
            // Selection 0 turns sound on. Any other selection leaves soundOn as it was.
            if (menuSelection == 0) {
                soundOn = true;
            }
            freeSprite(24);
            // The loader starts with frameCount at 0 and no pending keys.
            state = 100;
            Sound.play(13);
            clearKeys();
            frameCount = 0L;
        }
    }

    private static void updateTitleScreen() {
        // pendingMusic is cleared only once Sound reports it as current, so playback is retried
        // every frame until then.
        if (pendingMusic == 7) {
            Sound.playMusic(pendingMusic, false);
            if (Sound.currentMusic == pendingMusic) {
                pendingMusic = -1;
            }
        }
        drawImage(titleImage, 0, 0);
        // blinking prompt
        if (frameCount % 12L < 6L) {
            // The prompt is visible for 6 frames out of every 12.
            drawString(texts[388], 120, 285, 18);
        }
        if (anyKey != 0) {
            clearKeys();
            openScreen(27, 0);
            // The title image is dropped once the title screen is left and is not used again.
            titleImage = null;
        }
    }

    private static void setMenuEntry(int value) {
        // Slot 7 is the fifth item of menu 3, since items start at slot 3.
        menus[3][7] = value;
    }

    private static int currentMenuItem() {
        // Slot 1 of a menu holds its item count and items start at slot 3. The count is added so
        // the index wraps. With count 5, selection 3 and offset 4, (3+4+5)%5 = 2, so menus[m][5]
        // is returned.
        return menus[currentMenu][3 + (menuSelection + menuOffset + menus[currentMenu][1]) % menus[currentMenu][1]];
    }

    private static void updateMenu() {
        drawMenu();
        handleMenuSelect();
    }

    private static void drawMenu() {
        if (pendingMusic == 7 && menuScreen == 27) {
            Sound.playMusic(pendingMusic, false);
            if (Sound.currentMusic == pendingMusic) {
                pendingMusic = -1;
            }
        }
        switch (subState) {
            // The layout is loaded on entering the menu, and the figure cycle restarts at 0.
            case 0:
                if (running) {
                    loadLayout(menuScreen, true);
                }
                subState = 1;
                manTimer = 0;
                return;
            case 1:
                if (running) {
                    loadLayout(menuScreen, true);
                }
                if (menuScreen != 13) {
                    drawMenuCursor(15, 20);
                    return;
                }
                break;
            // subState 2 opens the queued nextScreen with the menu offset reset.
            case 2:
                loadLayout(menuScreen, false);
                menuOffset = 0;
                openScreen(nextScreen, 0);
                break;
            default:
                break;
        }
    }

    private static void handleMenuSelect() {
        if (subState != 1) {
            return;
        }
        if (isKeyPressed(2105360)) {
            if (menuScreen == 13) {
                if (menuSelection == 0) {
                    running = false;
                    return;
                }
                openScreen(27, 0);
                return;
            }
            Sound.stopAll();
            Sound.play(13);
            if (menuAction == 73) {
                gameMode = 2;
                loadModeSettings(0);
                difficulty = saveData[0];
                timeLimitIndex = saveData[13];
                playerOne = playerOneChoices[Fighter.randomInt(0, 40) % 5];
                // Redraws until the two differ. The loop ends only if the two choice tables allow
                // different picks.
                do {
                    playerTwo = playerTwoChoices[Fighter.randomInt(0, 40) % 5];
                } while (playerOne == playerTwo);
                // saveData[6] picks the next screen: 0 shows the option toggles (16), otherwise
                // the story text (25).
                openScreen(saveData[6] == 0 ? 16 : 25, 0);
                playAsFirst = true;
                playerCharacter = playerOne;
                loadStep = 0;
                return;
            }
            if (menuAction == 74) {
                menuSelection = 0;
                gameMode = 1;
                switchState(17);
                playerOne = 0;
                playerTwo = 1;
                editingFirst = true;
                loadModeSettings(0);
                difficulty = saveData[0];
                timeLimitIndex = saveData[13];
                playAsFirst = true;
                loadStep = 0;
                return;
            }
            if (menuAction == 75) {
                gameMode = 4;
                switchState(6);
                // Below 30 in saveData[40] the tournament starts at step 0. Otherwise progress is
                // reset and saved, and play resumes at step 2.
                if (saveData[40] < 30) {
                    tournamentStep = 0;
                } else {
                    tournamentStep = 2;
                    playerOne = 0;
                    resetProgress(false);
                    saveRecord(true);
                }
                menuSelection = 0;
                loadModeSettings(1);
                difficulty = saveData[41];
                timeLimitIndex = saveData[42];
                loadStep = 0;
                return;
            }
            if (menuAction == 76) {
                storyMode = false;
                openScreen(9, 0);
                playAsFirst = true;
                loadStep = 0;
                return;
            }
            if ((menuAction == 81 || menuAction == 82 || menuAction == 83) && Promo.isAvailable()) {
                String loadingText = texts[363];
                System.out.println("IGP.enterIGP(loadingStr, 0);");
                Promo.enter(loadingText, 0);
                // The flag in saveData[11] is cleared and saved only once.
                if (saveData[11] == 1) {
                    saveData[11] = 0;
                    saveRecord(true);
                }
                playAsFirst = true;
                loadStep = 0;
                state = 31;
                return;
            }
            if (menuAction == 77) {
                openScreen(29, 0);
                return;
            }
            if (menuAction == 78) {
                openScreen(19, 0);
                return;
            }
            if (menuAction == 79) {
                openScreen(3, 0);
                return;
            }
            if (menuAction == 86) {
                openScreen(13, 1);
                return;
            }
        } else {
            // On screen 27 the other keys scroll the menu instead of moving the selection.
            if (menuScreen == 27) {
                scrollMenu(menus[currentMenu][1]);
                return;
            }
            navigateMenu();
        }
    }

    /**
     * Sprites go in slots 27..32, and a slot is loaded only while it is empty.
     */
    private static void loadManSprites() {
        for (int index = 0; index < 6; index++) {
            if (sprites[27 + index] == null) {
                Sprite[] target = sprites;
                openResource(new StringBuffer().append("/man_").append(1 + index).append(".bin").toString());
                target[27 + index] = new Sprite(readBytes(0));
                sprites[27 + index].prepare(0, 0, -1, -1, true);
            }
        }
    }

    private static void releaseManSprites(boolean releaseAll) {
        // Without releaseAll, one figure is picked at random and kept while the other five are
        // freed. With releaseAll, the pick is cleared and all six are freed.
        if (!releaseAll && shownMan == -1) {
            shownMan = Fighter.randomInt(0, 100) % 6;
        }
        if (releaseAll) {
            shownMan = -1;
        }
        for (int index = 0; index < 6; index++) {
            if (index != shownMan) {
                freeSprite(27 + index);
            }
        }
    }

    private static void drawManSprite() {
        int slide = 255;
        int man = shownMan;
        if (shownMan == -1) {
            // cycle through the six figures, sliding each one in and out
            if (++manTimer > 1085) {
                manTimer = 0;
            }
            // The timer runs 0..1085, which is 6 figures times 181 frames, so man is always 0..5.
            man = manTimer / 181;
            int phase;
            int value;
            // Per 181-frame phase: frames 0-4 give slide 0, which draws the figure 146 px right of
            // its layout x. Frames 5-77 raise slide by 2 per frame. Frames 78-107 hold 146, which
            // is in place. Frames 108-180 fall back toward 0. Phase 40 gives slide 70, drawn 76 px
            // right.
            if ((phase = manTimer % 181) < 5) {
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
        int position = layoutPosition(27, 2 + man);
        int yOffset = 0;
        // A fixed figure gets no horizontal slide and is raised by the height of layout item 4 of
        // screen 25.
        if (shownMan != -1) {
            slide = 146;
            yOffset = -layoutSize(25, 4);
        }
        // The clip stops the figure above the bottom 9 rows. The full 240x320 clip is restored
        // right after so later drawing is not cut.
        graphics.setClip(0, 0, 240, 311);
        sprites[27 + man].draw(graphics, 0, (position & 0xffff) + 146 - slide, (position >> 16 & 0xffff) + yOffset, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateCharacterSelect() {
        // The roster has 30 characters, or 32 when saveData[18] is nonzero. Names and indices wrap
        // over that count.
        int characterCount = saveData[18] == 0 ? 30 : 32;
        loadLayout(14, true);
        drawLayoutText(editingFirst ? null : texts[139], 14, 3, false);
        for (int side = 0; side < 2; side++) {
            boolean first;
            int base = (first = side == 0) ? 6 : 16;
            if (first == editingFirst) {
                drawLayoutFrame(-1, 14, base);
                drawHighlight(-1, -1, 14, base + 8);
                drawHighlight(-1, -1, 14, base + 9);
            }
            drawLayoutItem(14, base + 2);
            drawLayoutItem(14, base + 3);
            // Adding characterCount keeps the modulo nonnegative, so with 30 characters the name
            // before index 0 is 29.
            drawCharacterName(((first ? playerOne : playerTwo) + characterCount - 1) % characterCount, 14, base + 4, false);
            drawCharacterName(((first ? playerOne : playerTwo) + characterCount + 1) % characterCount, 14, base + 5, false);
            String[] labels;
            int labelIndex;
            if (first) {
                labels = texts;
                labelIndex = 180;
            } else {
                labels = texts;
                labelIndex = 181;
            }
            drawLayoutText(labels[labelIndex], 14, base + 1, false);
            drawLayoutItem(14, base + 6);
            drawCharacterName(first ? playerOne : playerTwo, 14, base + 7, false);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            textColor = statColor(value = characterStats(playerOne)[12 + stat]);
            drawLayoutText(new StringBuffer().append("").append(value).toString(), 14, 48 + stat, false);
            textColor = -1;
            int position;
            int barX = (position = layoutPosition(14, 41 + stat)) & 0xffff;
            // Bar width is value*64/100, so a stat of 100 shows 64 px and 50 shows 32. The y half
            // of the packed position is read from the high 16 bits.
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawLayoutItem(14, 41 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            textColor = statColor(value = characterStats(playerTwo)[12 + stat]);
            drawLayoutText(new StringBuffer().append("").append(value).toString(), 14, 69 + stat, false);
            textColor = -1;
            int position;
            int barX = (position = layoutPosition(14, 62 + stat)) & 0xffff;
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawLayoutItem(14, 62 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        // Confirming is allowed only when the two picks differ.
        if (playerOne != playerTwo) {
            drawLayoutItem(14, 4);
        }
        if (isKeyPressed(2105360) && playerOne != playerTwo) {
            openScreen(15, 0);
            Sound.play(13);
        } else {
            if (isKeyPressed(66563)) {
                editingFirst = !editingFirst;
                return;
            }
            // Holding the key repeats the step on every third repeat tick.
            if (isKeyPressed(16392) || isKeyDown(16392) && keyRepeat > 0 && keyRepeat % 3 == 0) {
                if (editingFirst) {
                    playerOne = (playerOne + 1) % characterCount;
                    return;
                }
                playerTwo = (playerTwo + 1) % characterCount;
                return;
            }
            if (isKeyPressed(4100) || isKeyDown(4100) && keyRepeat > 0 && keyRepeat % 3 == 0) {
                if (editingFirst) {
                    playerOne = (playerOne - 1 + characterCount) % characterCount;
                    return;
                }
                playerTwo = (playerTwo - 1 + characterCount) % characterCount;
                return;
            }
            if (!isKeyPressed(1048576)) {
                return;
            }
            openScreen(27, 0);
        }
        clearKeys();
    }

    private static void updateMatchSetup() {
        loadLayout(15, true);
        // difficulty must stay 0..2 and timeLimitIndex 0..3, because they index text entries.
        drawLayoutText(texts[58 + difficulty], 15, 15, menuSelection == 0);
        drawLayoutText(saveData[2] == 1 ? null : texts[56], 15, 16, menuSelection == 1);
        drawLayoutText(texts[61 + timeLimitIndex], 15, 17, menuSelection == 2);
        drawLayoutText(playAsFirst ? null : texts[176], 15, 18, menuSelection == 3);
        drawHighlight(-1, -1, 15, 20 + menuSelection * 2);
        drawHighlight(-1, -1, 15, 20 + menuSelection * 2 + 1);
        drawBorder(graphics, 0, 0, 240, 320);
        if (menuSelection != 4) {
            drawLayoutItem(15, 3);
        } else {
            drawLayoutText(texts[385], 15, 3, false);
        }
        // The confirm key does nothing on row 4. Difficulty and time limit are stored in
        // saveData[0] and saveData[13] before leaving.
        if (isKeyPressed(2097152) && menuSelection != 4) {
            saveData[0] = (byte) difficulty;
            saveData[13] = (byte) timeLimitIndex;
            playerCharacter = playAsFirst ? playerOne : playerTwo;
            saveRecord(true);
            openScreen(saveData[7] == 0 ? 16 : 25, 0);
            Sound.play(13);
        } else if (isKeyPressed(1048576)) {
            saveData[0] = (byte) difficulty;
            saveData[13] = (byte) timeLimitIndex;
            saveRecord(true);
            switchState(17);
        } else if (isKeyDown(4100)) {
            if (menuSelection == 0) {
                difficulty = (difficulty - 1 + 3) % 3;
            } else if (menuSelection == 1) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuSelection == 2) {
                // Wraps within the four time limits, so 0 steps back to 3.
                timeLimitIndex = (timeLimitIndex - 1 + 4) % 4;
            } else if (menuSelection == 3) {
                playAsFirst = !playAsFirst;
            }
        } else if (isKeyDown(16392)) {
            if (menuSelection == 0) {
                difficulty = (difficulty + 1) % 3;
            } else if (menuSelection == 1) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuSelection == 2) {
                timeLimitIndex = (timeLimitIndex + 1) % 4;
            } else if (menuSelection == 3) {
                playAsFirst = !playAsFirst;
            }
        } else if (menuSelection == 4 && isKeyPressed(2105360)) {
            saveData[0] = (byte) difficulty;
            saveData[13] = (byte) timeLimitIndex;
            saveRecord(true);
            openScreen(6, 0);
        } else {
            navigateMenu();
        }
        if (anyKey != 0) {
            clearKeys();
        }
    }

    private static void updateOptionToggles() {
        loadLayout(6, true);
        int count = optionCount;
        for (int index = 0; index < count; index++) {
            drawLayoutText(optionFlags[index] == 0 ? null : texts[56], 6, 23 + index, menuSelection == index);
        }
        drawHighlight(-1, -1, 6, 32 + menuSelection * 2);
        drawHighlight(-1, -1, 6, 32 + menuSelection * 2 + 1);
        if (isKeyDown(4100)) {
            // Both direction keys flip the same flag.
            optionFlags[menuSelection] = (byte) (optionFlags[menuSelection] == 1 ? 0 : 1);
        } else if (isKeyDown(16392)) {
            optionFlags[menuSelection] = (byte) (optionFlags[menuSelection] == 1 ? 0 : 1);
        } else if (isKeyPressed(1048576)) {
            // Tournament mode keeps its nine flags in saveData[28..36], other modes in
            // saveData[19..27], so optionFlags needs at least nine entries.
            if (gameMode == 4) {
                switchState(6);
                tournamentStep = 3;
                System.arraycopy(optionFlags, 0, saveData, 28, 9);
                menuSelection = 0;
            } else {
                System.arraycopy(optionFlags, 0, saveData, 19, 9);
                openScreen(15, 4);
            }
            saveRecord(true);
        }
        // Selection moves on every tick, including the tick a flag is flipped.
        navigateMenu();
        if (anyKey != 0) {
            clearKeys();
        }
    }
}
