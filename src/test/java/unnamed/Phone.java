package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as the phone would, and reads and presses what a
 * test needs. The game's classes live in the emulator's MIDlet class loader, so its state is read
 * by reflection. Record stores are files in a home folder of the test run's own.
 */
final class Phone {
    static final int SOFT_LEFT = -6;

    private static MIDlet midlet;

    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        MIDlet previous = midlet;
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--device",
            "org/microemu/device/resizable/device.xml", "--resizableDevice", "360", "640",
            "unnamed.GameMidlet"});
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
        if (midlet == null) {
            start();
            waitForState(4, 5000);
        }
        try {
            RecordStore.deleteRecordStore("HPDH_OPTIONS");
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore("HPDH_OPTIONS", true);
        byte[] options = {2, 0, (byte) settings, -1, 0, 0, 0, 0, 0, 0, 1};
        store.addRecord(options, 0, options.length);
        store.closeRecordStore();
        start();
    }

    /** Calls one of the game's static methods that take an int. */
    static Object invoke(String method, int argument) throws Exception {
        java.lang.reflect.Method m = midlet.getClass().getClassLoader().loadClass("unnamed.GameController")
            .getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        return m.invoke(null, argument);
    }

    static Object field(String className, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass("unnamed." + className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object game(String field) throws Exception {
        return field("GameController", field);
    }

    static int gameInt(String field) throws Exception {
        return ((Number) game(field)).intValue();
    }

    /** Waits up to the given time for the game to show a screen state, and returns the state. */
    static int waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (gameInt("screenState") != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return gameInt("screenState");
    }

    /** Presses and releases a key on the game's canvas, as the phone does. */
    static void press(int keyCode) throws Exception {
        Object view = Display.getDisplay(midlet).getCurrent();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, keyCode);
        Thread.sleep(150);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, keyCode);
        Thread.sleep(150);
    }
}
