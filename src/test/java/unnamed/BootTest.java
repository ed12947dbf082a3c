/*
 * Checks a first start with no language saved: the language list shows (state 4), SOFT_LEFT
 * confirms it, and the first splash (1), second splash (2) and loading (5) follow in that order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void firstStartPicksALanguageThenShowsBothSplashes() throws Exception {
        Phone.start();
        assertEquals(4, Phone.waitForState(4, 5000), "the language list, while none is saved");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.waitForState(1, 1000), "confirm shows the first splash");
        assertEquals(2, Phone.waitForState(2, 4000), "the second splash after three seconds");
        assertEquals(5, Phone.waitForState(5, 4000), "then loading");
    }
}
