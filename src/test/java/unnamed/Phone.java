package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordEnumeration;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as the phone would, and reads and presses what a
 * test needs. The game's classes live in the emulator's MIDlet class loader, so its state is read
 * by reflection. Record stores are files in a home folder of the test run's own.
 */
final class Phone {
    // Key codes of MicroEmulator's phone.
    static final int UP = -1;
    /**
     * MicroEmulator sends the phone's arrow, fire and soft keys as these negative codes.
     */
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static MIDlet midlet;

    /**
     * Synchronized so that two callers cannot start two MIDlets at once.
     */
    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            File home = Files.createTempDirectory("phone").toFile();
            // Set only before the first start, so every later start of the run finds the same
            // record store files.
            System.setProperty("user.home", home.getPath());
        }
        MIDlet previous = midlet;
        if (previous != null) {
            // The game thread of the previous start ends before the next one begins.
            previous.getClass().getMethod("destroyApp", boolean.class).invoke(previous, true);
            Thread.sleep(200);
        }
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "src/main/jad/program.jad", "--appclasspath",
            "target/classes", "--device",
            "org/microemu/device/resizable/device.xml", "--resizableDevice", "360", "640",
            "unnamed.GameMidlet"});
        // The bridge still reports the previous MIDlet until the new one is registered, so the
        // loop waits for a different object.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == previous) {
            Thread.sleep(20);
        }
        // The game is made in startApp, with ScreenHolder; its classes are not touched before.
        while (field("CanvasDrawer", "keyState") == null) {
            Thread.sleep(20);
        }
        return midlet;
    }

    /**
     * Starts the game with the options record saved as the game saves it (version 2, language 0,
     * the given sound and vibration bits, no game in progress, nothing won, hints on).
     */
    static void startWithOptions(int settings) throws Exception {
        startWithOptions(settings, -1, 0, 0);
    }

    /**
     * The same with progress: the level of a saved game (-1 for none), the mask of cleared levels
     * and the mask of achievements won.
     */
    static void startWithOptions(int settings, int savedLevel, int cleared, int won) throws Exception {
        // The very first start is let run to state 4 before it is ended and the options are
        // written.
        if (midlet == null) {
            start();
            waitForState(4, 5000);
        }
        // The running game ends first, so that it cannot write its own options over these.
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        Thread.sleep(200);
        RecordStore store = RecordStore.openRecordStore("HPDH_OPTIONS", true);
        // Version 2, language 0, settings, saved level, cleared as two bytes low first, won as
        // four bytes low first, hints 1. For example, a saved level of -1 is stored as the byte
        // 0xFF, and cleared 0x103 as 3, 1.
        byte[] options = {2, 0, (byte) settings, (byte) savedLevel, (byte) cleared, (byte) (cleared >> 8),
            (byte) won, (byte) (won >> 8), (byte) (won >> 16), (byte) (won >> 24), 1};
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        // The first record is overwritten if one exists, so the store keeps a single options
        // record.
        if (records.hasNextElement()) {
            store.setRecord(records.nextRecordId(), options, 0, options.length);
        } else {
            store.addRecord(options, 0, options.length);
        }
        store.closeRecordStore();
        start();
    }

    /**
     * Starts the game with saved options and goes from the title, through the sound question (the
     * answer turns sound on or off), to the main menu.
     */
    static void toMainMenu(boolean sound, int savedLevel, int cleared, int won) throws Exception {
        startWithOptions(2, savedLevel, cleared, won);
        // State 3 is the title, 6 the sound question and 7 the main menu.
        waitForState(3, 10000);
        press(FIRE);
        waitForState(6, 1000);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitForState(7, 10000);
    }

    /** From a level's intro page, through its cell load, into play. */
    static void intoPlay() throws Exception {
        assertEquals(10, waitForState(10, 3000), "the level's intro page");
        press(SOFT_LEFT);
        assertEquals(13, waitForState(13, 5000), "the cell loads and fades into play");
    }

    /** Starts the game with the given levels cleared and plays the level the menu entries lead to. */
    static void play(int cleared, int... entries) throws Exception {
        toMainMenu(false, -1, cleared, 0);
        for (int entry : entries) {
            select(entry);
        }
        intoPlay();
    }

    /** Moves the menu cursor to the entry with the given text id and selects it. */
    static void select(int entry) throws Exception {
        // The cursor of the current menu depth indexes menuItems2; DOWN moves it until it rests on
        // the entry asked for.
        while (((int[]) game("menuItems2"))[((int[]) game("dialogChoices"))[gameInt("stackDepth")]] != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Hides the game's canvas, as an incoming call does, and shows it again. */
    static void hide() throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        view.getClass().getMethod("hideNotify").invoke(view);
    }

    static void show() throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        view.getClass().getMethod("showNotify").invoke(view);
    }

    /** Whether the MIDlet has told the phone it ended. */
    static boolean destroyed() throws Exception {
        Field f = midlet.getClass().getField("destroyed");
        return f.getBoolean(midlet);
    }

    /** Calls one of the game's static methods that take an int. */
    static Object invoke(String method, int argument) throws Exception {
        // setAccessible lets private game methods be called too.
        java.lang.reflect.Method m = midlet.getClass().getClassLoader().loadClass("unnamed.GameController")
            .getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        return m.invoke(null, argument);
    }

    /** Calls the game's static method of that name that takes as many arguments as given. */
    static Object call(String method, Object... arguments) throws Exception {
        // The first method matching by name and count is taken; getDeclaredMethods lists methods
        // in no set order, so overloads of equal count are not told apart.
        for (java.lang.reflect.Method m : midlet.getClass().getClassLoader().loadClass("unnamed.GameController")
                .getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == arguments.length) {
                m.setAccessible(true);
                return m.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Sets one of the game's static fields. */
    static void setGame(String field, Object value) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass("unnamed.GameController").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(String className, String field) throws Exception {
        // Classes are loaded through the MIDlet's loader; the same name from the test's own loader
        // would be a different class, with separate static fields.
        Field f = midlet.getClass().getClassLoader().loadClass("unnamed." + className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object game(String field) throws Exception {
        return field("GameController", field);
    }

    static int gameInt(String field) throws Exception {
        // Read through Number so that byte, short and int fields all work.
        return ((Number) game(field)).intValue();
    }

    /** A field of the player actor. */
    static int playerInt(String field) throws Exception {
        Object player = game("player");
        Field f = player.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(player)).intValue();
    }

    /** Puts the player at a point of its cell. */
    static void putPlayer(int x, int y) throws Exception {
        Object player = game("player");
        for (String name : new String[] {"x", "y"}) {
            Field f = player.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(player, name.equals("x") ? x : y);
        }
    }

    /** Waits up to the given time for the game to show a screen state, and returns the state. */
    static int waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The state is returned even after the timeout, so a failing assertEquals shows the state
        // actually reached.
        while (gameInt("screenState") != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return gameInt("screenState");
    }

    /** Touches the screen at x, y for the given time, as the phone's pointer does. */
    static void touch(int x, int y, long millis) throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        view.getClass().getMethod("pointerPressed", int.class, int.class).invoke(view, x, y);
        Thread.sleep(millis);
        view.getClass().getMethod("pointerReleased", int.class, int.class).invoke(view, x, y);
        Thread.sleep(150);
    }

    /** Holds a key down on the game's canvas for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        // The key events are called on the test thread, straight on the current canvas.
        view.getClass().getMethod("keyPressed", int.class).invoke(view, keyCode);
        Thread.sleep(millis);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, keyCode);
        Thread.sleep(150);
    }

    /** Presses and releases a key on the game's canvas, as the phone does. */
    static void press(int keyCode) throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, keyCode);
        // The pauses give the game time to act on each event before the next one.
        Thread.sleep(150);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, keyCode);
        Thread.sleep(150);
    }
}
