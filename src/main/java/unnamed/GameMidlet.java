/*
 * Runs the game on one thread, built on first start, that sets up the full-screen view and then
 * loops until destroyed. While holding CanvasDrawer.lock, each pass drains a queue of packed long
 * events posted by the system callbacks and applies keys, pointer moves, resizes, pause, resume
 * and exit to the shared scene. An unpaused pass then ticks the controller, renders when the scene
 * is dirty and a flush is pending, and sleeps so a pass takes about CanvasDrawer.frameInterval ms.
 * A paused pass only polls every 100 ms. Game time is an offset from elapsedMillis, which
 * resumeGame pushes forward by the span since pausedAt, so that span never reaches the frame
 * delta.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.ea.sdk.SDKMIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    /**
     * True until run has built the view; together with a null gameThread it makes resumeGame start
     * the thread only once.
     */
    public boolean loading;
    /**
     * Set by destroyApp; the loop checks it at the top of each pass and once more after a tick,
     * then returns, which ends the thread.
     */
    public volatile boolean destroyed;
    public volatile boolean suspended;
    public volatile boolean paused;
    public boolean soundWasPaused;
    /**
     * Pending events, oldest at index 0, each a long with the type in bits 48 to 63, x in bits 32
     * to 47 and y in bits 16 to 31; the run loop takes from the front and shifts the rest down.
     */
    public long[] eventQueue;
    /**
     * Number of entries at the front of eventQueue still to be handled; the loop drains until it
     * reaches zero.
     */
    public int eventCount;
    /**
     * Time the clock was stopped, or -1 while it runs; while it is set, game time freezes at
     * pausedAt minus elapsedMillis.
     */
    public long pausedAt;
    /**
     * Base of game time, taken at construction; game time is now minus this value, so moving it
     * forward hides paused time.
     */
    private long elapsedMillis;
    /**
     * Time of the last resume event; for 2000 ms after it every unpaused frame is forced to
     * redraw.
     */
    private long lastInputTime;
    private Thread gameThread;
    /**
     * Set by GameView.hideNotify; the paused loop clears it and calls resumeGame once the canvas
     * is shown again.
     */
    public boolean needsResume;
    public boolean resumed;

    /**
     * Registers this instance in the static fields through which the rest of the game reaches it;
     * because lastInputTime starts at now, frames in the first 2000 ms are always drawn.
     */
    public GameMidlet() {
        this.elapsedMillis = System.currentTimeMillis();
        this.pausedAt = -1L;
        this.eventQueue = new long[8];
        this.loading = true;
        this.lastInputTime = System.currentTimeMillis();
        CanvasDrawer.midlet = this;
        SDKMIDlet.a = this;
    }

    public void startApp() {
        this.resumeGame();
    }

    /**
     * Runs on every start and on reshow, first moving elapsedMillis forward by the paused span:
     * paused at 10000 and resumed at 13000 moves the base 3000 ms later, so game time continues
     * where it stopped. The first call, with loading still true, builds the shared state and
     * starts the thread; later calls post event 6 when the game is suspended or paused, so the
     * loop thread, not the caller, carries out the resume.
     */
    public final void resumeGame() {
        if (this.pausedAt != -1L) {
            this.elapsedMillis += System.currentTimeMillis() - this.pausedAt;
            this.pausedAt = -1L;
        }

        if (this.gameThread == null && this.loading) {
            this.gameThread = new Thread(this);
            CanvasDrawer.context = new GameState();
            CanvasDrawer.context.midlet = this;
            CanvasDrawer.init(CanvasDrawer.newInts3(360, 640, 24));
            CanvasDrawer.keyState = new ScreenHolder();
            this.gameThread.start();
        } else {
            if (this.suspended || this.paused) {
                CanvasDrawer.postEvent((short)6, (short)0, (short)0, this);
            }

        }
    }

    /**
     * Hands pausing to CanvasDrawer.updateTimer, the same call GameView.hideNotify makes.
     */
    public void pauseApp() {
        CanvasDrawer.updateTimer(this);
    }

    /**
     * Only raises the flag; the loop thread finishes its current pass and returns.
     */
    public void destroyApp(boolean unconditional) {
        if (!this.destroyed) {
            this.destroyed = true;
        }

    }

    /**
     * Builds and measures the canvas here on the game thread and only then clears loading, so
     * resumeGame keeps treating the game as starting until setup is done.
     */
    public void run() {
        CanvasDrawer.canvas = new GameView();
        CanvasDrawer.flushPending = false;
        GameView view = CanvasDrawer.canvas;
        // Pointer events reach the game on a phone with a touch screen.
        CanvasDrawer.getCounters().enabled = view.hasPointerEvents();
        Display display = Display.getDisplay(this);
        display.setCurrent(view);
        int width = CanvasDrawer.widthOf(view);
        int height = CanvasDrawer.heightOf(view);
        CanvasDrawer.setSize(width, height);
        this.loading = false;

        while(!this.destroyed) {
            long frameStart = System.currentTimeMillis();
            // Events and the tick both run under CanvasDrawer.lock, so scene changes from events
            // never interleave with a frame update.
            synchronized(CanvasDrawer.lock) {
                while(this.eventCount > 0) {
                    short type;
                    int keyCode;
                    short x;
                    short y;
                    // an event keeps its type in the top 16 bits and its arguments in the bits below
                    synchronized(this.eventQueue) {
                        type = (short)((int)(this.eventQueue[0] >>> 48));
                        // keyCode spans bits 16 to 47, that is, x in its high half and y in its
                        // low half: x=1 and y=-2 give keyCode 0x0001FFFE.
                        keyCode = (int)((this.eventQueue[0] & 0xFFFFFFFF0000L) >>> 16);
                        x = (short)((int)((this.eventQueue[0] & 0xFFFF00000000L) >>> 32));
                        y = (short)((int)((this.eventQueue[0] & 0xFFFF0000L) >>> 16));
                        // Shifting slots 1 to 7 down drops the handled event; with a single event
                        // only the count falls.
                        if (this.eventCount > 1) {
                            for(int i = 0; i < 7; ++i) {
                                this.eventQueue[i] = this.eventQueue[i + 1];
                            }
                        }

                        --this.eventCount;
                    }

                    switch (type) {
                        case 1:
                            CanvasDrawer.pressKey(keyCode);
                            break;
                        case 2:
                            CanvasDrawer.releaseKey(keyCode);
                            break;
                        case 3:
                            // A repeat reapplies the key only when it differs from the last key
                            // applied.
                            if(CanvasDrawer.keyState.lastKey != keyCode) {
                                CanvasDrawer.applyKey(keyCode, false, CanvasDrawer.keyState);
                            }
                            break;
                        case 4:
                            CanvasDrawer.applyKey(keyCode, true, CanvasDrawer.keyState);
                            break;
                        case 5:
                            // Event 5 pauses: it marks the scene inactive and records the
                            // pause start in times[1].
                            this.suspended = false;
                            this.paused = true;
                            KeyMap scene = CanvasDrawer.context.scene;
                            if(scene.active) {
                                scene.active = false;
                                scene.dirty = true;

                                // With the scene now inactive, each of the 33 mapped keys is
                                // applied with the flag true, as event 4 does for one key.
                                for(int i = 0; i < 33; ++i) {
                                    CanvasDrawer.applyKey(scene.keyMap[i], true, scene);
                                }
                            }

                            KeyMap pausingScene = CanvasDrawer.context.scene;
                            // The paused flag keeps a second pause event from overwriting the
                            // start time in times[1].
                            if(!pausingScene.paused) {
                                pausingScene.paused = true;
                                pausingScene.times[1] = System.currentTimeMillis();
                                ScreenHolder pausingHolder = (ScreenHolder)pausingScene;
                                // timerRunning is true while the controller is paused here, which
                                // tells a later resume to restart it.
                                if(!pausingHolder.timerRunning) {
                                    GameController.pause();
                                    pausingHolder.timerRunning = true;
                                }
                            }
                            break;
                        case 6:
                            this.lastInputTime = System.currentTimeMillis();
                            // A resume event acts only when the game is paused; otherwise it just
                            // refreshes lastInputTime.
                            if(this.paused) {
                                KeyMap resumingScene = CanvasDrawer.context.scene;
                                if(!resumingScene.active) {
                                    resumingScene.active = true;
                                    resumingScene.dirty = true;
                                    Counters counters = CanvasDrawer.getCounters();
                                    if(counters.enabled) {
                                        counters.enabled = false;
                                        counters.enabled = true;
                                    }
                                }

                                KeyMap unpausingScene = CanvasDrawer.context.scene;
                                if(unpausingScene.paused) {
                                    unpausingScene.paused = false;
                                    // Adds the paused span to times[0]: paused at 1000 and resumed
                                    // at 4000 adds 3000, then times[1] is cleared.
                                    unpausingScene.times[0] += System.currentTimeMillis() - unpausingScene.times[1];
                                    unpausingScene.times[1] = 0L;
                                    ScreenHolder runningHolder = (ScreenHolder)unpausingScene;
                                    if(runningHolder.timerRunning) {
                                        // Adds the time since the last frame's startTime to
                                        // totalTime before resetting input and resuming the
                                        // controller.
                                        runningHolder.totalTime += System.currentTimeMillis() - runningHolder.startTime;
                                        GameCanvas.resetInput();
                                        runningHolder.timerRunning = false;
                                        GameController.resume();
                                    }

                                    // The canvas may have changed size while paused, so the size
                                    // is checked again and applied only when it differs.
                                    int currentWidth = CanvasDrawer.widthOf(CanvasDrawer.canvas);
                                    int currentHeight = CanvasDrawer.heightOf(CanvasDrawer.canvas);
                                    if(!CanvasDrawer.isSize(currentWidth, currentHeight)) {
                                        CanvasDrawer.setSize(currentWidth, currentHeight);
                                    }
                                }

                                CanvasDrawer.onResume();
                                CanvasDrawer.setPaused(this.soundWasPaused);

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                }

                                // Clearing paused lets the next pass run a frame; resumed records
                                // that a resume took place.
                                this.paused = false;
                                this.resumed = true;
                            }
                            break;
                        case 7:
                            // Event 7, posted by showNotify, forces the next frame to be drawn.
                            CanvasDrawer.flushPending = true;
                            CanvasDrawer.context.scene.dirty = true;
                            break;
                        case 8:
                            // Event 8 marks the scene destroyed and then exits through
                            // CanvasDrawer.
                            KeyMap closingScene = CanvasDrawer.context.scene;
                            if(!closingScene.destroyed) {
                                closingScene.destroyed = true;
                            }

                            CanvasDrawer.exitApp(CanvasDrawer.midlet);
                            break;
                        case 9:
                            Counters pressCounters = CanvasDrawer.getCounters();
                            if(pressCounters.enabled) {
                                // The press position is stored so that a drag to the same point is
                                // ignored.
                                pressCounters.position[0] = x;
                                pressCounters.position[1] = y;
                                ScreenHolder pressHolder = (ScreenHolder)CanvasDrawer.context.scene;
                                pressHolder.canvas.handlePointerPressed(x, y);
                            }
                            break;
                        case 10:
                            Counters dragCounters = CanvasDrawer.getCounters();
                            if(dragCounters.enabled && (dragCounters.position[0] != x || dragCounters.position[1] != y)) {
                                dragCounters.position[0] = x;
                                dragCounters.position[1] = y;
                                ScreenHolder dragHolder = (ScreenHolder)CanvasDrawer.context.scene;
                                dragHolder.canvas.handlePointerDragged(x, y);
                            }
                            break;
                        case 11:
                            Counters releaseCounters = CanvasDrawer.getCounters();
                            if(releaseCounters.enabled) {
                                ScreenHolder releaseHolder = (ScreenHolder)CanvasDrawer.context.scene;
                                releaseHolder.canvas.handlePointerReleased();
                            }
                            break;
                        case 12:
                            // Event 12 carries the new width and height in the x and y fields.
                            CanvasDrawer.setSize(x, y);
                    }
                }
            }

            // While paused no frame runs; the loop wakes every 100 ms to check for needsResume and
            // a visible canvas.
            if(this.paused) {
                if(this.needsResume && CanvasDrawer.canvas.isShown()) {
                    this.needsResume = false;
                    this.resumeGame();
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                synchronized(CanvasDrawer.lock) {
                    GameView frameView = CanvasDrawer.canvas;
                    int elapsed;
                    // With pausedAt set the clock reads as frozen, so delta is 0 from the second
                    // frozen frame on.
                    if(this.pausedAt == -1L) {
                        elapsed = (int)(System.currentTimeMillis() - this.elapsedMillis);
                    } else {
                        elapsed = (int)(this.pausedAt - this.elapsedMillis);
                    }

                    // lastFrameTime holds the elapsed time of the previous frame, so delta is the frame
                    // length in ms.
                    int delta = elapsed - frameView.lastFrameTime;
                    KeyMap scene = CanvasDrawer.context.scene;
                    int activeKey = scene.lastKey;
                    int countdown = scene.countdown;
                    // while a key is active the countdown restarts at -350 and wraps to 0 past 150
                    if(activeKey != 0) {
                        // Integer.MAX_VALUE marks a countdown not yet started; otherwise 100 plus
                        // a 60 ms delta gives 160, past 150, so it becomes 0.
                        if(countdown == 2147483647) {
                            countdown = -350;
                        } else {
                            countdown += delta;
                            if(countdown > 150) {
                                countdown = 0;
                            }
                        }
                    }

                    scene.countdown = countdown;
                    ScreenHolder holder = (ScreenHolder)scene;
                    GameCanvas clock = holder.canvas;
                    // Stamps this frame so that a resume can add the time since it to totalTime.
                    holder.startTime = System.currentTimeMillis();
                    GameController.tick();
                    holder.dirty = true;
                    clock.tickInput();
                    // Stored after the tick so the next frame's delta is measured from this frame.
                    frameView.lastFrameTime = elapsed;
                    CanvasDrawer.flushPending = true;
                }

                // A destroy that arrives during the tick ends the thread before rendering.
                if(this.destroyed) {
                    return;
                }

                if(frameStart - this.lastInputTime < 2000L) {
                    CanvasDrawer.flushPending = true;
                    CanvasDrawer.context.scene.dirty = true;
                }

                // A frame is drawn only when a flush is pending and the scene is dirty.
                if(CanvasDrawer.flushPending && CanvasDrawer.context.scene.dirty) {
                    CanvasDrawer.renderFrame(CanvasDrawer.canvas);
                }

                int frameTime = (int)(System.currentTimeMillis() - frameStart);
                // Sleeps for the rest of the frame interval, at least 1 ms: with a 50 ms interval,
                // a 30 ms frame sleeps 20 ms and a 60 ms frame sleeps 1 ms.
                long delay = CanvasDrawer.frameInterval - frameTime;

                try {
                    if(delay < 1L) {
                        delay = 1L;
                    }

                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        }

    }
}
