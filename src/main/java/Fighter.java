public final class Fighter extends Entity {

    // Shot success scale against 10000, indexed by difficulty as seen from the shooter's side.
    public static int[] dodgeTable = {100, 100, 100};

    // Stamina per difficulty level (cursorY4, 0-29).
    public static int[] speedByLevel = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};

    // Rating percentage for the opponents, per difficulty (selectedMode 0-2).
    public static int[] tuningPct = {100, 100, 100};

    // (team, roster) byte pairs.
    public static byte[] randomOpponents = {0, 0, 1, 0};
    public static byte[] rankedOpponents = {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0};

    // Target per contest map (mapIndex).
    public static int[] maxValues = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public static int pendingHit = -1;
    public static int roundCounter;
    public static int stageIndex;
    public static int stageBonus;
    public static int stageTotal;
    public static int lockedTarget = -1;
    public static int lastHitBy = -1;
    public static int lastHitTo = -1;
    public static int lastAction = -1;
    public static int comboHits;
    public static int comboCount;
    public static int comboStep;
    public static int bonusHits;
    public static int tauntCount;
    public static int defeatCount;
    public static int streakCount;
    public static int bestScore;
    public static int controlFlags;
    public static int indicator = -1;
    public static int modeFlag;
    public static int pressTimer;
    public static int slideHeight;
    public static int activeCount;
    public static int maxEnergy = 100;
    public static int baseSpeed = 100;
    public static int targetFlag = -1;

    public static int roundPhase = -1;
    public static int shotCounter;
    public static int passCount;
    public static int flagEn;
    public static boolean resetHit;
    public static boolean tackleFlag;

    public static boolean manualAim;
    public static boolean aiLocked;
    public static boolean powered;
    public static boolean dead;
    public static boolean pauseLatch;
    public static boolean finished;
    public static boolean endFlag;
    public static boolean roundOver;
    public static boolean matchOver;
    public static boolean inGame;

    public static int[] scores = new int[12];
    public static int[] stageCounts = new int[16];
    public static int[] counters = new int[4];
    public static byte[] zoneData;

    // Control marker: 2 or 131072 = the user's player, 4 or 262144 = computer.
    public int stateTime;
    public int subState;
    public boolean isRightSide;
    public boolean inMatch;
    public int targetSlot;
    public long idleTimer;
    public int pendingAnim = -1;
    public int energy;
    public int tierLevel;
    public int guardLevel;
    public boolean enrageFlag;
    public int role;
    public int homeX;
    public int homeY;
    public int spriteBase;
    public int dodgeChance;
    public int linkedTo = -1;
    public boolean immobile;

    public boolean mirrored;
    public boolean hidden;
    public int maxStep;
    public int variant;
    public int lane;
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

    public int blockIndex;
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

    public Fighter(int sheet, int anim) {
        super(sheet, anim);
        this.energy = maxEnergy;
    }

    public static void startRound(int phase, int time) {
        roundPhase = phase;
        pressTimer = time;
    }

    // Number of players whose pass target or marked opponent is i.
    public static int countTargeting(int i) {
        int n = 0;
        for (int k = 0; k < 10; k++) {
            if (Level.sprites2[k].targetSlot == i || Level.sprites2[k].markTarget == i) {
                n++;
            }
        }
        return n;
    }

    public final void setState(int s) {
        this.flags = s;
        this.countdown = 0;
        this.stateTimer = 0;
    }

    public final void setState(int s, int x) {
        setState(s);
        this.stateTimer = x;
    }

    // Byte 0 is the position, bytes 4 to 11 the ratings.
    public final void applyTuning(byte[] rec) {
        this.record = rec;
        this.role = rec[0];
        this.spriteBase = rec[1] & 1;
        this.dodgeChance = rec[4];
    }

    public final void copyFrom(int rosterIdx) {
        Fighter src = Level.actorsB[(this.team ? 0 : 15) + rosterIdx];
        this.rosterIndex = src.rosterIndex;
        this.energy = src.energy;
        this.tierLevel = src.tierLevel;
        this.guardLevel = src.guardLevel;
        this.enrageFlag = src.enrageFlag;
        this.spriteBase = src.spriteBase;
        this.spriteIndex = src.spriteIndex;
        this.role = src.role;
        this.dodgeChance = src.dodgeChance;
        this.record = src.record;
    }

    public final boolean isActive() {
        return !this.hidden && this.flags != -1;
    }

    public final void placeAt(int x, int y, int t) {
        this.posX = x;
        this.posY = y;
        this.altitude = (8 - t) << 12;
    }

    public final void update() {
    }

    public final int moveTo(int x, int y, int speed, int mode) {
        if (moveTowards(x, y, speed)) {
            return 0;
        }
        return 1;
    }

    public final void refreshPosition() {
    }

    public final int startKick2() {
        return 0;
    }

    public final void chooseNextState() {
        setState(0);
    }

    public final void applyDamage(int amount) {
        this.energy -= amount;
        if (this.energy < 0) {
            this.energy = 0;
        } else if (this.energy > maxEnergy) {
            this.energy = maxEnergy;
        }
    }

    public final void updateSlash(int how) {
    }

    public final void saveSprite() {
    }

    public final int rate(int dist) {
        return dist;
    }

    public final void prepareCamera() {
    }

    public final void startAttack() {
    }

    public final void startCharge() {
    }

    public final void idleOrGuard() {
    }

    public final void updateFacing() {
    }

    public final void refreshPowerState() {
    }
}
