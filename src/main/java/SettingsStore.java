/*
 * Persists the sound flag, vibration flag, top score and level in a record store named "setting",
 * as one record of four big-endian ints in that order. loadSettings fills the MIDlet's fields from
 * the first record, or writes defaults when the store is empty. saveSettings replaces the whole
 * store with a single fresh record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {

    private GameMIDlet midlet;

    public SettingsStore(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("setting", true);
            if (store.getNumRecords() > 0) {
                // Record ID 1 is the first record added to a new store, which saveSettings ensures
                // by deleting the store before adding.
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // Any stored value other than 1 reads as off.
                if (dis.readInt() == 1)
                    midlet.soundOn = true;
                else
                    midlet.soundOn = false;

                if (dis.readInt() == 1)
                    midlet.vibrationOn = true;
                else
                    midlet.vibrationOn = false;

                midlet.topScore = dis.readInt();
                midlet.level = dis.readInt();

                store.closeRecordStore();
            } else {
                // Defaults are sound and vibration on, top score 0 and level 1, saved at once so
                // the next start finds a record.
                System.out.println("Load Default");
                store.closeRecordStore();
                midlet.soundOn = true;
                midlet.vibrationOn = true;
                midlet.topScore = 0;
                midlet.level = 1;
                saveSettings();
            }

        }
        catch (RecordStoreException rsex) {}
        catch (IOException ioe) {}
    }

    public void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Deleting resets record IDs so the new record gets ID 1 again. If the store is
            // missing, this throws and the catch skips the save; loadSettings creates the store at
            // startup.
            RecordStore.deleteRecordStore("setting");
            RecordStore store = RecordStore.openRecordStore("setting", true);

            // Booleans are written as 1 or 0 to match loadSettings' test for 1.
            if (midlet.soundOn)
                dos.writeInt(1);
            else
                dos.writeInt(0);

            if (midlet.vibrationOn)
                dos.writeInt(1);
            else
                dos.writeInt(0);

            dos.writeInt(midlet.topScore);
            dos.writeInt(midlet.level);

            byte[] b = baos.toByteArray();
            store.addRecord(b, 0, b.length);

            store.closeRecordStore();
        }
        catch (IOException e) {
            System.out.println("SaveSetting: " + e.getMessage());
        }
        catch (RecordStoreException e) {
            System.out.println("SaveSetting: " + e.getMessage());
        }
    }
}
