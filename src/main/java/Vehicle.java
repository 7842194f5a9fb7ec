/*
 * Moves and draws the object that court players hold, pass and shoot at a hoop. Each tick, update
 * either plays back recorded replay frames or runs a state machine keyed on bits in flags. render
 * draws the object, its flash and two-puff trail effects, and records a replay frame. passTo,
 * planShot, endShot, reverse and launch set flags, a target point, step, velocity and gravity.
 * After that, move steps toward the target each tick while integrate changes altitude. Many fields
 * are static and shared with Level and Fighter, so shot results, timers and effect state hold one
 * value for all instances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Coordinates are fixed point with 8 fractional bits, which recordReplay drops with >> 8 and
 * update restores with << 8. An x above 92160 selects hoop 1, and any other x selects hoop 0.
 */
public final class Vehicle extends Entity {

    /**
     * Index into Level.courtPlayers of the player the flight is aimed at, or -1 once the object is
     * released, loose or launched.
     */
    public int targetIndex;
    /**
     * Flight kind set by passTo or launch. Mode 1 re-bounces at altitude 0, mode 2 heads for a
     * fixed point and becomes loose on arrival, mode 3 flies almost flat, and modes 4 and 5 are
     * high arcs. Mode 5 keeps flying straight until it leaves bounds. Shot outcomes 7 and 8 reset
     * it to 0.
     */
    public int mode;

    /**
     * Index of the holding player in Level.courtPlayers. updatePosition reads it every tick while
     * the held bit is set, so it must be valid then. Release paths set it to -1.
     */
    public int ownIndex;

    /**
     * Amount move takes off step on each tick that does not arrive. resetMotion sets it to 0.
     */
    public int friction;

    /**
     * Taken off velocity on each airborne tick by integrate. A value of 0 or less switches
     * vertical motion off entirely, which is why some flights use 1 instead of 0.
     */
    public int gravity;

    public static boolean scorerTrailing;

    /**
     * Repeat timer for action 18 while loose. -2 waits until velocity is no longer positive, 0
     * fires at once, and a positive value counts down to 0. -3 matches no branch and so suppresses
     * the action. Any tick without the loose bit resets it to 0.
     */
    public static int looseTimer;

    /**
     * Points credited on a made basket outside free throws. A value of 3 also turns on the flight
     * trail and selects stat 11 and announcement 10. endShot sets it to 2 for a dunk.
     */
    public int shotPoints;

    /**
     * Result code for the current shot. planShot gives 0 to 6 for a make and 8 to 10 for a miss,
     * endShot gives 7 for a dunk, and a held object gets -1. animateHoop maps it to a net
     * animation, and update branches on 6 or below, 7 or 8, and 9 or above.
     */
    static int shotOutcome;

    /**
     * Player credited with stat 16 and milestone 9 when a basket comes while assistTimer is still
     * positive.
     */
    public static int lastThrower;

    public static boolean poweredShot;

    /**
     * Animation group and world point of the one-shot flash drawn from sprite sheet 23. startFlash
     * and endShot set them.
     */
    public static int flashAnim;
    public static int flashY;
    public static int flashX;

    /**
     * Trail puff positions and heights are recomputed by updateTrail on each trailing tick. render
     * draws puff 1 with group 4 and puff 2 with group 5.
     */
    public static int trailY1;

    public static int trailX1;

    public static int trailY2;

    public static int trailX2;

    public static int trailH2;

    public static int trailH1;

    /**
     * Frame index into the flash group, or -1 when no flash is playing.
     */
    public static int flashTimer;

    /**
     * Recomputed by updatePosition from the gauge sprite's cell size and the screen position. It
     * is false whenever sprite 9 is absent.
     */
    public boolean inView = false;

    /**
     * Set to -1 on any tick without flag 37, and counted down while held. A positive value at the
     * moment of a basket or dunk credits lastThrower.
     */
    public static int assistTimer;

    /**
     * Altitude from the previous updatePosition call. It is used to detect a downward crossing of
     * 2560, and as a static field it is shared by all instances.
     */
    public static int lastAltitude = 0;

    /**
     * Frame index into the trail puff groups, or -1 when the trail is idle.
     */
    public static int trailTimer;

    public Vehicle(int sheet, int anim) {
        super(sheet, anim);
        // Id 12 is also what gets written to Level.calledPlayer when this object triggers a
        // stoppage.
        this.id = 12;
    }

    public final void update() {
        if (Level.replayActive) {
            // Each replay frame takes six shorts, so frame n starts at n * 6.
            int u = Level.readIndex * 6;
            // A -1 in slot 0 marks a hidden frame, so animId, frame and facing keep their last
            // values and only position and flags are restored.
            if (Level.replayBall[u + 0] != -1) {
                // The low byte holds animId. The arithmetic shift sign-extends the upper part back
                // into facing.
                this.animId = Level.replayBall[u + 0] & 255;
                this.frame = Level.replayBall[u + 1] & 255;
                this.facing = Level.replayBall[u + 0] >> 8;
            }
            // Shifting back by 8 restores the world scale but leaves the low 8 bits zero, so
            // replayed positions are coarser than live ones.
            this.posX = Level.replayBall[u + 2] << 8;
            this.posY = Level.replayBall[u + 3] << 8;
            this.altitude = Level.replayBall[u + 4] << 8;
            this.flags = Level.replayBall[u + 5];
        } else if (!frozen) {
            // looseTimer only counts while stunned, so leaving that state resets it.
            if (!isLoose()) {
                looseTimer = 0;
            }
            // Without flag 37, assistTimer is set to -1, which turns off the assistTimer > 0 reactions further
            // down.
            if (!hasFlag(37)) {
                assistTimer = -1;
            }
            // Clearing shotOutcome to -1 makes animateHoop fall to its default, so the hoop is
            // reset to animation 0 on every held tick. The trail is also cancelled.
            if (isHeld()) {
                shotOutcome = -1;
                animateHoop();
                trailTimer = -1;
                // assistTimer counts down while the owner is in any state other than 4 or 25.
                if (Level.courtPlayers[this.ownIndex].flags != 4 && Level.courtPlayers[this.ownIndex].flags != 25) {
                    assistTimer--;
                }
            } else if (isPassing()) {
                // While a receiver is known, the target follows them each tick, 5632 to the side
                // they face (bit 1 of facing means the negative side). Modes 2 and 5 keep their
                // fixed or extrapolated target instead.
                if (this.targetIndex != -1 && this.mode != 2 && this.mode != 5) {
                    this.targetX = Level.courtPlayers[this.targetIndex].posX + ((Level.courtPlayers[this.targetIndex].facing & 1) != 0 ? -5632 : 5632);
                    this.targetY = Level.courtPlayers[this.targetIndex].posY;
                }
                // Altitude is saved before move so updateTrail can place the puffs between the old
                // and new heights.
                int u = this.altitude;
                // An automatic mode-2 flight that arrives turns loose. It drifts 5120 toward the
                // middle of the court from whichever half it is in, at step 512 with no vertical
                // speed, and looseTimer -2 waits for it to stop rising.
                if (move(false) && this.mode == 2 && !Fighter.manualAim) {
                    setFlags(0);
                    setFlags(8);
                    this.targetIndex = -1;
                    this.ownIndex = -1;
                    this.targetX = this.posX + (this.posX > 92160 ? -5120 : 5120);
                    this.targetY = this.posY;
                    this.step = 512;
                    this.velocity = 0;
                    looseTimer = -2;
                }
                if (this.mode == 1) {
                    // Mode 1 bounces on the floor. On reaching altitude 0 the step is quartered
                    // and velocity is reversed and quartered, e.g. -800 becomes 200. On the next
                    // airborne tick step goes back to 4352 and velocity is multiplied by 4.
                    if (this.altitude == 0) {
                        this.step >>= 2;
                        this.velocity = -this.velocity >> 2;
                    } else if (this.step != 4352) {
                        this.step = 4352;
                        this.velocity <<= 2;
                    }
                } else if (this.mode == 5) {
                    // Moving the target two deltas ahead each tick means moveTowards never reaches
                    // it, so the object continues in a straight line.
                    this.targetX = this.posX + (this.deltaX << 1);
                    this.targetY = this.posY + (this.deltaY << 1);
                    // Leaving the court bounds, or a y outside 0 to 79872, ends the flight with
                    // flag 64 and sound effect 17. While the game clock has time left, the clock
                    // stops and action 33 is queued after 20.
                    if (!inBounds() || this.posY > 79872 || this.posY < 0) {
                        setFlags(0);
                        setFlags(64);
                        Sound.playEffect(17);
                        if (Level.clockMs > 0) {
                            Level.clockRunning = false;
                            Level.calledPlayer = this.id;
                            queueAction(33, 20);
                        }
                    }
                }
                updateTrail(u);
            } else if (isShotInFlight()) {
                int u = this.altitude;
                // Grounded movement lets integrate bounce the object if it touches the floor
                // before the countdown ends.
                move(true);
                // When countdown runs out, shotOutcome decides the result: 6 or below lands as a catch
                // (flag 32), 9 or above ends in flag 8192, and 7 or 8 flies on along the current
                // delta.
                if (--this.countdown <= 0) {
                    // timePart 0 and 1 are read as minutes and seconds left. The shot clock takes
                    // the seconds only when under a minute and under 24 seconds remain, e.g. 0:15
                    // gives 15, and 3:40 gives 24.
                    int minutesLeft = Level.timePart(0);
                    int secondsLeft = Level.timePart(1);
                    if (shotOutcome <= 6) {
                        setFlags(0);
                        setFlags(32);
                        animateHoop();
                        Level.shotClockRunning = false;
                        // shotClock takes terrain value 1 only when terrain 0 is below 1 and terrain
                        // 1 is below 24. Otherwise it is 24.
                        Level.shotClock = (minutesLeft < 1 && secondsLeft < 24) ? secondsLeft : 24;
                        Level.shotClockStart = Level.shotClock;
                        // Bits 4 and 8 of refreshFlags are raised so the shot clock display is
                        // redrawn.
                        Level.refreshFlags = Level.refreshFlags | 12;
                        if (assistTimer > 0) {
                            Level.addStat(lastThrower, 16, 1);
                            Level.queueStatMilestone(9, lastThrower);
                        }
                    } else if (shotOutcome >= 9) {
                        setFlags(0);
                        setFlags(8192);
                        animateHoop();
                        // A miss on the last free throw (0 left) ends the free-throw sequence by
                        // setting -1.
                        if (Fighter.freeThrowsLeft == 0) {
                            Fighter.freeThrowsLeft = -1;
                        }
                        Level.shotClock = (minutesLeft < 1 && secondsLeft < 24) ? secondsLeft : 24;
                        Level.shotClockStart = Level.shotClock;
                        Level.refreshFlags = Level.refreshFlags | 12;
                    } else { // shotOutcome 7 or 8
                        if (Level.courtPlayers[this.ownIndex].team) {
                            Level.playAnnouncement(4);
                        }
                        // With shotOutcome 7 or 8, the target is pushed ten deltas ahead, and flag
                        // 64 lets the object carry on in the same direction.
                        this.targetX = this.posX + 10 * this.deltaX;
                        this.targetY = this.posY + 10 * this.deltaY;
                        setFlags(0);
                        setFlags(64);
                        this.mode = 0;
                        // Outside three-point mode and mode 64, with free throws pending the
                        // stoppage comes at once. Otherwise the sequence is closed, and a stoppage
                        // is called only if both the game clock and the shot clock have time.
                        if (Level.gameMode != Level.GAME_MODE_THREE_POINT && Level.gameMode != 64) {
                            Sound.playEffect(17);
                            if (Fighter.freeThrowsLeft > 0) {
                                Level.calledPlayer = this.id;
                                queueAction(33, 40);
                                Level.clockRunning = false;
                            } else {
                                Fighter.freeThrowsLeft = -1;
                                if (Level.clockMs > 0 && Level.shotClock >= 1) {
                                    Level.clockRunning = false;
                                    Level.calledPlayer = this.id;
                                    queueAction(33, 40);
                                }
                            }
                        }
                        this.targetIndex = -1;
                        this.ownIndex = -1;
                    }
                    this.countdown = 0;
                    // In three-point mode the clock keeps running. Every attempt where
                    // attemptsLeft is a multiple of 5 shows money-ball cell 4, and other attempts
                    // hide it with -1.
                    if (Level.gameMode == Level.GAME_MODE_THREE_POINT) {
                        Level.clockRunning = true;
                        if (Fighter.attemptsLeft % 5 == 0) {
                            Entity.moneyBallCell = 4;
                        } else {
                            Entity.moneyBallCell = -1;
                        }
                    }
                } else if (this.shotPoints == 3) {
                    updateTrail(u);
                }
            } else if (isGoingIn()) {
                int h = this.posX > 92160 ? 1 : 0;
                if (Level.gameMode == Level.GAME_MODE_THREE_POINT && Fighter.attemptsLeft % 5 == 0) {
                    Entity.moneyBallCell = 4;
                }
                // The state holds until the hoop reports leadInDone 1, so the scoring logic below
                // runs once, after the net animation's lead-in.
                if (Level.hoops[h].leadInDone == 1) {
                    if (Level.gameMode != Level.GAME_MODE_THREE_POINT) {
                        Level.clockRunning = false;
                    }
                    setFlags(0);
                    setFlags(4096);
                    Vehicle.celebrateBasket(this.ownIndex);
                    // After the basket the object is dropped with downward speed -1024 and gravity
                    // 600.
                    this.gravity = 600;
                    this.velocity = -1024;
                    // scorerTrailing needs the far side's height to be lower than the near side's and
                    // above 25.
                    Vehicle.scorerTrailing = Level.courtPlayers[this.ownIndex].team
                            ? (Level.teamMatchStats[0] < Level.teamMatchStats[31] && Level.teamMatchStats[0] > 25)
                            : (Level.teamMatchStats[31] < Level.teamMatchStats[0] && Level.teamMatchStats[31] > 25);
                    // Outcome 7 is the dunk set by endShot. It adds 20 to the scorer's team meter
                    // and stat 9.
                    if (shotOutcome == 7) {
                        Level.changeMeter(Level.courtPlayers[this.ownIndex].team, 20);
                        Level.addStat(this.ownIndex, 9, 1);
                        if (Level.gameMode == 16) {
                            if (Fighter.dunkScore != 10) {
                            }
                        }
                    } else {
                        // Outside free throws (freeThrowsLeft -1) the meter gains 15, and stat 11
                        // is credited for three-pointers and 9 for others. During free throws the
                        // meter gains 5 and stat 13 is credited.
                        Level.changeMeter(Level.courtPlayers[this.ownIndex].team, Fighter.freeThrowsLeft == -1 ? 15 : 5);
                        Level.addStat(this.ownIndex, Fighter.freeThrowsLeft == -1 ? (this.shotPoints == 3 ? 11 : 9) : 13, 1);
                        if (Level.courtPlayers[this.ownIndex].team && Fighter.freeThrowsLeft == -1) {
                            if (this.shotPoints == 3) {
                                Level.playAnnouncement(10);
                            } else {
                                // Pick 0 plays announcement 0, pick 1 plays 14, and any other pick
                                // plays 13.
                                int voicePick = Entity.randomRange(0, 3);
                                Level.playAnnouncement(voicePick == 0 ? 0 : voicePick == 1 ? 14 : 13);
                            }
                        }
                    }
                    // Only field goals add shotPoints to stat 0. Free throws add 1 point in the
                    // branches below.
                    if (Fighter.freeThrowsLeft == -1) {
                        Level.addStat(this.ownIndex, 0, this.shotPoints);
                        Level.queueStatMilestone(5, this.ownIndex);
                        if (Level.gameMode == Level.GAME_MODE_THREE_POINT) {
                            Entity.randomRange(0, 3);
                        }
                        // In modes below 8 or above 64, a basket by team false, or a plain
                        // two-point non-dunk, either calls a stoppage or ends the period when the
                        // clock is out. A team-true three or dunk instead sets endMode 12 or 0 and
                        // queues action 11.
                        if (Level.gameMode < 8 || Level.gameMode > 64) {
                            queueAction(26, 1);
                            if (!Level.courtPlayers[this.ownIndex].team || (this.shotPoints != 3 && shotOutcome != 7)) {
                                if (Level.clockMs > 0) {
                                    Level.calledPlayer = this.id;
                                    queueAction(33, 40);
                                } else {
                                    Level.endPeriod();
                                }
                            } else {
                                Level.endMode = this.shotPoints == 3 ? 12 : 0;
                                queueAction(11, 40);
                            }
                            // A basket after the clock has run out adds 100 to the scorer's team
                            // meter.
                            if (Level.clockMs <= 0) {
                                Level.changeMeter(Level.courtPlayers[this.ownIndex].team, 100);
                            }
                        } else if (Level.gameMode == 32 && Level.tutorialStep != 11) {
                            Level.calledPlayer = this.id;
                            queueAction(33, 40);
                        }
                    } else if (Fighter.freeThrowsLeft == 0) {
                        Level.addStat(this.ownIndex, 0, 1);
                        Level.queueStatMilestone(5, this.ownIndex);
                        Fighter.freeThrowsLeft = -1;
                        Level.calledPlayer = this.id;
                        queueAction(33, 40);
                    } else {
                        // With more free throws to come, the point is added and action 10 is
                        // queued, except in mode 64.
                        if (Level.gameMode != 64) {
                            Level.addStat(this.ownIndex, 0, 1);
                            Level.queueStatMilestone(5, this.ownIndex);
                            queueAction(10, 40);
                            Level.showResult = true;
                        }
                    }
                    if (Level.isWinnerTeam(Level.winner, Level.courtPlayers[this.ownIndex].team)) {
                    }
                    Sound.playEffect(-1);
                    // Both links are cleared so the loose and leaving states that follow do not
                    // index a player.
                    this.targetIndex = -1;
                    this.ownIndex = -1;
                    if (Vehicle.poweredShot) {
                    }
                }
            } else if (hasFlag(8192)) {
                // Flag 8192 is the rim-out state set when shotOutcome is 9 or above. Like a make,
                // it waits for the hoop's lead-in before acting.
                int h = this.posX > 92160 ? 1 : 0;
                if (Level.gameMode == Level.GAME_MODE_THREE_POINT && Fighter.attemptsLeft % 5 == 0) {
                    Entity.moneyBallCell = 4;
                }
                if (Level.hoops[h].leadInDone == 1) {
                    if (Level.courtPlayers[this.ownIndex].team) {
                        Level.playAnnouncement(5);
                    }
                    // The object becomes loose, drifting 5120 toward the middle of the court with
                    // no vertical speed.
                    setFlags(0);
                    setFlags(8);
                    this.targetIndex = -1;
                    this.ownIndex = -1;
                    this.targetX = this.posX + (this.posX > 92160 ? -5120 : 5120);
                    this.targetY = this.posY;
                    this.step = 512;
                    this.velocity = 0;
                    // In ordinary modes a missed field goal uses looseTimer -2 so action 18 starts
                    // once it stops rising. A missed free throw with more to come queues action 10
                    // and suppresses action 18 with -3.
                    if (Level.gameMode != Level.GAME_MODE_THREE_POINT && Level.gameMode != 16 && Level.gameMode != 64) {
                        if (Fighter.freeThrowsLeft == -1) {
                            looseTimer = -2;
                        } else {
                            queueAction(10, 40);
                            looseTimer = -3;
                        }
                    } else {
                        looseTimer = -3;
                        // In three-point mode, four or more hits move player 0 into state 32,
                        // substate 104.
                        if (Level.gameMode == Level.GAME_MODE_THREE_POINT) {
                            if (Level.hitCount >= 4) {
                                Level.courtPlayers[0].setState(32);
                                Level.courtPlayers[0].subState = 104;
                                Level.resetPopupText();
                            }
                        }
                    }
                }
            } else if (hasFlag(4160)) {
                int u = this.altitude;
                move(true);
                // Only a mode-5 object that has left play draws a trail here.
                if (hasFlag(64) && this.mode == 5) {
                    updateTrail(u);
                }
                this.countdown++;
                this.visible = false;
            } else if (isLoose()) {
                move(true);
                this.countdown++;
                // Once the vehicle has stopped rising after a drop (looseTimer -2), or when the
                // timer is idle at 0, action 18 is queued and then repeated every 5 ticks.
                if (looseTimer == -2 && this.velocity <= 0) {
                    looseTimer = 5;
                    queueAction(18, 1);
                } else if (looseTimer == 0) {
                    looseTimer = 5;
                    queueAction(18, 1);
                } else if (looseTimer > 0) {
                    looseTimer--;
                }
                // pick the active entity whose altitude is closest to this one
                int minDiff = this.altitude + 1;
                int nearest = -1;
                for (int u = 0; u <= 9; u++) {
                    if (Level.courtPlayers[u].isActive()) {
                        int higher;
                        int lower;
                        if (Level.courtPlayers[u].altitude > this.altitude) {
                            higher = Level.courtPlayers[u].altitude;
                            lower = this.altitude;
                        } else {
                            higher = this.altitude;
                            lower = Level.courtPlayers[u].altitude;
                        }
                        int diff = higher - lower;
                        if (diff < minDiff) {
                            minDiff = diff;
                            nearest = u;
                        }
                    }
                }
                if (nearest >= 0) {
                    Level.courtPlayers[nearest].chaseLooseBall();
                }
                this.visible = false;
            } else if (hasFlag(16384)) {
                // After a 10-tick wait the vehicle is launched with a fixed velocity and
                // gravity, then moves every tick after that.
                if (this.countdown++ == 10) {
                    this.velocity = 7680;
                    this.gravity = 900;
                }
                if (this.countdown >= 10) {
                    move(true);
                }
            }
        }
        // Positions are refreshed after every branch. In replay updatePosition changes nothing, so
        // the restored values stand.
        updatePosition();
    }

    public final void render(Graphics g, boolean advance) {
        updatePosition();
        if (!Level.replayActive) {
            // A frozen object forces advance to false, so its effects and frame hold still while
            // still being drawn.
            if (this.frozen) {
                advance = false;
            }
            // flashTimer and trailTimer are -1 when idle. They advance only when bt is true, and
            // a frozen vehicle forces bt to false so its effects pause.
            if (flashTimer >= 0) {
                Level.sprites[23].drawEntryGroup(g, flashAnim, flashTimer, Entity.screenX(flashX), Entity.screenY(flashY), this.facing, 0, 0, 0, -1);
                if (advance) {
                    flashTimer++;
                }
                // The flash ends once its timer reaches the group length of its animation.
                if (flashTimer == Level.sprites[23].getGroupLength(flashAnim)) {
                    flashTimer = -1;
                }
            }
            if (trailTimer >= 0) {
                // Draw two smoke puffs (frames 4 and 5)
                Level.sprites[this.spriteIndex].drawEntryGroup(g, 4, trailTimer,
                        Entity.screenX(trailX1), Entity.screenY(trailY1 - trailH1),
                        this.facing, 0, 0, 0, -1);
                Level.sprites[this.spriteIndex].drawEntryGroup(g, 5, trailTimer,
                        Entity.screenX(trailX2), Entity.screenY(trailY2 - trailH2),
                        this.facing, 0, 0, 0, -1);
                if (advance) {
                    trailTimer++;
                }
                // Both puffs share one timer, and the trail stops at the length of group 4.
                if (trailTimer == Level.sprites[this.spriteIndex].getGroupLength(4)) {
                    trailTimer = -1;
                }
            }
        }
        // Replay frames are captured per render call, not per update, and before the visibility
        // test, so hidden frames are stored too.
        recordReplay();
        // 8225 is 8192 plus 32 plus 1, the rim-out, going-in and held values. The same test makes
        // recordReplay store -1 as the hidden marker.
        if (!hasFlag(8225)) {
            // Altitude is subtracted from y, so height raises the sprite on screen while posY
            // stays the ground position.
            Level.sprites[this.spriteIndex].drawEntryGroup(g, this.animId, this.frame, Entity.screenX(this.posX), Entity.screenY(this.posY - this.altitude), this.facing, 0, 0, this.palette, this.paletteAlt);
            // The close-up copy is drawn into a separate Graphics, offset by the close-up origin.
            if (this.hasCloseUp()) {
                Level.sprites[this.spriteIndex].drawEntryGroup(Level.closeupGraphics, this.animId, this.frame, Entity.screenX(this.posX) - Level.closeupX, Entity.screenY(this.posY - this.altitude) - Level.closeupY, this.facing, 0, 0, this.palette, this.paletteAlt);
            }
            // The frame advances only when the sprite was drawn.
            advanceFrame(advance);
        }
    }

    public final void drawShadow(Graphics g) {
        updatePosition();
        // Frame 10 is drawn at the ground point, ignoring height, and is skipped while altitude is
        // negative.
        if (this.altitude >= 0) {
            Level.sprites[this.spriteIndex].drawFrame(g, 10, Entity.screenX(this.posX), Entity.screenY(this.posY), 0, 0, 0, 0, -1);
        }
    }

    private void updatePosition() {
        int h = this.posX > 92160 ? 1 : 0;
        if (!Level.replayActive) {
            if (isHeld()) { // follows the owning entity
                this.altitude = -1;
                // While held, the object sits at the holder's position plus the holder sprite's
                // idx0 offset and 1280, one unit further down in y. Its height is the sprite's
                // idy0 plus the holder's altitude minus 1280.
                this.posX = Level.courtPlayers[this.ownIndex].posX + Level.sprites[Level.courtPlayers[this.ownIndex].spriteIndex].idx0 + 1280;
                this.posY = Level.courtPlayers[this.ownIndex].posY + 1;
                this.altitude = Level.sprites[Level.courtPlayers[this.ownIndex].spriteIndex].idy0 + Level.courtPlayers[this.ownIndex].altitude - 1280;
            } else if (hasFlag(8224)) { // follows the player of its half
                // 8224 is 8192 plus 32. In the going-in and rim-out states the object is pinned to
                // hoop h, using sprite 8's offsets in the same way as for a holder.
                this.posX = Level.hoops[h].posX + Level.sprites[8].idx0 + 1280;
                this.posY = Level.hoops[h].posY + 1;
                this.altitude = Level.hoops[h].altitude + Level.sprites[8].idy0 - 1280;
            }
            Gauge gauge = Level.sprites[9];
            if (gauge != null) {
                // x1 maps the view position to a screen x: viewX 240 gives 120 - (0 * 55) / 188 =
                // 120. The object counts as in view when it is above the gauge cell height and its
                // x is between x1 - cellWidth and x1 + 2 * cellWidth, e.g. 111 to 139 for a width
                // of 10.
                int x1 = 120 - (((Level.viewX + 120) - 360) * 55) / 188;
                int x2 = Entity.screenX(this.posX);
                int y2 = Entity.screenY(this.posY - this.altitude) - 5;
                int cellWidth = gauge.getCellWidth(0);
                this.inView = y2 < gauge.getCellHeight(0) && x2 > x1 - cellWidth && x2 < x1 + (cellWidth << 1);
            } else {
                this.inView = false;
            }
            // 12288 is 8192 plus 4096. The sound plays once when the height drops through 2560,
            // while held or in those states, in modes 4 and below.
            if ((isHeld() || hasFlag(12288)) &&
                    this.altitude < 2560 && lastAltitude > 2560 && Level.gameMode <= 4) {
                Sound.playEffect(-1);
            }
            lastAltitude = this.altitude;
        }
    }

    private void updateTrail(int oldAltitude) {
        // The timer restarts only from idle, so trailing on consecutive ticks continues the
        // running animation instead of resetting it.
        if (trailTimer == -1) {
            trailTimer = 0;
        }
        // Puff 1 sits a quarter and puff 2 half of the last move behind the object. For example,
        // deltaX 800 puts them 200 and 400 back, and altitude 5000 after 4000 gives heights 4750
        // and 4500.
        trailX1 = this.posX - (this.deltaX >> 2);
        trailY1 = this.posY - (this.deltaY >> 2);
        trailX2 = this.posX - (this.deltaX >> 1);
        trailY2 = this.posY - (this.deltaY >> 1);
        trailH1 = this.altitude - ((this.altitude - oldAltitude) >> 2);
        trailH2 = this.altitude - ((this.altitude - oldAltitude) >> 1);
    }

    /**
     * Plays flash group 13 at the object's current on-screen point, height included.
     */
    public final void startFlash() {
        flashTimer = 0;
        flashAnim = 13;
        flashX = this.posX;
        flashY = this.posY - this.altitude;
    }

    // Sets up the flight path towards the given entity.
    public final void passTo(int receiver, int mode) {
        lastThrower = this.ownIndex;
        this.mode = mode;
        this.targetIndex = receiver;
        int minSteps; // lower bound for the number of steps
        int d; // distance to target
        // An idle, mobile receiver is led 10240 in the direction it faces. Any other receiver gets
        // 5632. Each chosen point is also copied into the receiver's own target so it moves to
        // meet the object.
        if (Level.courtPlayers[this.targetIndex].flags == 0 && !Level.courtPlayers[this.targetIndex].immobile) {
            this.targetX = Level.courtPlayers[this.targetIndex].posX + ((Level.courtPlayers[this.targetIndex].facing & 1) != 0 ? -10240 : 10240);
            this.targetY = Level.courtPlayers[this.targetIndex].posY;
            snapTarget();
            Level.courtPlayers[this.targetIndex].targetX = this.targetX;
            Level.courtPlayers[this.targetIndex].targetY = this.targetY;
            snapTarget();
            Level.courtPlayers[this.targetIndex].targetX = this.targetX;
            Level.courtPlayers[this.targetIndex].targetY = this.targetY;
            minSteps = 1;
        } else {
            this.targetX = Level.courtPlayers[this.targetIndex].posX + ((Level.courtPlayers[this.targetIndex].facing & 1) != 0 ? -5632 : 5632);
            this.targetY = Level.courtPlayers[this.targetIndex].posY;
            snapTarget();
            Level.courtPlayers[this.targetIndex].targetX = this.targetX;
            Level.courtPlayers[this.targetIndex].targetY = this.targetY;
            minSteps = 1;
        }
        // A mode-2 flight needs at least 9 steps. It aims at the fixed point for the receiver's
        // side, or at the receiver itself under manual aim.
        if (mode == 2) {
            minSteps = 9;
            if (!Fighter.manualAim) {
                this.targetX = Level.courtPlayers[this.targetIndex].isRightSide ? 162048 : 22016;
                this.targetY = 55808;
            } else {
                this.targetX = Level.courtPlayers[this.targetIndex].posX;
                this.targetY = Level.courtPlayers[this.targetIndex].posY;
            }
        }
        snapTarget();
        d = Entity.distance(this.targetX - this.posX, this.targetY - this.posY);
        // Step is reset to 4352 before the distance clamp below, and vertical motion is cleared.
        resetMotion();
        // A holder in state 28 throws at half speed, step 2176.
        if (this.ownIndex != -1 && Level.courtPlayers[this.ownIndex].flags == 28) {
            this.step >>= 1;
        }
        // The step is adjusted so the flight takes between minSteps and about 20 ticks. For
        // example, d 100000 at step 4352 would take 22 ticks, so step becomes 100000 / 19 = 5263.
        if (receiver != -1) { // adjust step based on distance
            int i = d / this.step;
            if (i < minSteps) {
                this.step = d / minSteps;
            } else if (i > 20) {
                this.step = d / 19;
            }
        }
        // Mode 2 flies in an arc with gravity 600 toward altitude 30208.
        if (mode == 2) {
            this.gravity = 600;
            planMotion(30208, d);
        } else if (this.targetIndex != -1) {
            // The receiver's countdown is set to the number of ticks until arrival.
            Level.courtPlayers[this.targetIndex].countdown = d / this.step;
            if (this.ownIndex != -1
                    && (Level.courtPlayers[this.ownIndex].flags == 28 || Level.courtPlayers[this.ownIndex].flags == 27 || Level.courtPlayers[this.ownIndex].flags == 25)) {
                this.mode = 3;
                // The vertical speed that brings altitude to 11008 over the target's countdown;
                // gravity 1 keeps integrate running with almost no curve.
                this.velocity = -(this.altitude - 11008) / Level.courtPlayers[this.targetIndex].countdown;
                this.gravity = 1;
            } else if (this.ownIndex == -1 || Level.courtPlayers[this.ownIndex].linkedTo == -1 || Entity.randomRange(0, 100) >= 50 || d > 25600) {
                if (d >= 76800) {
                    int lift;
                    // The pass fails when skillRating times the accuracy percent is below a roll
                    // up to 10000. Team true reads the table at difficultyLevel, and team false at
                    // 2 - difficultyLevel. A failed pass becomes a higher mode-5 lob, sets the
                    // receiver's countdown to 10000 and adds stat 22. Mode 32 skips the roll.
                    if (this.ownIndex != -1 && Level.gameMode != 32
                            && Level.courtPlayers[this.ownIndex].skillRating
                            * Fighter.passAccuracyPct[Level.courtPlayers[this.ownIndex].team ? Level.difficultyLevel : 2 - Level.difficultyLevel]
                            < Entity.randomRange(0, 10000)) {
                        this.mode = 5;
                        lift = 13568;
                        Level.courtPlayers[this.targetIndex].countdown = 10000;
                        Level.addStat(this.ownIndex, 22, 1);
                    } else {
                        this.mode = 4;
                        lift = 11008;
                    }
                    this.gravity = 400;
                    planMotion(lift, d);
                }
            } else {
                // Mode 1 aims to reach the floor by about half the flight. For example, altitude
                // 4000 with the countdown raised to 8 gives velocity -1000, hitting 0 after 4
                // ticks, where update starts the bounce.
                this.mode = 1;
                Level.courtPlayers[this.targetIndex].countdown++;
                this.velocity = -this.altitude / (Level.courtPlayers[this.targetIndex].countdown >> 1);
                this.gravity = 1;
            }
        }
        setAnimation(0, this.facing);
    }

    // Plans the flight towards the fixed point on the owner's side; shotRoll weighs the random choice of the flight kind.
    public final void planShot(int shotRoll) {
        lastThrower = this.ownIndex;
        boolean flip = Level.courtPlayers[this.ownIndex].isRightSide;
        // Both branches aim at the fixed point on the thrower's side. glassOffset moves the target
        // 1536 toward larger x on the right side and toward smaller x on the left.
        this.targetX = flip ? 162048 : 22016;
        this.targetY = 55808;
        int dx = this.targetX - this.posX;
        int dy = this.targetY - this.posY;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        int glassOffset = flip ? 1536 : -1536;
        boolean made = false;
        // A free throw by team true follows releaseResult. Team false makes it when shotRoll beats
        // a random roll up to 100. In normal play only Fighter.shotWillScore makes the shot.
        if (Fighter.freeThrowsLeft != -1) {
            if (Level.courtPlayers[this.ownIndex].team) {
                made = Level.releaseResult == 1;
            } else {
                made = shotRoll > Entity.randomRange(0, 100);
            }
        } else if (Fighter.shotWillScore) {
            made = true;
        } else {
            if (Level.gameMode == Level.GAME_MODE_THREE_POINT) {
                made = false;
            }
        }
        int endAltitude; // altitude handed to planMotion
        if (made) {
            // Animation 107 is handled first and plays outcome 6 off the offset target. Rolls of
            // 30 or below, outside three-point mode and from no steeper than 2:1 in y, pick
            // outcome 0 for a roll of 10 or below. Rolls from 11 to 30 use the offset with 3, 4 or
            // 5 by vertical position. All other makes give outcome 1.
            if (Level.courtPlayers[this.ownIndex].animId == 107) {
                endAltitude = 32768;
                this.targetX += glassOffset;
                shotOutcome = 6;
            } else if (shotRoll <= 30 && Level.gameMode != Level.GAME_MODE_THREE_POINT && adx >= (ady >> 1)) {
                if (shotRoll > 10) {
                    endAltitude = 32768;
                    this.targetX += glassOffset;
                    // More than 10240 above the target in y gives outcome 4, more than 10240 below
                    // gives outcome 5 with a higher end altitude, and otherwise the outcome is 3.
                    if (this.posY < this.targetY - 10240) {
                        shotOutcome = 4;
                    } else if (this.posY > this.targetY + 10240) {
                        shotOutcome = 5;
                        endAltitude = 34304;
                    } else {
                        shotOutcome = 3;
                    }
                } else {
                    endAltitude = 30208;
                    shotOutcome = 0;
                }
            } else {
                shotOutcome = 1;
                endAltitude = 30208;
            }
        } else {
            // When not attacking, a higher shotRoll picks state 9, a value above -40 picks state
            // 10, and anything else picks the lower arc, state 8.
            if (shotRoll > 60 && Level.gameMode != Level.GAME_MODE_THREE_POINT) {
                endAltitude = 30208;
                shotOutcome = 9;
            } else if (shotRoll > -40) {
                endAltitude = 30208;
                shotOutcome = 10;
            } else {
                endAltitude = 22528;
                shotOutcome = 8;
            }
        }
        // The distance is recomputed after any glass offset so the step and flight time match the
        // final target.
        dx = this.targetX - this.posX;
        dy = this.targetY - this.posY;
        int d = Entity.distance(dx, dy);
        adx = dx < 0 ? -dx : dx;
        ady = dy < 0 ? -dy : dy;
        // The step grows with distance and with how sideways the shot is. For example, d 60000
        // gives 4608, and d 30000 with adx 20000 and ady 5000 gives 3840.
        if (Level.courtPlayers[this.ownIndex].animId == 107) {
            this.step = 2048;
        } else if (d > 51200) {
            this.step = 4608;
        } else if (adx > (ady << 1)) {
            if (d > 25600) {
                this.step = 3840;
            } else {
                this.step = 2816;
            }
        } else if ((adx << 1) > ady) {
            if (d > 25600) {
                this.step = 3328;
            } else {
                this.step = 2048;
            }
        } else if (d > 12800) {
            this.step = 2560;
        } else {
            this.step = 1280;
        }
        this.gravity = 800;
        planMotion(endAltitude, d);
        // Three-point money-ball attempts, every fifth, use animation 12.
        setAnimation((Level.gameMode == Level.GAME_MODE_THREE_POINT) && (Fighter.attemptsLeft % 5) == 0 ? 12 : 0, this.facing);
    }

    private void planMotion(int vOffset, int dist) {
        // countdown is at least 1 and step is recomputed from it, so the flight covers dist in
        // exactly countdown ticks. For example, dist 10 with step 4352 gives countdown 1 and step
        // 10.
        this.countdown = dist / this.step;
        if (this.countdown == 0) {
            this.countdown = 1;
        }
        this.step = dist / this.countdown;
        // The start velocity is chosen so that altitude goes from its current value to about
        // vOffset in countdown ticks while integrate takes gravity off each tick: v =
        // (vOffset - altitude + gravity * n * n / 2) / n. For example, with dist 10000, step
        // 3000, gravity 800, altitude 0 and vOffset 30208, n = 3, step becomes 3333 and
        // velocity = (30208 + 3600) / 3 = 11269.
        this.velocity = (vOffset - this.altitude - ((-this.gravity * this.countdown * this.countdown) >> 1)) / this.countdown;
    }

    public final void endShot(int player, boolean dunked) {
        int minutesLeft = Level.timePart(0);
        int secondsLeft = Level.timePart(1);
        // A dunk goes straight into the going-in state with outcome 7 and 2 points. It plays flash
        // group 10, zeroes step so the object stays put, and triggers the hoop animation.
        if (dunked) {
            setFlags(0);
            setFlags(32);
            lastThrower = player;
            Level.shotClockRunning = false;
            Level.shotClock = (minutesLeft < 1 && secondsLeft < 24) ? secondsLeft : 24;
            Level.shotClockStart = Level.shotClock;
            shotOutcome = 7;
            animateHoop();
            this.step = 0;
            this.shotPoints = 2;
            flashTimer = 0;
            flashAnim = 10;
            flashX = this.posX;
            flashY = this.posY - this.altitude;
            if (Level.gameMode == 16) {
                Fighter.judgeDunk(2, 15);
            }
            // The team is read from the current holder, but the dunk animation is read from
            // player.
            if (Level.courtPlayers[this.ownIndex].team) {
                int voice;
                if (Fighter.poweredDunk) {
                    voice = 6;
                } else if (Level.courtPlayers[player].animId == 116 || Level.courtPlayers[player].animId == 118 || Level.courtPlayers[player].animId == 123) {
                    voice = 1;
                } else {
                    voice = 11;
                }
                Level.playAnnouncement(voice);
            }
            if (assistTimer > 0) {
                Level.addStat(lastThrower, 16, 1);
                Level.queueStatMilestone(9, lastThrower);
                return;
            }
            return;
        }
        // A failed dunk turns loose, popping up with velocity 3072 and gravity 600 while drifting
        // 5120 toward the middle of the court. Mode 16 suppresses action 18 with -3.
        setFlags(0);
        setFlags(8);
        Level.shotClock = (minutesLeft < 1 && secondsLeft < 24) ? secondsLeft : 24;
        Level.shotClockStart = Level.shotClock;
        this.targetIndex = -1;
        this.ownIndex = -1;
        this.targetX = this.posX + (this.posX > 92160 ? -5120 : 5120);
        this.targetY = this.posY;
        this.step = 512;
        this.velocity = 3072;
        this.gravity = 600;
        looseTimer = Level.gameMode == 16 ? -3 : -2;
    }

    /**
     * Bounces the object back: x is mirrored to two deltas behind while y keeps going two deltas
     * ahead. With looseTimer 5 the first action 18 comes after the countdown reaches 0, except in
     * mode 16.
     */
    public final void reverse() {
        setFlags(0);
        setFlags(8);
        this.targetIndex = -1;
        this.ownIndex = -1;
        this.targetX = this.posX - (this.deltaX << 1);
        this.targetY = this.posY + (this.deltaY << 1);
        snapTarget();
        this.step = 2560;
        this.velocity = 512;
        this.gravity = 600;
        looseTimer = Level.gameMode == 16 ? -3 : 5;
    }

    // Sends the object off towards y = -5120.
    public final void launch(int player) {
        // Flag 64 plus mode 5 puts the object in the leaving state with a trail, heading 5120 to
        // the side and up to y -5120. While the game clock has time left, it stops and the thrower
        // queues action 35.
        lastThrower = player;
        setFlags(0);
        setFlags(64);
        this.targetIndex = -1;
        this.ownIndex = -1;
        this.targetY = -5120;
        this.targetX = this.posX + 5120;
        this.step = 4352;
        this.velocity = 0;
        this.gravity = 200;
        Sound.playEffect(17);
        if (Level.clockMs > 0) {
            Level.clockRunning = false;
            Level.calledPlayer = player;
            Level.courtPlayers[player].queueAction(35, 20);
        }
        this.mode = 5;
    }

    private static void celebrateBasket(int scorer) {
        // Only in modes 4 and below, the team-true scorer animates slot 19 and the other team slot
        // 18, playing animation 4 then 8.
        if (Level.gameMode <= 4) {
            Level.activeSlots[Level.courtPlayers[scorer].team ? 19 : 18].playAnim(4, 8, -1);
        }
    }

    /**
     * Default flight: no vertical motion, step 4352, no friction.
     */
    private void resetMotion() {
        this.velocity = 0;
        this.gravity = 0;
        this.step = 4352;
        friction = 0;
    }

    /**
     * Height is integrated before the horizontal step. The result is true only when moveTowards
     * reports the target reached. A step that friction drives below 0 stops all motion and grounds
     * the object.
     */
    private boolean move(boolean grounded) {
        boolean arrived = false;
        integrate(grounded);
        if (moveTowards(this.targetX, this.targetY, this.step)) {
            arrived = true;
        } else {
            this.step -= friction;
            if (this.step < 0) {
                this.step = 0;
                this.velocity = 0;
                this.gravity = 0;
                this.altitude = 0;
            }
        }
        return arrived;
    }

    private void dampen() {
        // Upward or zero speed becomes 0. A downward speed becomes half its size upward, e.g.
        // -3000 gives 1500.
        this.velocity = this.velocity >= 0 ? 0 : -this.velocity >> 1;
    }

    private void reduceSpeed() {
        // Takes a quarter off the step, e.g. 4000 becomes 3000.
        this.step -= this.step >> 2;
    }

    /**
     * The vertical motion runs only while gravity is positive. Below ground, altitude is
     * clamped to 0, and a grounded move bounces at half of the downward speed, stops completely at
     * 1024 or less, and loses a quarter of its step. For example, -3000 bounces to 1500, while
     * -2000 gives 1000 and stops.
     */
    private void integrate(boolean grounded) {
        if (this.gravity > 0) {
            this.altitude += this.velocity;
            if (this.altitude < 0) {
                this.altitude = 0;
                if (grounded) {
                    dampen();
                    if (this.velocity <= 1024) {
                        this.velocity = 0;
                        this.gravity = 0;
                        this.altitude = 0;
                    }
                    reduceSpeed();
                }
            } else {
                this.velocity -= this.gravity;
            }
        }
    }

    public final boolean isHeld() {
        return (this.flags & 1) != 0;
    }

    public final boolean isPassing() {
        return (this.flags & 2) != 0;
    }

    public final boolean isLoose() {
        return (this.flags & 8) != 0;
    }

    private boolean isShotInFlight() {
        return (this.flags & 4) != 0;
    }

    public final boolean isGoingIn() {
        return (this.flags & 32) != 0;
    }

    /**
     * ORs bits in, so callers first pass 0, which clears everything, and then the new state bit.
     */
    public final void setFlags(int fb) {
        this.flags |= fb;
        if (fb == 0) {
            this.flags = 0;
        }
    }

    private void animateHoop() {
        // Each outcome plays netAnim followed by netAnim + 1, e.g. 3 plays 10 then 11. Outcomes 9
        // and 10 return to 0 instead. Any outcome not listed, such as -1 or 8, resets hoop h to
        // animation 0.
        int h = this.posX > 92160 ? 1 : 0;
        int netAnim = 0;
        int next = -1; // -1: the animation after cc is cc + 1
        if (shotOutcome == 2) {
            netAnim = 8;
        } else if (shotOutcome == 3) {
            netAnim = 10;
            Sound.playEffect(9);
        } else if (shotOutcome == 4) {
            netAnim = 12;
            Sound.playEffect(9);
        } else if (shotOutcome == 5) {
            netAnim = 14;
            Sound.playEffect(9);
        } else if (shotOutcome == 6) {
            netAnim = 16;
            Sound.playEffect(9);
        } else if (shotOutcome == 9) {
            netAnim = 5;
            next = 0;
            Sound.playEffect(14);
        } else if (shotOutcome == 10) {
            netAnim = 6;
            next = 0;
            Sound.playEffect(14);
        } else if (shotOutcome == 0) {
            netAnim = 3;
            Sound.playEffect(21);
        } else if (shotOutcome == 1) {
            netAnim = 1;
            Sound.playEffect(21);
        } else if (shotOutcome == 7) {
            netAnim = 25;
            Sound.playEffect(11);
        } else {
            next = 0;
        }
        if (netAnim == 0) {
            Level.hoops[h].setAnimation(0, Level.hoops[h].facing);
            return;
        }
        Level.hoops[h].playAnim(netAnim, next != -1 ? next : netAnim + 1, 0);
    }

    private void recordReplay() {
        // Frames are written at Level.historyTail, which is advanced elsewhere, so one slot is
        // overwritten per render while recording.
        if (!Level.replayRecording) {
            return;
        }
        if (hasFlag(8225)) {
            Level.replayBall[Level.historyTail * 6 + 0] = -1;
        } else {
            // Each replay frame takes 6 shorts. Slot 0 packs animId in the low byte and facing above
            // it; -1 marks a frame with the sprite hidden.
            Level.replayBall[Level.historyTail * 6 + 0] = (short) (this.animId | (this.facing << 8));
            Level.replayBall[Level.historyTail * 6 + 1] = (short) this.frame;
        }
        // Positions lose their low 8 bits and must fit in a short after the shift.
        Level.replayBall[Level.historyTail * 6 + 2] = (short) (this.posX >> 8);
        Level.replayBall[Level.historyTail * 6 + 3] = (short) (this.posY >> 8);
        Level.replayBall[Level.historyTail * 6 + 4] = (short) (this.altitude >> 8);
        Level.replayBall[Level.historyTail * 6 + 5] = (short) this.flags;
    }
}
