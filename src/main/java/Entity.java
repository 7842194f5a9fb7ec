import javax.microedition.lcdui.Graphics;

public class Entity {

    // Sprite-7 cell drawn in place of marker cell 6 of the ball's holder; -1 when unused.
    public static int moneyBallCell = -1;

    public static int lastSpawnId;

    public static int windDrift;

    /**
     * posX and posY are 8.8 fixed point, 256 to a pixel, as screenX and screenY read them;
     * altitude is in the same units.
     */
    public int posX;
    public int posY;
    public int altitude;

    public int spriteIndex;
    public int animId;
    public int frame;
    public int facing;

    public int flags;

    public int id;
    public int rosterIndex;
    public boolean team;

    public int targetX;
    public int targetY;

    public int step;
    public int velocity;
    public int deltaX;
    public int deltaY;

    public int countdown;

    public int[] bounds;
    public int[] limits;

    public boolean visible;
    public boolean frozen;

    public int palette;
    public int paletteAlt;

    // 1 once a lead-in animation has handed over to its follow-up (a hoop's net reaching the
    // point where the ball goes through or out); 0 when an animation is set.
    public int leadInDone;

    // Animation that follows the current one, -1 when it loops.
    public int nextAnim;

    public int hitCount;
    public int nation;
    public int holdStill;
    public int activeFlag;

    public Entity(int sheet, int anim) {
        this.spriteIndex = sheet;
        this.animId = anim;
        this.frame = 0;
        this.facing = 0;
        this.flags = 0;
        this.palette = -1;
        this.paletteAlt = -1;
        this.visible = true;
        this.nextAnim = -1;
        this.targetX = this.posX;
        this.targetY = this.posY;
    }

    /**
     * Uniform value from lo to hi - 1; lo when hi is not above lo.
     */
    public static int randomRange(int lo, int hi) {
        // An empty or reversed range gives lo instead of dividing by zero.
        if (hi <= lo) {
            return lo;
        }
        // Java's remainder keeps the sign of nextInt, so r lies between -(hi - lo - 1) and hi - lo
        // - 1, and the sign flip folds it into range; lo 10, hi 30 gives 10 to 29.
        int r = Level.random.nextInt() % (hi - lo);
        if (r < 0) {
            r = -r;
        }
        return lo + r;
    }

    // World x in 8.8 fixed point to a screen column, with the camera and its shake.
    public static int screenX(int fx) {
        // 92160, the centre line, is column 360 before the camera offset is taken off.
        return (fx >> 8) - Level.viewX + Level.shakeOffsetX;
    }

    public static int screenY(int fy) {
        return (fy >> 8) - Level.viewY + Level.shakeOffsetY;
    }

    public static int distance(int dx, int dy) {
        // The squares are taken in long because x values up to 184320 overflow an int once
        // squared.
        long sq = (long) dx * dx + (long) dy * dy;
        if (sq <= 0L) {
            return 0;
        }
        // Integer square root by Newton's method, starting above the root.
        long r = sq;
        long next = (r + 1L) >> 1;
        // The loop stops once the estimate no longer falls, which leaves the floor of the root; 3
        // and 4 give 25, then 13, 7 and 5.
        while (next < r) {
            r = next;
            next = (r + sq / r) >> 1;
        }
        return (int) r;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    public void update() {
    }

    public void render(Graphics g, boolean advance) {
        if (this.frozen) {
            // A frozen entity is still drawn but keeps its frame.
            advance = false;
        }
        Gauge sheet = Level.sprites[this.spriteIndex];
        // Height lifts the sprite up the screen, while posY itself stays the ground position.
        sheet.drawEntryGroup(g, this.animId, this.frame, screenX(this.posX), screenY(this.posY - this.altitude), this.facing, 0, 0, this.palette, this.paletteAlt);
        if (hasCloseUp()) {
            // The same frame is drawn again, shifted into the close-up window's coordinates.
            sheet.drawEntryGroup(Level.closeupGraphics, this.animId, this.frame, screenX(this.posX) - Level.closeupX, screenY(this.posY - this.altitude) - Level.closeupY, this.facing, 0, 0, this.palette, this.paletteAlt);
        }
        advanceFrame(advance);
    }

    public final void setAnimation(int anim, int facing) {
        this.animId = anim;
        this.frame = 0;
        this.facing = facing;
        this.nextAnim = -1;
        this.leadInDone = 0;
    }

    // Plays anim once, then next. Facing stays; callers pass 0 or -1 as the third argument.
    public final void playAnim(int anim, int next, int x) {
        setAnimation(anim, this.facing);
        this.nextAnim = next;
    }

    // frame counts entries of the current animation. After the last one the animation hands over
    // to nextAnim (leadInDone becomes 1) or starts again.
    public final void advanceFrame(boolean adv) {
        if (!adv) {
            return;
        }
        Gauge sheet = Level.sprites[this.spriteIndex];
        if (sheet == null) {
            return;
        }
        // leadInDone is set only on the handover, so a looping animation keeps the 0 that
        // setAnimation gave it.
        if (++this.frame >= sheet.getGroupSize(this.animId)) {
            this.frame = 0;
            if (this.nextAnim >= 0) {
                this.animId = this.nextAnim;
                this.nextAnim = -1;
                this.leadInDone = 1;
            }
        }
    }

    // No lead-in animation is playing.
    public final boolean isFinished() {
        return this.nextAnim < 0;
    }

    public final boolean hasFlag(int m) {
        return (this.flags & m) != 0;
    }

    // dispatchAction(id, action) runs after delay ticks.
    public final void queueAction(int action, int delay) {
        Level.queueEvent(this.id, action, delay);
    }

    /**
     * Moves at most step toward (tx, ty), straight along the line, and returns true on arrival.
     */
    public final boolean moveTowards(int tx, int ty, int step) {
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        int d = distance(dx, dy);
        // The last step lands exactly on the target, so callers can compare positions for
        // equality.
        if (d <= step) {
            this.deltaX = dx;
            this.deltaY = dy;
            this.posX = tx;
            this.posY = ty;
            return true;
        }
        // The step is split along the line in long arithmetic and truncated; dx 3000 and dy 4000
        // with step 1536 give d 5000 and deltas 921 and 1228.
        this.deltaX = (int) ((long) dx * step / d);
        this.deltaY = (int) ((long) dy * step / d);
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        return false;
    }

    // Keeps the target point on the court.
    public final void snapTarget() {
        // 184320 is 720 pixels; y stays between 141 and 312 pixels.
        if (this.targetX < 0) {
            this.targetX = 0;
        } else if (this.targetX > 184320) {
            this.targetX = 184320;
        }
        if (this.targetY < 36096) {
            this.targetY = 36096;
        } else if (this.targetY > 79872) {
            this.targetY = 79872;
        }
    }

    /**
     * Only x is checked, against the same 0 to 720 pixel width.
     */
    public final boolean inBounds() {
        return this.posX >= 0 && this.posX <= 184320;
    }

    // True when a graphics for the 60x75 close-up window exists; its clip keeps the copy inside it.
    public final boolean hasCloseUp() {
        return Level.closeupGraphics != null;
    }

    /**
     * Index of the court player nearest to this object: of players 0-4 when firstSide, else of 5-9.
     * exclude is skipped; when activeOnly, parked players are skipped too.
     */
    public final int nearestPlayer(boolean firstSide, int exclude, boolean activeOnly) {
        // When no player is eligible, the first index of the side comes back rather than -1; ties
        // keep the lower index.
        int best = firstSide ? 0 : 5;
        int bestDist = Integer.MAX_VALUE;
        for (int i = firstSide ? 0 : 5, end = i + 5; i < end; i++) {
            Fighter f = Level.courtPlayers[i];
            if (i == exclude || f == this || (activeOnly && !f.isActive())) {
                continue;
            }
            int d = distance(f.posX - this.posX, f.posY - this.posY);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}
