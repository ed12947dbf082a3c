package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Each level's first cell has a door at its top to the second cell, whose top is the level's end. */
class LevelTest {
    /** Walks up from just below the door or trigger at the top of the cell. */
    private static void walkUpToTheTop() throws Exception {
        // This spot is just below the door or trigger at the top of the cell.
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
        // The door's entry point in the second cell is (280, 720).
        assertEquals(280, Phone.playerInt("x"), "the player enters at the door's entry point");
        assertEquals(720, Phone.playerInt("y"));
        assertEquals(1, item7(), "the cell's first-visit script gave the item");
        // This puts the player near the second cell's lower door.
        Phone.putPlayer(280, 780);
        Phone.hold(Phone.DOWN, 800);
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals(0, Phone.gameInt("currentCellIndex"), "back through the door below");
        // Coming back puts the player at y 140, in front of the door used.
        assertEquals(140, Phone.playerInt("y"), "in front of the door the player came through");
        throughTheDoor();
        assertEquals(1, item7(), "no gift on the second visit");
    }

    @Test
    void aDoorIntoTheSameCellPutsThePlayerBackAtItsStart() throws Exception {
        Phone.play(0, 317, 274);
        // The left edge here holds a door into this same cell.
        Phone.putPlayer(90, 440);
        Phone.hold(Phone.LEFT, 400);
        // State 12 and then 13 are the two steps of the transition.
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
            // Bit 10 of flags2 marks the level's summary.
            assertTrue((Phone.gameInt("flags2") & 1 << 10) != 0, "the level's summary");
            // coinCount keeps one bit per cleared level. After level 2 it is 0b111 = 7.
            assertEquals((1 << level + 1) - 1, Phone.gameInt("coinCount"), "level " + level + " is cleared");
            Phone.press(Phone.FIRE);
        }
        assertEquals(7, Phone.waitForState(7, 10000), "back to the menu");
        // Without a saved game, the Play list has no continue entry.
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
        // dialogKinds at the current stack depth is the dialog on top.
        assertEquals(2, ((int[]) Phone.game("dialogKinds"))[Phone.gameInt("stackDepth")], "the Level select list");
        assertEquals(1, Phone.gameInt("coinCount"), "replaying a level clears nothing new");
    }

    /** The game's script machine with the given scripts loaded, as ids 0, 1, ... */
    private static Object scripts(ClassLoader game, int[]... code) throws Exception {
        Object vm = game.loadClass("unnamed.ActionVm").getConstructor().newInstance();
        for (int id = 0; id < code.length; id++) {
            // The header: 3, the id, the length, a stack of 8 and no locals.
            byte[] s = new byte[9 + code[id].length];
            s[0] = 3;
            // After the leading 3, each field takes two bytes with the value in the second byte.
            s[2] = (byte) id;
            // The length includes the header and has to fit in that one byte.
            s[4] = (byte) s.length;
            s[6] = 8;
            for (int i = 0; i < code[id].length; i++) {
                s[9 + i] = (byte) code[id][i];
            }
            vm.getClass().getMethod("loadScript", byte[].class).invoke(vm, (Object) s);
        }
        return vm;
    }

    /** Starts the given scripts, runs one pass and tells global 0 and the frames left. */
    private static String pass(Object vm, int... ids) throws Exception {
        for (int id : ids) {
            // No arguments are passed: a null array and a count of 0.
            vm.getClass().getMethod("startScript", int.class, int[].class, int.class).invoke(vm, id, null, 0);
        }
        vm.getClass().getMethod("runFrames").invoke(vm);
        Field globals = vm.getClass().getDeclaredField("globals");
        Field frames = vm.getClass().getDeclaredField("frameCount");
        globals.setAccessible(true);
        frames.setAccessible(true);
        return "global 0 is " + ((int[]) globals.get(vm))[0] + ", frames " + frames.get(vm);
    }

    @Test
    void aScriptRunsEachStepOnceAndEndsAtItsReturn() throws Exception {
        ClassLoader game = Phone.start().getClass().getClassLoader();
        // 6 0 1 1 9 7 0 adds 1 to global 0; 0x1c returns.
        // A RUN (0x17) of a script that is not loaded waits for nothing: the next pass goes on.
        Object vm = scripts(game, new int[] {0x17, 0, 9, 6, 0, 1, 1, 9, 7, 0, 0x1c});
        // The first pass starts the script and the second one checks that it has finished.
        pass(vm, 0);
        // "frames 0" means no script frame is left running.
        assertEquals("global 0 is 1, frames 0", pass(vm));
        // A step that throws (1 modulo 0) replays none of the steps before it.
        vm = scripts(game, new int[] {6, 0, 1, 1, 9, 7, 0, 1, 1, 1, 0, 0x0d, 0x1c});
        pass(vm, 0);
        assertEquals("global 0 is 1, frames 0", pass(vm));
        // After a script returned, another that kills (0x30) a frame still runs to its return.
        vm = scripts(game, new int[] {0x1c}, new int[] {6, 0, 1, 1, 9, 7, 0, 1, -1, 0x30, 6, 0, 1, 1, 9, 7, 0, 0x1c});
        assertEquals("global 0 is 2, frames 0", pass(vm, 0, 1));
        // A child started (0x18) by a script that has since returned ends at its own return.
        vm = scripts(game, new int[] {0x18, 0, 1, 0x1c}, new int[] {0x1c, 6, 0, 1, 1, 9, 7, 0, 0x1c});
        // Global 0 stays 0 because the child returns before it reaches its increment.
        assertEquals("global 0 is 0, frames 0", pass(vm, 0));
        // A script that runs off its end ends there.
        vm = scripts(game, new int[] {6, 0, 1, 1, 9, 7, 0});
        pass(vm, 0);
        assertEquals("global 0 is 1, frames 0", pass(vm));
    }
}
