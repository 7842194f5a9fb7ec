import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 to 9 of the main menu: options (with the reset of all data), help and the rules pages,
 * credits, and the more-games entry, which stays off while the promotion module is unavailable.
 * Each test starts and ends on the main menu (screen 3, layout 27).
 */
public class MenuJobsTest {
    @BeforeClass
    public static void toMainMenu() {
        GameRunner.start();
        // Each wait for a screen is followed by a few idle ticks so that the screen has settled
        // before the next key reaches it.
        GameRunner.waitScreen(2, 30000);
        GameRunner.ticks(10);
        // The sound prompt opens on "no", which leaves sound off.
        GameRunner.press(GameRunner.FIRE);
        assertFalse(GameRunner.b("soundEnabled"));
        GameRunner.waitScreen(29, 10000);
        GameRunner.ticks(10);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitScreen(3, 10000);
        GameRunner.ticks(5);
    }

    /** Moves the main menu cursor down to the item and confirms it. */
    static void open(int item) {
        assertMainMenu();
        // The loop stops after ten presses, so an item missing from the menu fails on the assert
        // below instead of looping forever.
        for (int i = 0; i < 10 && item() != item; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(item, item());
        GameRunner.press(GameRunner.FIRE);
    }

    /**
     * The main menu item under the cursor. (highlightIndex holds it too, but while a menu row is
     * drawn it briefly holds the row's text id.)
     */
    static int item() {
        return (Integer) GameRunner.call("currentMenuItem");
    }

    static void assertMainMenu() {
        assertEquals(3, GameRunner.i("screenId"));
        assertEquals(27, GameRunner.i("layoutId"));
    }

    static void assertScreen(int screenId, int layout, int cursor) {
        assertEquals(screenId, GameRunner.i("screenId"));
        assertEquals(layout, GameRunner.i("layoutId"));
        assertEquals(cursor, GameRunner.i("cursorIndex"));
    }

    static byte[] save() {
        return (byte[]) GameRunner.get("saveBuffer");
    }

    @Test
    public void optionsToggleAnOptionAndResetAllDataAfterTheConfirm() {
        open(77);
        assertScreen(36, 29, 0);
        // The option in save byte 2 flips between 0 and 1, so this check holds from either
        // starting value.
        byte option = save()[2];
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(option == 1 ? 0 : 1, save()[2]);

        // Row 2 asks before resetting; the prompt opens on "no", which keeps the data.
        save()[40] = 3;
        save()[100] = 7;
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(36, 8, 1);
        // The back key is not taken on the prompt: the layout stays the same and the cursor stays
        // on "no" (1).
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertScreen(36, 8, 1);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(36, 29, 0);
        assertEquals(3, save()[40]);
        assertEquals(7, save()[100]);

        // Up moves the prompt to "yes". Confirming resets byte 2 to 1, byte 40 to 30, byte 44 to
        // -1 and byte 100 to 0, whatever was set before.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(36, 29, 0);
        assertEquals(1, save()[2]);
        assertEquals(30, save()[40]);
        assertEquals(-1, save()[44]);
        assertEquals(0, save()[100]);

        // Back from the options leaves the main menu with its cursor on 0.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertMainMenu();
        assertEquals(0, GameRunner.i("cursorIndex"));
    }

    @Test
    public void helpOpensTheRulesPagesWhichTurnBothWaysAndBackOutStepByStep() {
        open(78);
        assertScreen(50, 19, 0);
        GameRunner.press(GameRunner.FIRE);
        assertScreen(26, 18, 0);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, GameRunner.i("cursorIndex"));
        // Six pages; left from the first page wraps to the last.
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(5, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(0, GameRunner.i("cursorIndex"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertScreen(50, 19, 0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertMainMenu();
    }

    @Test
    public void creditsScrollRowAfterRowUntilBack() {
        open(79);
        assertScreen(25, 3, 0);
        GameRunner.ticks(5);
        int[][] rows = (int[][]) GameRunner.get("creditRows");
        // The check reads field 2 as the row's y and field 3 as its height. Five ticks in, the
        // first row has already moved above 310.
        assertEquals(374, rows[0][0]);
        assertTrue(rows[0][2] < 310);
        assertEquals(0, GameRunner.i("activeRow"));
        // The first row eases up to y 192 and scrolls on; once it has passed, the next row starts.
        GameRunner.waitFor("the second credits row", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.i("activeRow") == 1;
            }
        }, 20000);
        assertTrue(rows[0][2] + rows[0][3] < 192);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertMainMenu();
        // Leaving the credits releases the rows array.
        assertNull(GameRunner.get("creditRows"));
    }

    @Test
    public void moreGamesStayOutOfTheMenuAndAreRefusedWhilePromoIsUnavailable() {
        assertMainMenu();
        assertEquals(2, GameRunner.i("activeMenuIndex"));
        List<Integer> items = new ArrayList<Integer>();
        items.add(item());
        // Eight presses run one step past the seven items. The repeated 86 shows that the cursor
        // stops on the last item instead of wrapping, and 81 never appears in menu 2.
        for (int i = 0; i < 8; i++) {
            GameRunner.press(GameRunner.DOWN);
            items.add(item());
        }
        assertEquals(Arrays.asList(73, 74, 75, 76, 77, 78, 79, 86, 86), items);

        // The menu that holds entry 81 (shown when the module is connected): confirming 81 while
        // the module is unavailable leaves the menu as it is.
        GameRunner.set("activeMenuIndex", 3);
        GameRunner.set("scrollOffset", 0);
        GameRunner.set("cursorIndex", 0);
        GameRunner.ticks(2);
        for (int i = 0; i < 4; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(81, item());
        byte[] before = save().clone();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.ticks(5);
        assertMainMenu();
        assertEquals(81, item());
        assertArrayEquals(before, save());

        // In menu 3, options (77) follows 81. Back from the options still leads to menu 2, the
        // usual main menu.
        GameRunner.press(GameRunner.DOWN);
        assertEquals(77, item());
        GameRunner.press(GameRunner.FIRE);
        assertScreen(36, 29, 0);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertMainMenu();
        assertEquals(2, GameRunner.i("activeMenuIndex"));
    }
}
