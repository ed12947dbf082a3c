/*
 * Turns device input into bit masks and game calls, and hands a Painter to the game for drawing.
 * Key codes pass through CanvasDrawer.toKeyAction, then handleKey picks a one-bit mask, and
 * handleKeyMask updates the held, pressed and released masks and queues the bit in GameController.
 * Pointer events go straight to GameHolder.app. tickInput ends a frame by clearing the edge masks,
 * and setScreen attaches a drawer to the Painter and asks the game to paint. While inputLockFrames
 * is positive, all key and pointer input is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that keeps the key state as bitmasks and forwards input and painting
 * to the game controller.
 */
final public class GameCanvas extends Canvas {
    static {
        int[] keyMasks = {32, 1, 64, 4, 16, 8, 131072, 2, 262144};
    }

    private int heldKeys; // Bitmask of keys currently held down
    private int pressedKeys; // Bitmask of keys pressed this frame
    private int releasedKeys; // Bitmask of keys released this frame
    /**
     * Frames left during which input is ignored; tickInput lowers it by one per call and
     * resetInput zeroes it.
     */
    private int inputLockFrames;

    private Painter renderState;

    public GameCanvas() {
        this.renderState = new Painter();

        CanvasDrawer.getBuffer();
        CanvasDrawer.getBuffer();
    }

    /**
     * Counts down the input lock and clears the per-frame pressed and released masks.
     */
    public final void tickInput() {
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }

        // Cleared on each call, so these hold only edges seen since the previous tickInput;
        // heldKeys is left as it is.
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Attaches the drawer to the render state and lets the game paint with it.
     */
    public final void setScreen(CanvasDrawer g) {
        Painter target = renderState;

        // prevRenderState is the same object as target: an enabled painter loses its graphics and
        // is marked disabled, and the new drawer is then attached either way.
        if (target.enabled) {
            Painter prevRenderState = target;

            prevRenderState.graphics = null;
            prevRenderState.enabled = false;
        }

        target.graphics = g;
        GameHolder.app.paint(renderState);
    }

    /**
     * Left empty; drawing goes through setScreen, which hands the Painter to GameHolder.app.
     */
    public final void paint(Graphics g) {
    }

    /**
     * Handle key press.
     * @param keyCode
     * @param keyDown true if key was pressed, false if released
     */
    public final void handleKey(int keyCode, boolean keyDown) {
        if (inputLockFrames > 0) {
            return;
        }

        int keyMask = 0;
        // One bit per action code, e.g. code 3 gives 4 and code 16 gives 131072; codes 5, 6 and
        // any unlisted code get 0 and take the unmasked path.
        switch (keyCode) {
            case 1:
                keyMask = 1;
                break;
            case 2:
                keyMask = 2;
                break;
            case 3:
                keyMask = 4;
                break;
            case 4:
                keyMask = 8;
                break;
            case 7:
                keyMask = 16;
                break;
            case 8:
                keyMask = 1048576;
                break;
            case 9:
                keyMask = 524288;
                break;
            case 10:
                keyMask = 8388608;
                break;
            case 11:
                keyMask = 2097152;
                break;
            case 12:
                keyMask = 4194304;
                break;
            case 13:
                keyMask = 32;
                break;
            case 14:
                keyMask = 64;
                break;
            case 15:
                keyMask = 262144;
                break;
            case 16:
                keyMask = 131072;
                break;
            case 17:
                keyMask = 128;
                break;
            case 18:
                keyMask = 256;
                break;
            case 19:
                keyMask = 512;
                break;
            case 20:
                keyMask = 1024;
                break;
            case 21:
                keyMask = 2048;
                break;
            case 22:
                keyMask = 4096;
                break;
            case 23:
                keyMask = 8192;
                break;
            case 24:
                keyMask = 16384;
                break;
            case 25:
                keyMask = 32768;
                break;
            case 26:
                keyMask = 65536;
                break;
            default:
                keyMask = 0;
                break;
        }

        handleKeyMask(keyCode, keyMask, keyDown);
    }

    private void handleKeyMask(int keyCode, int mask, boolean pressed) {
        // Unmasked codes change no mask and queue nothing; they are only converted and the elapsed
        // time read.
        if (mask == 0) {
            // Key without a mask
            int code = CanvasDrawer.toKeyCode(keyCode);
            if (code == 0) {
                return;
            }

            getElapsedTime();

            return;
        }

        getElapsedTime();

        // Pressing and releasing code 3 within one frame leaves pressedKeys 4, releasedKeys 4 and
        // heldKeys 0, so a quick tap shows up in both edge masks.
        if (pressed) {
            pressedKeys |= mask;
            heldKeys |= mask;

            GameController.queueInput(mask);
        } else {
            releasedKeys |= mask;
            heldKeys &= ~mask;

            GameController.queueRelease(mask);
        }
    }

    public final void handlePointerPressed(int x, int y) {
        if (inputLockFrames > 0) {
            return;
        }

        getElapsedTime();

        getHeight();

        GameHolder.app.pointerPressed(x, y);
    }

    public final void handlePointerDragged(int x, int y) {
        if (inputLockFrames > 0) {
            return;
        }

        getElapsedTime();

        GameHolder.app.pointerDragged(x, y);
    }

    public final void handlePointerReleased() {
        if (inputLockFrames > 0) {
            return;
        }

        getElapsedTime();

        GameHolder.app.resetInputState();
    }

    /**
     * Reaches the canvas through CanvasDrawer.getHost(); clearing heldKeys here queues no
     * releases, so held keys are dropped silently.
     */
    public static void resetInput() {
        GameCanvas canvas = CanvasDrawer.getHost().canvas;

        canvas.inputLockFrames = 0;
        canvas.heldKeys = 0;
        canvas.pressedKeys = 0;
        canvas.releasedKeys = 0;
    }

    /**
     * handleKey switches on the action codes from toKeyAction, not on raw device codes.
     */
    public final void keyPressed(int keyCode) {
        handleKey(CanvasDrawer.toKeyAction(keyCode), true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(CanvasDrawer.toKeyAction(keyCode), false);
    }

    /**
     * Repeats are ignored; a held key stays in heldKeys from its first press until its release.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Milliseconds of game time: since the scene began, less the time spent paused.
     */
    public static long getElapsedTime() {
        // times[0] is set by the KeyMap constructor to System.currentTimeMillis() when the host is
        // created.
        return CanvasDrawer.currentTimeMillis() - CanvasDrawer.getHost().times[0];
    }

    /**
     * Width and height are the first and second parts of CanvasDrawer.getSize(), not the Canvas's
     * own measurements.
     */
    public final int getWidth() {
        return CanvasDrawer.getFirst(CanvasDrawer.getSize());
    }

    public final int getHeight() {
        return CanvasDrawer.getSecond(CanvasDrawer.getSize());
    }
}
