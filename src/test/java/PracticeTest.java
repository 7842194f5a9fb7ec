import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5, the practice: the practice menu (reached from the help menu) and the tutorial, and the
 * first-time notice of a contest, which offers its tutorial first. The tests run in name order,
 * each going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {
    @BeforeClass
    public static void toTheMainMenu() {
        GameRunner.toMainMenu();
    }

    private static byte[] save() {
        return (byte[]) GameRunner.get("saveBuffer");
    }

    private static int subState(int player) {
        return ((Integer) GameRunner.get(((Object[]) GameRunner.get("sprites2"))[player], "subState")).intValue();
    }

    /** The loader has run; a key starts the match. */
    static void load() {
        GameRunner.waitScreen(4, 10000);
        GameRunner.waitFor("the loader", () -> GameRunner.i("phase") >= 25 + GameRunner.i("scoreLimit") + 2, 30000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 10000);
    }

    @Test
    public void a_thePracticeMenuStartsTheTutorial() {
        for (int k = 0; k < 5; k++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(78, GameRunner.call("currentMenuItem"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(50, 10000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(49, 10000);
        // back returns to the help menu
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(50, 10000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(49, 10000);
        GameRunner.press(GameRunner.FIRE);
        load();
        assertEquals(32, GameRunner.i("gameMode"));
        assertEquals(-1, GameRunner.i("deathTimer"));
        // the tip-off gives the ball to the first receiver, which opens the first step
        GameRunner.waitFor("tutorial step 1", () -> GameRunner.i("busyFlag") == 1, 20000);
        // player 1 caught the tip and the user's control passed to him; fire closes the step's text
        final Object receiver = ((Object[]) GameRunner.get("sprites2"))[1];
        GameRunner.waitFor("the catch", () -> Integer.valueOf(2).equals(GameRunner.get(receiver, "stateTime")), 5000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("tutorial step 2", () -> GameRunner.i("busyFlag") == 2, 5000);
        // step 2: he carries the ball past midcourt
        GameRunner.hold(GameRunner.RIGHT);
        GameRunner.waitFor("tutorial step 3", () -> GameRunner.i("busyFlag") == 3, 10000);
        GameRunner.release(GameRunner.RIGHT);
    }

    @Test
    public void b_theTutorialsClosingMessageReturnsToThePracticeMenu() {
        GameRunner.set("busyFlag", 12);
        // The closing popup shows its text; fire then closes it.
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(49, 10000);
        assertEquals(53, GameRunner.i("screenId2"));
    }

    @Test
    public void c_theFirstTimeNoticeOffersTheTutorialFirstAndBackSkipsIt() {
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(50, 10000);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(5);
        save()[10] = 0;
        save()[14] = 0;
        ContestTest.toContest(true);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(21, 10000);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, save()[10]);
        load();
        assertEquals(13, GameRunner.i("busyFlag"));
        assertEquals(16, GameRunner.i("deathTimer"));
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        load();
        assertEquals(16, GameRunner.i("gameMode"));
        assertEquals(0, GameRunner.i("busyFlag"));
        // the contest proper: the opponent dunks first while the player waits
        assertEquals(113, subState(0));
    }
}
