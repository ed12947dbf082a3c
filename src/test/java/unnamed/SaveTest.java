/*
 * Checks that progress survives: a save at the second cell's save point followed by a continue
 * after a restart, a changed actor kept across leaving and re-entering a cell, an earned
 * achievement kept through a restart, and the reset-progress dialog answered both ways. The
 * helpers walk the player through doors and into the save point, restart the MIDlet back to the
 * main menu, and find actors by reading their private fields through reflection. Only the first
 * spriteCount entries of the actors array are searched.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 1's second cell holds a villager that its first-visit script moves, and a save point. */
class SaveTest {
    /** A new game, through the first door into the second cell. */
    private static void intoTheSecondCell() throws Exception {
        Phone.play(0, 317, 274);
        throughTheDoor(280, 90, Phone.UP);
    }

    /**
     * The caller gives a spot beside a door and the key that walks into it; 800 ms of holding must
     * carry the player through, and state 13 must follow within 5 s.
     */
    private static void throughTheDoor(int x, int y, int key) throws Exception {
        Phone.putPlayer(x, y);
        Phone.hold(key, 800);
        assertEquals(13, Phone.waitForState(13, 5000));
    }

    /** Walks into the save point at the cell's right. */
    private static void save() throws Exception {
        Phone.putPlayer(440, 440);
        Phone.hold(Phone.RIGHT, 600);
    }

    /** Starts the MIDlet anew and goes to the main menu. */
    private static void restart() throws Exception {
        Phone.start();
        assertEquals(3, Phone.waitForState(3, 10000));
        // Each step is confirmed before the next: state 3 after start, then FIRE and up to 1 s for
        // state 6, then the right soft key and state 7.
        Phone.press(Phone.FIRE);
        Phone.waitForState(6, 1000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.waitForState(7, 10000));
    }

    private static int actorInt(Object actor, String name) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    private static Object villager() throws Exception {
        Object[] actors = (Object[]) Phone.game("actors");
        // The villager is the actor whose id is 104; null comes back when no slot below
        // spriteCount holds one.
        for (int i = 0; i < Phone.gameInt("spriteCount"); i++) {
            if (actorInt(actors[i], "id") == 104) {
                return actors[i];
            }
        }
        return null;
    }

    @Test
    void continueResumesAtTheCheckpoint() throws Exception {
        intoTheSecondCell();
        save();
        int x = Phone.playerInt("x");
        assertTrue(x > 440 && x < 490, "the save point stops the player");
        assertEquals(292, floaterText(), "the Game saved floater");
        // Moving the player away before the restart makes the position checks below prove that x
        // and y came from the save.
        Phone.putPlayer(300, 300);
        restart();
        Phone.select(317);
        Phone.select(281);
        assertEquals(13, Phone.waitForState(13, 8000));
        assertEquals(1, Phone.gameInt("currentCellIndex"), "the saved cell");
        assertEquals(x, Phone.playerInt("x"), "where the player was at the checkpoint");
        assertEquals(440, Phone.playerInt("y"));
        assertEquals(1, ((byte[]) Phone.game("itemCounts"))[7], "the saved items");
    }

    /**
     * Looks only at the first actor of type 13 and returns 292 when its text is "Game saved", and
     * -1 otherwise or when there is no such actor.
     */
    private static int floaterText() throws Exception {
        Object[] actors = (Object[]) Phone.game("actors");
        for (int i = 0; i < Phone.gameInt("spriteCount"); i++) {
            if (actorInt(actors[i], "type") == 13) {
                java.lang.reflect.Field f = actors[i].getClass().getDeclaredField("text");
                f.setAccessible(true);
                return f.get(actors[i]).toString().equals("Game saved") ? 292 : -1;
            }
        }
        return -1;
    }

    @Test
    void aCellLeftAndEnteredAgainKeepsAChangedActor() throws Exception {
        intoTheSecondCell();
        // The 2 s wait lets the first-visit script finish moving the villager before its y is
        // read.
        Thread.sleep(2000);
        assertEquals(400, actorInt(villager(), "y"), "the first visit's script walked the villager up");
        // Going out through the bottom door and back in through the top one reloads the second
        // cell, which must keep the villager where the script left it.
        throughTheDoor(280, 780, Phone.DOWN);
        throughTheDoor(280, 90, Phone.UP);
        assertEquals(400, actorInt(villager(), "y"), "the cell keeps where the villager stood");
    }

    @Test
    void anAchievementEarnedInPlayIsKept() throws Exception {
        intoTheSecondCell();
        save();
        Thread.sleep(1000);
        assertTrue((Phone.gameInt("flags2") & 2) != 0, "the announcement");
        assertEquals("Achievement 13 : Text 575", Phone.game("textBuffer").toString());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, Phone.waitForState(13, 1000), "closed");
        // The next cell load writes the options, the achievements with them.
        throughTheDoor(280, 780, Phone.DOWN);
        restart();
        Phone.select(317);
        Phone.select(320);
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.game("dialogClosing"), "its details open, as for a won achievement");
    }

    @Test
    void resetProgressRemovesContinueAndLevelSelect() throws Exception {
        Phone.toMainMenu(false, 2, 1, 0);
        // The dialog runs twice, first answered no and then yes, so the no pass must leave the
        // progress in place for the yes pass to clear.
        for (boolean yes : new boolean[] {false, true}) {
            Phone.select(276);
            for (int i = 0; i < 4; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertEquals(18, Phone.gameInt("screenState"), "reset progress?");
            Phone.press(yes ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
            // After the answer, the right soft key backs out to state 7.
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(7, Phone.waitForState(7, 1000));
            Phone.select(317);
            // With progress the menu lists 281, 274, 319 and 320; once progress is cleared, 281
            // and 319 must be gone.
            int[] play = yes ? new int[] {274, 320} : new int[] {281, 274, 319, 320};
            assertArrayEquals(play, (int[]) Phone.game("menuItems2"), yes ? "yes clears the progress" : "no keeps it");
            Phone.press(Phone.SOFT_RIGHT);
        }
    }
}
