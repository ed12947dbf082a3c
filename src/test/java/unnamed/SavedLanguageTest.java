/*
 * Checks that starting with saved options 3 reaches state 1 within 5 s.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SavedLanguageTest {
    @Test
    void aSavedLanguageGoesStraightToTheSplashes() throws Exception {
        Phone.startWithOptions(3);
        assertEquals(1, Phone.waitForState(1, 5000));
    }
}
