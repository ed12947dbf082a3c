/*
 * Full-screen canvas that forwards system callbacks to the game thread as queued events instead of
 * acting on them directly. Keys, pointer actions and size changes each become a numbered event.
 * Hiding stops the timer and sets needsResume, so the paused loop can resume once the canvas is
 * shown again. Showing resumes at once and posts event 7 to force a redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    public CanvasDrawer game;
    public Graphics graphics;
    public int lastFrameTime;

    public GameView() {
        super(false);
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        this.game = (CanvasDrawer)CanvasDrawer.instance;
        this.game.graphics = this.graphics;
    }

    public final void hideNotify() {
        CanvasDrawer.updateTimer(CanvasDrawer.midlet);
        CanvasDrawer.midlet.needsResume = true;
    }

    public final void showNotify() {
        CanvasDrawer.midlet.resumeGame();
        CanvasDrawer.postEvent((short)7, (short)0, (short)0, CanvasDrawer.midlet);
    }

    public final void sizeChanged(int width, int height) {
        CanvasDrawer.postEvent((short)12, (short)width, (short)height, CanvasDrawer.midlet);
    }

    public final void pointerDragged(int x, int y) {
        CanvasDrawer.postEvent((short)10, (short)x, (short)y, CanvasDrawer.midlet);
    }

    public final void pointerPressed(int x, int y) {
        CanvasDrawer.postEvent((short)9, (short)x, (short)y, CanvasDrawer.midlet);
    }

    public final void pointerReleased(int x, int y) {
        CanvasDrawer.postEvent((short)11, (short)x, (short)y, CanvasDrawer.midlet);
    }

    /**
     * The key code is split into its high and low 16 bits, which the loop reads back as one key
     * code from the x and y fields.
     */
    public final void keyPressed(int keyCode) {
        CanvasDrawer.postEvent((short)1, (short)(keyCode >> 16), (short)keyCode, CanvasDrawer.midlet);
    }

    public final void keyReleased(int keyCode) {
        CanvasDrawer.postEvent((short)2, (short)(keyCode >> 16), (short)keyCode, CanvasDrawer.midlet);
    }
}
