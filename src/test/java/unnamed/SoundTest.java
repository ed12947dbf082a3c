/*
 * Checks sound playback by reaching into the sound manager through reflection. clip follows
 * CanvasDrawer's context to its loader channel and returns the clip held by the first child's
 * parent player. start waits for state 5 and then for loadCounter to reach 2 before any sound is
 * played. The tests cover a played sound getting a started Player, a new Player after the old one
 * is closed, nothing played with options 2, and the music stopping on hide and starting again on
 * show.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class SoundTest {
    // The clip on the sound manager's channel, or null.
    private static Object clip() throws Exception {
        Object channel = Phone.field("CanvasDrawer", "context").getClass().getField("loader")
            .get(Phone.field("CanvasDrawer", "context"));
        Object[] children = (Object[]) channel.getClass().getField("children").get(channel);
        Object player = children[0].getClass().getField("parent").get(children[0]);
        return player.getClass().getField("clip").get(player);
    }

    // Starts the game with the given options and waits until loading has set up the sound manager.
    private static void start(int settings) throws Exception {
        Phone.startWithOptions(settings);
        Phone.waitForState(5, 8000);
        // Polls every 20 ms with no time limit, so a load that never reaches 2 hangs the test.
        while (Phone.gameInt("loadCounter") < 2) {
            Thread.sleep(20);
        }
    }

    @Test
    void aPlayedSoundGetsAStartedPlayerForItsResource() throws Exception {
        start(1);
        Phone.invoke("playSound", 4);
        Thread.sleep(300);
        Object clip = clip();
        // Sound 4 must be backed by the clip whose index is 470.
        assertEquals(470, clip.getClass().getField("index").getInt(clip));
        Player player = (Player) clip.getClass().getField("player").get(clip);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    void aSoundWhosePlayerWasClosedToFreeItsSlotGetsANewOne() throws Exception {
        start(1);
        Phone.invoke("playSound", 4);
        Thread.sleep(300);
        Object clip = clip();
        // The sound manager closes a clip's player when it needs the slot for another.
        Method close = clip.getClass().getClassLoader().loadClass("unnamed.CanvasDrawer")
            .getDeclaredMethod("closeClip", clip.getClass());
        close.setAccessible(true);
        // Invoking with a null target works only because closeClip is static.
        close.invoke(null, clip);
        // Sounds closer together than 1.5 s are dropped.
        Thread.sleep(1600);
        Phone.invoke("playSound", 4);
        Thread.sleep(300);
        // The same clip object is read again, so playing must have put a new Player into its
        // player field.
        Player player = (Player) clip.getClass().getField("player").get(clip);
        assertNotNull(player, "a new player");
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    void soundOffPlaysNothing() throws Exception {
        start(2);
        Phone.invoke("playSound", 4);
        Thread.sleep(300);
        assertNull(clip());
    }

    @Test
    void pauseStopsTheMusicAndResumeStartsItAgain() throws Exception {
        Phone.toMainMenu(true, -1, 0, 0);
        Object clip = clip();
        Player music = (Player) clip.getClass().getField("player").get(clip);
        assertEquals(Player.STARTED, music.getState(), "the menu music plays");
        Phone.hide();
        Thread.sleep(500);
        assertNotEquals(Player.STARTED, music.getState(), "pause stops it");
        Phone.show();
        // After show, 2.5 s, five times the pause wait, is left before the music's state is
        // checked.
        Thread.sleep(2500);
        assertEquals(Player.STARTED, music.getState(), "resume starts it again");
    }
}
