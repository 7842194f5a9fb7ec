import javax.microedition.lcdui.Canvas;

/**
 * Holds match state in static fields. Slots 0-4 and 5-9 of sprites2 act as two sides, shown by the
 * slot±5 pairing and the <=4 split of itemBuffer entries.
 */
public final class Level extends Canvas implements Runnable {
    static final int GAME_MODE_ARENA = 8;

    // Copies one of the two nine-byte presets into the active option bytes.
    private static void applyPreset(int preset) {
        // Any preset other than 0 selects the second block. Preset 0 reads settings bytes 19-27,
        // the other reads 28-36.
        int offset = (preset == 0) ? 19 : 28;
        System.arraycopy(saveBuffer, offset, byteBuffer2, 0, 9);
    }

    /**
     * Returns an action code (8, 3, 2, 1 or 0, checked in that order) or -1 for none. activeSlot
     * is always set before a code is returned.
     */
    private static int pickAction() {
        // Cleared every call, so it holds this tick's elapsed time only on the flagX path.
        bytesRead = 0L;
        long elapsed = lastTickTime - savedTime;
        if (!flagX && gameMode <= 4) {
            Vehicle playerJumper = controller;
            if (playerJumper.isAirborne()) {
                int owner = playerJumper.ownIndex;
                if (awaitingInput && owner != -1) {
                    Entity jumpNode = (Entity) sprites2[owner];
                    if (jumpNode.flags == 10 && jumpNode.kind == 53) {
                        // Counts down only while the airborne fighter shows animation 10 with code
                        // 53.
                        elapsedMs = (int) (elapsedMs - elapsed);
                        if (elapsedMs < 0) {
                            if (byteBuffer2[8] != 1) {
                                activeSlot = controller.ownIndex;
                                flagAb = false;
                                return 8;
                            }
                            // With option byte 8 equal to 1 the timer is pinned at 1, so action 8
                            // never fires and the timer re-expires each tick.
                            elapsedMs = 1;
                        }
                    }
                }
            }
        }
        if (flagX) {
            bytesRead = lastTickTime - savedTime;
            // timePart(1) is seconds within the minute. Comparing it before and after the
            // subtraction detects a change of the displayed second.
            int beforeMinutes = timePart(1);
            bytesWritten -= bytesRead;
            // The mask limits this to modes with one of the low three bits set, so arena mode 8
            // never takes this branch and is handled below.
            if (bytesWritten <= 0L && (gameMode & 7) != 0) {
                boolean bossActive = controller.hasFlag(36);
                if (!bossActive) {
                    beginRound();
                }
                bytesWritten = 0L;
                savedTime = lastTickTime;
                hpMax = 0;
                // Sets the same bits 4 and 8 as the per-second hpMax drop below.
                actorScreenY |= 12;
                return -1;
            }
            boolean minuteChanged = false;
            // Arena timeout stops the timer, clears flagX and moves cellPadY to 9. minuteChanged
            // stays false here.
            if (bytesWritten <= 0L && gameMode == GAME_MODE_ARENA) {
                bytesWritten = 0L;
                flagX = false;
                cellPadY = 9;
                animFrame2 = 0;
            } else {
                int afterMinutes = timePart(1);
                minuteChanged = (afterMinutes != beforeMinutes);
            }
            savedTime = lastTickTime;
            // Modes above 4 only run the timer. The crossing and countdown checks below apply to
            // modes 0-4.
            if (gameMode > 4) {
                return -1;
            }

            // flagZ latches once the airborne fighter's posX passes the 92160 midline in its
            // own direction.
            if (!flagZ) {
                if (controller.isAirborne()) {
                    if (sprites2[controller.ownIndex].isRightSide) {
                        if (((Entity) sprites2[controller.ownIndex]).posX > 92160) {
                            flagZ = true;
                        }
                    } else if (((Entity) sprites2[controller.ownIndex]).posX < 92160) {
                        flagZ = true;
                    }
                }
            } else if (byteBuffer2[3] == 0 && controller.isAirborne()) {
                if (sprites2[controller.ownIndex].isRightSide) {
                    if (((Entity) sprites2[controller.ownIndex]).posX < 90112) {
                        activeSlot = controller.ownIndex;
                        return 3;
                    }
                } else if (((Entity) sprites2[controller.ownIndex]).posX > 94208) {
                    activeSlot = controller.ownIndex;
                    return 3;
                }
            }

            if (flagAa) {
                if (minuteChanged) {
                    hpMax -= 1;
                    actorScreenY |= 12;
                }
                if (hpMax <= 0) {
                    // At zero, action 2 fires unless option byte 2 is 1 or controller.hasFlag(4)
                    // holds. Either way hpMax is held at 0, never negative.
                    if (byteBuffer2[2] != 1) {
                        boolean readyToAttack = controller.hasFlag(4);
                        if (!readyToAttack) {
                            hpMax = 0;
                            activeSlot = controller.ownIndex;
                            return 2;
                        }
                    }
                    hpMax = 0;
                } else if (currentPosition - hpMax >= 8) {
                    boolean wantsJump = !flagZ && controller.isAirborne();
                    if (wantsJump && byteBuffer2[1] == 0) {
                        activeSlot = controller.ownIndex;
                        return 1;
                    }
                }
                // The lowest slot with a negative idleTimer wins.
                for (int slot = 0; slot < 10; slot++) {
                    if (sprites2[slot].idleTimer < 0L) {
                        activeSlot = slot;
                        return 0;
                    }
                }
            }
        } else {
            // The reference time still advances, so the next timed tick does not count time spent
            // outside flagX.
            savedTime = lastTickTime;
        }

        return -1;
    }

    /**
     * Rounds bytesWritten milliseconds up to whole seconds, then returns minutes (part 0) or
     * seconds of the minute (any other part). Example: 61001 -> 62 s -> 1 and 2. The long is
     * narrowed to int before dividing.
     */
    public static int timePart(int part) {
        int total = (int) bytesWritten / 1000;
        if (bytesWritten % 1000L != 0L) {
            total += 1;
        }
        return (part == 0) ? (total / 60) : (total % 60);
    }

    /**
     * Difficulty 3 and above with differing first and last candidates dispatches move 0 to index
     * 27. Every other case sends the controller's id to index 32.
     */
    public static void beginRound() {
        int moveId;
        int targetIndex;
        bgScroll = 72;
        if (difficulty < 3) {
            moveId = ((Entity) controller).id;
            targetIndex = 32;
        } else if (candidates[0] != candidates[31]) {
            moveId = 0;
            targetIndex = 27;
        } else {
            moveId = ((Entity) controller).id;
            targetIndex = 32;
        }
        dispatchAction(moveId, targetIndex);
        cellY = 6;
    }

    /**
     * countsA has one row per zoneOf result 0-32. countsB has 13 rows, enough for shapeSlot
     * results 0-12 when table slot values stay 0-5. Column 0 is the player side or slots 0-4, and
     * column 1 is the rest.
     */
    private static void recountSlots() {
        countsA = new byte[33][2];
        countsB = new byte[13][2];

        for (int slot = 0; slot <= 9; slot++) {
            // Modes 1, 2 and 4 count all ten slots. Modes 8, 16, 32 and 64 count only the listed
            // slots.
            boolean active = (gameMode == 2)
                || (gameMode == 1)
                || (gameMode == 4)
                || ((gameMode == 16) && (slot == 0 || slot == 5))
                || (((gameMode == 8) || (gameMode == 64)) && slot == 0)
                || ((gameMode == 32) && (slot == 0 || slot == 1 || slot == 5 || slot == 6));
            if (active) {
                sprites2[slot].homeTile = zoneOf(((Entity) sprites2[slot]).posX, ((Entity) sprites2[slot]).posY);
                countsA[sprites2[slot].homeTile][(((Entity) sprites2[slot]).team) ? 0 : 1] += 1;
            }
        }

        for (int tile = 0; tile <= 31; tile++) {
            if (itemBuffer[tile] != -1) {
                countsB[shapeSlot(tile)][(itemBuffer[tile] <= 4) ? 0 : 1] += 1;
            }
        }

        // 2147418112 masks bits 16-30. Sprite 0's bits there choose both the code word here and
        // the counter (codeLength or codeChecksum) below.
        int sideCode = ((sprites2[0].stateTime & 2147418112) != 0) ? codeState : codeFlags;
        // Either bit 128 or bit 256 disables the realignment.
        if ((sideCode & 384) != 0 || !flagX) {
            return;
        }

        int zone = zoneOf(((Entity) controller).posX, ((Entity) controller).posY);
        // Mirrored zones fold onto their base zone so both halves give the same value.
        if (zone >= 16 && zone <= 31) {
            zone -= 16;
        }
        int value;
        if (zone == 6 || zone == 7 || zone == 0 || zone == 3) {
            value = 1;
        } else if (zone == 2 || zone == 5 || zone == 14 || zone == 15) {
            value = 2;
        } else {
            value = 0;
        }
        if ((sprites2[0].stateTime & 2147418112) == 0) {
            // The value is kept as the lowest base-3 digit, e.g. 7 with value 2 becomes 8. The
            // layout is redone only when that digit changes.
            if ((codeChecksum % 3) != value) {
                codeChecksum = codeChecksum / 3 * 3 + value;
                applyLayout(6);
                return;
            }
            return;
        }

        if ((codeLength % 3) != value) {
            codeLength = codeLength / 3 * 3 + value;
            applyLayout(6);
        }
    }

    /**
     * Takes fixed-point positions. Returns 32 for the central band 73920-110400 (92160 ± 18240),
     * checked before mirroring so 32 is never offset. Example: (120000, 50000) mirrors x to 64320,
     * gives zone 11 and returns 27.
     */
    public static int zoneOf(int pointX, int pointY) {
        if (pointX >= 73920 && pointX <= 110400) {
            return 32;
        }
        int flipped = 0;
        int zone;
        // The right half is mirrored onto the left half; its zones are offset by 16.
        if (pointX >= 92160) {
            flipped = 1;
            pointX = 92160 - (pointX - 92160);
        }
        if (pointY <= 42240) {
            zone = (pointX <= 46560) ? 6 : 7;
        } else if (pointY <= 48960) {
            if (pointX <= 30600) {
                zone = 0;
            } else if (pointX <= 46560) {
                zone = 3;
            } else if (pointX <= 62520) {
                zone = 8;
            } else {
                zone = 9;
            }
        } else if (pointY <= 62400) {
            if (pointX <= 30600) {
                zone = 1;
            } else if (pointX <= 46560) {
                zone = 4;
            } else if (pointX <= 62520) {
                zone = 10;
            } else {
                zone = 11;
            }
        } else if (pointY <= 71808) {
            if (pointX <= 30600) {
                zone = 2;
            } else if (pointX <= 46560) {
                zone = 5;
            } else if (pointX <= 62520) {
                zone = 12;
            } else {
                zone = 13;
            }
        } else {
            if (pointX <= 46560) {
                zone = 14;
            } else {
                zone = 15;
            }
        }
        if (flipped != 0) {
            zone += 16;
        }
        return zone;
    }

    public static int shapeParam(int zone) {
        // codeTableA holds three bytes per base zone. Mirrored zones share their base entry.
        return codeTableA[((zone >= 16) ? (zone - 16) : zone) * 3];
    }

    /**
     * Right zones add 7 and the centre is 6, so the sides' slots stay apart when byte 1 holds 0-5.
     */
    public static int shapeSlot(int zone) {
        if (zone == 32) {
            return 6;
        }
        if (zone >= 16) {
            return 7 + codeTableA[(zone - 16) * 3 + 1];
        }
        return codeTableA[zone * 3 + 1];
    }

    /**
     * Cases 0, 2 and 3 clear occupancy, then reset links, then place each side. The reset sets
     * assignedEnemy to -1 so moveTowards aims at slot tiles. Run later, it would leave fighters
     * aimed at stale enemies.
     */
    private static void applyLayout(int type) {
        switch (type) {
            case 0:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(0);
                initSlots(5);
                return;
            case 2:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(20);
                initSlots(5);
                return;
            case 3:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(0);
                initSlots(5);
                return;
            case 4:
                for (int slot = 0; slot < 10; slot++) {
                    int tile;
                    if ((sprites2[slot].stateTime & 65535) != 0) {
                        int side = sprites2[slot].isRightSide ? 16 : 0;
                        // Only this branch wraps tiles above 31. The other branch uses row 25 on
                        // the opposite half.
                        tile = codeTableB[100 + sprites2[slot].formationSlot] + side;
                        if (tile > 31) {
                            tile -= 32;
                        }
                    } else {
                        int side = sprites2[slot].isRightSide ? 0 : 16;
                        tile = codeTableB[25 + sprites2[slot].formationSlot] + side;
                    }
                    ((Entity) sprites2[slot]).targetX = distanceTable[tile << 1];
                    ((Entity) sprites2[slot]).targetY = distanceTable[(tile << 1) + 1];
                }
                return;
            case 1:
            default:
                return;
            case 6:
                initSlots(5);
                return;
            case 7:
                // codeIndex cycles through 0-4.
                codeIndex = (codeIndex + 1) % 5;
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                layoutSlots(1);
                return;
            case 5:
                // Advances by 3 modulo 14 when it starts in 0-13: 12 -> 15 -> 1.
                codeLength += 3;
                if (codeLength > 13) {
                    codeLength -= 14;
                }
                applyLayout(6);
        }
    }

    /**
     * Any other occupant of the chosen tile is sent to chooseNextState. itemBuffer entries hold
     * a slot number or -1.
     */
    public static void assignSlot(int fighterIndex, boolean useScreenPos) {
        tileIndex = useScreenPos ? zoneOf(((Entity) sprites2[fighterIndex]).posX, ((Entity) sprites2[fighterIndex]).posY) : sprites2[fighterIndex].homeTile;
        if (itemBuffer[tileIndex] != fighterIndex && itemBuffer[tileIndex] != -1) {
            sprites2[itemBuffer[tileIndex]].chooseNextState();
        }
        if (sprites2[fighterIndex].slotIndex != -1) {
            itemBuffer[sprites2[fighterIndex].slotIndex] = -1;
        }
        // Old entries are cleared before the claim, so reclaiming the home tile leaves it marked.
        itemBuffer[sprites2[fighterIndex].homeTile] = -1;
        itemBuffer[tileIndex] = (byte) fighterIndex;
        sprites2[fighterIndex].slotIndex = tileIndex;
    }

    /**
     * Types 0 and 20 place every slot with nonzero low-16 stateTime bits and clear slotIndex for
     * the rest. Type 0 also skips stateTime exactly 2. Type 1 re-forms slots 0-4 around focusUnit.
     */
    private static void layoutSlots(int type) {
        int baseIndex;
        int centerOffset = 0;
        if (type == 0) {
            baseIndex = ((sprites2[0].stateTime & 65535) != 0) ? codeIndex : altRotation;
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0 && sprites2[slot].stateTime != 2) {
                    int side = sprites2[slot].isRightSide ? 16 : 0;
                    int tile = codeTableB[baseIndex * 5 + sprites2[slot].formationSlot] + side;
                    sprites2[slot].slotIndex = tile;
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    sprites2[slot].slotIndex = -1;
                }
            }
            return;
        }
        if (type == 1) {
            baseIndex = codeIndex;
            int side = sprites2[focusUnit].isRightSide ? 16 : 0;
            int centerTile = sprites2[focusUnit].homeTile;
            int slotPos = codeTableB[baseIndex * 5 + sprites2[focusUnit].formationSlot] + side;
            // focusUnit keeps its home tile. A teammate whose formation tile collides with it
            // takes the focus unit's formation tile, and its slotIndex is left unchanged.
            itemBuffer[centerTile] = (byte) focusUnit;
            for (int slot = 0; slot <= 4; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0 && slot != focusUnit) {
                    int tile = codeTableB[baseIndex * 5 + sprites2[slot].formationSlot] + side;
                    if (tile != centerTile) {
                        sprites2[slot].slotIndex = tile;
                    } else {
                        tile = slotPos;
                    }
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
            return;
        }
        if (type == 20) {
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0) {
                    int side = sprites2[slot].isRightSide ? 16 : 0;
                    int tile = codeTableB[type * 5 + sprites2[slot].formationSlot] + side;
                    if (tile > 31) {
                        tile -= 32;
                    }
                    sprites2[slot].slotIndex = tile;
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    sprites2[slot].slotIndex = -1;
                }
            }
        }
    }

    private static void initSlots(int type) {
        int group = 0;
        if (type == 100) {
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 2147418112) != 0) {
                    sprites2[slot].lockIndex = -1;
                    sprites2[slot].assignedEnemy = -1;
                    sprites2[slot].turnPhase = -1;
                    // Pairs 0 with 5, up to 4 with 9.
                    sprites2[slot].targetSlot = (slot >= 5) ? (slot - 5) : (slot + 5);
                } else {
                    sprites2[slot].lockIndex = -1;
                    sprites2[slot].targetSlot = -1;
                    sprites2[slot].assignedEnemy = -1;
                    sprites2[slot].turnPhase = -1;
                }
            }
            return;
        }
        if (type == 5) {
            group = ((sprites2[0].stateTime & 2147418112) != 0) ? codeLength : codeChecksum;
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 2147418112) != 0) {
                    // Halves are the reverse of layoutSlots. Tiles above 32 clamp to the centre
                    // zone, and nothing is written to itemBuffer.
                    int side = sprites2[slot].isRightSide ? 0 : 16;
                    int tile = codeTableB[group * 5 + sprites2[slot].formationSlot] + side;
                    if (tile > 32) {
                        tile = 32;
                    }
                    sprites2[slot].slotIndex = tile;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
        }
    }

    /**
     * The anchor is the assigned enemy first, then the slot tile, then targetSlot. With none of
     * them it returns before refreshPosition, though facingLocked is already cleared.
     */
    public static void moveTowards(int fighterIndex, int offsetX, int offsetXRand, int offsetY, int offsetYRand) {
        int direction = sprites2[fighterIndex].isRightSide ? 1 : -1;
        sprites2[fighterIndex].facingLocked = false;
        // Shifted 8 bits to the fixed-point scale that updateCamera removes with >> 8.
        int dx = Entity.randomRange(offsetX, offsetXRand) << 8;
        int dy = Entity.randomRange(offsetY, offsetYRand) << 8;

        // The x offset flips with facing. distanceTable holds an x,y pair per tile, at index
        // tile*2.
        if (sprites2[fighterIndex].assignedEnemy != -1) {
            ((Entity) sprites2[fighterIndex]).targetX = ((Entity) sprites2[sprites2[fighterIndex].assignedEnemy]).posX - direction * dx;
            ((Entity) sprites2[fighterIndex]).targetY = ((Entity) sprites2[sprites2[fighterIndex].assignedEnemy]).posY + dy;
        } else if (sprites2[fighterIndex].slotIndex != -1) {
            int x = sprites2[fighterIndex].slotIndex;
            ((Entity) sprites2[fighterIndex]).targetX = dx * direction + distanceTable[x << 1];
            ((Entity) sprites2[fighterIndex]).targetY = dy + distanceTable[(x << 1) + 1];
        } else {
            if (sprites2[fighterIndex].targetSlot == -1) {
                return;
            }
            ((Entity) sprites2[fighterIndex]).targetX = ((Entity) sprites2[sprites2[fighterIndex].targetSlot]).posX - direction * dx;
            ((Entity) sprites2[fighterIndex]).targetY = ((Entity) sprites2[sprites2[fighterIndex].targetSlot]).posY + dy;
        }
        sprites2[fighterIndex].refreshPosition();
    }

    /**
     * Picks among slots on the fighter's own side (lo..hi), or returns -1. A lockedTarget on the
     * same side overrides the search.
     */
    public static int findTarget(int fighterIndex, boolean allowA) {
        if (Fighter.lockedTarget >= 0 && ((Entity) sprites2[Fighter.lockedTarget]).team == ((Entity) sprites2[fighterIndex]).team) {
            return Fighter.lockedTarget;
        }

        int target;
        int allyId;
        if (gameMode == 32) {
            if (fighterIndex <= 2) {
                target = sprites2[fighterIndex].targetIndex;
                if (busyFlag == 10) {
                    while ((target = (target + 1) % 3) == sprites2[fighterIndex].targetIndex) {
                    }
                } else {
                    allyId = 1;
                    target = allyId - fighterIndex;
                }
            } else {
                // Maps 5 -> 6 and 6 -> 5.
                target = 11 - fighterIndex;
            }
            return target;
        }

        int lo;
        int hi;
        int bestRank = 0;
        target = -1;
        allyId = 0;
        int enemy = 0;
        if (((Entity) sprites2[fighterIndex]).team) {
            lo = 0;
            hi = 4;
        } else {
            lo = 5;
            hi = 9;
        }

        int enemyMask = ((Entity) sprites2[fighterIndex]).team ? codeState : codeFlags;
        int[] threatRank = new int[5];
        int[] dist = new int[5];
        int slotIndex;
        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            // Untargeted candidates under enemyMask bit 4 get a fixed score of 3 instead of a
            // distance.
            if ((enemyMask & 4) != 0 && Fighter.countTargeting(slotIndex) <= 0) {
                int priority = ((Entity) sprites2[fighterIndex]).team ? slotIndex : (slotIndex - 5);
                threatRank[priority] = 3;
            } else {
                int priority = ((Entity) sprites2[fighterIndex]).team ? slotIndex : (slotIndex - 5);
                threatRank[priority] = Entity.distance(((Entity) sprites2[fighterIndex]).posX, ((Entity) sprites2[fighterIndex]).posY, ((Entity) sprites2[slotIndex]).posX, ((Entity) sprites2[slotIndex]).posY);
            }
        }

        // dist[k] counts the other scores at least as large, with ties credited to the later
        // index. Scores 10,30,20,30,5 give 3,0,2,1,4.
        for (slotIndex = 0; slotIndex < 4; slotIndex++) {
            for (int secondSlot = slotIndex + 1; secondSlot < 5; secondSlot++) {
                if (threatRank[slotIndex] >= threatRank[secondSlot]) {
                    dist[secondSlot]++;
                } else {
                    dist[slotIndex]++;
                }
            }
        }

        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            if (slotIndex == fighterIndex) {
                continue;
            }
            allyId = slotIndex;
            if (differs(sprites2[fighterIndex].isRightSide, ((Entity) sprites2[fighterIndex]).posX > 92160) && differs(sprites2[fighterIndex].isRightSide, ((Entity) sprites2[slotIndex]).posX >= ((Entity) sprites2[fighterIndex]).posX)) {
                continue;
            }
            if (differs(sprites2[fighterIndex].isRightSide, ((Entity) sprites2[fighterIndex]).posX < 92160) && differs(sprites2[slotIndex].isRightSide, ((Entity) sprites2[slotIndex]).posX > 92160)) {
                // If all four other slots fail this test, the fallback returns the fighter itself.
                enemy++;
                continue;
            }
            int rank = sprites2[slotIndex].rate(dist[((Entity) sprites2[fighterIndex]).team ? slotIndex : (slotIndex - 5)]);
            if (rank > bestRank) {
                bestRank = rank;
                target = slotIndex;
            }
        }

        // Applies only when no rate exceeded 0. The fallback is then the last slot examined, even
        // a skipped one.
        if (target == -1 && allowA) {
            target = (enemy == 4) ? fighterIndex : allyId;
        }
        return target;
    }

    private static void updateJitter() {
        // Post-decrement: a delay of n gives n calls alternating ±2, then both 0. The counter
        // keeps falling below zero.
        if (autoPlayDelay-- > 0) {
            rowCount = (rowCount >= 0) ? -2 : 2;
            colCount = (colCount >= 0) ? -2 : 2;
        } else {
            colCount = 0;
            rowCount = 0;
        }
    }

    public static void updateCamera(boolean jumpMode) {
        // When animating, positions replay from historyBuffer at readIndex. Otherwise the camera
        // follows the target and records at historyTail while exitRequested.
        if (!animating) {
            boolean facingRight = sprites2[0].isRightSide;
            int targetX = ((Entity) controller).posX >> 8;
            // deltaX >> 8 serves only as follow speed. Its sign picks ±4 when scrolling is
            // disabled.
            int targetY = (controller.deltaX >> 8);
            if (gameMode == 8) {
                targetX = ((Entity) sprites2[0]).posX >> 8;
                targetY = sprites2[0].deltaX >> 8;
            } else if (controller.isAirborne()) {
                targetX = ((Entity) sprites2[controller.ownIndex]).posX >> 8;
                targetY = sprites2[controller.ownIndex].deltaX >> 8;
                if (((Entity) sprites2[controller.ownIndex]).flags == 25 || ((Entity) sprites2[controller.ownIndex]).flags == 10) {
                    canScroll = false;
                    targetY = (targetY < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            } else {
                int readyMask = controller.hasFlag(12320) ? 1 : 0;
                if (readyMask != 0) {
                    canScroll = false;
                    targetY = (targetY < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            }

            int padLeft;
            int padRight;
            int oldCamera = cameraX3;
            if (facingRight) {
                // The 20 pad applies only in arena mode facing right.
                padLeft = (gameMode == 8) ? 20 : (flagAc ? 45 : 190);
                padRight = flagAc ? 50 : 195;
            } else {
                padLeft = flagAc ? 45 : 190;
                padRight = flagAc ? 50 : 195;
            }

            // Moves speed+4 per call, where speed is |targetY| or 4 when it is zero. It stops
            // inside the 5-pixel window [targetX-padRight, targetX-padLeft], or snaps there in
            // jumpMode.
            int speed = (targetY < 0) ? -targetY : (targetY == 0) ? 4 : targetY;
            if (cameraX3 > (targetX - padLeft)) {
                if (!jumpMode && (cameraX3 - (targetX - padLeft)) > (speed + 4)) {
                    cameraX3 -= speed + 4;
                } else {
                    cameraX3 = targetX - padLeft;
                }
            } else if (cameraX3 < targetX - padRight) {
                if (!jumpMode && (targetX - padRight - cameraX3) > (speed + 4)) {
                    cameraX3 += speed + 4;
                } else {
                    cameraX3 = targetX - padRight;
                }
            }

            if (cameraX3 < 0) {
                cameraX3 = 0;
            } else if (cameraX3 > cameraX) {
                cameraX3 = cameraX;
            }

            // After clamping to 0..cameraX, the camera is pushed out of the 40-pixel edge margins
            // by 4 per call while canScroll.
            if (cameraX3 < 40 && canScroll) {
                cameraX3 = jumpMode ? 40 : (oldCamera + 4);
                if (cameraX3 > 40) {
                    cameraX3 = 40;
                }
            } else if (cameraX3 > cameraX - 40 && canScroll) {
                cameraX3 = jumpMode ? (cameraX - 40) : (oldCamera - 4);
                if (cameraX3 < cameraX - 40) {
                    cameraX3 = cameraX - 40;
                }
            }

            // animFrame4 of 20 gives 0.
            cameraY3 = (animFrame4 * 16) - 320 + 0 - 0;
            if (exitRequested) {
                // Each history index holds an x,y pair, both narrowed to short.
                historyBuffer[historyTail << 1] = (short) cameraX3;
                historyBuffer[(historyTail << 1) + 1] = (short) cameraY3;
            }
        } else {
            cameraX3 = historyBuffer[readIndex << 1];
            cameraY3 = historyBuffer[(readIndex << 1) + 1];
        }
    }

}
