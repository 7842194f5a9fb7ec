import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11, in a match: the instant replay, the end of a period with its box score, and the end of the
 * game with the final box score and the player of the game. The game clock (clockMs) is set low
 * to reach a period end quickly; it runs while the ball is live (clockRunning). The tests share one match,
 * the game end coming last in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchEndTest {
    /**
     * The ball's id, as MatchTest checks (12).
     */
    private static final int CONTROLLER_ID = 12;

    /** What a dunk or a three of the player's side queues on the ball (Vehicle: queueAction(11, 40)). */
    private static void basketWorthAReplay() {
        // Queues event 11 on the ball directly, without a real basket.
        GameRunner.call("queueEvent", CONTROLLER_ID, 11, 1);
    }

    /** Sets the clock of the period to 0.2 s and keeps the ball live until the clock has run out. */
    static void runOutTheClock() {
        // A stoppage can clear clockRunning, so it is forced on before every tick, for at most 50
        // ticks.
        GameRunner.set("clockMs", 200L);
        for (int t = 0; t < 50 && GameRunner.l("clockMs") > 0L; t++) {
            GameRunner.set("clockRunning", true);
            GameRunner.ticks(1);
        }
        // the game thread takes the clock below 0 before it sets it to 0
        GameRunner.waitFor("the clock at 0", () -> GameRunner.l("clockMs") == 0L, 5000);
    }

    /**
     * From a period whose clock runs out: the end-of-period banner, confirmed, gives the box score
     * (boxScoreReason 1); confirming that starts the next period.
     */
    static void throughPeriodEnd() {
        final int period = GameRunner.i("currentPeriod");
        GameRunner.waitFor("the end-of-period banner", new GameRunner.Condition() {
            public boolean holds() {
                // The banner counts as ready only when it is open and its text has finished.
                return GameRunner.b("commentPopupOpen") && GameRunner.b("popupTextDone");
            }
        }, 10000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(9, 5000);
        assertEquals(31, GameRunner.i("layoutId"));
        // Reason 1 is the box score between periods. Reason 2 is the final one.
        assertEquals(1, GameRunner.i("boxScoreReason"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 5000);
        GameRunner.waitFor("the next period", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("currentPeriod") == period + 1;
            }
        }, 5000);
        PauseMenuTest.waitPlay();
    }

    private static void waitReplay(final boolean on) {
        GameRunner.waitFor(on ? "the replay" : "the end of the replay", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.b("replayActive") == on;
            }
        }, 15000);
    }

    /** Play goes on with an inbound (flow 8, then action 6), which records the camera again. */
    private static void waitRecording(final int entries) {
        GameRunner.waitFor("a recorded history", new GameRunner.Condition() {
            public boolean holds() {
                // The next replay needs enough recorded history, and a live recording, to play
                // from.
                return GameRunner.b("replayRecording") && GameRunner.i("historyTail") >= entries;
            }
        }, 10000);
    }

    @Test
    public void instantReplayRunsAfterTheBasketAndPlayGoesOn() {
        PauseMenuTest.inMatch();
        // the replay option at its first setting, whatever an earlier run saved
        ((byte[]) GameRunner.get("saveBuffer"))[2] = 1;
        basketWorthAReplay();
        waitReplay(true);
        // The first replay is skipped to reach the inbound, which starts a fresh recording.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        waitRecording(20);

        basketWorthAReplay();
        waitReplay(true);
        assertFalse(GameRunner.b("pauseAllowed"));
        int last = GameRunner.i("historyTail") - 1;
        int start = GameRunner.i("readIndex");
        // no pause while the replay runs
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(5, GameRunner.i("screenId"));
        assertTrue(GameRunner.b("replayActive"));
        // The replay went on advancing through the ignored pause key.
        assertTrue(GameRunner.i("readIndex") > start);
        waitReplay(false);
        // A replay ends on the last recorded entry and hands back to the inbound (flow 8).
        assertEquals(last, GameRunner.i("readIndex"));
        assertEquals(8, GameRunner.i("flowState"));
        waitRecording(20);
        PauseMenuTest.waitPlay();

        // the back key cuts the next replay short
        basketWorthAReplay();
        waitReplay(true);
        last = GameRunner.i("historyTail") - 1;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertFalse(GameRunner.b("replayActive"));
        assertEquals(last, GameRunner.i("readIndex"));
        assertEquals(8, GameRunner.i("flowState"));
        PauseMenuTest.waitPlay();
    }

    @Test
    public void replayOptionOffLetsPlayGoOnAtOnce() {
        PauseMenuTest.inMatch();
        PauseMenuTest.pause();
        PauseMenuTest.openEntry(4);
        // RIGHT on row 0 toggles the option between 1 and 0.
        GameRunner.press(GameRunner.RIGHT);             // options row 0: instant replay
        assertEquals(0, ((byte[]) GameRunner.get("saveBuffer"))[2]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        PauseMenuTest.waitPlay();
        basketWorthAReplay();
        GameRunner.waitFor("the inbound", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("flowState") == 8;
            }
        }, 5000);
        assertFalse(GameRunner.b("replayActive"));
        PauseMenuTest.pause();
        PauseMenuTest.openEntry(4);
        // Toggled back to 1 so the later tests in this match see replays on.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, ((byte[]) GameRunner.get("saveBuffer"))[2]);
        // Two backs: out of the options, then out of the pause menu.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
    }

    @Test
    public void endOfAPeriodShowsTheBoxScoreThenTheNextPeriod() {
        PauseMenuTest.inMatch();
        int period = GameRunner.i("currentPeriod");
        runOutTheClock();
        throughPeriodEnd();
        assertEquals(period + 1, GameRunner.i("currentPeriod"));
        int[] limits = (int[]) GameRunner.get("timeLimits");
        // The new period's clock is reset to the chosen time limit.
        assertEquals((long) limits[GameRunner.i("timeLimitIndex")], GameRunner.l("clockMs"));
    }

    @Test
    public void overtimeFollowsATieAfterTheFourthPeriod() {
        PauseMenuTest.inMatch();
        short[] score = (short[]) GameRunner.get("teamMatchStats");
        // Column 0 of each side (indices 0 and 31) is its total. Equal totals mean a tie.
        score[0] = score[31];
        // Periods count from 0, so 3 is the fourth.
        GameRunner.set("currentPeriod", 3);
        runOutTheClock();
        throughPeriodEnd();
        assertEquals(4, GameRunner.i("currentPeriod"));
        int[] limits = (int[]) GameRunner.get("timeLimits");
        // Overtime limits follow the four regular ones, at index 4 + the chosen limit.
        assertEquals((long) limits[4 + GameRunner.i("timeLimitIndex")], GameRunner.l("clockMs"));
    }

    @Test
    public void theGameEndShowsTheFinalBoxScoreAndThePlayerOfTheGame() {
        PauseMenuTest.inMatch();
        short[] score = (short[]) GameRunner.get("teamMatchStats");
        // A two-point lead at the end of the fourth period ends the game with no overtime.
        score[0] = (short) (score[31] + 2);
        // the player in roster slot 2 of the player's team has the most points
        short[] playerStats = (short[]) GameRunner.get("playerMatchStats");
        // Row 2, column 0 (points): index 2 * 31 = 62.
        playerStats[2 * 31] = 30;
        GameRunner.set("currentPeriod", 3);
        runOutTheClock();
        // the match is put away (screen 8) before the final box score shows
        GameRunner.waitScreen(8, 10000);
        GameRunner.waitScreen(9, 5000);
        assertEquals(2, GameRunner.i("boxScoreReason"));
        assertEquals(2, GameRunner.i("bestPlayer"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(22, 5000);
        assertEquals(0, GameRunner.i("layoutId"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 5000);
        // The main menu's cursor is back on entry 73, the entry that starts the match.
        assertEquals(73, GameRunner.i("highlightIndex"));
    }
}
