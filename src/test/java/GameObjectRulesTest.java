import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 4: the rules of the game objects (Entity, Fighter, Vehicle) that a match rests on, seen
 * through the match's own calls: the random range of the players' starting places, the walk to a
 * spot that stops there, a hoop's animation handing on to the one that follows it, a player put out
 * of his jump coming down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameObjectRulesTest {
    /**
     * Delegates to MatchTest so both classes read players the same way.
     */
    static Object player(int i) {
        return MatchTest.player(i);
    }

    static int field(Object obj, String name) {
        return MatchTest.field(obj, name);
    }

    /**
     * The methods run in name order (a, b, c, d) in one game. Only a loads the match, and the rest
     * play on in it.
     */
    @Test
    public void a_theStartingPlacesLieInTheirRandomRange() {
        MenuJobsTest.toMainMenu();
        MenuJobsTest.save()[6] = 1;
        MenuJobsTest.open(73);
        // The loading banner is one of seven: 320 + randomRange(0, 21) % 7.
        int banner = GameRunner.i("bannerMessage");
        // 320 plus a remainder mod 7 gives seven possible values, 320..326.
        assertTrue(banner >= 320 && banner <= 326);
        GameRunner.waitFor("the match loaded", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("phase") == 25 + GameRunner.i("loaderPadSteps") + 2;
            }
        }, 30000);
        // The opening places each player randomRange(30, 150) whole pixels from the centre line,
        // the first side (flipped) on the left; rows 70 pixels apart.
        assertTrue(GameRunner.b("userIsHome"));
        for (int i = 0; i < 10; i++) {
            // Positions are in 1/256 pixel. 92160 is 360 << 8, the centre line.
            int dx = field(player(i), "posX") - 92160;
            // The first five are on the left, so their offset is negated. For example, dx = -12800
            // gives 50 pixels.
            int pixels = (i < 5 ? -dx : dx) >> 8;
            // Whole pixels only: the low 8 bits are 0.
            assertEquals(0, dx & 255);
            assertTrue("player " + i + " at " + pixels, pixels >= 30 && pixels < 150);
            // Rows are 70 pixels apart from 312 << 8 (79872). For example, player 7 (row 2)
            // expects 79872 + (210 << 8) = 133632.
            assertEquals(79872 + ((i % 5 * 70 + 70) << 8), field(player(i), "posY"));
        }
    }

    @Test
    public void b_aPlayerWalksToHisSpotFacingHisWayAndStopsThere() {
        MatchTest.intoTheMatch();
        MatchTest.waitFor("the opening's second part", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("introStage") != 0;
            }
        });
        // Back only works once introStage is past 0. Sent earlier, it would not skip the opening.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        // The walk on court (state 36) to the home spot.
        final Object p = player(0);
        MatchTest.waitFor("the walk on court", new GameRunner.Condition() {
            public boolean holds() {
                return field(p, "flags") == 36;
            }
        });
        final int homeX = field(p, "homeX");
        final int homeY = field(p, "homeY");
        int x = field(p, "posX");
        int y = field(p, "posY");
        // He must start away from his spot, or the closer-by-a-step checks would prove nothing.
        assertTrue(x != homeX || y != homeY);
        GameRunner.ticks(3);
        // Closer, by at most his step a tick, facing the way he goes (1: to the left).
        int step = field(p, "step");
        // Distances are truncated to whole units. ticks(3) may see more than three passes, hence
        // the bound of eight steps.
        int before = (int) Math.hypot(x - homeX, y - homeY);
        int now = (int) Math.hypot(field(p, "posX") - homeX, field(p, "posY") - homeY);
        assertTrue(now < before);
        assertTrue(before - now <= 8 * step);
        assertEquals(field(p, "deltaX") < 0 ? 1 : 0, field(p, "facing"));
        MatchTest.waitFor("the home spot", new GameRunner.Condition() {
            public boolean holds() {
                return field(p, "posX") == homeX && field(p, "posY") == homeY;
            }
        });
        // There he stays with no motion left, waiting for the others, then jumping at the tip-off.
        GameRunner.ticks(2);
        int state = field(p, "flags");
        // 36 is still walking (waiting for the others) and 28 is the tip-off jump.
        assertTrue("state " + state, state == 36 || state == 28);
        assertEquals(homeX, field(p, "posX"));
        assertEquals(homeY, field(p, "posY"));
        assertEquals(0, field(p, "deltaX"));
        assertEquals(0, field(p, "deltaY"));
    }

    @Test
    public void c_aHoopsAnimationHandsOnToTheNext() {
        // A basket: the ball going in starts the net animation cc and its follow-up cc + 1
        // (Vehicle.animateHoop); the ball is booked (flag 4096) once the hoop has handed on
        // (leadInDone 1). The user shoots whenever he has the ball.
        GameRunner.waitFor("a basket", new GameRunner.Condition() {
            public boolean holds() {
                int h = MatchTest.holder();
                // Shoots only for the user's own player (index below 5, controlMarker 2) when he
                // is standing in state 0.
                if (h >= 0 && h < 5 && field(player(h), "controlMarker") == 2 && field(player(h), "flags") == 0) {
                    GameRunner.press(MatchTest.SHOOT);
                }
                return MatchTest.hasFlag(MatchTest.ball(), 4096);
            }
        }, 120000);
        int[] netAnimation = {3, 1, 8, 10, 12, 14, 16, 25};
        // shotOutcome indexes netAnimation. The follow-up animation is that entry + 1.
        int shot = ((Number) GameRunner.staticOf("Vehicle", "shotOutcome")).intValue();
        // The basket's hoop is the one on the ball's side of the centre line.
        Object hoop = ((Object[]) GameRunner.get("hoops"))[field(MatchTest.ball(), "posX") > 92160 ? 1 : 0];
        assertEquals(netAnimation[shot] + 1, field(hoop, "animId"));
        assertEquals(1, field(hoop, "leadInDone"));
        // -1: nothing more queued on the hoop after the hand-on.
        assertEquals(-1, field(hoop, "nextAnim"));
    }

    @Test
    public void d_aPlayerPutOutOfHisJumpStillComesDown() throws Exception {
        // An event that gives a jumping player another state (a steal passing him the ball) leaves
        // him in the air; he comes down all the same, or the pass never reaches him. The player
        // farthest from the ball, on the floor in play or walking to a spot, is put in the air as
        // such an event leaves him.
        final Object[] farthest = new Object[1];
        GameRunner.waitFor("a player on the floor", new GameRunner.Condition() {
            public boolean holds() {
                Object ball = MatchTest.ball();
                // Starts at -1 so that a player at distance 0 still counts. far >= 0 means some
                // candidate was found.
                long far = -1;
                for (int i = 0; i < 10; i++) {
                    Object q = player(i);
                    // Squared in long: a difference like 92160 squares to about 8.5e9, past int's
                    // range.
                    long dx = field(q, "posX") - field(ball, "posX");
                    long dy = field(q, "posY") - field(ball, "posY");
                    int state = field(q, "flags");
                    // Only state 0 or 19, on the floor, and not holding the ball. Anyone else is
                    // already in a jump or carrying the play.
                    if ((state == 0 || state == 19) && field(q, "altitude") == 0 && !(Boolean) GameRunner.get(q, "hasBall")
                            && dx * dx + dy * dy > far) {
                        far = dx * dx + dy * dy;
                        farthest[0] = q;
                    }
                }
                return far >= 0;
            }
        }, 10000);
        final Object jumper = farthest[0];
        // Public fields set straight on the object: an upward speed and a height, with no jump
        // state set.
        jumper.getClass().getField("velocity").setInt(jumper, 2304);
        jumper.getClass().getField("altitude").setInt(jumper, 2560);
        GameRunner.waitFor("the landing", new GameRunner.Condition() {
            public boolean holds() {
                return field(jumper, "altitude") == 0;
            }
        }, 5000);
    }
}
