package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Each level's first cell has a door at its top to the second cell, whose top is the level's end. */
class LevelTest {
    /** Walks up from just below the door or trigger at the top of the cell. */
    private static void walkUpToTheTop() throws Exception {
        Phone.putPlayer(280, 90);
        Phone.hold(Phone.UP, 400);
    }

    private static void throughTheDoor() throws Exception {
        walkUpToTheTop();
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals(1, Phone.gameInt("currentCellIndex"), "the door's cell");
    }

    private static int item7() throws Exception {
        return ((byte[]) Phone.game("itemCounts"))[7];
    }

    @Test
    void aDoorLeadsToItsCellAndTheCellsFirstVisitScriptRunsOnce() throws Exception {
        Phone.play(0, 317, 274);
        throughTheDoor();
        assertEquals(280, Phone.playerInt("x"), "the player enters at the door's entry point");
        assertEquals(720, Phone.playerInt("y"));
        assertEquals(1, item7(), "the cell's first-visit script gave the item");
        Phone.putPlayer(280, 780);
        Phone.hold(Phone.DOWN, 800);
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals(0, Phone.gameInt("currentCellIndex"), "back through the door below");
        assertEquals(140, Phone.playerInt("y"), "in front of the door the player came through");
        throughTheDoor();
        assertEquals(1, item7(), "no gift on the second visit");
    }

    @Test
    void aDoorIntoTheSameCellPutsThePlayerBackAtItsStart() throws Exception {
        Phone.play(0, 317, 274);
        Phone.putPlayer(90, 440);
        Phone.hold(Phone.LEFT, 400);
        assertEquals(12, Phone.waitForState(12, 2000));
        assertEquals(13, Phone.waitForState(13, 3000));
        assertEquals(0, Phone.gameInt("currentCellIndex"));
        assertEquals(280, Phone.playerInt("x"));
        assertEquals(600, Phone.playerInt("y"));
    }

    @Test
    void theSevenLevelsPlayThroughAndTheLastEndsTheSavedGame() throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        Phone.select(317);
        Phone.select(274);
        for (int level = 0; level < 7; level++) {
            Phone.intoPlay();
            assertEquals(level, Phone.gameInt("currentLevel"));
            throughTheDoor();
            walkUpToTheTop();
            assertTrue((Phone.gameInt("flags2") & 1 << 10) != 0, "the level's summary");
            assertEquals((1 << level + 1) - 1, Phone.gameInt("coinCount"), "level " + level + " is cleared");
            Phone.press(Phone.FIRE);
        }
        assertEquals(7, Phone.waitForState(7, 10000), "back to the menu");
        assertArrayEquals(new int[] {274, 319, 320}, (int[]) Phone.game("menuItems2"), "the Play list, with no game to continue");
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("HPDH_SAVE"), "the saved game is deleted");
    }

    @Test
    void aLevelPlayedFromLevelSelectReturnsToTheList() throws Exception {
        Phone.play(1, 317, 319, 321);
        throughTheDoor();
        walkUpToTheTop();
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.waitForState(7, 10000));
        assertEquals(2, ((int[]) Phone.game("dialogKinds"))[Phone.gameInt("stackDepth")], "the Level select list");
        assertEquals(1, Phone.gameInt("coinCount"), "replaying a level clears nothing new");
    }
}
