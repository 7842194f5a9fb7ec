import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 5 and 6: one quick match in one game, the methods in name order. The match loads to
 * the tip-off, the user's player follows the keys, a basket is booked, and the match, its clock
 * shortened, runs by itself through its periods to the final box score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Key code 48, the character code of the 0 key.
     */
    static final int SHOOT = '0';

    static Object player(int i) {
        return ((Object[]) GameRunner.get("courtPlayers"))[i];
    }

    static Object ball() {
        return GameRunner.get("ball");
    }

    static int field(Object obj, String name) {
        return ((Number) GameRunner.get(obj, name)).intValue();
    }

    static boolean hasFlag(Object obj, int mask) {
        return (field(obj, "flags") & mask) != 0;
    }

    /** The player holding the ball (ball flag 1), or -1. */
    static int holder() {
        Object ball = ball();
        // ownIndex is read only while ball flag 1 is set. Otherwise the result is -1.
        return hasFlag(ball, 1) ? field(ball, "ownIndex") : -1;
    }

    static short[] teamStats() {
        return (short[]) GameRunner.get("teamMatchStats");
    }

    /** A box score entry of court player i: its roster row on its side, stat column. */
    static int playerStat(int i, int stat) {
        Object p = player(i);
        // Rows 0..14 belong to the side with team true and rows 15..29 to the other, 31 columns
        // each. For example, roster 3 on the second side gives row 18, index 558 + stat.
        int row = field(p, "rosterIndex") + ((Boolean) GameRunner.get(p, "team") ? 0 : 15);
        return ((short[]) GameRunner.get("playerMatchStats"))[row * 31 + stat];
    }

    static void waitFor(String what, GameRunner.Condition c) {
        GameRunner.waitFor(what, c, 60000);
    }

    /** From the loaded match through its opening screens (35, 34) to the match (5), a key each. */
    static void intoTheMatch() {
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(35, 5000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(34, 5000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 5000);
    }

    /** The user holds the ball, standing in play, with the clock running. */
    static int waitForUsersBall() {
        waitFor("the user's player with the ball", new GameRunner.Condition() {
            public boolean holds() {
                int h = holder();
                // The user's side has indices 0..4. controlMarker 2 marks the player the user
                // steers.
                return h >= 0 && h < 5 && field(player(h), "controlMarker") == 2 && field(player(h), "flags") == 0
                        && GameRunner.b("clockRunning");
            }
        });
        return holder();
    }

    @Test
    public void a_loadingRunsItsStepsToTheTipOff() {
        MenuJobsTest.toMainMenu();
        MenuJobsTest.save()[6] = 1;
        MenuJobsTest.open(73);
        assertEquals(4, GameRunner.i("screenId"));
        GameRunner.waitFor("the match loaded", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("phase") == 25 + GameRunner.i("loaderPadSteps") + 2;
            }
        }, 30000);
        // The steps' work: the back buffer, the court tiles and map, the close-up window, the
        // sprite sheets, the match tables, the players, the ball and the hoops, the first period
        // and the opening.
        assertNotNull(GameRunner.get("backBuffer"));
        assertNotNull(GameRunner.get("tileSheetA"));
        assertNotNull(GameRunner.get("tileSheetB"));
        assertEquals(45, GameRunner.i("mapWidthTiles"));
        assertEquals(20, GameRunner.i("mapHeightTiles"));
        assertNotNull(GameRunner.get("closeupGraphics"));
        Object[] sheets = (Object[]) GameRunner.get("sprites");
        for (int s : new int[] {0, 7, 8, 9, 10, 13, 14, 17, 18, 21, 22, 23, 35, 36, 37}) {
            assertNotNull("sheet " + s, sheets[s]);
        }
        // Two sides of 31 columns: a total, then periods.
        assertEquals(62, teamStats().length);
        assertEquals(10, ((Object[]) GameRunner.get("courtPlayers")).length);
        // Two rosters of 15.
        assertEquals(30, ((Object[]) GameRunner.get("rosterPlayers")).length);
        assertEquals(12, field(ball(), "id"));
        Object[] hoops = (Object[]) GameRunner.get("hoops");
        assertEquals(10, field(hoops[0], "id"));
        assertEquals(11, field(hoops[1], "id"));
        assertEquals(0, GameRunner.i("currentPeriod"));
        int[] limits = (int[]) GameRunner.get("timeLimits");
        assertEquals(limits[GameRunner.i("timeLimitIndex")], GameRunner.l("clockMs"));
        assertEquals(4, GameRunner.i("flowState"));
        assertEquals(35, field(player(0), "flags"));
        assertNotNull(GameRunner.get("previewFighter"));

        // Into the match; back skips the opening once its first animation is over.
        intoTheMatch();
        waitFor("the opening's second part", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("introStage") != 0;
            }
        });
        GameRunner.press(GameRunner.SOFT_RIGHT);
        // The walk on court, then the tip-off: players 0 and 5 jump for the ball tossed at centre.
        waitFor("the walk on court", new GameRunner.Condition() {
            public boolean holds() {
                return field(player(0), "flags") == 36;
            }
        });
        waitFor("the tip-off", new GameRunner.Condition() {
            public boolean holds() {
                return hasFlag(ball(), 16384);
            }
        });
        assertEquals(28, field(player(0), "flags"));
        assertEquals(28, field(player(5), "flags"));
        // The tip-off ball is at the centre line, 360 << 8.
        assertEquals(92160, field(ball(), "posX"));
        for (int i : new int[] {1, 2, 3, 4, 6, 7, 8, 9}) {
            assertEquals(0, field(player(i), "flags"));
        }
        // The tapped ball is caught, and the catch starts the clock.
        waitFor("the catch after the tip", new GameRunner.Condition() {
            public boolean holds() {
                return holder() >= 0;
            }
        });
        assertTrue(GameRunner.b("clockRunning"));
    }

    @Test
    public void b_theUsersPlayerFollowsTheKeys() {
        // Arrows move the user's player with the ball, facing the way he goes.
        int h = waitForUsersBall();
        int x = field(player(h), "posX");
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        assertTrue(field(player(h), "posX") > x);
        assertEquals(0, field(player(h), "facing"));
        int y = field(player(h), "posY");
        GameRunner.press(GameRunner.DOWN);
        assertTrue(field(player(h), "posY") > y);

        // Fire passes to a team mate; the user then steers the receiver. (Had the ball been
        // stolen first, the pass seen is the other side's: fire again once the user has it.)
        do {
            h = waitForUsersBall();
            GameRunner.press(GameRunner.FIRE);
            waitFor("the pass", new GameRunner.Condition() {
                public boolean holds() {
                    return hasFlag(ball(), 2);
                }
            });
        } while (field(ball(), "ownIndex") != h);
        int to = field(ball(), "targetIndex");
        assertTrue(to != h && to < 5);
        // After the pass, control moves from the passer (marker 4) to the receiver (marker 2).
        assertEquals(4, field(player(h), "controlMarker"));
        assertEquals(2, field(player(to), "controlMarker"));

        // The 0 key shoots: a shot (state 4) or near the rim a dunk (25), one attempt more.
        h = waitForUsersBall();
        // Column 8 counts shot attempts.
        int attempts = playerStat(h, 8);
        GameRunner.press(SHOOT);
        // Read right after press(), which has already run four passes, before the shot leaves his
        // hands.
        int state = field(player(h), "flags");
        assertTrue("state " + state, state == 4 || state == 25);
        final int shooter = h;
        waitFor("the shot", new GameRunner.Condition() {
            public boolean holds() {
                return holder() != shooter;
            }
        });
        assertEquals(attempts + 1, playerStat(h, 8));
    }

    @Test
    public void c_aMadeBasketAddsItsPointsToItsTeamAndItsPlayer() {
        // The ball going in (flag 32) is booked when the net animation hands on (flag 4096).
        GameRunner.waitFor("a basket", new GameRunner.Condition() {
            public boolean holds() {
                int h = holder();
                // A press inside the condition takes four or more ticks, so each poll waits with
                // it.
                if (h >= 0 && h < 5 && field(player(h), "controlMarker") == 2 && field(player(h), "flags") == 0) {
                    GameRunner.press(SHOOT);
                }
                return hasFlag(ball(), 32);
            }
        }, 120000);
        // Read once the ball has gone in (flag 32) but before the booking (flag 4096), so the
        // values below are the old ones.
        int scorer = field(ball(), "ownIndex");
        int side = (Boolean) GameRunner.get(player(scorer), "team") ? 0 : 31;
        // freeThrowsLeft -1 means the basket was not a free throw, so the shot's points apply. A
        // free throw counts 1.
        int points = ((Number) GameRunner.staticOf("Fighter", "freeThrowsLeft")).intValue() == -1 ? field(ball(), "shotPoints") : 1;
        // Column 0 is the total, so period p sits in column p + 1.
        int period = GameRunner.i("currentPeriod") + 1;
        int team = teamStats()[side];
        int inPeriod = teamStats()[side + period];
        int own = playerStat(scorer, 0);
        waitFor("the basket booked", new GameRunner.Condition() {
            public boolean holds() {
                return hasFlag(ball(), 4096);
            }
        });
        assertTrue(points >= 1 && points <= 3);
        assertEquals(team + points, teamStats()[side]);
        assertEquals(inPeriod + points, teamStats()[side + period]);
        assertEquals(own + points, playerStat(scorer, 0));
    }

    @Test
    public void d_theMatchRunsByItselfToAResultWithABoxScoreThatAddsUp() {
        // Every period lasts two seconds of play, so the match is mostly tied after four; each
        // overtime, played while it stays tied, lasts thirty.
        int[] limits = (int[]) GameRunner.get("timeLimits");
        for (int i = 0; i < limits.length; i++) {
            // Indices 0..3 are the regular periods and the rest are overtimes.
            limits[i] = i < 4 ? 2000 : 30000;
        }
        // Only lowered, so a clock already under two seconds is kept.
        if (GameRunner.l("clockMs") > 2000L) {
            GameRunner.set("clockMs", 2000L);
        }
        final int[] seen = {GameRunner.i("currentPeriod"), 0};
        // Only the screens between the periods and after the match get a key.
        GameRunner.waitFor("the final box score", new GameRunner.Condition() {
            public boolean holds() {
                int screen = GameRunner.i("screenId");
                if (screen == 9 && GameRunner.i("boxScoreReason") == 2) {
                    return true;
                }
                if (screen == 5 && GameRunner.get("teamMatchStats") != null) {
                    seen[0] = Math.max(seen[0], GameRunner.i("currentPeriod"));
                    // Below 24, the shot clock has been running.
                    if (GameRunner.b("clockRunning") && GameRunner.i("shotClock") < 24) {
                        seen[1]++;
                    }
                }
                // FIRE only on screens other than the match or on a popup. Play itself is left to
                // the game.
                if (screen != 5 || GameRunner.b("commentPopupOpen")) {
                    GameRunner.press(GameRunner.FIRE);
                } else {
                    GameRunner.ticks(2);
                }
                return false;
            }
        }, 600000);
        // Four periods at least, the shot clock seen running, a winner.
        assertTrue(seen[0] >= 3);
        assertTrue(seen[1] > 0);
        short[] stats = teamStats();
        assertTrue(stats[0] != stats[31]);
        short[] box = (short[]) GameRunner.get("playerMatchStats");
        for (int side = 0; side < 2; side++) {
            int players = 0;
            for (int row = 0; row < 15; row++) {
                // Column 0 of each of the side's 15 rows holds a player's points.
                players += box[(side * 15 + row) * 31];
            }
            int periods = 0;
            // Period columns 1..6, the four periods and the overtime columns, must add up to the
            // total.
            for (int period = 1; period <= 6; period++) {
                periods += stats[side * 31 + period];
            }
            assertEquals(stats[side * 31], players);
            assertEquals(stats[side * 31], periods);
        }
    }
}
