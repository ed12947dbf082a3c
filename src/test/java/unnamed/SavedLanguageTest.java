package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SavedLanguageTest {
    @Test
    void aSavedLanguageGoesStraightToTheSplashes() throws Exception {
        Phone.start();
        assertEquals(4, Phone.waitForState(4, 5000));
        // The options record as the game saves it: version 2, language 0, sound and vibration
        // on, no game in progress, nothing cleared, no achievement, hints on.
        RecordStore store = RecordStore.openRecordStore("HPDH_OPTIONS", true);
        byte[] options = {2, 0, 3, -1, 0, 0, 0, 0, 0, 0, 1};
        store.addRecord(options, 0, options.length);
        store.closeRecordStore();
        Phone.start();
        assertEquals(1, Phone.waitForState(1, 5000));
    }
}
