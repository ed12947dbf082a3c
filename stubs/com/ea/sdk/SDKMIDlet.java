package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's SDK, which is not to be had: the running MIDlet, quitting it, and its
 * application properties.
 */
public class SDKMIDlet {
    public static MIDlet a;

    // Quits the MIDlet: the game thread ends, sound is released and the phone is told.
    public static void a() {
        unnamed.CanvasDrawer.quit();
    }

    // An application property, or "" where there is none.
    public static String a(String key) {
        String value = a.getAppProperty(key);
        return value == null ? "" : value;
    }
}
