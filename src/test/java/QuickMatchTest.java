import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2, the quick match: FIRE on 73 in the main menu goes through to the match with two teams. */
public class QuickMatchTest {
    @BeforeClass
    public static void toMainMenu() {
        MenuJobsTest.toMainMenu();
    }

    /**
     * From the main menu to the match, as a player goes: the first quick match asks about the
     * tutorial ("no"), the match loads and waits for a key, the line-up and the tactics screens
     * follow, then the match (screen 5) with the two teams drawn for it.
     */
    static void startQuickMatch() {
        // Byte 6 at 0 makes this the first quick match, so the tutorial question (screen 21) comes
        // up; the test expects it to read 1 afterwards.
        MenuJobsTest.save()[6] = 0;
        MenuJobsTest.open(73);
        assertEquals(21, GameRunner.i("screenId"));
        // DOWN moves to "no" before FIRE.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, GameRunner.i("screenId"));
        GameRunner.waitFor("the match loaded", new GameRunner.Condition() {
            public boolean holds() {
                // The wait ends at a phase that depends on the loader's padding steps; with
                // loaderPadSteps 3 it ends at 30.
                return GameRunner.i("phase") == 25 + GameRunner.i("loaderPadSteps") + 2;
            }
        }, 30000);
        MatchTest.intoTheMatch();
    }

    @Test
    public void fireOn73ReachesTheMatchWithTwoTeams() {
        startQuickMatch();
        assertEquals(2, GameRunner.i("gameMode"));
        assertEquals(1, MenuJobsTest.save()[6]);
        int home = GameRunner.i("homeTeam");
        int away = GameRunner.i("awayTeam");
        assertTrue(home != away);
        // Team numbers run from 0 to 29.
        assertTrue(home >= 0 && home < 30 && away >= 0 && away < 30);
        assertEquals(home, GameRunner.i("userTeam"));
        // Five players a side on court.
        Object[] players = (Object[]) GameRunner.get("courtPlayers");
        for (int i = 0; i < 10; i++) {
            // The first five court players have team true, the other five false.
            assertEquals(i < 5, GameRunner.get(players[i], "team"));
        }
    }
}
