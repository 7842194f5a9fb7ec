import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3, the exhibition: the team pick (screen 17), the match set-up (screen 14) and the rule
 * toggles (screen 16), from the main menu to the start of the match with the chosen teams.
 */
public class ExhibitionTest {
    /**
     * One trip to the main menu serves the whole class; the test below starts from it and leaves
     * the game in a match.
     */
    @BeforeClass
    public static void toMainMenu() {
        MenuJobsTest.toMainMenu();
    }

    /**
     * Checks the screen and the cursor row together, because a screen change alone can land on the
     * wrong row.
     */
    static void assertScreen(int screenId, int cursor) {
        assertEquals(screenId, GameRunner.i("screenId"));
        assertEquals(cursor, GameRunner.i("cursorIndex"));
    }

    @Test
    public void exhibitionPicksTwoTeamsSetsUpTheMatchAndStartsIt() {
        // Back from the team pick returns to the main menu.
        MenuJobsTest.open(74);
        assertScreen(17, 0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MenuJobsTest.assertMainMenu();
        MenuJobsTest.open(74);
        assertScreen(17, 0);
        // The pick opens with different teams on the two sides (0 and 1), so the first confirm
        // would be valid before any change.
        assertEquals(1, GameRunner.i("gameMode"));
        assertEquals(0, GameRunner.i("homeTeam"));
        assertEquals(1, GameRunner.i("awayTeam"));

        // The first side is picked first (a key held on repeats the step every third tick).
        GameRunner.press(GameRunner.RIGHT);
        int home = GameRunner.i("homeTeam");
        assertTrue(home > 0);
        assertEquals(1, GameRunner.i("awayTeam"));
        // The same team on both sides is not confirmed.
        GameRunner.set("awayTeam", home);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(17, 0);
        // Row 1 is the second side. LEFT steps its team away from the clash, and the check below
        // requires it to differ.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.LEFT);
        int away = GameRunner.i("awayTeam");
        assertEquals(home, GameRunner.i("homeTeam"));
        assertTrue(away != home);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(14, 0);

        // Set-up rows: difficulty, (option byte 2), time limit, side, rules.
        int mode = GameRunner.i("difficultyLevel");
        int time = GameRunner.i("timeLimitIndex");
        // The keys go row by row: RIGHT on difficulty, two DOWNs that pass the option row, LEFT on
        // the time limit, DOWN, then RIGHT on the side.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals((mode + 1) % 3, GameRunner.i("difficultyLevel"));
        // One step back, written as +3 mod 4 so the expected value never goes negative. For
        // example, time 0 gives 3.
        assertEquals((time + 3) % 4, GameRunner.i("timeLimitIndex"));
        assertFalse(GameRunner.b("userIsHome"));

        // Row 4 is the rules row. FIRE there opens the rule toggles.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(16, 0);
        // A clone, so the expected copy does not change along with the live array.
        byte[] rules = ((byte[]) GameRunner.get("disabledRules")).clone();
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.LEFT);
        // RIGHT on rule row 0 and LEFT on rule row 2 each flip one rule. A flip is an XOR with 1
        // in either direction.
        rules[0] ^= 1;
        rules[2] ^= 1;
        assertArrayEquals(rules, (byte[]) GameRunner.get("disabledRules"));
        // Back keeps the rules in the save bytes 19..27 and returns to the set-up's rules row.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertScreen(14, 4);
        // The checks of save[7] and save[13] further down read this same reference after later key
        // presses.
        byte[] save = (byte[]) GameRunner.get("saveBuffer");
        // copyOfRange's end is exclusive, so 28 gives the nine bytes 19..27.
        assertArrayEquals(rules, Arrays.copyOfRange(save, 19, 28));

        // Back to the team pick and forward again keeps the choices.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(17, GameRunner.i("screenId"));
        // Save byte 0 holds the difficulty chosen on the set-up screen.
        assertEquals((mode + 1) % 3, save[0]);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(14, 0);

        // The left soft key starts; the first exhibition asks about the tutorial first, and "no"
        // goes on to the match.
        save[7] = 0;
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertScreen(21, 0);
        // The time limit reaches save byte 13 once the match is started.
        assertEquals((time + 3) % 4, save[13]);
        // The user plays the away team because the side row was switched above.
        assertEquals(away, GameRunner.i("userTeam"));
        // The question opens on "yes". DOWN moves to "no".
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, GameRunner.i("screenId"));
        // Byte 7 is now set, so the next exhibition skips the question.
        assertEquals(1, save[7]);
        assertEquals(1, GameRunner.i("gameMode"));
        assertEquals(home, GameRunner.i("homeTeam"));
        assertEquals(away, GameRunner.i("awayTeam"));
        assertArrayEquals(rules, (byte[]) GameRunner.get("disabledRules"));
        // The match loads with these teams and waits for a key.
        GameRunner.waitFor("the match loaded", () -> GameRunner.i("phase") == 25 + GameRunner.i("loaderPadSteps") + 2, 30000);
        assertEquals(4, GameRunner.i("screenId"));
        assertEquals(home, GameRunner.i("homeTeam"));
        assertEquals(away, GameRunner.i("awayTeam"));
    }
}
