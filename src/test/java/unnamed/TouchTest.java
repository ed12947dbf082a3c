package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The game played with the phone's touch screen. */
class TouchTest {
    @Test
    void aTapOnAMainMenuRowSelectsItAndASecondOpensIt() throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        // Rows are 25 px from y 136: Play, More games, Options, ...
        Phone.touch(180, 136 + 2 * 25 + 12, 100);
        // The first tap only selects; dialogChoices[0] holds the selected row.
        assertEquals(2, ((int[]) Phone.game("dialogChoices"))[0], "Options is selected");
        Phone.touch(180, 136 + 2 * 25 + 12, 100);
        assertEquals(16, Phone.gameInt("screenState"), "and opened");
    }

    @Test
    void thePadWalksThePlayerTillItIsLetGoAndATapOnATabTurnsTo() throws Exception {
        Phone.play(0, 317, 274);
        // The pad's middle is 50 px from the left and 80 px above the bottom.
        Phone.touch(50, 640 - 80 - 30, 500);
        int y = Phone.playerInt("y");
        assertTrue(y < 600, "up the pad walks the player");
        Thread.sleep(300);
        // y holds only if walking stopped when the touch ended.
        assertEquals(y, Phone.playerInt("y"), "and letting go stops it");
        // The top left corner opens the five-tab menu; its tabs are 32 px wide from x 5.
        Phone.touch(20, 25, 100);
        assertTrue((Phone.gameInt("flags2") & 16) != 0, "the menu");
        // 5 + 2 * 32 + 16 = 85, the middle of the third tab, index 2.
        Phone.touch(5 + 2 * 32 + 16, 35, 100);
        assertEquals(2, Phone.gameInt("menuPage"), "the tapped tab");
    }
}
