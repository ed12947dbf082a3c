/*
 * Drives the main menu through Phone, which writes the options record, starts the game and reads
 * GameController by reflection. Menu entries are text ids and screens are state numbers. The tests
 * check what each entry opens, which Play entries saved progress adds, that Exit ends the MIDlet
 * and on which row the options bar is drawn.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuTest {
    @Test
    void theStartReachesTheMainMenu() throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        assertEquals(7, Phone.gameInt("screenState"));
        // Play, More games, Options, Help, About, Exit.
        assertArrayEquals(new int[] {317, 279, 276, 277, 278, 280}, (int[]) Phone.game("menuItems2"));
    }

    @Test
    void eachEntryOpensItsScreenAndBackReturns() throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        // Each pair is a main-menu text id and the screen state it opens; Play, 317, opens a list
        // within state 7 instead, so it is checked after the loop.
        int[][] screens = {{279, 19}, {276, 16}, {277, 20}, {278, 24}, {280, 9}};
        for (int[] entry : screens) {
            Phone.select(entry[0]);
            assertEquals(entry[1], Phone.gameInt("screenState"), "entry " + entry[0]);
            if (entry[0] == 278) {
                assertEquals("Version 1.0.0", Phone.game("scrollText").toString(), "About names the MIDlet-Version");
            }
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(7, Phone.waitForState(7, 1000), "back from " + entry[0]);
        }
        Phone.select(317);
        assertArrayEquals(new int[] {274, 320}, (int[]) Phone.game("menuItems2"), "Play: new game, achievements");
        Phone.press(Phone.SOFT_RIGHT);
        assertArrayEquals(new int[] {317, 279, 276, 277, 278, 280}, (int[]) Phone.game("menuItems2"));
    }

    @Test
    void playListsContinueAndLevelSelectOnlyWithProgress() throws Exception {
        // A saved game in level 3, level 1 cleared, achievement 2 won.
        Phone.toMainMenu(false, 2, 1, 4);
        // With a saved game, Continue (281) heads the Play list, and a non-zero cleared mask adds
        // Level select (319); the list with no progress, in the test above, has neither.
        Phone.select(317);
        assertArrayEquals(new int[] {281, 274, 319, 320}, (int[]) Phone.game("menuItems2"));
        Phone.select(319);
        assertEquals(1, Phone.gameInt("altChoiceCount"), "only the cleared level can be picked");
        Phone.press(Phone.DOWN);
        // Index 2 of dialogChoices is the open list's cursor, the same slot Phone.select reaches
        // through stackDepth.
        assertEquals(0, ((int[]) Phone.game("dialogChoices"))[2], "the cursor stays on it");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.select(320);
        // Two DOWNs reach the third achievement, index 2, whose bit is the one set in the won mask
        // 4 (1 << 2); SOFT_LEFT asks for its details.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.game("dialogClosing"), "details of a won achievement");
        Phone.press(Phone.SOFT_RIGHT);
        // Back from the details, one more DOWN reaches index 3, whose bit is clear in the mask.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(false, Phone.game("dialogClosing"), "none for one not won");
    }

    @Test
    void exitQuits() throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        Phone.select(280);
        assertEquals(9, Phone.gameInt("screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.waitForState(22, 1000), "the exit text");
        // The second FIRE leaves the exit text; the sleep gives the MIDlet time to end before
        // destroyed is read.
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertTrue(Phone.destroyed(), "the MIDlet has ended");
    }

    @Test
    void theOptionsBarMarksResetProgressWhereItIsShown() throws Exception {
        // A saved game lists Reset progress; a level's script may have left the language hidden.
        Phone.toMainMenu(false, 0, 0, 0);
        Phone.select(276);
        Phone.setGame("hideIcons", true);
        Thread.sleep(300);
        int bar = rowColour(0);
        // UP from Sound, index 0, wraps to the last entry, index 4; with the language row hidden,
        // that entry is drawn on row 3.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.gameInt("optionIndex"), "Reset progress");
        assertEquals(bar, rowColour(3), "the bar on the fourth row shown, where Reset progress is");
        assertNotEquals(bar, rowColour(0), "and no longer on Sound");
    }

    /** The colour drawn at the left end of the options row given. */
    private static int rowColour(int row) throws Exception {
        // Reads one pixel of the canvas's private offscreen buffer: rows start at savedY, 25
        // pixels apart, and the point 4 in and 12 down lies on a row's bar, so row 3 with savedY
        // 100 reads y 187.
        Object view = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((Image) buffer.get(view)).getRGB(pixel, 0, 1, 4, Phone.gameInt("savedY") + 25 * row + 12, 1, 1);
        return pixel[0];
    }
}
