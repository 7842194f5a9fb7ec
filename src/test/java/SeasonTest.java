import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: one season in one game, the methods in name order: a new store, days simulated from the
 * calendar by keys, the save found again after the game is started again, the season to its
 * champion, the best-player tally clear.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    /**
     * This reads the field on every call because test c replaces the buffer with set(), and an
     * array kept from before would be the old one.
     */
    private static byte[] save() {
        return (byte[]) GameRunner.get("saveBuffer");
    }

    /**
     * This ends on the main menu with the season item (75) highlighted, ready for FIRE.
     */
    private static void toMainMenu() {
        GameRunner.waitScreen(2, 30000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(29, 10000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 10000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(75, GameRunner.i("highlightIndex"));
    }

    /** The days' games are simulated one after another by the simulate choice of the calendar. */
    private static void simulateDaysByKeys(int lastDay) {
        // Days run from the current day through lastDay inclusive, and each pass moves currentDay
        // on by one, so afterwards it is lastDay + 1.
        for (int day = GameRunner.i("currentDay"); day <= lastDay; day++) {
            GameRunner.waitFor("the match of day " + day, new GameRunner.Condition() {
                public boolean holds() {
                    // Step 1 is the day's match prompt, where DOWN moves to the simulate choice
                    // (cursor 1).
                    return GameRunner.i("screenStep") == 1;
                }
            }, 5000);
            GameRunner.press(GameRunner.DOWN);
            assertEquals(1, GameRunner.i("cursorIndex"));
            GameRunner.press(GameRunner.FIRE);
            assertEquals(4, GameRunner.i("screenStep"));
            assertEquals(day + 1, GameRunner.i("currentDay"));
            GameRunner.press(GameRunner.FIRE);
        }
    }

    @Test
    public void a_newStoreStartsFromTheResetSave() {
        GameRunner.start();
        GameRunner.waitScreen(2, 30000);
        byte[] save = save();
        assertEquals(2839, save.length);
        // Byte 40 holds the picked team once there is one, and 30 lies outside the team range 0 to
        // 29.
        assertEquals(30, save[40]);
        // Byte 44 stays below 0 until a champion is set (see test d).
        assertEquals(-1, save[44]);
        assertEquals(-1, save[37]);
        assertEquals(-1, save[38]);
        assertEquals(1, save[11]);
        assertEquals(1, save[12]);
        for (int i = 137; i < 144; i++) {
            assertEquals(-1, save[i]);
        }
    }

    @Test
    public void b_calendarSimulatesDaysAndTheStandingsFollow() {
        toMainMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(6, 5000);
        // Three RIGHT presses pick team 3, which test c expects after the reload.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        // settings: the difficulty one up, the game length (third line) one up
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitScreen(37, 5000);
        assertEquals(3, save()[40]);
        assertEquals(1, save()[41]);
        assertEquals(1, save()[42]);
        // Bytes 77 to 106 are the two conferences' standings, 15 teams each, and they are all 0
        // before any day is played.
        for (int i = 77; i < 107; i++) {
            assertEquals(0, save()[i]);
        }

        // hub, calendar, the day after the first, simulate up to it
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(38, 5000);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        assertEquals(5, GameRunner.i("screenStep"));
        GameRunner.press(GameRunner.FIRE);
        // This plays days 0 and 1, leaving the current day at 2.
        simulateDaysByKeys(1);
        assertEquals(0, GameRunner.i("screenStep"));
        assertEquals(2, GameRunner.i("currentDay"));
        assertEquals(2, save()[38]);

        byte[] save = save();
        // every game of days 0 and 1 (15 each) has a score with a winner, none of day 2 has one yet
        for (int game = 0; game < 45; game++) {
            // Game g has its two scores at bytes 163 + 2g and 164 + 2g (game 16 at 195 and 196),
            // and a played game never has equal scores.
            boolean played = save[163 + game * 2] != save[164 + game * 2];
            assertEquals("game " + game, game < 30, played);
        }
        // the standings: each conference holds its 15 teams once; the first four places hold the
        // three divisions' leaders, and the first four and the other eleven are each ordered by wins
        for (int conference = 0; conference < 2; conference++) {
            boolean[] seen = new boolean[15];
            boolean[] divisions = new boolean[3];
            // Two days have been played, so no team has more than 2 wins.
            int wins = 2;
            for (int rank = 0; rank < 15; rank++) {
                int team = save[77 + conference * 15 + rank];
                // Conference c holds teams 15c to 15c + 14, and team % 15 / 5 gives its division
                // (0 to 2).
                assertEquals(conference, team / 15);
                assertTrue(!seen[team % 15]);
                seen[team % 15] = true;
                // The first element is read as the team's wins over days 0 and 1.
                int w = ((int[]) GameRunner.call("countMatches", team, 0, 2, 0, 0, 0))[0];
                if (rank == 4) {
                    assertTrue(divisions[0] && divisions[1] && divisions[2]);
                    // The bound resets at rank 4 because a division leader may stand above teams
                    // with more wins.
                    wins = 2;
                }
                assertTrue("rank " + rank, w <= wins);
                wins = w;
                divisions[team % 15 / 5] = true;
            }
        }
    }

    @Test
    public void c_theSaveIsFoundAgainAfterARestart() {
        byte[] saved = save().clone();
        // The zeroed buffer shows that the bytes compared next came from the store.
        GameRunner.set("saveBuffer", new byte[2839]);
        GameRunner.call("saveOrLoad", false);
        assertArrayEquals(saved, save());

        // close: the season's state in memory is dropped, then the game starts from its loader again
        GameRunner.set("saveBuffer", new byte[2839]);
        GameRunner.set("currentDay", -1);
        GameRunner.set("homeTeam", 0);
        GameRunner.set("difficultyLevel", 0);
        GameRunner.set("timeLimitIndex", 0);
        GameRunner.set("conferenceStandings", new byte[30]);
        GameRunner.set("phase", -1);
        GameRunner.set("screenId", 0);
        toMainMenu();
        assertArrayEquals(saved, save());
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(6, 5000);
        // a season is saved, so the setup asks to go on with it (first line) or start anew
        assertEquals(0, GameRunner.i("seasonSetupStep"));
        // Difficulty and game length are the 1s set in test b.
        assertEquals(1, GameRunner.i("difficultyLevel"));
        assertEquals(1, GameRunner.i("timeLimitIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(37, 5000);
        assertEquals(3, GameRunner.i("homeTeam"));
        assertEquals(2, GameRunner.i("currentDay"));
        assertArrayEquals(saved, save());
    }

    @Test
    public void d_theSeasonRunsToItsChampion() {
        int playoffStart = GameRunner.i("playoffStartDay");
        // the long stretch as the season's own code runs it, to the last regular day
        for (int day = GameRunner.i("currentDay"); day < playoffStart - 1; day++) {
            GameRunner.call("playOtherGames", day, -1);
            GameRunner.call("setCurrentDay", day + 1);
        }
        byte[] save = save();
        // the last regular day by keys: the playoffs start and seed the top eight of each standings
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(38, 5000);
        assertEquals(playoffStart - 1, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        simulateDaysByKeys(playoffStart - 1);
        GameRunner.waitScreen(39, 5000);
        assertEquals(playoffStart, GameRunner.i("currentDay"));
        for (int conference = 0; conference < 2; conference++) {
            for (int slot = 0; slot < 15; slot++) {
                int bracket = save[107 + conference * 15 + slot];
                // Bracket bytes 107 to 121 and 122 to 136 take the first eight of each standings;
                // the later slots stay -1 until they are won.
                assertEquals(slot < 8 ? save[77 + conference * 15 + slot] : -1, bracket);
            }
        }

        // the playoffs, day by day, until the finals have a champion
        for (int n = 0; n < 40 && save[44] < 0; n++) {
            int day = GameRunner.i("currentDay");
            GameRunner.call("playOtherGames", day, -1);
            GameRunner.call("setCurrentDay", day + 1);
        }
        assertTrue(save[44] >= 0);
        // each later slot holds a winner of the pair it comes from
        int[] offsets = {0, 8, 12, 14};
        for (int round = 0; round < 3; round++) {
            int size = 8 >> round;
            for (int conference = 0; conference < 2; conference++) {
                for (int slot = 0; slot < size / 2; slot++) {
                    int base = 107 + conference * 15 + offsets[round];
                    int winner = save[107 + conference * 15 + offsets[round + 1] + slot];
                    // Slot s meets slot size - 1 - s, so round 0 pairs 0 with 7 and 1 with 6.
                    assertTrue(winner == save[base + slot] || winner == save[base + size - 1 - slot]);
                }
            }
        }
        // Bytes 121 and 136 hold the two conference winners.
        assertTrue(save[44] == save[107 + 14] || save[44] == save[122 + 14]);
        int notice = GameRunner.i("seasonNotice");
        assertTrue(notice == 2 || notice == 5 || notice == 6);
    }

    @Test
    public void e_theTallyClearTouchesOnlyItsBytes() {
        byte[] save = save();
        for (int i = 148; i < 163; i++) {
            // Filling the tally bytes with 3 makes the clear to 0 visible.
            save[i] = 3;
        }
        byte[] before = save.clone();
        boolean scores = false;
        // Some byte from 296 to 310 must be nonzero, so the check below proves the clear left
        // nonzero bytes alone.
        for (int i = 296; i < 311; i++) {
            scores |= before[i] != 0;
        }
        assertTrue(scores);
        // the finals' first day clears the tally
        GameRunner.call("setCurrentDay", ((int[]) GameRunner.get("roundStartDays"))[3]);
        for (int i = 0; i < 2839; i++) {
            // Bytes 37 and 38 are skipped because setting the day changes them, and byte 38 holds
            // the day.
            if (i != 37 && i != 38) {
                assertEquals("byte " + i, i >= 148 && i < 163 ? 0 : before[i], save[i]);
            }
        }
    }

    @Test
    public void f_theStandingsBringEachDivisionsLeaderUpAndKeepTheRestInOrder() {
        // Every regular-season game is won by the team earlier in one order, so conference 0 sorts
        // as below (divisions 0 0 0 1 0 2 ...): the first four pass over 2 and 3 for 5 and 10.
        int[] sorted = {0, 1, 2, 5, 3, 10, 4, 6, 7, 8, 9, 11, 12, 13, 14};
        int[] rank = new int[32];
        for (int i = 0; i < 30; i++) {
            // Conference 0 gets the order from sorted, while conference 1 keeps team order.
            rank[i < 15 ? sorted[i] : i] = i;
        }
        int days = GameRunner.i("playoffStartDay");
        short[] at = (short[]) GameRunner.get("scheduleIndex");
        for (int day = 0; day < days; day++) {
            int[] games = (int[]) GameRunner.call("dayGames", day, true);
            for (int game = 0; games != null && game < games.length / 4; game++) {
                int first = rank[games[game * 4]];
                int second = rank[games[game * 4 + 2]];
                // Each game takes four ints, with its teams at 0 and 2; the lower rank wins 2 to
                // 1, so team 5 (rank 3) beats team 3 (rank 4).
                GameRunner.call("storeScore", at[day * 2 + 1] / 2 + game, first < second ? 2 : 1, first < second ? 1 : 2);
            }
        }
        GameRunner.call("computeStandings", days);
        int[] standings = {0, 1, 5, 10, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14};
        for (int place = 0; place < 15; place++) {
            assertEquals("place " + place, standings[place], save()[77 + place]);
        }
    }

    @Test
    public void g_theTieBreakAgainstTheEarlierFirstEightReadsEachOpponentsPlace() {
        // rule 3 counts the games against teams of the same conference placed in the first eight of
        // the earlier order (from byte 107); here each team of a half stands one place higher, so
        // team 0's are teams 1 to 8
        byte[] save = save();
        for (int i = 0; i < 30; i++) {
            // Within each half, slot i holds the next team (slot 0 holds 1, slot 7 holds 8, slot
            // 14 holds 0).
            save[107 + i] = (byte) (i / 15 * 15 + (i + 1) % 15);
        }
        int days = GameRunner.i("playoffStartDay");
        int[] expected = new int[2];
        for (int owner = 1; owner <= 8; owner++) {
            int[] games = (int[]) GameRunner.call("countMatches", 0, 0, days, 5, owner, 0);
            expected[0] += games[0];
            expected[1] += games[1];
        }
        assertArrayEquals(expected, (int[]) GameRunner.call("countMatches", 0, 0, days, 3, 0, 0));
    }

    @Test
    public void h_aLeaderWithNoTallyStillGetsABestPlayerOfItsOwn() {
        // team 0 leads conference 0 (f) and is the user's, whose best player comes from the tally,
        // cleared in e: with no tally one of its own players is picked
        GameRunner.set("homeTeam", 0);
        GameRunner.call("pickStarPlayers", 1);
        // The best player's number is the big-endian short at bytes 144 and 145.
        assertEquals(0, GameRunner.call("teamOfPlayer", GameRunner.call("readShortBE", save(), 144)));
    }
}
