import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the start, from the loader through the sound prompt and the title to the main menu. */
public class StartTest {
    @Test
    public void loaderRunsToTheMainMenu() {
        GameRunner.start();
        // Screen 2 is the sound prompt, 29 the title and 3 the main menu.
        GameRunner.waitScreen(2, 30000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(29, 10000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(2);
        // The menu opens on item 73, and DOWN moves to 74.
        assertEquals(73, GameRunner.call("currentMenuItem"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(74, GameRunner.call("currentMenuItem"));
    }
}
