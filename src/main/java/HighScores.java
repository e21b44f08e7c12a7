/*
 * Keeps the player's data in the "Sushi" record store as four records: 1 holds the language and
 * the two options, 2 the six records, and 3 and 4 one game slot each. Copies of the records and
 * options as last saved or read let isDirty tell whether a save is needed. Each write opens the
 * store, writes with writeRecord and closes it again. The loading bar's progress and visibility
 * also live here, for Display.paint to draw.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores {
    static final String STORE = "Sushi";

    // [0] five-groups award, [1] chain award, [2] best single score, [3] best total in mode 1,
    // [4] level trophies bits, [5] tips already shown bits
    public static int[] records = new int[6];
    // [0] music, [1] vibration
    public static boolean[] options = new boolean[2];
    // a slot a mode: [0] saved, [1] level, [2] score
    public static int[][] slotData = new int[2][3];

    // as last saved
    private static int[] savedRecords = new int[6];
    /**
     * Filled on save and on reading record 1.
     */
    private static boolean[] savedOptions = new boolean[2];
    /**
     * Open only between openStore and closeStore, and null otherwise.
     */
    private static RecordStore store;

    // the loading bar, 0..256
    public static int progress;
    public static boolean progressVisible;
    /**
     * Amount added by each stepProgress, out of 256.
     */
    private static int progressStep;

    private HighScores() {
    }

    // true when records[i] differs from the value last saved
    public static boolean checkAward(int i) {
        return records[i] != savedRecords[i];
    }

    public static boolean isDirty() {
        for (int i = 0; i < records.length; ++i) {
            if (checkAward(i)) {
                return true;
            }
        }
        // Slot data is not compared; saveSlot writes the slots on its own.
        return options[0] != savedOptions[0] || options[1] != savedOptions[1];
    }

    // the settings with the language, the records and both slots
    public static void save() {
        try {
            // Creates the store if it does not exist.
            openStore(4, true, false, true);
            for (int id = 1; id <= 4; ++id) {
                writeRecord(id);
            }
            // The saved copies are updated only after all four writes succeed, so after a failure
            // isDirty still reports the change.
            System.arraycopy(records, 0, savedRecords, 0, records.length);
            System.arraycopy(options, 0, savedOptions, 0, options.length);
        } catch (Exception e) {
            System.out.println("save failed " + e);
        }
        // Closes the store after a failure too.
        closeStore();
    }

    public static void saveSlot(int slot) {
        try {
            openStore(1, true, false, true);
            // Slot 0 goes to record 3 and slot 1 to record 4.
            writeRecord(3 + slot);
        } catch (Exception e) {
            System.out.println("save failed " + e);
        }
        closeStore();
    }

    public static void resetAll() {
        for (int i = 0; i < records.length; ++i) {
            records[i] = 0;
        }
        // Changes memory only; nothing is stored until save.
        options[0] = false;
        options[1] = false;
    }

    public static void resetSlot(int slot) {
        for (int i = 0; i < slotData[slot].length; ++i) {
            slotData[slot][i] = 0;
        }
    }

    public static void openStore(int count, boolean create, boolean shared, boolean writable) throws RecordStoreException {
        // shared true opens the store to any MIDlet, false keeps it private.
        store = RecordStore.openRecordStore(STORE, create,
                shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, writable);
    }

    // record 1 the language and options, 2 the records, 3 and 4 the slots
    public static void writeRecord(int id) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (id == 1) {
            out.writeUTF(LanguageManager.language);
            out.writeBoolean(options[0]);
            out.writeBoolean(options[1]);
        } else {
            // Record 3 takes slotData[0] and record 4 takes slotData[1].
            int[] values = id == 2 ? records : slotData[id - 3];
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
        }
        // Record ids are handed out in order from 1, so empty records are added until id exists.
        // On a fresh store, writing record 2 first adds records 1 and 2.
        while (store.getNumRecords() < id) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Reads the fields in the order writeRecord wrote them. Loaded records and options are copied
     * as saved, so fresh data is not dirty.
     */
    static void readRecord(int id, DataInputStream in) throws IOException {
        if (id == 1) {
            LanguageManager.setLanguage(in.readUTF());
            options[0] = savedOptions[0] = in.readBoolean();
            options[1] = savedOptions[1] = in.readBoolean();
        } else {
            int[] values = id == 2 ? records : slotData[id - 3];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readInt();
            }
            if (id == 2) {
                System.arraycopy(records, 0, savedRecords, 0, records.length);
            }
        }
    }

    public static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        // Cleared even if closing fails, so a later openStore starts anew.
        store = null;
    }

    public static void startProgress(int value, boolean visible, boolean repaint, boolean resetTime) {
        progress = value;
        progressVisible = visible;
        if (repaint) {
            // Draws at once instead of waiting for the next tick.
            Display.refresh();
        }
        if (resetTime) {
            // Keeps the time spent loading out of the next frameDelta.
            Display.lastTick = System.currentTimeMillis();
        }
    }

    public static void setProgressSteps(int steps) {
        // Integer division: 5 steps give 51 each, so five steps reach 255. Zero steps throws
        // ArithmeticException.
        progressStep = 256 / steps;
    }

    public static void stepProgress() {
        // Never passes 256, the full bar.
        progress = Math.min(256, progress + progressStep);
        Display.refresh();
    }

    public static void finishProgress(int value) {
        progress = value;
        Display.refresh();
    }

    public static void endProgress() {
        // Only hides the bar; the next paint shows the screen again.
        progressVisible = false;
    }
}
