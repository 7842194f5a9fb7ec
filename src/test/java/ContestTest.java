import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5, the contests (main menu item 76): the contest set-up and its level select, the contest
 * itself, and the retry prompt after a lost contest. The tests run in name order, each going on
 * from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestTest {
    @BeforeClass
    public static void toTheMainMenu() {
        GameRunner.toMainMenu();
    }

    private static byte[] save() {
        return (byte[]) GameRunner.get("saveBuffer");
    }

    private static Object shooter() {
        return ((Object[]) GameRunner.get("courtPlayers"))[0];
    }

    private static int subState() {
        return ((Integer) GameRunner.get(shooter(), "subState")).intValue();
    }

    private static void waitLayout(final int layout) {
        // Waits for screen 10 with the given layout, then two ticks more.
        GameRunner.waitFor("layout " + layout, () -> GameRunner.i("screenId") == 10 && GameRunner.i("layoutId") == layout, 10000);
        GameRunner.ticks(2);
    }

    /** From the main menu to a contest's first screen: the dunk contest's, or the three-point contest's level select. */
    static void toContest(boolean dunk) {
        // Three presses down from the first item reach item 76.
        for (int k = 0; k < 3; k++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(76, GameRunner.call("currentMenuItem"));
        GameRunner.press(GameRunner.FIRE);
        waitLayout(9);
        if (dunk) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        waitLayout(4);
        assertEquals(dunk ? 16 : 8, GameRunner.i("gameMode"));
        GameRunner.press(GameRunner.FIRE);
        waitLayout(dunk ? 45 : 43);
    }

    /** The chosen level loads; a key starts it once the loader waits. */
    private static void loadContest() {
        PracticeTest.load();
        GameRunner.ticks(10);
        // fire takes the first ball
        GameRunner.press(GameRunner.FIRE);
        assertEquals(101, subState());
    }

    /** Runs the clock out, puts the score at the end of the contest and closes the message. */
    private static void finishContest(int score) {
        GameRunner.set("clockRunning", true);
        // 300 ms left, so the clock runs out within a few ticks.
        GameRunner.set("clockMs", 300L);
        // The score is written after the message is up and before fire closes it, so the result is
        // judged on it.
        GameRunner.waitFor("the closing message", () -> subState() == 104 && GameRunner.b("popupTextDone"), 10000);
        ((short[]) GameRunner.get("teamMatchStats"))[0] = (short) score;
        GameRunner.press(GameRunner.FIRE);
    }

    private static int target() {
        return ((int[]) GameRunner.staticOf("Fighter", "threePointTargets"))[GameRunner.i("contestLevel")];
    }

    @Test
    public void a_theSetUpStartsTheChosenOpenLevel() {
        // Byte 15 is the highest open three-point level, so 1 gives two items; byte 17 marks level
        // 1 as new.
        save()[15] = 1;
        save()[17] = 1;
        toContest(false);
        assertEquals(2, GameRunner.i("itemCount"));
        // levels 0 and 1 are open: the cursor wraps over them and never reaches level 2
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        loadContest();
        assertEquals(8, GameRunner.i("gameMode"));
        assertEquals(1, GameRunner.i("contestLevel"));
        assertEquals(32, GameRunner.get(shooter(), "flags"));
        // the level is no longer marked new once started
        assertEquals(100, save()[17]);
    }

    @Test
    public void b_aLostContestOffersARetryThatRestartsIt() {
        // One point short of the level's target is a loss.
        finishContest(target() - 1);
        GameRunner.waitScreen(51, 10000);
        // a loss opens nothing
        assertEquals(1, save()[15]);
        GameRunner.ticks(5);
        assertEquals(0, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 5000);
        assertEquals(0, subState());
        assertEquals(0, ((short[]) GameRunner.get("teamMatchStats"))[0]);
        // A retry restores the full 60000 ms clock and a zero score.
        assertEquals(60000L, GameRunner.l("clockMs"));
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(101, subState());
    }

    @Test
    public void c_theRetryPromptsOtherChoiceLeavesForTheMainMenu() {
        finishContest(target() - 1);
        GameRunner.waitScreen(51, 10000);
        GameRunner.ticks(5);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(5);
    }

    @Test
    public void d_aWinAtTheHighestOpenLevelOpensTheNext() {
        toContest(false);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.FIRE);
        loadContest();
        // Exactly the target is enough to win.
        finishContest(target());
        // back at the level select, on the level just won, with one more level open and marked new
        waitLayout(43);
        assertEquals(2, save()[15]);
        assertEquals(2, save()[17]);
        assertEquals(1, GameRunner.i("cursorIndex"));
        assertEquals(3, GameRunner.i("itemCount"));
    }

    @Test
    public void e_backLeavesTheSetUpStepByStep() {
        GameRunner.press(GameRunner.SOFT_RIGHT);
        waitLayout(4);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        waitLayout(9);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(3, 10000);
        assertEquals(27, GameRunner.i("layoutId"));
    }

    private static int[] dunkScores() {
        return (int[]) GameRunner.staticOf("Fighter", "scores");
    }

    /** The player's dunk: key 0 held from the start of his turn and let go at offset pixels from the mark. */
    private static void runUp(int offset) {
        GameRunner.waitFor("the player's turn", () -> subState() == 114, 30000);
        // Addition binds before the shift, so this is (mark + offset) << 8, in the 1/256-pixel
        // units of posX: mark 100, offset -4 gives 96 << 8 = 24576.
        final int x = ((int[]) GameRunner.get("takeOffMarkXs"))[0] + offset << 8;
        GameRunner.hold('0');
        GameRunner.waitFor("the run-up", () -> ((Integer) GameRunner.get(shooter(), "posX")).intValue() >= x, 10000);
        GameRunner.release('0');
        // at the take-off the overlay's meter shows the charge
        GameRunner.waitFor("the take-off", () -> ((Integer) GameRunner.get(shooter(), "flags")).intValue() == 25, 5000);
        int charge = ((Integer) GameRunner.staticOf("Fighter", "dunkCharge")).intValue();
        assertEquals(charge, GameRunner.staticOf("Fighter", "chargeMeter"));
        GameRunner.waitFor("the judges", () -> subState() == 113 || subState() == 112, 30000);
    }

    /** The final table, then the closing message, which fire closes. */
    private static void closeDunkContest() {
        GameRunner.waitFor("the closing message", () -> GameRunner.b("popupTextDone")
                && ((Integer) GameRunner.get(shooter(), "countdown")).intValue() == 90, 10000);
        GameRunner.press(GameRunner.FIRE);
    }

    private static int goodDunk;

    @Test
    public void f_runUpsThatTakeOffAtTheMarkWinTheDunkContest() throws Exception {
        save()[10] = 1;
        toContest(true);
        GameRunner.press(GameRunner.FIRE);
        PracticeTest.load();
        // the last two rounds: the computer dunks first, then the player, who takes off at the mark
        shooter().getClass().getField("attemptsLeft").setInt(null, 2);
        runUp(-4);
        runUp(-4);
        // Kept for g, which runs after f and compares its weaker dunk with this one.
        goodDunk = dunkScores()[6];
        closeDunkContest();
        assertTrue(dunkScores()[0] > dunkScores()[1]);
        // the win at the highest open level opens the next and marks it new
        waitLayout(45);
        assertEquals(1, save()[14]);
        assertEquals(1, save()[16]);
    }

    @Test
    public void g_aRunUpThatTakesOffShortOfTheMarkScoresLessAndLoses() throws Exception {
        // f left the game at the dunk level select, so fire starts the same level again.
        GameRunner.press(GameRunner.FIRE);
        PracticeTest.load();
        shooter().getClass().getField("attemptsLeft").setInt(null, 1);
        // Letting go 100 pixels before the mark makes the take-off fall short of it.
        runUp(-100);
        assertTrue(dunkScores()[6] < goodDunk);
        closeDunkContest();
        // a loss opens nothing; the retry prompt follows
        GameRunner.waitScreen(51, 10000);
        assertEquals(1, save()[14]);
    }
}
