import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /**
     * Reads the sub-state of a court player through reflection.
     */
    private static int subState(int player) {
        return ((Integer) GameRunner.get(((Object[]) GameRunner.get("courtPlayers"))[player], "subState")).intValue();
    }

    /** The loader has run; a key starts the match. */
    static void load() {
        GameRunner.waitScreen(4, 10000);
        // This waits one phase longer than PauseMenuTest does, for phase 25 plus the pad steps
        // plus 2.
        GameRunner.waitFor("the loader", () -> GameRunner.i("phase") >= 25 + GameRunner.i("loaderPadSteps") + 2, 30000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(5, 10000);
    }

    @Test
    public void a_thePracticeMenuStartsTheTutorial() {
        // The class starts on the first main menu item, so five presses down reach help (78).
        for (int k = 0; k < 5; k++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(78, GameRunner.call("currentMenuItem"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(50, 10000);
        // The second help item opens the practice menu (screen 49).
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
        // Mode 32 is the tutorial. Started from the practice menu it has no mode to return to
        // (-1), unlike the contest's 16 in test c.
        assertEquals(32, GameRunner.i("gameMode"));
        assertEquals(-1, GameRunner.i("savedGameMode"));
        // the tip-off gives the ball to the first receiver, which opens the first step
        GameRunner.waitFor("tutorial step 1", () -> GameRunner.i("tutorialStep") == 1, 20000);
        // player 1 caught the tip and the user's control passed to him; fire closes the step's text
        final Object receiver = ((Object[]) GameRunner.get("courtPlayers"))[1];
        // Control marker 2 marks the player under the user's control.
        GameRunner.waitFor("the catch", () -> Integer.valueOf(2).equals(GameRunner.get(receiver, "controlMarker")), 5000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("tutorial step 2", () -> GameRunner.i("tutorialStep") == 2, 5000);
        // step 2: he carries the ball past midcourt
        GameRunner.hold(GameRunner.RIGHT);
        GameRunner.waitFor("tutorial step 3", () -> GameRunner.i("tutorialStep") == 3, 10000);
        GameRunner.release(GameRunner.RIGHT);
    }

    private static int field(int player, String name) {
        return MatchTest.field(MatchTest.player(player), name);
    }

    private static void setField(int player, String name, int value) {
        Object p = MatchTest.player(player);
        try {
            // getField finds only public fields, so the player's fields must be public.
            p.getClass().getField(name).setInt(p, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Player 0 a step nearer (x, y), by the arrow keys. */
    private static void steerTo(int x, int y) {
        int dx = x - field(0, "posX");
        int dy = y - field(0, "posY");
        // Within 1536 of the target on an axis, that axis gets no key.
        int across = Math.abs(dx) > 1536 ? (dx > 0 ? GameRunner.RIGHT : GameRunner.LEFT) : 0;
        int along = Math.abs(dy) > 1536 ? (dy > 0 ? GameRunner.DOWN : GameRunner.UP) : 0;
        for (int key : new int[] {across, along}) {
            if (key != 0) {
                GameRunner.hold(key);
            }
        }
        GameRunner.ticks(4);
        GameRunner.release(across);
        GameRunner.release(along);
        // a key pressed again in the tick it is let go counts as not held
        GameRunner.ticks(1);
    }

    @Test
    public void a_tutorialStep9TheOpponentsDriveEndsInAShotThatAJumpBlocks() {
        // step 3: fire passes to player 0; step 4: the user's side shoots, and player 0 goes under the
        // other basket, until the opponent with the ball crosses into its half, which opens step 5
        // as it opens step 9 after step 7; step 9 opens while he still holds the ball
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("tutorial step 4", () -> GameRunner.i("tutorialStep") == 4, 10000);
        GameRunner.waitFor("tutorial step 5", () -> {
            int h = MatchTest.holder();
            if (h >= 0 && h < 5) {
                // The holder in state 0 shoots, which ends the user's side's attack.
                if (field(h, "flags") == 0) {
                    GameRunner.press(MatchTest.SHOOT);
                }
            } else {
                // the user defends with player 0, as the tutorial's inbound hands him the marker
                for (int i = 0; i < 5; i++) {
                    int marker = field(i, "controlMarker");
                    // Player 0 is given 131072. Markers 2 and 131072 on the others are doubled to
                    // 4 and 262144, and any other value is kept.
                    setField(i, "controlMarker", i == 0 ? 131072 : marker == 2 || marker == 131072 ? marker << 1 : marker);
                }
                steerTo(24576, 55808);
            }
            return GameRunner.i("tutorialStep") == 5 && MatchTest.holder() == 5 && field(5, "flags") == 0;
        }, 120000);
        // The test jumps straight to step 9 once the opponent at index 5 holds the ball in state
        // 0.
        GameRunner.call("startTutorialStep", 9, 0);
        // key 0 answers the prompt once it shows: the opponent drives to his spot by the basket and
        // shoots there within a few seconds (the drive and 25 ticks, not 1000), and player 0 jumps as
        // the shot goes up
        GameRunner.ticks(10);
        GameRunner.press(MatchTest.SHOOT);
        assertTrue(GameRunner.b("stepCleared"));
        long answered = GameRunner.l("frameTick");
        // Stat 18 is read before and after to count the block.
        int blocks = MatchTest.playerStat(0, 18);
        GameRunner.waitFor("the shot", () -> {
            if (field(0, "flags") == 0) {
                steerTo(24576, 55808);
            }
            return field(5, "flags") == 4;
        }, 20000);
        // The shot must come within 100 ticks of the answer.
        assertTrue(GameRunner.l("frameTick") - answered < 100);
        assertEquals(field(5, "targetX"), field(5, "posX"));
        // he jumps from the floor (the key that answered the prompt made him jump once already)
        GameRunner.waitFor("the block", () -> {
            if (field(0, "flags") == 0) {
                GameRunner.press(MatchTest.SHOOT);
            }
            return MatchTest.playerStat(0, 18) == blocks + 1;
        }, 10000);
        // the blocked ball falls loose, and the shooter, still in his shot, does not take it in the air
        final int[] taker = {-1};
        GameRunner.waitFor("the blocked ball taken", () -> (taker[0] = MatchTest.holder()) >= 0, 10000);
        // The shooter may take the ball only after leaving shot state 4.
        assertTrue(taker[0] != 5 || field(5, "flags") != 4);
    }

    @Test
    public void a_tutorialStep9TheQueueKeepsNoBannerOfTheTutorialsBaskets() {
        // the basket's event, as the ball queues it (33): the fade, then the basket's action (6) and
        // the inbound by player 6; only a match's HUD shows and frees banners, so the tutorial's
        // baskets add none (else 15 of them fill the queue and the next one throws)
        assertEquals(9, GameRunner.i("tutorialStep"));
        assertTrue(!GameRunner.b("stepLatch"));
        // Event 33 from the ball is what a basket queues.
        GameRunner.call("queueEvent", MatchTest.field(MatchTest.ball(), "id"), 33, 1);
        GameRunner.waitFor("the fade", () -> GameRunner.i("flowState") == 8, 5000);
        GameRunner.waitFor("the inbound", () -> GameRunner.i("flowState") == 0 && field(6, "flags") == 10, 10000);
        short[] queue = (short[]) GameRunner.get("bannerQueue");
        for (int i = 0; i < 15; i++) {
            // Slot types stay 0, so no banner was queued.
            assertEquals(0, queue[i * 5]);
        }
    }

    @Test
    public void a_tutorialStep9WaitsForPlayer0ToHoldTheBall() {
        // the inbound's walk (state 19) leaves player 0 ready at his spot without the ball: step 9
        // sends no one on and stays until he has taken the ball
        assertEquals(19, field(0, "flags"));
        // Putting player 0 on his target spares the walk.
        setField(0, "posX", field(0, "targetX"));
        setField(0, "posY", field(0, "targetY"));
        GameRunner.waitFor("player 0 at his spot", () -> (Boolean) GameRunner.get(MatchTest.player(0), "ready"), 5000);
        // Ten more ticks pass and step 9 is still open, with no latch set.
        GameRunner.ticks(10);
        assertEquals(9, GameRunner.i("tutorialStep"));
        assertTrue(!GameRunner.b("stepLatch"));
    }

    @Test
    public void a_tutorialStepTenEndsWithPlayer0InTheLobPoseOfStep11() {
        // step 10 after the pass (stepCleared) to team mate 1: once he holds the ball in state 0, player 0
        // walks back to his spot, and step 11 opens with him in its pose (animation 185)
        GameRunner.call("startTutorialStep", 10, 0);
        // Receiver 1 and a cleared step stand for the pass that ends step 10.
        GameRunner.set("passReceiver", 1);
        GameRunner.set("stepCleared", true);
        GameRunner.call("queueEvent", 1, 1, 1);
        GameRunner.waitFor("tutorial step 11", () -> {
            if (field(0, "flags") == 19) {
                setField(0, "posX", field(0, "targetX"));
                setField(0, "posY", field(0, "targetY"));
            }
            return GameRunner.i("tutorialStep") == 11;
        }, 10000);
        assertEquals(185, field(0, "animId"));
    }

    @Test
    public void b_theTutorialsClosingMessageReturnsToThePracticeMenu() {
        // Step 12 is the tutorial's closing popup.
        GameRunner.set("tutorialStep", 12);
        // The closing popup shows its text; fire then closes it.
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(49, 10000);
        assertEquals(53, GameRunner.i("layoutId"));
    }

    @Test
    public void c_theFirstTimeNoticeOffersTheTutorialFirstAndBackSkipsIt() {
        // Back twice: from the practice menu to help, then to the main menu.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(50, 10000);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(5);
        // Clearing save bytes 10 and 14 makes the first-time notice show again. Byte 10 is set to
        // 1 once the notice is answered.
        save()[10] = 0;
        save()[14] = 0;
        ContestTest.toContest(true);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(21, 10000);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, save()[10]);
        load();
        // Step 13 offers the contest's tutorial, and mode 16 is kept to return to.
        assertEquals(13, GameRunner.i("tutorialStep"));
        assertEquals(16, GameRunner.i("savedGameMode"));
        GameRunner.ticks(10);
        // Back skips the tutorial and loads the contest itself.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        load();
        assertEquals(16, GameRunner.i("gameMode"));
        assertEquals(0, GameRunner.i("tutorialStep"));
        // the contest proper: the opponent dunks first while the player waits
        assertEquals(113, subState(0));
    }
}
