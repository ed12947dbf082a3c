/*
 * Checks that the frame loop keeps running once started: sampled half a second apart, frameCount
 * has grown and lastTickTime has risen by at least 300 ms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameLoopTest {
    @Test
    void framesRunOnARisingClock() throws Exception {
        Phone.start();
        Thread.sleep(500);
        int frames = Phone.gameInt("frameCount");
        long clock = ((Number) Phone.game("lastTickTime")).longValue();
        Thread.sleep(500);
        assertTrue(Phone.gameInt("frameCount") > frames, "the frame loop runs update()");
        assertTrue(((Number) Phone.game("lastTickTime")).longValue() >= clock + 300, "game time rises");
    }
}
