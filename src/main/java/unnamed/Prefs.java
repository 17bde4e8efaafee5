/*
 * Keeps the settings and account as the single record (id 1) of one record store. init reads that
 * record into static and instance fields and registers this instance with Painter and GameUtils.
 * save writes the same fields in the same order, and setAccount and setRoomId save at once. Any
 * failure is swallowed: a failed load keeps the field defaults, and a failed save leaves the old
 * record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The settings and account, kept in a record store so a second start remembers them.
 */
public class Prefs {
    /**
     * isFirstRun looks for this name. init opens the store with create set, so after any init the
     * store exists and isFirstRun is false, even if nothing was saved.
     */
    private static final String STORE = "bridgeprefs";
    /**
     * Set at the end of init whether or not the load worked.
     */
    public static boolean ready = false;
    /**
     * These two are static, so every instance shares them, yet each save writes them.
     */
    public static boolean altLayout = false;
    public static boolean soundEnabled = true;
    public boolean vibrate;
    public boolean touchMode = false;
    public boolean chatEnabled = true;
    public boolean allowWatch = false;
    public int accountState;
    public byte[] level;
    public byte[] sessionKey;
    public byte[] publicKey;
    public byte[] splashData;
    private String account;
    private String roomId;

    public static boolean isFirstRun() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite has no stores, and this loop then ends at
        // once.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (STORE.equals(stores[i])) {
                return false;
            }
        }
        return true;
    }

    public void init() {
        Painter.settings = this;
        GameUtils.prefs = this;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // An empty store leaves every field at its default.
            if (store.getNumRecords() > 0) {
                // Record 1 is the first record addRecord creates, and writeRecord only ever adds
                // that one.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.account = readText(in);
                this.roomId = readText(in);
                // The read order has to mirror save exactly: two texts, an int, three byte blocks,
                // then five booleans. A mismatch misreads or throws, and fields set before the
                // throw keep their new values.
                this.accountState = in.readInt();
                this.sessionKey = readBytes(in);
                this.publicKey = readBytes(in);
                this.splashData = readBytes(in);
                altLayout = in.readBoolean();
                this.vibrate = in.readBoolean();
                soundEnabled = in.readBoolean();
                this.chatEnabled = in.readBoolean();
                this.allowWatch = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        ready = true;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null account is written as "", and readText turns "" back into null, so an empty
            // name and no name load the same.
            out.writeUTF(this.account == null ? "" : this.account);
            out.writeUTF(this.roomId == null ? "" : this.roomId);
            out.writeInt(this.accountState);
            writeBytes(out, this.sessionKey);
            writeBytes(out, this.publicKey);
            writeBytes(out, this.splashData);
            out.writeBoolean(altLayout);
            out.writeBoolean(this.vibrate);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(this.chatEnabled);
            out.writeBoolean(this.allowWatch);
            writeRecord(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    // Keeps the data as the one record of the named store.
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and every later write replaces it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
        // Each setter rewrites the whole record.
        save();
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
        save();
    }

    // An empty text stands for none.
    private static String readText(DataInputStream in) throws IOException {
        String text = in.readUTF();
        return text.length() == 0 ? null : text;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // -1 is writeBytes' mark for null. A length of 0 gives an empty array, not null.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            out.write(bytes);
        }
    }
}
