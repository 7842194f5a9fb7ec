import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10 job 4: from the main menu the season (action 75) opens the season setup; a team is picked and the hub opens. */
public class SeasonSetupTest {
    @Test
    public void seasonSetupPicksATeamAndOpensTheHub() {
        GameRunner.toMainMenu();
        // Two DOWN presses from the first item (73) reach the season item.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(75, GameRunner.i("highlightIndex"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(6, 5000);
        // no season is saved yet, so the setup opens on the team pick
        assertEquals(2, GameRunner.i("seasonSetupStep"));
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.RIGHT);
        int team = GameRunner.i("homeTeam");
        assertTrue(team > 0);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(3, GameRunner.i("seasonSetupStep"));
        // SOFT_LEFT confirms the setup and opens the hub (screen 37).
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitScreen(37, 5000);
        assertEquals(team, GameRunner.i("homeTeam"));
        // Byte 40 of the save holds the picked team.
        assertEquals(team, ((byte[]) GameRunner.get("saveBuffer"))[40]);
        assertEquals(0, GameRunner.i("currentDay"));
    }
}
