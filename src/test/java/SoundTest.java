import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 8, sound: "yes" on the sound prompt and the sound row of the options turn sound on and off
 * (Level.soundEnabled); a menu confirm starts the effect 13 Player while sound is on and none while
 * it is off; the music asked for again while it plays is started once. The Players of music 7 and
 * effect 13 are swapped, once the loader has made them, for Players that count their starts.
 */
public class SoundTest {
    /** A Player that keeps its state and counts start() calls. */
    static final class Counted implements InvocationHandler {
        int starts;
        /**
         * A new Counted starts as PREFETCHED, like a Player that is ready.
         */
        int state = Player.PREFETCHED;

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("start")) {
                starts++;
                state = Player.STARTED;
            } else if (name.equals("stop")) {
                state = Player.PREFETCHED;
            } else if (name.equals("close")) {
                state = Player.CLOSED;
            } else if (name.equals("getState")) {
                return state;
            }
            Class<?> r = m.getReturnType();
            // getState reports the tracked state, and every other method returns 0 for long or int
            // and null otherwise.
            return r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : null;
        }
    }

    static final Counted music = new Counted(), effect = new Counted();
    static int musicStartsAtMenu, effectStartsAtMenu;
    static boolean soundAtMenu;

    static Player counted(Counted c) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, c);
    }

    @BeforeClass
    public static void yesToSoundThenTitleAndMainMenu() {
        GameRunner.start();
        GameRunner.waitScreen(2, 30000);
        // The Players are swapped after the loader has made them (screen 2) and before the prompt
        // is answered, so every start is counted.
        Object[] players = (Object[]) GameRunner.staticOf("Sound", "players");
        players[7] = counted(music);
        players[13] = counted(effect);
        GameRunner.ticks(10);
        // UP selects "yes" on the sound prompt.
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        // The loader asks for music 7 as the title opens; the menu asks again when it opens.
        GameRunner.waitScreen(29, 10000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(10);
        soundAtMenu = GameRunner.b("soundEnabled");
        // The counts are taken here so the first test does not depend on the order the tests run
        // in.
        musicStartsAtMenu = music.starts;
        effectStartsAtMenu = effect.starts;
    }

    @Test
    public void yesOnThePromptTurnsSoundOnAndTheMusicAskedForAgainStartsOnce() {
        assertTrue(soundAtMenu);
        assertEquals(1, effectStartsAtMenu);
        // Music 7 is asked for by the loader and again by the menu, yet it starts once.
        assertEquals(1, musicStartsAtMenu);
    }

    @Test
    public void theOptionsSoundRowTurnsSoundOffAndOnAndMenuConfirmsFollowIt() {
        MenuJobsTest.open(77);
        int effects = effect.starts;
        GameRunner.press(GameRunner.DOWN);
        // DOWN moves to the sound row and RIGHT toggles it.
        GameRunner.press(GameRunner.RIGHT);
        assertFalse(GameRunner.b("soundEnabled"));
        GameRunner.ticks(3);
        // Turning sound off stops both Players.
        assertEquals(Player.PREFETCHED, music.state);
        assertEquals(Player.PREFETCHED, effect.state);
        assertEquals(effects, effect.starts);

        // Off: the menu asks for its music and a confirm asks for the effect, and neither starts.
        int musics = music.starts;
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MenuJobsTest.open(78);
        GameRunner.ticks(3);
        assertEquals(50, GameRunner.i("screenId"));
        assertEquals(effects, effect.starts);
        assertEquals(musics, music.starts);
        GameRunner.press(GameRunner.SOFT_RIGHT);

        // On again: the toggle's own confirm sounds, and so does the next menu confirm.
        MenuJobsTest.open(77);
        // Opening the options while sound is off starts no effect.
        assertEquals(effects, effect.starts);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        assertTrue(GameRunner.b("soundEnabled"));
        GameRunner.ticks(3);
        assertEquals(effects + 1, effect.starts);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.ticks(3);
        // Leaving the options starts the menu music again now that sound is on.
        assertEquals(musics + 1, music.starts);
        MenuJobsTest.open(78);
        GameRunner.ticks(3);
        assertEquals(effects + 2, effect.starts);
        assertEquals(Player.STARTED, effect.state);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MenuJobsTest.assertMainMenu();
    }

    @Test
    public void eachConfirmStartsTheEffectEvenWhileItStillSounds() {
        assertTrue(GameRunner.b("soundEnabled"));
        MenuJobsTest.open(78);
        GameRunner.ticks(3);
        int effects = effect.starts;
        // The counted Player never stops by itself, so the effect still reads as STARTED when FIRE
        // starts it again.
        assertEquals(Player.STARTED, effect.state);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.ticks(3);
        assertEquals(26, GameRunner.i("screenId"));
        assertEquals(effects + 1, effect.starts);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        MenuJobsTest.assertMainMenu();
    }
}
