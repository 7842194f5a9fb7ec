import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11, in a match: the pause key and the pause menu (resume, tactics, line-up and substitutions,
 * box score, options, help, quit, exit), and the rules they rest on. Issue 6: the match draws its
 * frame every tick (drawMatchFrame) and stands still while paused. The tests share one game; each
 * finds its way into a match from where the one before left it, and in name order only two of them
 * have to load a match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /**
     * The left soft key pauses the match, and it also leaves the line-up screen.
     */
    private static final int PAUSE = GameRunner.SOFT_LEFT;
    private static boolean started;

    /** From wherever the game is, back to the main menu (a match is quit through its pause menu). */
    static void toMainMenu() {
        // The shared game is started once per class, because every test goes on from the state the
        // last one left.
        if (!started) {
            started = true;
            GameRunner.toMainMenu();
        }
        if (GameRunner.i("screenId") != 3) {
            // A test may leave the game loading or between screens, so this waits for either the
            // menu or a match that can be paused.
            GameRunner.waitFor("the main menu or a match", new GameRunner.Condition() {
                public boolean holds() {
                    int s = GameRunner.i("screenId");
                    return s == 3 || s == 5 && GameRunner.b("pauseAllowed");
                }
            }, 30000);
        }
        if (GameRunner.i("screenId") == 5) {
            pause();
            openEntry(6);
            // Entry 6 asks whether to quit with the cursor on "no"; up moves it to "yes".
            GameRunner.press(GameRunner.UP);
            GameRunner.press(GameRunner.FIRE);
        }
        GameRunner.waitScreen(3, 20000);
        GameRunner.ticks(5);
    }

    /** Quick match from the main menu up to the starting line-up (screen 35) shown after loading. */
    static void toStartingLineUp() {
        toMainMenu();
        // Text id 73 is the quick match item, the first one on the main menu.
        assertEquals(73, GameRunner.i("highlightIndex"));
        // The one-time offer of the tutorial (screen 21) counts as answered.
        ((byte[]) GameRunner.get("saveBuffer"))[6] = 1;
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(4, 5000);
        GameRunner.waitFor("the end of loading", new GameRunner.Condition() {
            public boolean holds() {
                // Loading counts as done once the phase passes 25 plus the pad steps plus 1; with
                // 3 pad steps that is phase 29.
                return GameRunner.i("phase") >= 25 + GameRunner.i("loaderPadSteps") + 1;
            }
        }, 30000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(35, 5000);
    }

    /** From the starting line-up through the tactics screen to the tip-off, the team intro skipped. */
    static void tipOff() {
        // On the starting line-up the pause key opens the tactics screen (34); confirming there
        // starts the match screen (5).
        GameRunner.press(PAUSE);
        GameRunner.waitScreen(34, 5000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 5000);
        GameRunner.waitFor("the team intro", new GameRunner.Condition() {
            public boolean holds() {
                // Flow state 4 with a nonzero intro stage is the team intro, which the right soft
                // key skips.
                return GameRunner.i("flowState") == 4 && GameRunner.i("introStage") != 0;
            }
        }, 20000);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        waitPlay();
    }

    /** Waits until the match runs with pause allowed: no banner, transition or replay on. */
    static void waitPlay() {
        GameRunner.waitFor("play", new GameRunner.Condition() {
            public boolean holds() {
                // A key pressed during a banner, transition, replay or comment popup is not the
                // pause key's, so all five conditions must hold.
                return GameRunner.i("screenId") == 5 && GameRunner.b("pauseAllowed") && GameRunner.i("flowState") == 0
                        && !GameRunner.b("replayActive") && !GameRunner.b("commentPopupOpen");
            }
        }, 20000);
    }

    /** A running match: the one already on, or a new quick match. */
    static void inMatch() {
        if (!started) {
            toMainMenu();
        }
        // A pause menu left open by the test before is resumed first.
        if (GameRunner.i("screenId") == 33 && GameRunner.i("layoutId") == 23) {
            GameRunner.press(GameRunner.SOFT_RIGHT);
        }
        if (GameRunner.i("screenId") != 5) {
            toStartingLineUp();
            tipOff();
        }
        waitPlay();
    }

    static void pause() {
        waitPlay();
        GameRunner.press(PAUSE);
        GameRunner.waitScreen(33, 5000);
        assertEquals(23, GameRunner.i("layoutId"));
        // The menu's entries are drawn, and the cursor's entry set, on the paint after the one that
        // opened the screen; under load the loop's ticks can run ahead of the paints.
        GameRunner.waitFor("the pause menu drawn", new GameRunner.Condition() {
            public boolean holds() {
                // highlightIndex reads -1 until the menu's entries have been drawn.
                return GameRunner.i("highlightIndex") != -1;
            }
        }, 5000);
    }

    /** Moves the pause menu cursor to entry k (0 = resume) and confirms it. */
    static void openEntry(int k) {
        // The resume entry has text id 104. Asserting it proves the cursor starts on entry 0, so k
        // presses down reach entry k.
        assertEquals(104, GameRunner.i("highlightIndex"));
        for (int d = 0; d < k; d++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
    }

    /** Frames drawn: drawMatchFrame's updateJitter counts shakeTicks down by one each frame. */
    private static int framesIn(int ticks) {
        // Each drawn frame counts shakeTicks down by one, so the drop over the ticks equals the
        // frames drawn.
        int before = GameRunner.i("shakeTicks");
        GameRunner.ticks(ticks);
        return before - GameRunner.i("shakeTicks");
    }

    @Test
    public void aFoulOutDropsEveryWaitingBannerAndFreesTheirEntries() {
        inMatch();
        pause();
        // the HUD's next entry (pickNextEntry): a fouled-out player's (type 4) comes first and every
        // waiting banner (types 1, 5 to 10) is dropped; here 14 banners fill the queue before it
        short[] queue = (short[]) GameRunner.get("bannerQueue");
        // The queue holds 15 entries of 5 shorts, with the type in the first short. The copy
        // restores it afterwards so the match goes on with its own banners.
        short[] saved = queue.clone();
        for (int i = 0; i < 15; i++) {
            queue[i * 5] = (short) (i < 14 ? 6 : 4);
        }
        // The foul-out entry in slot 14 is picked and moved to slot 0, and every other slot is
        // cleared.
        assertEquals(0, GameRunner.call("pickNextEntry"));
        assertEquals(4, queue[0]);
        for (int i = 1; i < 15; i++) {
            assertEquals("entry " + i, 0, queue[i * 5]);
        }
        System.arraycopy(saved, 0, queue, 0, saved.length);
        openEntry(0);
    }

    @Test
    public void pauseKeyStopsTheMatchAndBothWaysResume() {
        inMatch();
        int drawn = framesIn(10);
        // Nine to twelve frames per ten ticks leave room for uneven timing between ticks and
        // paints.
        assertTrue("frames drawn in 10 ticks: " + drawn, drawn >= 9 && drawn <= 12);
        pause();
        assertEquals(0, framesIn(10));
        // The right soft key resumes from the pause menu just as the resume entry does.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, GameRunner.i("screenId"));
        pause();
        openEntry(0);
        assertEquals(5, GameRunner.i("screenId"));
        drawn = framesIn(10);
        assertTrue("frames drawn in 10 ticks: " + drawn, drawn >= 9 && drawn <= 12);
    }

    @Test
    public void everyPauseMenuEntryOpensAndLeadsBack() {
        inMatch();
        // entry, the screen it opens (screenId, layoutId), the key that leads back to the pause menu
        int[][] entries = {
            {1, 34, 52, GameRunner.FIRE},         // tactics: confirming returns
            {2, 35, 7, PAUSE},                    // line-up: the left soft key returns
            {3, 9, 31, GameRunner.SOFT_RIGHT},    // box score
            {4, 36, 24, GameRunner.SOFT_RIGHT},   // options
            {5, 33, 22, GameRunner.SOFT_RIGHT},   // help
            {6, 33, 8, GameRunner.FIRE},          // quit? the cursor starts on "no"
            {7, 33, 13, GameRunner.FIRE},         // exit? the cursor starts on "no"
        };
        pause();
        for (int[] e : entries) {
            openEntry(e[0]);
            assertEquals("entry " + e[0], e[1], GameRunner.i("screenId"));
            assertEquals("entry " + e[0], e[2], GameRunner.i("layoutId"));
            if (e[0] == 3) {
                // the box score of the match so far: the next columns, then the other team
                assertEquals(0, GameRunner.i("boxScoreReason"));
                GameRunner.press(GameRunner.RIGHT);
                assertEquals(1, GameRunner.i("boxScoreColumn"));
                // The '*' key switches the box score to the away team.
                GameRunner.press('*');
                assertEquals(GameRunner.i("awayTeam"), GameRunner.i("boxScoreTeam"));
            } else if (e[0] == 4) {
                // the third row (clear the saved data) is for the main menu's options only
                GameRunner.press(GameRunner.DOWN);
                GameRunner.press(GameRunner.DOWN);
                GameRunner.press(GameRunner.FIRE);
                assertEquals(36, GameRunner.i("screenId"));
                assertEquals(24, GameRunner.i("layoutId"));
            } else if (e[0] == 5) {
                // seven help pages, the page number wrapping round
                GameRunner.press(GameRunner.RIGHT);
                assertEquals(1, GameRunner.i("cursorIndex"));
                GameRunner.press(GameRunner.LEFT);
                GameRunner.press(GameRunner.LEFT);
                assertEquals(6, GameRunner.i("cursorIndex"));
            }
            if (e[2] == 8 || e[2] == 13) {
                // the back key is not taken on the two questions
                GameRunner.press(GameRunner.SOFT_RIGHT);
                assertEquals(e[2], GameRunner.i("layoutId"));
                assertEquals(1, GameRunner.i("cursorIndex"));
            }
            GameRunner.press(e[3]);
            assertEquals("back from entry " + e[0], 33, GameRunner.i("screenId"));
            assertEquals("back from entry " + e[0], 23, GameRunner.i("layoutId"));
        }
        // The right soft key on the pause menu resumes the match.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, GameRunner.i("screenId"));
    }

    @Test
    public void quitConfirmedLeavesTheMatchForTheMainMenu() {
        inMatch();
        pause();
        openEntry(6);
        // Up moves the quit prompt from "no" (1) to "yes" (0).
        GameRunner.press(GameRunner.UP);
        assertEquals(0, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 20000);
        GameRunner.ticks(3);
        assertEquals(73, GameRunner.i("highlightIndex"));
    }

    @Test
    public void tacticsKeepOneChoicePerGroupAndTwoSwitchesInTheCodeWord() {
        inMatch();
        pause();
        openEntry(1);
        // Row r sets bit 1 << r. 33 is bit 0 (choice 0 of group 0-2) plus bit 5 (choice 5 of group
        // 5-8).
        GameRunner.set("tacticFlags", 33);
        GameRunner.press(GameRunner.RIGHT);            // the set choice of group 0-2 again: the group is cleared
        assertEquals(32, GameRunner.i("tacticFlags"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);            // choice 1
        assertEquals(32 | 2, GameRunner.i("tacticFlags"));
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.LEFT);             // choice 0 replaces choice 1
        assertEquals(32 | 1, GameRunner.i("tacticFlags"));
        for (int d = 0; d < 3; d++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.RIGHT);            // switch 3 on
        assertEquals(32 | 8 | 1, GameRunner.i("tacticFlags"));
        for (int d = 0; d < 3; d++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.RIGHT);            // choice 6 of group 5-8 replaces choice 5
        assertEquals(64 | 8 | 1, GameRunner.i("tacticFlags"));
        // Confirming keeps the flags as set: 64 | 8 | 1 = 73.
        GameRunner.press(GameRunner.FIRE);
        assertEquals(33, GameRunner.i("screenId"));
        assertEquals(64 | 8 | 1, GameRunner.i("tacticFlags"));
        // Back from the pause menu leaves the match running for the next test.
        GameRunner.press(GameRunner.SOFT_RIGHT);
    }

    @Test
    public void startingLineUpSwapsAStarterForABenchPlayerAtOnce() {
        toStartingLineUp();
        GameRunner.press(GameRunner.DOWN);             // the cursor comes onto the first starter
        GameRunner.press(GameRunner.FIRE);
        // Five presses down from slot 0 reach slot 5, the first bench player. Before the tip-off
        // the swap happens at once and no slot stays marked.
        for (int d = 0; d < 5; d++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);             // the first bench player
        byte[] positions = (byte[]) GameRunner.get("lineupOrder");
        assertEquals(5, positions[0]);
        assertEquals(0, positions[5]);
        Object[] fighters = (Object[]) GameRunner.get("courtPlayers");
        assertEquals(5, GameRunner.get(fighters[0], "rosterIndex"));
        Object[] pool = (Object[]) GameRunner.get("rosterPlayers");
        assertEquals(0, GameRunner.get(pool[5], "id"));
        assertEquals(100, GameRunner.get(pool[0], "id"));
        assertEquals(-1, GameRunner.i("markedSlot"));
        // The test ends in a running match, so the next one need not load another.
        tipOff();
    }

    @Test
    public void substitutionFromThePauseMenuWaitsForTheNextStoppage() {
        inMatch();
        pause();
        openEntry(2);
        byte[] before = ((byte[]) GameRunner.get("lineupOrder")).clone();
        GameRunner.press(GameRunner.FIRE);             // starter in slot 0
        for (int d = 0; d < 5; d++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);             // bench slot 5
        // In a match the swap is only queued: slot 0 is marked 1, slot 5 is marked 2, and the
        // order is unchanged.
        byte[] inventory = (byte[]) GameRunner.get("lineupMarks");
        assertEquals(1, inventory[0]);
        assertEquals(2, inventory[5]);
        assertEquals(before[0], ((byte[]) GameRunner.get("lineupOrder"))[0]);
        // a player already in a queued substitution cannot be picked again
        GameRunner.press(GameRunner.FIRE);
        assertEquals(-1, GameRunner.i("markedSlot"));
        // The pause key leaves the line-up for the pause menu, and the right soft key resumes.
        GameRunner.press(PAUSE);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        waitPlay();
        // the next stoppage: the end of the period, then the next tip-off
        MatchEndTest.runOutTheClock();
        MatchEndTest.throughPeriodEnd();
        byte[] after = (byte[]) GameRunner.get("lineupOrder");
        // At the stoppage the two slots have traded places, and the mark is cleared.
        assertEquals(before[5], after[0]);
        assertEquals(before[0], after[5]);
        assertEquals(0, ((byte[]) GameRunner.get("lineupMarks"))[0]);
        assertFalse(GameRunner.b("replayActive"));
    }
}
