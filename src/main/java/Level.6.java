import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/***
 * Main game canvas.
 */
public final class Level extends Canvas implements Runnable {

    private static void initEntities() {
        positions = new byte[30];
        for (int i = 0; i < 30; i++) {
            positions[i] = (byte) i;
        }

        sprites2 = new Fighter[10];
        // originCount is never changed, so every fighter is constructed at (0, 0) and positioned
        // later.
        int originCount = 0;
        for (int i = 0; i < 10; i++) {
            sprites2[i] = new Fighter(originCount, originCount);
            int helperIndex;
            // Slots 0-4 form the active side and 5-9 the inactive one; the two sides always mirror
            // opposite ways, whatever flipped is.
            if (i < 5) {
                sprites2[i].spriteIndex = 0;
                sprites2[i].stateTime = 4;
                sprites2[i].team = true;
                sprites2[i].mirrored = flipped;
                helperIndex = i;
            } else {
                sprites2[i].spriteIndex = 2;
                sprites2[i].stateTime = 262144;
                sprites2[i].team = false;
                sprites2[i].mirrored = !flipped;
                helperIndex = i - 5;
            }
            // This is reset on every pass, so after the loop it is always -1.
            focusedActor = -1;
            sprites2[i].id = i;
            sprites2[i].maxStep = 128;
            sprites2[i].bounds = new int[]{-4608, -2560, 5120, 2048};
            sprites2[i].guardLevel = Fighter.baseSpeed;
            sprites2[i].slot = helperIndex;
            sprites2[i].rosterIndex = helperIndex;
            // Row 0 of seasonData serves the first side and row 1 the second, so it needs at least
            // two rows of five entries.
            sprites2[i].applyTuning(seasonData[i / 5][helperIndex]);
            sprites2[i].lane = helperIndex;
            sprites2[i].variant = 0;
            // This adds whatever spriteBase applyTuning left, so it must stay after that call.
            sprites2[i].spriteIndex += sprites2[i].spriteBase;
            sprites2[i].elapsedTime = 0L;
            sprites2[i].limits = new int[]{-25, 25};
        }

        actorsB = new Fighter[30];
        for (int i = 0; i < 30; i++) {
            actorsB[i] = new Fighter(originCount, originCount);
            int offset;
            if (i < 15) {
                actorsB[i].spriteIndex = 0;
                actorsB[i].stateTime = 4;
                actorsB[i].team = true;
                offset = 0;
                actorsB[i].rosterIndex = i;
                actorsB[i].id = i < 5 ? i : 100;
            } else {
                actorsB[i].spriteIndex = 2;
                actorsB[i].stateTime = 262144;
                actorsB[i].team = false;
                offset = 15;
                actorsB[i].rosterIndex = i - 15;
                // Only the first five of each side get distinct ids, 0-4 and 5-9, matching
                // sprites2; the rest share 100 or 200.
                actorsB[i].id = i < 20 ? i - 10 : 200;
            }
            actorsB[i].maxStep = 128;
            actorsB[i].guardLevel = Fighter.baseSpeed;
            actorsB[i].tierLevel = 100;
            actorsB[i].slot = i - offset;
            // The same seasonData is indexed here with up to 15 entries per row, so each row needs
            // at least 15.
            actorsB[i].applyTuning(seasonData[i / 15][i - offset]);
            actorsB[i].variant = 0;
            actorsB[i].spriteIndex += actorsB[i].spriteBase;
            actorsB[i].elapsedTime = 0L;
            placeCell(actorsB[i].team, actorsB[i].variant, actorsB[i].rosterIndex,
                    actorsB[i].hitPower, actorsB[i].spriteBase);
        }

        clearSprite(1);
        sprites[0].releasePixelData();
    }

    /***
     * Initialize player characters.
     */
    private static void initPlayers() {
        controller = new Vehicle(7, 0);
        // Coordinates are fixed point with 8 fractional bits: 92160 = 360 << 8.
        controller.posX = 92160;
        controller.posY = 58368;
        controller.flags = 0;
        controller.mode = 0;
        controller.targetIndex = controller.ownIndex = -1;
        controller.id = 12;
        controller.bounds = new int[]{-1024, -1024, 1024, 1024};

        players = new Entity[2];
        players[0] = new Entity(8, 0);
        players[0].posX = 22016;
        players[0].posY = 55808;
        players[0].altitude = 27648;
        players[0].facing = 1;
        players[0].id = 10;
        players[0].limits = new int[]{-50, 50};
        // Player slot 2
        players[1] = new Entity(8, 0);
        players[1].posX = 162048;
        players[1].posY = 55808;
        players[1].altitude = 27648;
        players[1].facing = 0;
        players[1].id = 11;
        players[1].limits = new int[]{-50, 50};

        // Actual entities
        int countDown = 0;
        // Only slots 8-19 and 22 get entities; every other slot stays null, so readers must check.
        activeSlots = new Entity[33];
        for (int i = 0; i < 33; i++) {
            if (i == 22 || (19 >= i && 8 <= i)) {
                // The +1 skips the byte at the item offset, so command, id and visual sit at
                // offset +1..+3, and movement is read at offset +8, skipping four bytes.
                int entityOffset = findItemOffset(2, i) + 1;
                byte command = entryBuffer[entityOffset++];
                byte id = entryBuffer[entityOffset++];
                byte visual = entryBuffer[entityOffset++];
                byte movement = entryBuffer[entityOffset + 4];

                activeSlots[i] = new Entity(commandLayer(command), id);
                int pxy = packedItemPosition(2, i);
                // Packed positions hold x in the low 16 bits and y in the high 16, each scaled by
                // 256 into fixed point; e.g. pxy 0x00500030 gives posX 48 << 8 = 12288 and posY 80
                // << 8 = 20480.
                activeSlots[i].posX = (pxy & 0xFFFF) << 8;
                activeSlots[i].posY = ((pxy >> 16) & 0xFFFF) << 8;
                activeSlots[i].limits = new int[]{-20, 20};

                int anim = 0;
                // Only bits 0 and 1 of visual reach facing; higher bits are ignored.
                if ((visual & 1) != 0) {
                    anim = 1;
                }
                if ((visual & 2) != 0) {
                    anim |= 2;
                }
                activeSlots[i].facing = anim;

                // Slots 8-12 and 13-17 take opposite kinds, and flipped swaps them; slots 18 and
                // 19 use the item's movement byte.
                if (19 >= i && 8 <= i) {
                    if (8 <= i && 13 > i) {
                        activeSlots[i].spriteIndex = flipped ? 1 : 0;
                    } else if (13 <= i && 17 >= i) {
                        activeSlots[i].spriteIndex = flipped ? 0 : 1;
                    } else {
                        activeSlots[i].spriteIndex = movement;
                    }
                    activeSlots[i].limits = new int[]{-10, 10};
                } else if (22 == i) {
                    // Slot 22 aims at cursorX3 or cursorY5 depending on flipped, and special mode
                    // overrides both with cursorCell.
                    activeSlots[i].targetX = flipped ? cursorX3 : cursorY5;
                    if (isSpecialScreen()) {
                        activeSlots[i].targetX = cursorCell;
                    }
                    activeSlots[i].targetY = 0;
                    activeSlots[i].limits = new int[]{-90, 90};
                }
            }
        }
    }

    /***
     * Releases or loads resources for the current loading phase.
     * @param freeData whether level data is released in phase 1
     * @param loadAssets whether images are loaded in phases 4 to 6
     */
    private static void onPhaseChange(boolean freeData, boolean loadAssets) {
        // Phase 0 and below stop and release audio.
        switch (phase) {
            case -3:
            case -2:
            case -1:
            case 0:
                Sound.stopAll();
                Sound.release();
                flagJ = false;
                break;
            case 1:
                clearSprite(0);
                // freeData gates only the release of level data; the sprite is cleared either way.
                if (freeData) {
                    seasonData = (byte[][][]) null;
                    textData = (byte[][]) null;
                    candidates = null;
                    bandCoords = null;
                    positions = null;
                    inventory = null;
                }
                break;
            case 2:
                clearSprite(36);
                clearSprite(35);
                clearSprite(7);
                clearSprite(8);
                clearSprite(9);
                clearSprite(23);
                clearSprite(10);
                clearSprite(13);
                clearSprite(14);
                clearSprite(17);
                clearSprite(37);
                clearSprite(18);
                clearSprite(21);
                clearSprite(22);
                imageD = null;
                graphicsB = null;
                break;
            case 3:
                backBuffer = null;
                backGraphics = null;
                imageA = null;
                imageB = null;
                sprites2 = null;
                actorsB = null;
                currentCharacter = null;
                controller = null;
                players = null;
                activeSlots = null;
                extraSprites = null;
                countsA = (byte[][]) null;
                countsB = (byte[][]) null;
                eventQueue = null;
                columnNames = null;
                meterValues = null;
                enabledFlags = null;
                dataBuffer = null;
                break;
            case 4:
                if (loadAssets) {
                    clearSprite(25);
                    openResource(messages[46]);
                    sprites[25] = new Gauge(readResource(0));
                    sprites[25].buildImages(0, 0, -1, -1, true);

                    // closeMenu clears only images 2 and 3 of sprite 38, so a surviving instance
                    // reloads just those two.
                    if (sprites[38] == null) {
                        openResource(messages[33]);
                        sprites[38] = new Gauge(readResource(0));
                        sprites[38].loadImages(messages[33], 4, true);
                    } else {
                        sprites[38].loadImages(messages[33], 2, false);
                        sprites[38].loadImages(messages[33], 3, false);
                    }

                    openResource(messages[21]);
                    sprites[33] = new Gauge(readResource(0));
                    sprites[33].buildImages(0, 0, -1, -1, true);
                    openResource(messages[50]);
                    sprites[34] = new Gauge(readResource(0));

                    // Only the third frame passes true.
                    for (int i = 0; i < 3; ++i) {
                        sprites[34].buildImages(i, 0, -1, -1, i == 2);
                    }
                }
                break;
            case 5:
                if (loadAssets) {
                    openResource(messages[48]);
                    sprites[26] = new Gauge(readResource(0));
                    sprites[26].buildImages(0, 0, -1, -1, true);
                    loadManSprites();
                }
                break;
            case 6:
                if (loadAssets) {
                    resetSelection();
                }
                break;
            default:
                break;
        }

        // Runs after every phase so references dropped above can be reclaimed before later phases
        // load.
        collectGarbage();
    }

    private static void closeMenu() {
        // These are the images that case 4 of onPhaseChange reloads when sprite 38 already exists.
        sprites[38].clearImage(2);
        sprites[38].clearImage(3);
        clearSprite(33);
        clearSprite(34);
        clearSprite(26);
        releaseManSprites(false);
        resetState();
        sprites[25].clearImageRange(0, 2, -1);
    }

    private static void advancePhase() {
        // The flags are read before being cleared at the end of the cycle, so every phase up to 8
        // sees the same values.
        onPhaseChange(flagA, backAllowed);
        runScript(25, true);
        if (phase <= 8) {
            int pr = phase;
            // Negative phases show as 0%; phase 4 shows 100 * 4 / 8 = 50.
            if (pr < 0) {
                pr = 0;
            }
            drawLoadingBar((100 * pr) / 8);
        }
        // Once phase 8 has run, a pending state in cursorY wins over a screen in cursorX, and
        // screens below 3 are ignored. Both targets then go back to -1 and phase restarts at 0.
        if (phase >= 8) {
            if (cursorY >= 0) {
                setState(cursorY);
                if (cursorY == 9) {
                    loadPortraits(cursorX3, cursorY5, false);
                }
                if (autoPlay) {
                    // The bonus screen opens only when hudLimit equals audioVolume or audioPan,
                    // but autoPlay always ends with gameMode 4.
                    if (hudLimit == audioVolume
                            || hudLimit == audioPan) {
                        bonusType = 7;
                        changeScreen(34, 0);
                    }
                    autoPlay = false;
                    gameMode = 4;
                }
            } else if (cursorX >= 3) {
                changeScreen(cursorX, 0);
            }
            flagA = false;
            backAllowed = false;
            phase = 0;
            cursorX = -1;
            cursorY = -1;
        } else {
            ++phase;
        }
    }

    private static void setupMode() {
        wasPressed = false;
        isPaused = false;
        bonusFlag = true;
        actorScreenY |= 16;
        if (gameMode <= 4) {
            wasPressed = true;
            isPaused = true;
            if (flagP) {
                currentCharacter = new Fighter(0, 0);
                currentCharacter.posX = cursorCoords[0];
                currentCharacter.posY = cursorCoords[1];
                currentCharacter.step = 1536;
                for (int i = 0; i < 10; i++) {
                    sprites2[i].setState(35);
                    // When not flipped, fighter i takes its counterpart's home on the other side
                    // (i + 5 or i - 5). cursorCoords holds x, y pairs for ten fighters, so it
                    // needs 20 ints.
                    sprites2[i].homeX = flipped ? cursorCoords[i << 1] : cursorCoords[(i < 5 ? i + 5 : i - 5) << 1];
                    sprites2[i].homeY = flipped ? cursorCoords[(i << 1) + 1] : cursorCoords[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    // Fighters start 30-150 units to one side of 92160, the side chosen by team
                    // and flipped.
                    sprites2[i].posX = flipped && i < 5 || !flipped && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Rows start one step below 79872 and are 70 units apart; i = 0 and i = 5 both
                    // land at 79872 + (70 << 8) = 97792.
                    sprites2[i].posY = 79872 + ((i % 5 * 70 + 70) << 8);
                }
                focusedActor = -1;
                if (Fighter.pauseLatch) {
                    Fighter.pauseLatch = false;
                }
                setFlow(4);
                cursorY2 = 0;
                controller.posX = -25600;
                controller.flags = 0;
                cameraX3 = 120;
            } else {
                currentCharacter = null;
                cameraX3 = 240;

                for (int i = 0; i < 10; ++i) {
                    sprites2[i].setAnimation(0, sprites2[i].facing);
                    sprites2[i].setState(36);
                    sprites2[i].homeX = flipped ? classCounts[i << 1] : classCounts[(i < 5 ? i + 5 : i - 5) << 1];
                    sprites2[i].homeY = flipped ? classCounts[(i << 1) + 1] : classCounts[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    sprites2[i].posX = flipped && i < 5 || !flipped && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Multiplication binds before the shift, so rows sit 100 units apart from
                    // 79872; e.g. i = 7 gives 79872 + (200 << 8) = 131072.
                    sprites2[i].posY = 79872 + (i % 5 * 100 << 8);
                    sprites2[i].subState = 301;
                }
                sprites2[0].stateTime = 2;
                controller.posX = -25600;
            }

            busyFlag = 0;

        } else if (gameMode == 64) {
            wasPressed = true;
            isPaused = true;
            meterValues = new int[2];
            enabledFlags = new boolean[2];
            dispatchAction(0, 10);
        } else if (gameMode == 8) {
            setFlow(5);
            dispatchAction(0, 0);
            for (int i = 0; i < 10; i++) {
                sprites2[i].setState(-1);
                // -128000 is -500 << 8; all fighters are parked and hidden before the ones used in
                // this mode are placed.
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
                sprites2[i].hidden = true;
            }
            int packed = packedItemPosition(10, 0);
            sprites2[0].stateTime = 2;
            sprites2[0].setState(32);
            sprites2[0].hidden = false;
            sprites2[0].subState = 0;
            sprites2[0].posX = (packed & 0xFFFF) << 8;
            // The arithmetic right shift keeps the sign of the upper half, unlike the 0xFFFF mask
            // in initPlayers, so a y above 0x7FFF comes out negative here.
            sprites2[0].posY = ((packed & ~0xFFFF) >> 16) << 8;
            sprites2[0].inMatch = true;
            sprites2[0].setAnimation(0, sprites2[0].facing);
            controller.flags = 1;
            controller.targetIndex = controller.ownIndex = 0;
            extraSprites = new Entity[5];
            for (int i = 0; i < 5; ++i) {
                packed = packedItemPosition(10, 5 + i);
                extraSprites[i] = new Entity(7, 6);
                extraSprites[i].posX = (packed & 0xFFFF) << 8;
                extraSprites[i].posY = ((packed & ~0xFFFF) >> 16) << 8;
                extraSprites[i].limits = new int[]{-20, 20};
            }
            extraSprites[0].facing = 1;
            extraSprites[1].facing = 1;
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            updateCamera(true);
            Fighter.roundCounter = 25;
            Fighter.stageIndex = 0;
            // The value depends only on whether mapIndex is at least 4.
            bytesWritten = mapIndex >= 4 ? 55000L : 60000L;
            busyFlag = 0;
            resetCounters();
        } else if (gameMode == 16) {
            setFlow(5);
            dispatchAction(0, 0);
            Fighter.stageIndex = 0;
            Fighter.stageBonus = 0;
            Fighter.zoneData = new byte[16];
            Fighter.stageTotal = 0;
            for (int i = 0; i < 10; ++i) {
                sprites2[i].setState(-1);
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
                sprites2[i].hidden = true;
            }
            sprites2[0].stateTime = 2;
            sprites2[0].setState(33);
            sprites2[0].facingDir = 1;
            sprites2[0].hidden = false;
            sprites2[5].setState(33);
            sprites2[5].isRightSide = true;
            sprites2[5].facing = 0;
            sprites2[5].facingDir = 1;
            sprites2[5].hidden = false;
            controller.flags = 1;

            Fighter textSprite;
            int activeIndex, form;

            // busyFlag picks the moving fighter. With 0, sprite 5 moves with subState 0 while
            // sprite 0 holds 113. Otherwise sprite 0 moves with 114 while sprite 5 holds 113.
            if (busyFlag == 0) {
                activeIndex = 5;
                sprites2[0].subState = 113;
                textSprite = sprites2[5];
                form = 0;
            } else {
                activeIndex = 0;
                sprites2[5].subState = 113;
                textSprite = sprites2[0];
                form = 114;
            }
            textSprite.subState = form;
            // speedTable holds x, y pairs per stage; stageIndex was just set to 0, so the first
            // pair is used.
            sprites2[activeIndex].posX = speedTable[Fighter.stageIndex << 1];
            sprites2[activeIndex].posY = speedTable[(Fighter.stageIndex << 1) + 1];
            sprites2[activeIndex].inMatch = true;
            sprites2[activeIndex].setAnimation(1, sprites2[activeIndex].facing);
            controller.targetIndex = controller.ownIndex = activeIndex;
            extraSprites = new Entity[1];
            extraSprites[0] = new Entity(22, Entity.randomRange(0, 2) == 0 ? 17 : 18);
            // Additive operators bind tighter than shift, so this is (attackTable[stageIndex] +
            // 37) << 8: the 37 is added in whole units before scaling. The next line likewise
            // scales (ammo[0] - 10).
            extraSprites[0].posX = attackTable[Fighter.stageIndex] + 37 + 0 << 8;
            extraSprites[0].posY = ammo[0] - 10 << 8;
            extraSprites[0].limits = new int[]{-20, 20};
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            Fighter.roundCounter = 5;
            Fighter.dead = false;
            selectedMode = 0;
            updateCamera(true);
        } else if (gameMode == 32) {
            for (int i = 0; i < 10; i++) {
                sprites2[i].setState(-1);
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
            }
            sprites2[0].stateTime = 2;
            sprites2[0].setState(28);
            sprites2[5].setState(28);

            controller.posX = 92160;
            controller.flags = 16384;

            sprites2[0].posX = classCounts[0 << 1];
            sprites2[0].posY = classCounts[(0 << 1) + 1];
            sprites2[5].posX = classCounts[5 << 1];
            sprites2[5].posY = classCounts[(5 << 1) + 1];

            sprites2[1].posX = classCounts[1 << 1];
            sprites2[1].posY = classCounts[(1 << 1) + 1];
            sprites2[6].posX = classCounts[6 << 1];
            sprites2[6].posY = classCounts[(6 << 1) + 1];

            sprites2[2].posX = 92160;
            sprites2[2].posY = 97792;

            busyFlag = 0;
        }

        // drawOrder goes back to identity after every mode, including a gameMode that matches no
        // branch.
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = i;
        }
    }

    /**
     * Safe on an empty slot; the slot is always null afterwards.
     */
    private static void clearSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].clear();
        }
        sprites[index] = null;
    }

}
