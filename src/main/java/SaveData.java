/*
 * Restores HighScores state from the record store, reading records 1 to count into one reused
 * buffer, then loads the strings. Any exception, such as a missing store or a record longer than
 * size, yields false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private SaveData() {
    }

    // true when an earlier run saved all its records: the language, options, records and slots come back
    public static boolean load(int size, int count) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(HighScores.STORE, false);
            // Fewer records than expected counts as no usable save.
            if (store.getNumRecords() < count) {
                return false;
            }
            byte[] buffer = new byte[size];
            for (int id = 1; id <= count; ++id) {
                int n = store.getRecord(id, buffer, 0);
                HighScores.readRecord(id, new DataInputStream(new ByteArrayInputStream(buffer, 0, n)));
            }
            // Runs after every record is read, so it uses LanguageManager.language as it stands
            // then.
            Localizer.load();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A failed close is ignored so the result stands.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
