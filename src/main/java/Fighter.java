import javax.microedition.lcdui.Graphics;

public final class Fighter extends Entity {

    // Vehicle.passTo: a long pass stays true when skillRating times this beats a roll of 0-9999;
    // indexed by difficultyLevel as seen from the passer's side.
    public static int[] passAccuracyPct = {100, 100, 100};

    // Stamina per game length (timeLimitIndex, 0-29).
    public static int[] speedByLevel = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};

    // Rating percentage for the opponents, per difficulty (difficultyLevel 0-2).
    public static int[] tuningPct = {100, 100, 100};

    // (team, roster) byte pairs.
    public static byte[] randomOpponents = {0, 0, 1, 0};
    // Mode 1 picks among pairs contestLevel * 2 and the next, so 16 pairs cover contestLevel up to 7.
    public static byte[] rankedOpponents = {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0,
            13, 0, 14, 0, 15, 0};

    // Target per contest map (contestLevel).
    public static int[] threePointTargets = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public static int freeThrowsLeft = -1;
    public static int attemptsLeft;
    public static int stageIndex;
    public static int dunkScore;
    public static int stageTotal;
    public static int lockedTarget = -1;
    public static int lastHitBy = -1;
    public static int lastHitTo = -1;
    public static int lastAction = -1;
    public static int comboHits;
    public static int lobTick;
    public static int comboStep;
    public static int bonusHits;
    public static int tauntCount;
    public static int defeatCount;
    public static int streakCount;
    public static int pointsMilestone;
    public static int controlFlags;
    public static int shotMeterState = -1;
    public static int modeFlag;
    public static int dunkCharge;
    // Where the dunker took off, in whole pixels.
    public static int takeOffX;
    public static int chargeMeter;
    public static int activeCount;
    public static int maxEnergy = 100;
    public static int baseSpeed = 100;
    public static int targetFlag = -1;

    public static int roundPhase = -1;
    public static int shotCounter;
    public static int passCount;
    public static int flagEn;
    public static boolean resetHit;
    public static boolean knockedAside;

    public static boolean manualAim;
    public static boolean shotWillScore;
    public static boolean poweredDunk;
    public static boolean dead;
    public static boolean pauseLatch;
    public static boolean dunkContestOver;
    public static boolean lobCalled;
    public static boolean roundOver;
    public static boolean matchOver;
    public static boolean inGame;

    public static int[] scores = new int[12];
    public static int[] stageCounts = new int[16];
    public static int[] counters = new int[4];
    public static byte[] zoneData;

    // Control marker: 2 or 131072 = the user's player, 4 or 262144 = computer.
    public int controlMarker;
    public int subState;
    public boolean isRightSide;
    public boolean hasBall;
    public int passTarget;
    public long idleTimer;
    public int pendingAnim = -1;
    public int energy;
    public int tierLevel;
    public int guardLevel;
    public boolean fouledOut;
    public int role;
    public int homeX;
    public int homeY;
    public int paletteOffset;
    public int skillRating;
    public int linkedTo = -1;
    public boolean immobile;

    public boolean mirrored;
    public boolean hidden;
    public int maxStep;
    public int variant;
    public int slot;
    public int hitPower;
    public int facingDir;
    public long elapsedTime;

    public int assignedEnemy = -1;
    public int formationSlot;
    public int homeTile;
    public int lockIndex;
    public int slotIndex;
    public int targetIndex = -1;
    public int turnPhase;
    public boolean facingLocked;

    public int blockIndex = -1;
    public int lastTouch = -1;
    public int markTarget = -1;
    public int mode;
    public int priority;
    public int stateTimer;
    public int waitTimer;
    public int zone;

    public int attackCode;
    public boolean ready;
    public int characterId;
    public boolean specialReady;
    public int groupIndex;

    // The 12-byte roster record last loaded by applyTuning.
    public byte[] record;

    // Set while the shot being taken is a free throw.
    private boolean freeShot;

    // The charge the computer runs up to in its dunk-contest turn.
    private int chargeTarget;

    public Fighter(int sheet, int anim) {
        super(sheet, anim);
        // A step of 1536 moves 6 pixels a tick; refreshPowerState can raise it to 7.
        this.energy = maxEnergy;
        this.step = 1536;
    }

    // Sets the judges' part of a dunk-contest round: the dunk just made scores the charge held
    // for it (10 at a charge of 50) less a point for every 10 pixels between the take-off and the
    // stage's mark; phase 2 marks the round as judged. The overlay's meter (chargeMeter) keeps
    // showing that charge.
    public static void judgeDunk(int phase, int time) {
        roundPhase = phase;
        // A charge of 80 counts as 50, which gives 10 points; taking off 30 pixels from the mark
        // costs 3, leaving 7.
        dunkScore = Math.min(dunkCharge, 50) / 5 - Math.abs(takeOffX - Level.takeOffMarkXs[stageIndex]) / 10;
        if (dunkScore < 0) {
            dunkScore = 0;
        }
    }

    // Number of players who mark player i.
    public static int countTargeting(int i) {
        int n = 0;
        for (int k = 0; k < 10; k++) {
            if (Level.courtPlayers[k].markTarget == i) {
                n++;
            }
        }
        return n;
    }

    /**
     * This player against the ball, after his move: a pass or a loose ball within reach is caught
     * (action 1), and a shot in flight is blocked in a jump (state 27) by an opponent. An
     * opponent takes a pass one tick in eight that it touches him (in the tutorial only when bit 32
     * allows steals, as in updateSwipe).
     */
    private void touchBall() {
        Vehicle ball = Level.ball;
        boolean pass = ball.hasFlag(2);
        boolean shot = ball.hasFlag(4);
        // The contests (modes 8 and 16) hand the ball out themselves. A shooter (state 4) takes
        // nothing before he is down: the user's release would never come, the computer's at once.
        if (Level.gameMode == Level.GAME_MODE_THREE_POINT || Level.gameMode == 16 || this.hasBall || this.bounds == null || this.flags == 4
                || !pass && !shot && !ball.isLoose()) {
            return;
        }
        // Standing reach is 80 pixels above the player's own height.
        if (ball.altitude > this.altitude + 20480 || ball.altitude + 2048 < this.altitude) {
            return;
        }
        // bounds holds the box's left, top, right and bottom offsets from the position, and the
        // ball gets a 4-pixel margin on each side.
        if (ball.posX + 1024 < this.posX + this.bounds[0] || ball.posX - 1024 > this.posX + this.bounds[2]
                || ball.posY + 1024 < this.posY + this.bounds[1] || ball.posY - 1024 > this.posY + this.bounds[3]) {
            return;
        }
        if (shot) {
            // Only a jumper in state 27 blocks, and only a shot from the other side; anyone else
            // lets the shot pass.
            if (this.flags == 27 && ball.ownIndex >= 0 && Level.courtPlayers[ball.ownIndex].team != this.team) {
                ball.endShot(this.id, false);
                ball.startFlash();
                // Stat 18 blocks, event 7.
                Level.addStat(this.id, 18, 1);
                Level.queueStatMilestone(7, this.id);
            }
            return;
        }
        if (pass && this.id != ball.targetIndex) {
            // The thrower, the receiver's own team mates and a pass with no receiver are all left
            // alone.
            if (this.id == ball.ownIndex || ball.targetIndex < 0 || Level.courtPlayers[ball.targetIndex].team == this.team
                    || (Level.gameMode == 32 ? (controlFlags & 32) == 0 : randomRange(0, 8) != 0)) {
                return;
            }
            ball.startFlash();
            steal();
        } else if (!pass) {
            // A loose ball: stat 15 rebounds, 14 when the shooter's side keeps it; event 6.
            Level.addStat(this.id, 15, 1);
            if (Vehicle.lastThrower >= 0 && Level.courtPlayers[Vehicle.lastThrower].team == this.team) {
                Level.addStat(this.id, 14, 1);
            }
            Level.queueStatMilestone(6, this.id);
        }
        // A catch, a steal and a rebound all end in action 1 for this player.
        Level.dispatchAction(this.id, 1);
    }

    // Stat 17 steals, event 8.
    private void steal() {
        Level.addStat(this.id, 17, 1);
        Level.queueStatMilestone(8, this.id);
    }

    // The user steers the player holding marker 2 (offence) or 131072 (defence).
    private boolean isUser() {
        return this.controlMarker == 2 || this.controlMarker == 131072;
    }

    // In mode 32 (the tutorial) the user may only do what the current step allows: bit 1 pass,
    // bit 2 shoot, bit 32 steal.
    private static boolean allowed(int bit) {
        return Level.gameMode != 32 || (controlFlags & bit) != 0;
    }

    private int basketX() {
        // isRightSide shoots at x 633 pixels and the other side at 86; both rims are on y 218
        // pixels (55808).
        return this.isRightSide ? 162048 : 22016;
    }

    private int basketDistance() {
        return distance(basketX() - this.posX, 55808 - this.posY);
    }

    private void faceTowards(int x) {
        if (x != this.posX) {
            // Facing 1 is left and 0 is right; an equal x keeps the old facing.
            this.facing = x < this.posX ? 1 : 0;
        }
    }

    // Switches to anim once the current animation has no follow-up left.
    private void pose(int anim) {
        // This never cuts a lead-in animation short.
        if (isFinished() && this.animId != anim) {
            setAnimation(anim, this.facing);
        }
    }

    private void walkTo(int x, int y, int speed) {
        boolean arrived = moveTowards(x, y, speed);
        // Facing follows the step taken; a purely vertical step keeps it.
        if (this.deltaX != 0) {
            this.facing = this.deltaX < 0 ? 1 : 0;
        }
        if (arrived) {
            // On arrival the deltas are cleared, and the stand-still checks (idleTimer, facing the
            // ball) read that as not moving.
            this.deltaX = 0;
            this.deltaY = 0;
        }
    }

    // Altitude follows velocity with a pull of 256 a tick and stops at the floor.
    private void jumpStep() {
        this.altitude += this.velocity;
        // Velocity keeps falling on the floor, so after the peak landed() becomes true on the
        // first tick at height 0.
        this.velocity -= 256;
        if (this.altitude < 0) {
            this.altitude = 0;
        }
    }

    private boolean landed() {
        // Height 0 with upward velocity is a take-off tick, not a landing.
        return this.altitude == 0 && this.velocity < 0;
    }

    public final void setState(int s) {
        this.flags = s;
        // Every state starts with fresh counters.
        this.countdown = 0;
        this.stateTimer = 0;
    }

    // Byte 0 is the position, byte 1 picks the sheet, bytes 4 to 11 are the ratings.
    public final void applyTuning(byte[] rec) {
        this.record = rec;
        this.role = rec[0];
        this.paletteOffset = rec[1] & 1;
        this.skillRating = rec[4];
    }

    // Puts roster player rosterPlayers[rosterIdx] in this court place.
    public final void copyFrom(int rosterIdx) {
        // Only the ratings, look and fatigue come over; position, state and ball stay with the
        // court place.
        Fighter src = Level.rosterPlayers[rosterIdx];
        this.rosterIndex = src.rosterIndex;
        this.energy = src.energy;
        this.tierLevel = src.tierLevel;
        this.guardLevel = src.guardLevel;
        this.fouledOut = src.fouledOut;
        this.paletteOffset = src.paletteOffset;
        this.spriteIndex = src.spriteIndex;
        this.role = src.role;
        this.skillRating = src.skillRating;
        this.record = src.record;
    }

    public final boolean isActive() {
        // flags -1 is the parked state.
        return !this.hidden && this.flags != -1;
    }

    // While the replay records (replayRecording), each court player keeps five shorts a tick in
    // replayFighters, as the ball keeps its six in replayBall: animId with facing above it, frame, and x, y
    // and height in whole pixels.
    public final void render(Graphics g, boolean advance) {
        if (Level.replayRecording && this.id < 10 && Level.courtPlayers[this.id] == this) {
            // One tick of history is 50 shorts, five for each of the ten players.
            int recordStart = Level.historyTail * 50 + this.id * 5;
            // animId must stay below 256 for the facing to sit above it.
            Level.replayFighters[recordStart] = (short) (this.animId | this.facing << 8);
            Level.replayFighters[recordStart + 1] = (short) this.frame;
            // Pixels fit a short, but the sub-pixel part is dropped, so a replay moves in whole
            // pixels.
            Level.replayFighters[recordStart + 2] = (short) (this.posX >> 8);
            Level.replayFighters[recordStart + 3] = (short) (this.posY >> 8);
            Level.replayFighters[recordStart + 4] = (short) (this.altitude >> 8);
        }
        super.render(g, advance);
    }

    // Intro: stands at (x, y) and drops in from above, t running from 0 to 8.
    public final void placeAt(int x, int y, int t) {
        this.posX = x;
        this.posY = y;
        // At t 0 he starts 128 pixels up and comes 16 pixels lower per step, reaching the floor at
        // t 8.
        this.altitude = (8 - t) << 12;
    }

    public final void update() {
        if (Level.replayActive) {
            // The instant replay puts the court player where render recorded him.
            int recordStart = Level.readIndex * 50 + this.id * 5;
            this.animId = Level.replayFighters[recordStart] & 255;
            this.facing = Level.replayFighters[recordStart] >> 8;
            this.frame = Level.replayFighters[recordStart + 1];
            this.posX = Level.replayFighters[recordStart + 2] << 8;
            this.posY = Level.replayFighters[recordStart + 3] << 8;
            this.altitude = Level.replayFighters[recordStart + 4] << 8;
            return;
        }
        // Frozen or parked players skip the whole tick, including the ball check.
        if (this.frozen || this.flags == -1) {
            return;
        }
        activeCount++;
        // The tutorial sets holdStill every frame it wants this player held still.
        if (this.holdStill != 0) {
            this.holdStill = 0;
            return;
        }
        if (this.waitTimer > 0) {
            this.waitTimer--;
        }
        if (this.countdown > 0) {
            this.countdown--;
        }
        this.zone = Level.zoneOf(this.posX, this.posY);
        // Stat 7: seconds on court while the match clock runs (tickClockMs: its time last tick).
        if (Level.clockRunning && Level.gameMode <= 4) {
            // Whole seconds go to the stat and the remainder carries over, so no time is lost
            // between ticks.
            for (this.elapsedTime += Level.tickClockMs; this.elapsedTime >= 1000L; this.elapsedTime -= 1000L) {
                Level.addStat(this.id, 7, 1);
            }
        }
        // Holding the ball without moving uses up idleTimer while the clock runs; anything else
        // restores it. Below zero checkViolation calls the violation.
        if (this.hasBall && this.flags == 0 && Level.clockRunning && this.deltaX == 0 && this.deltaY == 0) {
            this.idleTimer -= Level.frameDelta;
        } else {
            this.idleTimer = 3500L;
        }
        if (this.pendingAnim >= 0) {
            // A pending 0 only clears the request; other values play once, then fall back to
            // holding (1) or standing (0).
            if (this.pendingAnim > 0) {
                playAnim(this.pendingAnim, this.hasBall ? 1 : 0, 0);
            }
            this.pendingAnim = -1;
        }
        // Put out of a jump by another's event (a steal's pass, a catch), he still comes down: in
        // the air, a receiver is out of the pass's reach.
        if (this.altitude > 0 && !this.hasBall && this.flags != 4 && this.flags != 15 && this.flags != 25
                && this.flags != 27 && this.flags != 28 && this.flags != 35) {
            // The states excluded above run their own jumpStep, so running it here as well would
            // double it.
            jumpStep();
            if (this.altitude == 0) {
                this.velocity = 0;
            }
        }
        switch (this.flags) {
            case 0:
                updateFree();
                break;
            case 3:
                updateSwipe();
                break;
            case 4:
                updateShot();
                break;
            case 5:
                updatePass();
                break;
            case 7:
                chooseNextState();
                break;
            case 10:
                updateInbound();
                break;
            case 11:
                updateReceive();
                break;
            case 12:
                updateChase();
                break;
            case 15:
                updateLob();
                break;
            case 19:
                updateWalk();
                break;
            case 25:
                updateDunk();
                break;
            case 27:
            case 28:
                updateJump();
                break;
            case 32:
                updateShootout();
                break;
            case 33:
                updateDunkContest();
                break;
            case 36:
                updateEntry();
                break;
            default:
                // 35: the intro moves the players itself.
                break;
        }
        // Parked players and players in the intro never touch the ball.
        if (this.flags != -1 && this.flags != 35) {
            touchBall();
        }
    }

    // State 0: play on. Free throws (roundPhase 2 or 1 with the clock stopped) keep everyone in place.
    private void updateFree() {
        boolean freeThrow = (roundPhase == 1 || roundPhase == 2) && !Level.clockRunning;
        if (this.hasBall && this.altitude > 0) {
            // Caught in the air: near the rim (an alley-oop) it ends in a dunk, else he comes down.
            this.flags = basketDistance() < 25600 ? 25 : 27;
            return;
        }
        if (this.hasBall) {
            if (isUser()) {
                if (freeThrow) {
                    faceTowards(basketX());
                } else {
                    steer();
                }
                pose(1);
                if (Level.wasKeyPressed(262144)) {
                    nextTarget();
                }
                if (Level.wasKeyPressed(256) && allowed(2)) {
                    startShot(freeThrow);
                } else if (Level.wasKeyPressed(8208) && !freeThrow && allowed(1)
                        && (Level.gameMode != 32 || this.targetIndex == -1)) {
                    startPass();
                }
            } else if (freeThrow) {
                faceTowards(basketX());
                pose(1);
                // The computer takes its free throw after 20 ticks.
                if (++this.stateTimer >= 20) {
                    startShot(true);
                }
            } else {
                walkTo(this.targetX, this.targetY, this.step);
                pose(1);
                if (this.waitTimer <= 0) {
                    chooseNextState();
                }
            }
            return;
        }
        if (freeThrow) {
            faceTowards(Level.ball.posX);
            pose(0);
            return;
        }
        if (isUser()) {
            steer();
            pose(0);
            // Low 16 bits of zero mean a defence marker (131072 or 262144), so only defenders
            // swipe.
            if ((this.controlMarker & 0xffff) == 0 && Level.wasKeyPressed(8208)) {
                startSwipe();
            } else if (Level.wasKeyPressed(256)) {
                startJump();
            }
            return;
        }
        // The computer: heads for the spot the layout gives; defenders mark their man.
        if (this.waitTimer <= 0) {
            // The layout is asked again only every 10 to 29 ticks.
            this.waitTimer = randomRange(10, 30);
            Level.moveTowards(this.id, -10, 10, -5, 5);
        }
        walkTo(this.targetX, this.targetY, this.step);
        if (this.deltaX == 0 && this.deltaY == 0) {
            faceTowards(Level.ball.posX);
        }
        pose(0);
        if ((this.controlMarker & 0xffff) == 0 && this.markTarget >= 0) {
            Fighter man = Level.courtPlayers[this.markTarget];
            int d = distance(man.posX - this.posX, man.posY - this.posY);
            // Within 40 pixels of a shooter or dunker he jumps one tick in ten; within 30 pixels
            // of the holder he swipes 3 ticks in 100.
            if ((man.flags == 4 || man.flags == 25) && d < 10240 && randomRange(0, 100) < 10) {
                startJump();
            } else if (man.hasBall && d < 7680 && randomRange(0, 100) < 3) {
                startSwipe();
            }
        }
    }

    // Arrow keys: left 4100, right 16392, up 1025, down 65538.
    private void steer() {
        int dx = 0;
        int dy = 0;
        if (Level.isKeyHeld(4100)) {
            dx = -1;
        } else if (Level.isKeyHeld(16392)) {
            dx = 1;
        }
        if (Level.isKeyHeld(1025)) {
            dy = -1;
        } else if (Level.isKeyHeld(65538)) {
            dy = 1;
        }
        if (dx == 0 && dy == 0) {
            this.deltaX = 0;
            this.deltaY = 0;
            return;
        }
        // The target is set four steps ahead so that walkTo moves a full step, and diagonals are
        // no faster than straight lines.
        this.targetX = this.posX + dx * (this.step << 2);
        this.targetY = this.posY + dy * (this.step << 2);
        // At the edge of the court the clamped target can be reached, which stops him there.
        snapTarget();
        walkTo(this.targetX, this.targetY, this.step);
    }

    // '*' hands the pass to the next team mate.
    private void nextTarget() {
        int first = this.team ? 0 : 5;
        int t = this.passTarget;
        for (int k = 0; k < 5; k++) {
            // The target wraps from the fifth player of the side to the first, and a target
            // outside the side starts at the first; with nobody fit after five tries the target
            // stays.
            t = t < first || t >= first + 4 ? first : t + 1;
            if (t != this.id && Level.courtPlayers[t].isActive()) {
                this.passTarget = t;
                return;
            }
        }
    }

    private boolean validTarget(int t) {
        return t >= 0 && t < 10 && t != this.id && Level.courtPlayers[t].team == this.team && Level.courtPlayers[t].isActive();
    }

    private void startPass() {
        if (!validTarget(this.passTarget)) {
            // If no valid team mate is found, the key press does nothing.
            this.passTarget = Level.choosePassTarget(this.id, false);
        }
        if (!validTarget(this.passTarget)) {
            return;
        }
        faceTowards(Level.courtPlayers[this.passTarget].posX);
        setState(5);
    }

    // State 5: the ball leaves on the third tick; action 2 throws it and action 5 hands the user's
    // marker to the receiver and sends the passer on.
    private void updatePass() {
        if (!this.hasBall) {
            setState(0);
            return;
        }
        // There are three ticks of wind-up before the throw.
        if (++this.stateTimer >= 3) {
            Level.dispatchAction(this.id, 2);
            Level.dispatchAction(this.id, 5);
        }
    }

    private void startShot(boolean freeThrow) {
        faceTowards(basketX());
        // 12800 is 50 pixels; closer than that in a match the shot becomes a dunk.
        if (!freeThrow && basketDistance() < 12800 && Level.gameMode <= 4) {
            startDunk();
            return;
        }
        setState(4);
        this.freeShot = freeThrow;
        // A free throw is taken standing; other shots jump at 2560.
        this.velocity = freeThrow ? 0 : 2560;
        if (!freeThrow && basketDistance() < 25600) {
            // Within 100 pixels, animation 107 replaces the standing pose.
            setAnimation(107, this.facing);
        }
        if (isUser()) {
            Level.setShotMeter(1);
        }
    }

    // State 4: the user lets go when the shot meter has judged the charge, the computer at the top
    // of the jump.
    private void updateShot() {
        jumpStep();
        if (this.hasBall) {
            boolean release;
            if (isUser()) {
                Level.updateShotMeter();
                release = Level.releaseResult != 0;
                // The user's shooter hangs at the top of the jump until the meter decides.
                if (!release && this.velocity < 0) {
                    this.velocity = 0;
                }
            } else {
                release = this.velocity <= 0;
            }
            if (release) {
                releaseShot();
            }
        } else if (this.altitude == 0) {
            // The player returns to the contest's state in modes 8 and 16, and otherwise plays on.
            setState(Level.gameMode == Level.GAME_MODE_THREE_POINT ? 32 : Level.gameMode == 16 ? 33 : 0);
        }
    }

    // Action 4 sends the ball off through Vehicle.planShot(rollShot()).
    private void releaseShot() {
        if (this.freeShot) {
            // roundPhase 2 is the first of two free throws, 1 the last.
            freeThrowsLeft = roundPhase - 1;
            // roundPhase 2 leaves one throw; roundPhase 1 leaves none and ends the free-throw
            // phase.
            if (freeThrowsLeft <= 0) {
                freeThrowsLeft = 0;
                roundPhase = -1;
            }
        }
        if (Level.gameMode == Level.GAME_MODE_THREE_POINT) {
            attemptsLeft--;
        }
        // Attempts: stat 12 free throws; 8 field goals, 10 of them from three (the table's far
        // rings, 4 and 5, or the wrong half), which the ball scores as shotPoints 3.
        if (this.freeShot) {
            Level.addStat(this.id, 12, 1);
        } else {
            // 92160 is the centre line.
            boolean three = Level.zoneRing(this.zone) >= 4 || (this.isRightSide ? this.posX < 92160 : this.posX > 92160);
            Level.ball.shotPoints = three ? 3 : 2;
            Level.addStat(this.id, 8, 1);
            if (three) {
                Level.addStat(this.id, 10, 1);
            }
        }
        Level.dispatchAction(this.id, 4);
        this.freeShot = false;
        if (isUser()) {
            Level.setShotMeter(0);
        }
        // He drops straight down after letting go.
        if (this.velocity > 0) {
            this.velocity = 0;
        }
    }

    // Chance in percent that a shot from here goes in: 90 at the rim, 3 less for every 9 pixels,
    // scaled by the rating, less with an opponent close by, more with a good release or the
    // side's meter full.
    private int shotChance() {
        int p;
        if (this.freeShot) {
            p = 50 + this.skillRating / 3;
        } else {
            // basketDistance >> 8 is in pixels, so 60 pixels away gives 90 - 20 = 70.
            p = 90 - (basketDistance() >> 8) / 3;
            // A rating of 60 scales that by 80 percent, to 56; one opponent within 40 pixels then
            // makes it 36.
            p = p * (50 + this.skillRating / 2) / 100;
            // team true holds players 0-4, so 5-9 are the opponents; only the first close one
            // counts.
            for (int i = this.team ? 5 : 0, end = i + 5; i < end; i++) {
                Fighter f = Level.courtPlayers[i];
                if (f.isActive() && distance(f.posX - this.posX, f.posY - this.posY) < 10240) {
                    p -= 20;
                    break;
                }
            }
        }
        if (isUser()) {
            if (Level.releaseResult == 1) {
                p += 20;
            } else if (Level.releaseResult == 2) {
                // A bad release halves the chance.
                p >>= 1;
            }
        }
        if (Level.powerActive != null && Level.powerActive[this.team ? 0 : 1]) {
            p += 20;
        }
        return p < 5 ? 5 : p > 95 ? 95 : p;
    }

    /**
     * The value Vehicle.planShot plans the flight with. A computer free throw goes in when the
     * value beats a roll of 0-99; every other shot is decided here through shotWillScore, and the value
     * then only picks the kind of make (up to 10 clean, up to 30 off the glass) or miss (above 60
     * off the rim, -40 or less an air ball).
     */
    public final int rollShot() {
        int p = shotChance();
        if (freeThrowsLeft != -1 && !this.team) {
            return p;
        }
        shotWillScore = randomRange(0, 100) < p;
        // A make rolls 0 to 99 and a miss -50 to 99; the ranges overlap, so only shotWillScore
        // decides the outcome.
        return shotWillScore ? randomRange(0, 100) : randomRange(-50, 100);
    }

    private void startDunk() {
        setState(25);
        this.velocity = 4096;
        // The dunker aims 8 pixels in front of the rim, on the rim's line.
        this.targetX = basketX() + (this.isRightSide ? -2048 : 2048);
        this.targetY = 55808;
        poweredDunk = Level.powerActive != null && Level.powerActive[this.team ? 0 : 1];
        // A dunk counts as a field goal attempt, never as a three.
        Level.addStat(this.id, 8, 1);
        // Defenders under the basket are knocked aside.
        Level.dispatchAction(this.id, 7);
    }

    // State 25: jumps at the rim with the ball and puts it through at the top of the jump.
    private void updateDunk() {
        // He moves two pixels a tick faster than walking.
        walkTo(this.targetX, this.targetY, this.step + 512);
        jumpStep();
        // The ball leaves at the peak, once velocity stops rising.
        if (this.hasBall && this.velocity <= 0) {
            this.hasBall = false;
            Level.ball.endShot(this.id, true);
        }
        if (landed()) {
            setState(Level.gameMode == 16 ? 33 : 0);
        }
    }

    private void startJump() {
        setState(27);
        this.velocity = 2560;
    }

    // States 27 (block or rebound jump) and 28 (tip-off jumper): up and down, then play on.
    private void updateJump() {
        // A tip jumper waits on the floor without jumpStep, which would pull velocity below 0 and
        // let landed() end the state before the toss.
        if (this.flags == 28 && this.velocity == 0 && this.altitude == 0) {
            updateTip();
            return;
        }
        jumpStep();
        if (this.flags == 28) {
            updateTip();
        }
        if (landed()) {
            this.velocity = 0;
            setState(0);
        }
    }

    /**
     * Tip-off (the ball tossed with flag 16384; its countdown counts the toss). Both jumpers leave
     * the floor at 12; the user's jumper taps the ball on with fire from 14 on, and whoever comes
     * first taps it at 20.
     */
    private void updateTip() {
        Vehicle ball = Level.ball;
        if (!ball.hasFlag(16384)) {
            return;
        }
        if (ball.countdown == 12 && this.altitude == 0) {
            // He jumps at 3072, higher than the 2560 of a block.
            this.velocity = 3072;
        }
        // From 20 on this fires every tick until a team mate can take the ball.
        if (ball.countdown >= 20 || isUser() && ball.countdown >= 14 && Level.wasKeyPressed(8208)) {
            int mate = Level.choosePassTarget(this.id, true);
            // The tutorial's receivers wait parked (state -1) until the tip brings them in.
            if (!validTarget(mate) && (Level.gameMode != 32 || mate < 0 || mate > 9)) {
                return;
            }
            // Action 0: the tip is won; the others play on.
            if (Level.gameMode <= 4) {
                Level.dispatchAction(this.id, 0);
            }
            // Clearing the flags first leaves the pass as the only one set.
            ball.setFlags(0);
            ball.setFlags(2);
            ball.ownIndex = this.id;
            ball.passTo(mate, 0);
            // The receiver goes to meet the ball.
            Level.courtPlayers[mate].setState(11);
        }
    }

    private void startSwipe() {
        setState(3);
        setAnimation(159, this.facing);
    }

    /**
     * State 3: a swipe at the ball holder. On its first tick, a holder within 30 pixels loses the
     * ball one time in four (in the tutorial only when bit 32 allows it), and one time in twelve
     * it is a foul: 4 on a shooter, otherwise 5.
     */
    private void updateSwipe() {
        Vehicle ball = Level.ball;
        if (this.stateTimer == 0 && ball.isHeld() && ball.ownIndex >= 0) {
            Fighter holder = Level.courtPlayers[ball.ownIndex];
            faceTowards(holder.posX);
            // 7680 is 30 pixels.
            if (holder.team != this.team && distance(holder.posX - this.posX, holder.posY - this.posY) < 7680) {
                int r = randomRange(0, 100);
                // One roll decides both outcomes: under 25 is a steal and 92 or more a foul, so a
                // swipe is never both.
                if (Level.gameMode == 32 ? (controlFlags & 32) != 0 : r < 25) {
                    ball.startFlash();
                    steal();
                    Level.dispatchAction(this.id, 1);
                } else if (Level.gameMode <= 4 && r >= 92) {
                    Level.freeThrowShooter = holder.id;
                    Level.pendingCall = holder.flags == 4 || holder.flags == 25 ? 4 : 5;
                    // Action 30 calls the foul, and the swipe stops counting here.
                    Level.dispatchAction(this.id, 30);
                    return;
                }
            }
        }
        // A swipe lasts 8 ticks.
        if (++this.stateTimer >= 8) {
            setState(0);
        }
    }

    // State 10: the inbounder holds the ball (animation 53) and throws it in, the computer after
    // 25 ticks.
    private void updateInbound() {
        if (!this.hasBall) {
            setState(0);
            return;
        }
        // He faces the centre line.
        faceTowards(92160);
        if (isUser()) {
            if (Level.wasKeyPressed(262144)) {
                nextTarget();
            }
            if (Level.wasKeyPressed(8208) && allowed(1)) {
                inboundPass();
            }
        } else if (++this.stateTimer >= 25) {
            inboundPass();
        }
    }

    // The computer picks its receiver as it throws (the old target may stand where the catch is a
    // backcourt violation); the user keeps the one he chose with '*'.
    private void inboundPass() {
        if (!isUser() || !validTarget(this.passTarget)) {
            this.passTarget = Level.choosePassTarget(this.id, false);
        }
        if (!validTarget(this.passTarget)) {
            // When the first call finds no valid receiver, a second call is made with true; if
            // that also fails, nothing is thrown.
            this.passTarget = Level.choosePassTarget(this.id, true);
        }
        if (validTarget(this.passTarget)) {
            Level.dispatchAction(this.id, 14);
        }
    }

    // State 11: goes to meet a pass; touchBall catches it.
    private void updateReceive() {
        Vehicle ball = Level.ball;
        if (!ball.hasFlag(2) || ball.targetIndex != this.id) {
            setState(0);
            return;
        }
        walkTo(this.targetX, this.targetY, this.step);
        if (this.deltaX == 0 && this.deltaY == 0) {
            faceTowards(ball.posX);
        }
        pose(0);
    }

    // State 12: runs for the loose ball for stateTimer ticks, jumping for it when it is high and near.
    private void updateChase() {
        Vehicle ball = Level.ball;
        // A stateTimer of 0 on entry ends the chase at once; the 50 from chaseLooseBall gives 49
        // ticks of chasing.
        if (!ball.isLoose() || this.stateTimer <= 0 || --this.stateTimer == 0) {
            setState(0);
            return;
        }
        // He runs a quarter faster than walking.
        walkTo(ball.posX, ball.posY, this.step + (this.step >> 2));
        pose(0);
        // He jumps when the ball is more than 20 pixels up and within 20 pixels.
        if (ball.altitude > 5120 && distance(ball.posX - this.posX, ball.posY - this.posY) < 5120) {
            startJump();
        }
    }

    // State 15: cuts to the basket for a lob and jumps to meet it when it is 48 pixels away.
    private void updateLob() {
        Vehicle ball = Level.ball;
        // A lob cut with stateTimer left at 0 ends on its first tick.
        if (--this.stateTimer <= 0 || !ball.hasFlag(2)) {
            setState(0);
            return;
        }
        walkTo(this.targetX, this.targetY, this.step);
        jumpStep();
        if (this.altitude == 0 && distance(ball.posX - this.posX, ball.posY - this.posY) < 12288) {
            // He takes off only from the floor, at the dunk's 4096.
            this.velocity = 4096;
        }
    }

    // State 19: walks to the target point and reports ready there.
    private void updateWalk() {
        if (!this.ready) {
            walkTo(this.targetX, this.targetY, this.step);
            // Exact equality works because moveTowards lands exactly on the target.
            this.ready = this.posX == this.targetX && this.posY == this.targetY;
        } else {
            faceTowards(Level.ball.posX);
        }
        if (Level.gameMode == 32 && Level.tutorialStep == 11 && this.id == 0) {
            // Tutorial step 11: the lob is called in the 5-6 or 14-15 part of a 20-tick count.
            lobTick = (lobTick + 1) % 20;
        } else {
            pose(this.hasBall ? 1 : 0);
        }
    }

    // State 36: walks on court, to targetX/targetY when the code set them (302, 303) or with the
    // ball, else to the home spot. The player with the ball then starts the throw-in (action 13);
    // with no ball in hand, the tip-off starts once all ten stand at their spots.
    private void updateEntry() {
        boolean toTarget = this.stateTimer == 302 || this.stateTimer == 303 || this.hasBall;
        int x = toTarget ? this.targetX : this.homeX;
        int y = toTarget ? this.targetY : this.homeY;
        if (this.posX != x || this.posY != y) {
            walkTo(x, y, this.step);
        } else {
            faceTowards(92160);
            // The holder never starts the tip-off, and allSet fails while anyone holds the ball.
            if (this.hasBall) {
                Level.dispatchAction(this.id, 13);
                return;
            }
            if (allSet()) {
                startTipOff();
                return;
            }
        }
        pose(this.hasBall ? 1 : 0);
    }

    private static boolean allSet() {
        for (int i = 0; i < 10; i++) {
            Fighter f = Level.courtPlayers[i];
            boolean toTarget = f.stateTimer == 302 || f.stateTimer == 303 || f.hasBall;
            // All ten must be in state 36 and exactly on their spots.
            if (f.flags != 36 || f.hasBall || f.posX != (toTarget ? f.targetX : f.homeX)
                    || f.posY != (toTarget ? f.targetY : f.homeY)) {
                return false;
            }
        }
        return true;
    }

    // Players 0 and 5 jump (state 28) for the ball tossed up at the centre (flag 16384).
    private static void startTipOff() {
        for (int i = 0; i < 10; i++) {
            Fighter f = Level.courtPlayers[i];
            f.subState = 0;
            // Everyone else goes straight to play on at their spot.
            f.setState(i == 0 || i == 5 ? 28 : 0);
            f.targetX = f.posX;
            f.targetY = f.posY;
            f.velocity = 0;
        }
        Vehicle ball = Level.ball;
        ball.setFlags(0);
        // Clearing first leaves the toss flag as the only one set.
        ball.setFlags(16384);
        ball.ownIndex = -1;
        ball.targetIndex = -1;
        // The toss starts at 360 by 228 pixels, from the floor, with countdown 0.
        ball.posX = 92160;
        ball.posY = 58368;
        ball.altitude = 0;
        ball.targetX = ball.posX;
        ball.targetY = ball.posY;
        ball.step = 0;
        ball.countdown = 0;
    }

    /**
     * State 32, mode 8 (the three-point contest, 25 balls in five racks): subState 0 waits for
     * fire, 101 is a ball in hand, 102 a ball in the air. Each rack is the ballRacks ball the
     * player walks to; the game ends in 104, whose closing message (Level.drawTutorialOverlay) the
     * key turns into the win or the loss, 105.
     */
    private void updateShootout() {
        Vehicle ball = Level.ball;
        if (this.subState == 0) {
            if (Level.wasKeyPressed(8208) || Level.wasKeyPressed(256)) {
                this.subState = 101;
            }
            return;
        }
        // This runs before the check below so that 104 can turn into 105, which then only stands.
        if (this.subState == 104 && Level.popupTextDone && Level.wasKeyPressed(8208)) {
            this.subState = 105;
            endContest(Level.teamMatchStats[0] >= threePointTargets[Level.contestLevel]);
        }
        if (this.subState != 101 && this.subState != 102) {
            pose(0);
            return;
        }
        if (this.hasBall) {
            this.subState = 101;
            faceTowards(basketX());
            pose(1);
            if (Level.wasKeyPressed(256)) {
                startShot(false);
            }
            return;
        }
        this.subState = 102;
        // While the ball still carries any of these flags, the next ball waits.
        if (ball.hasFlag(1 | 2 | 4 | 32 | 8192 | 16384)) {
            return;
        }
        if (attemptsLeft <= 0) {
            this.subState = 104;
            Level.resetPopupText();
            return;
        }
        // 25 to 21 attempts left use rack 0; 5 to 1 left use rack 4.
        stageIndex = (25 - attemptsLeft) / 5;
        Entity rack = Level.ballRacks != null && stageIndex < Level.ballRacks.length ? Level.ballRacks[stageIndex] : null;
        // He stands 10 pixels below the rack; without racks the ball is handed over where he is.
        if (rack != null && (this.posX != rack.posX || this.posY != rack.posY + 2560)) {
            walkTo(rack.posX, rack.posY + 2560, this.step);
            pose(0);
            return;
        }
        ball.setFlags(0);
        ball.setFlags(1);
        ball.ownIndex = this.id;
        ball.targetIndex = this.id;
        this.hasBall = true;
        this.subState = 101;
    }

    /**
     * State 33, mode 16 (the dunk contest, players 0 and 5 in turn, five rounds each): subState
     * 113 waits its turn; the player with the ball runs in from the stage start while the user
     * holds 256, charging dunkCharge (the computer runs up to a charge it rolls for the turn), and
     * takes off when he lets go within a long jump of the rim (200 pixels), or by himself at the
     * rim. The judged score goes to scores (0 and 1 the totals, 2+i and 7+i the rounds), and the
     * turn passes to the other player.
     */
    private void updateDunkContest() {
        Vehicle ball = Level.ball;
        if (this.subState == 113) {
            pose(0);
            return;
        }
        // 112: the final table shows while countdown counts up to 90 (update() takes one off every
        // tick), then the closing message, which the key turns into the win or the loss, 117.
        if (this.subState == 112) {
            pose(0);
            this.countdown = Math.min(this.countdown + 2, 90);
            if (this.countdown == 90 && Level.popupTextDone && Level.wasKeyPressed(8208)) {
                this.subState = 117;
                endContest(scores[0] > scores[1]);
            }
            return;
        }
        if (this.subState == 117) {
            pose(0);
            return;
        }
        if (this.hasBall) {
            // The computer rolls its charge at the first step of its turn.
            if (!isUser() && this.subState != 109) {
                // While subState is not yet 109, a charge of 40 to 99 is rolled.
                this.chargeTarget = 40 + randomRange(0, 60);
            }
            boolean charging = isUser() ? Level.isKeyHeld(256) : dunkCharge < this.chargeTarget;
            if (charging) {
                // The charge stops at 100.
                if (dunkCharge < 100) {
                    dunkCharge++;
                }
                this.subState = 109;
                walkTo(basketX(), 55808, this.step);
                pose(1);
            }
            // The overlay's meter shows the charge.
            chargeMeter = dunkCharge;
            // While still charging he takes off only within 50 pixels; after letting go he takes
            // off within 200, or else holds the ball in 114.
            if (charging ? basketDistance() < 12800 : this.subState == 109 && basketDistance() < 51200) {
                takeOffX = this.posX >> 8;
                startDunk();
            } else if (!charging) {
                this.subState = 114;
                pose(1);
            }
            return;
        }
        // This waits until judgeDunk sets phase 2 and the ball is at rest.
        if (roundPhase != 2 || ball.hasFlag(1 | 2 | 4 | 32 | 8192)) {
            return;
        }
        // The dunk has been judged: book it and hand over.
        roundPhase = -1;
        // team true is side 0.
        int side = this.team ? 0 : 1;
        // The round is booked before attemptsLeft falls, so both dunks of a round land on the same
        // index: 5 left is round 0, giving scores[2] and scores[7].
        int round = 5 - attemptsLeft;
        scores[side] += dunkScore;
        if (round >= 0 && round < 5) {
            scores[(side == 0 ? 2 : 7) + round] = dunkScore;
        }
        dunkCharge = 0;
        this.subState = 113;
        Fighter other = Level.courtPlayers[this.id == 0 ? 5 : 0];
        // A round ends with the second dunker: player 0 after the opponent, who goes first
        // (tutorialStep 0), and the opponent after player 0 in the dunk tutorial.
        if (this.id == (Level.tutorialStep == 0 ? 0 : 5)) {
            attemptsLeft--;
        }
        if (attemptsLeft <= 0) {
            dunkContestOver = true;
            Level.courtPlayers[0].subState = 112;
            Level.courtPlayers[0].countdown = 0;
            Level.resetPopupText();
            return;
        }
        other.subState = 114;
        other.hasBall = true;
        // The start point is the pair at stageIndex times 2.
        other.posX = Level.contestStartPositions[stageIndex << 1];
        other.posY = Level.contestStartPositions[(stageIndex << 1) + 1];
        // Clearing first leaves only flag 1 set.
        ball.setFlags(0);
        ball.setFlags(1);
        ball.ownIndex = other.id;
        ball.targetIndex = other.id;
    }

    // The contest is over: achievement 7 plays the win, 8 the loss. Outside the season a win at the
    // highest open level (saveBuffer 14 for the dunk contest, 15 for the three-point contest) opens
    // the next one and marks it new (16 and 17).
    private static void endContest(boolean won) {
        Level.playAnnouncement(won ? 7 : 8);
        int open = Level.gameMode == 16 ? 14 : 15;
        if (won && !Level.seasonContest && Level.saveBuffer[open] == Level.contestLevel) {
            Level.saveBuffer[open]++;
            Level.saveBuffer[open + 2] = Level.saveBuffer[open];
            Level.saveOrLoad(true);
        }
    }

    public final int moveTo(int x, int y, int speed, int mode) {
        if (moveTowards(x, y, speed)) {
            return 0;
        }
        // This returns 0 on arrival and 1 on the way; mode 0 keeps the facing.
        if (mode != 0 && this.deltaX != 0) {
            this.facing = this.deltaX < 0 ? 1 : 0;
        }
        return 1;
    }

    // The layout has moved targetX/targetY: keep it on the court and walk there.
    public final void refreshPosition() {
        snapTarget();
        // Setting ready to false sends a state-19 player walking again.
        this.ready = false;
    }

    /**
     * The computer's next move. With the ball: shoot near the rim, when the shot clock is nearly
     * out or sometimes when the chance is fair; else pass now and then; else drive on. Without the
     * ball: back to play, heading for its place in the layout.
     */
    public final void chooseNextState() {
        if (!this.hasBall) {
            setState(0);
            Level.moveTowards(this.id, -10, 10, -5, 5);
            return;
        }
        setState(0);
        int d = basketDistance();
        int r = randomRange(0, 100);
        // Within 50 pixels of the rim, or with 3 or less on a running shot clock, he always
        // shoots; a chance of 40 or more shoots on half the rolls.
        if (d < 12800 || Level.shotClockRunning && Level.shotClock <= 3 || shotChance() >= 40 && r < 50) {
            startShot(false);
        } else if (r < 80 && validTarget(this.passTarget = Level.choosePassTarget(this.id, false))) {
            startPass();
        } else {
            // Otherwise he drives to a spot 10 to 59 pixels in front of the rim and up to 30
            // pixels off its line, and thinks again after 10 to 24 ticks.
            this.targetX = basketX() + (this.isRightSide ? -randomRange(2560, 15360) : randomRange(2560, 15360));
            this.targetY = 55808 + randomRange(-7680, 7680);
            this.waitTimer = randomRange(10, 25);
        }
    }

    // energy falls by amount (a catch costs 7), within 0 and maxEnergy.
    public final void spendEnergy(int amount) {
        // A negative amount restores energy, but never past maxEnergy.
        this.energy -= amount;
        if (this.energy < 0) {
            this.energy = 0;
        } else if (this.energy > maxEnergy) {
            this.energy = maxEnergy;
        }
    }

    /**
     * Reaction when someone else gets the ball (how 1-3) or is knocked aside under the basket
     * (how 4): a dunk in progress falls back to a plain jump, and the player waits 5 ticks per
     * step of how before acting again.
     */
    public final void stagger(int how) {
        if (this.flags == 25) {
            this.flags = 27;
        }
        // how 4 waits 20 ticks.
        this.waitTimer = 5 * how;
    }

    // Vehicle names this player nearest to the loose ball: go for it.
    public final void chaseLooseBall() {
        if (this.flags == 0 && !isUser()) {
            setState(12);
            this.stateTimer = 50;
        }
    }

    // Worth of this team mate as a pass target, rank counting up with nearness; 0 when he cannot
    // take a pass.
    public final int rate(int rank) {
        if (!isActive() || this.flags == 4 || this.flags == 25 || this.flags == 27) {
            return 0;
        }
        // Adding 1 keeps a fit target above the 0 of an unfit one.
        return rank + 1;
    }

    // Holds the player at his new spot before play resumes.
    public final void holdSpot() {
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.deltaX = 0;
        this.deltaY = 0;
        setAnimation(this.hasBall ? 1 : 0, this.facing);
    }

    // Tutorial: passes to targetIndex, as a lob (animation 141) once lobCalled is set. The target
    // may be parked (-1) while the tutorial waits.
    public final void tutorialPass() {
        // With no target, or himself as the target, nothing happens.
        if (this.targetIndex < 0 || this.targetIndex == this.id) {
            return;
        }
        this.passTarget = this.targetIndex;
        faceTowards(Level.courtPlayers[this.passTarget].posX);
        if (lobCalled) {
            setAnimation(141, this.facing);
        }
        Level.dispatchAction(this.id, 2);
        Level.dispatchAction(this.id, 5);
    }

    // Tutorial: drives at the basket with the ball; 25 ticks after he is at his spot there (as long
    // as a computer inbounder waits), chooseNextState has him shoot.
    public final void driveToBasket() {
        setState(0);
        this.targetX = basketX() + (this.isRightSide ? -5120 : 5120);
        this.targetY = 55808;
        // The wait covers the walk plus 25 ticks: 100 pixels at step 1536 take 16 ticks, so the
        // wait is 41.
        this.waitTimer = distance(this.targetX - this.posX, this.targetY - this.posY) / this.step + 25;
    }

    // Tutorial: stands where he is, facing the ball, in state 0 (step 10 waits for the catcher to
    // be in state 0 after calling this), held there by a long wait before the computer moves on.
    public final void waitInPlace() {
        this.targetX = this.posX;
        this.targetY = this.posY;
        setState(0);
        // 1000 ticks keep the computer from moving him on its own.
        this.waitTimer = 1000;
    }

    public final void faceBasket() {
        // Facing 0 is right, toward his basket at 633 pixels; the other side faces 1, toward 86.
        this.facing = this.isRightSide ? 0 : 1;
    }

    // A full meter makes the side's players quicker.
    public final void refreshPowerState() {
        // powerActive must exist here; 1792 is 7 pixels a tick against 6.
        this.step = Level.powerActive[this.team ? 0 : 1] ? 1792 : 1536;
    }
}
