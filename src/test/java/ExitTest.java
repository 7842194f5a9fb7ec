import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: exit asks first (layout 13, opening on "no"); "yes" ends the game loop and the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheGame() {
        MenuJobsTest.toMainMenu();
        MenuJobsTest.open(86);
        assertEquals(3, GameRunner.i("screenId"));
        assertEquals(13, GameRunner.i("layoutId"));
        // The question opens on "no" (row 1), so a stray FIRE does not quit.
        assertEquals(1, GameRunner.i("cursorIndex"));
        // The question has no back key; "no" returns to the top of the main menu.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(13, GameRunner.i("layoutId"));
        GameRunner.press(GameRunner.FIRE);
        MenuJobsTest.assertMainMenu();
        assertEquals(0, GameRunner.i("cursorIndex"));
        assertTrue(GameRunner.b("gameActive"));

        // Kept so the emulator's current MIDlet can be compared against it after the game is gone.
        final Object midlet = GameRunner.get("midlet");
        MenuJobsTest.open(86);
        GameRunner.press(GameRunner.UP);
        assertEquals(0, GameRunner.i("cursorIndex"));
        // The loop stops on this key, so press() would wait for ticks that never come and time
        // out.
        GameRunner.pressLast(GameRunner.FIRE);
        // The loop ends, then the MIDlet is destroyed and MicroEmulator takes the display back.
        GameRunner.waitFor("the MIDlet destroyed", () -> GameRunner.get("midlet") == null
                && org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertEquals(false, GameRunner.b("gameActive"));
    }
}
