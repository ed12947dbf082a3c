/*
 * Plays level 1, or level 2 for the alarm, to check the in-game overlays: the pause and tab menus,
 * message and conversation panels with a yes/no answer, a hint that follows the Options setting,
 * the guide's quest with its route and arrows, the alarm's retry question and paging back in a
 * panel. Each test starts a fresh game through Phone, presses keys on the canvas and reads
 * GameController fields. The flags2 bits tell which overlay is up: in these tests bit 1 is a
 * message, 2 the HUD, 3 the pause menu, 4 the tab menu, 8 the quit question, 11 a text page and 12
 * a progress notice.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 1's guide, right of the player's start, speaks, asks, shows a page and starts a quest. */
class OverlayTest {
    /**
     * Hints are on in the options record Phone writes; turning them off takes Options, two DOWNs
     * to the hints row, FIRE to flip it and SOFT_RIGHT to leave.
     */
    private static void newGame(boolean hints) throws Exception {
        Phone.toMainMenu(false, -1, 0, 0);
        if (!hints) {
            Phone.select(276);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(false, Phone.game("hintsEnabled"), "hints off in Options");
        }
        Phone.select(317);
        Phone.select(274);
        Phone.intoPlay();
    }

    private static boolean shown(int bit) throws Exception {
        // For example, shown(3) tests flags2 against 8, 1 << 3.
        return (Phone.gameInt("flags2") & 1 << bit) != 0;
    }

    private static void walkToTheGuide() throws Exception {
        // Just left of the guide; walking right for 300 ms reaches it and opens its message.
        Phone.putPlayer(380, 545);
        Phone.hold(Phone.RIGHT, 300);
    }

    /** Goes through all the guide has to say, answering yes. */
    private static void talkToTheGuide() throws Exception {
        walkToTheGuide();
        // SOFT_LEFT opens the conversation, two FIREs pass its upper and lower speakers and
        // SOFT_LEFT answers yes to the question.
        for (int key : new int[] {Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT}) {
            Phone.press(key);
        }
        // The answer takes time to open the text page, which the next SOFT_LEFT closes before play
        // (13) resumes.
        Thread.sleep(700);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, Phone.waitForState(13, 2000));
        Thread.sleep(300);
    }

    @Test
    void theBackKeyAndThePhonesPauseOpenThePauseMenuAndQuitLeavesTheLevel() throws Exception {
        newGame(true);
        // In play, SOFT_RIGHT opens the pause menu, whose first entry, taken by FIRE, resumes.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(shown(3), "the pause menu");
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.gameInt("screenState"), "resume");
        assertTrue(shown(2), "with the HUD back");
        // hideNotify then showNotify is how the phone pauses the canvas; the wait leaves time for
        // the pause menu to open.
        Phone.hide();
        Phone.show();
        Thread.sleep(1500);
        assertTrue(shown(3), "the phone's pause opens it too");
        // Three DOWNs from the first entry reach the fourth, which FIRE takes to the quit
        // question; SOFT_LEFT there is yes.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(shown(8), "quit?");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, Phone.waitForState(7, 10000), "the main menu");
    }

    @Test
    void theMenusTabsChangeAndUsingAnItemLowersItsCount() throws Exception {
        newGame(true);
        // The tab menu opens on page 0; two RIGHTs reach page 2 and one LEFT returns to page 1.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(shown(4), "the five-tab menu");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.gameInt("menuPage"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.gameInt("menuPage"), "the items");
        // The items held are 0, 2, 3, ...; item 3 is a boost.
        Phone.press(Phone.DOWN);
        // Two DOWNs from the first held item, 0, pass item 2 and reach item 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((byte[]) Phone.game("itemCounts"))[3], "used up");
        assertTrue(Phone.playerInt("state") == 0 && !shown(4), "the menu closes on it");
    }

    @Test
    void panelsPageAndCloseAndAYesNoAnswerReachesUpdateState() throws Exception {
        newGame(true);
        walkToTheGuide();
        assertTrue(shown(1), "a message");
        assertEquals("Text 410", Phone.game("textBuffer").toString());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.gameInt("dialogMode"), "the conversation's upper speaker");
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.gameInt("dialogMode"), "then the lower one");
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.gameInt("dialogStage"), "a yes/no question");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.gameInt("pendingCommand"), "yes");
        // The yes answer needs time to reach the game's update before the text page opens.
        Thread.sleep(700);
        assertTrue(shown(11), "a text page");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, Phone.waitForState(13, 2000), "back in play");
    }

    @Test
    void aHintShowsWithHintsOnAndNotWithHintsOff() throws Exception {
        newGame(true);
        talkToTheGuide();
        // activeFlags at 65536, 1 << 16 alone, marks the menu hint as the only flag set.
        assertTrue(shown(1) && Phone.gameInt("activeFlags") == 65536, "the hint about the menu");
        // Two SOFT_LEFTs: past the hint, then into the tab menu it points to.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(shown(4), "the menu the hint is about");
        assertEquals(0, Phone.gameInt("activeFlags"), "which ends the hint");
        // A second new game restarts the MIDlet, this time turning hints off in Options first.
        newGame(false);
        talkToTheGuide();
        assertEquals(0, Phone.gameInt("activeFlags"), "no hint with hints off");
        assertEquals(13, Phone.gameInt("screenState"));
    }

    @Test
    void theQuestsGoalMetCompletesItAndTheRouteLeadsOn() throws Exception {
        newGame(true);
        talkToTheGuide();
        // The hint about the menu, followed.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        // SOFT_RIGHT closes the menu, after which the guide's quest is active and its route points
        // at the door above.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1001, ((int[]) Phone.game("activeQuests"))[0], "the guide's quest");
        assertEquals(280, Phone.gameInt("pathTargetX"), "the way on leads to the door's middle");
        assertEquals(55, Phone.gameInt("pathTargetY"));
        // The same door as in the level tests: walking up through it enters the second cell, whose
        // first visit gives item 7, the quest's goal.
        Phone.putPlayer(280, 90);
        Phone.hold(Phone.UP, 400);
        assertEquals(13, Phone.waitForState(13, 5000));
        assertTrue(shown(12), "the goal's progress notice");
        Thread.sleep(1000);
        assertEquals(-1, ((int[]) Phone.game("activeQuests"))[0], "one of item 7 completes the quest");
        assertEquals(100, Phone.gameInt("barMaxWidth"), "its reward");
        // pointerDirections is a bit mask; 513 sets bits 0 and 9 (512 + 1).
        assertEquals(513, Phone.gameInt("pointerDirections"), "the arrows point up, to the end");
    }

    @Test
    void aGoalOutOfReachGetsNoRouteAndACarryHintWithNoTargetWaits() throws Exception {
        newGame(true);
        talkToTheGuide();
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        // The quest's goal moved to a room the room graph does not hold.
        ((short[]) Phone.game("animData"))[Phone.gameInt("hitOffset") + 1] = 99;
        // The route is worked out again through selectByKey, given the value in dragStartX; with
        // the goal outside the graph it leaves pathRoute null.
        Phone.invoke("selectByKey", Phone.gameInt("dragStartX"));
        assertEquals(null, Phone.game("pathRoute"), "no route");
        // The carry hint (bit 16) at its step 8, while the player targets nothing.
        Phone.setGame("tutorialActor", Phone.game("player"));
        Phone.setGame("tutorialStep", 8);
        Phone.setGame("activeFlags", 16);
        int y = Phone.playerInt("y");
        // Holding DOWN checks that play is not blocked: the player moves down while the flag stays
        // set.
        Phone.hold(Phone.DOWN, 300);
        assertTrue(Phone.playerInt("y") > y, "play goes on");
        assertEquals(16, Phone.gameInt("activeFlags"), "and the hint waits");
    }

    @Test
    void theAlarmsYesRetriesTheLevelAndNoLeavesIt() throws Exception {
        // Level 2's first cell has a tripwire at its bottom left that raises its alarm.
        Phone.play(3, 317, 319, 322);
        // The first round answers yes and restarts the level, so the second round finds the same
        // tripwire and answers no.
        for (boolean yes : new boolean[] {true, false}) {
            // Just above the tripwire; walking down for 500 ms reaches it and raises the alarm.
            Phone.putPlayer(160, 770);
            Phone.hold(Phone.DOWN, 500);
            assertTrue(shown(1), "caught: retry?");
            assertEquals("Restart the level?", Phone.game("textBuffer").toString());
            Phone.press(yes ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
            if (yes) {
                assertEquals(13, Phone.waitForState(13, 5000), "the level again");
                // 600 is the y of the cell's start point, where the player also lands after a door
                // into the same cell.
                assertEquals(600, Phone.playerInt("y"), "from where it was saved");
            } else {
                assertEquals(7, Phone.waitForState(7, 10000), "the main menu");
            }
        }
    }

    @Test
    void anEmptyMessageClosesAndAPanelPagesBack() throws Exception {
        newGame(true);
        // Text 1 is empty: the message has no page, and its key closes it.
        Phone.call("showMessage", 1, Integer.MIN_VALUE);
        // listPageCount is 0 because the message has no page.
        assertTrue(shown(1) && Phone.gameInt("listPageCount") == 0, "an empty message");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(!shown(1), "closed");
        walkToTheGuide();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.gameInt("dialogMode"), "the conversation's upper speaker");
        // Its text fits one page; a longer one would stand on its second page of two.
        Phone.setGame("leftLimit", 2);
        Phone.setGame("leftCursor", 1);
        // The '4' character is key code 52, the phone's 4 key, which moves leftCursor back one
        // page, from 1 to 0.
        Phone.press('4');
        assertEquals(0, Phone.gameInt("leftCursor"), "the 4 key pages back");
    }
}
