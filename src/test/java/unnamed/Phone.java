package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as the phone would, and reads and presses what a
 * test needs. The game's classes live in the emulator's MIDlet class loader, so its state is read
 * by reflection.
 */
final class Phone {
    private static MIDlet midlet;

    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "360", "640",
                "unnamed.GameMidlet"});
            for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
                Thread.sleep(100);
            }
        }
        return midlet;
    }

    static Object game(String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass("unnamed.GameController").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int gameInt(String field) throws Exception {
        return ((Number) game(field)).intValue();
    }

    static Object view() {
        return Display.getDisplay(midlet).getCurrent();
    }
}
