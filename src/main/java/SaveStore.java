/*
 * Persists game data as one record in an RMS record store, using a slot scheme. allocate sizes
 * flat int and byte arrays; each writeX call appends a value or an array as the next slot and
 * records the slot's length in intCounts or byteCounts. save serialises all arrays into record 1,
 * and load fills them back from it. Reads must follow the same order as the writes, because readX
 * finds its data only by slot index, and load needs allocate called first with the same sizes.
 * save and load both reset the slot indices, so the next pass starts at slot 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private RecordStore store;
    private String storeName;
    /**
     * Flat storage for every int slot; it must have room for the total of all int slot lengths.
     */
    private int[] ints;
    private byte[] bytes;
    private boolean[] bools;
    /**
     * Length of each int slot in write order; 0 marks a slot not yet claimed.
     */
    private int[] intCounts;
    private int[] byteCounts;
    private int[] extraInts;
    /**
     * Next slot to write or read; writes and reads share it.
     */
    private int intIndex;
    private int byteIndex;
    
    SaveStore(final String storeName) {
        this.storeName = storeName;
    }
    
    private void closeStore() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println("close" + e);
        }
    }
    
    /**
     * Errors count as empty, so save falls back to adding a new record.
     */
    private boolean isEmpty() {
        try {
            if (this.store.getNumRecords() <= 0) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            System.out.println("empty" + e);
            return true;
        }
    }
    
    /**
     * Opens the store, creating it if needed, and reports whether it has no records. It closes the
     * store again before returning, and a failure reports true.
     */
    public final boolean openAndCheckEmpty() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            if (this.store.getNumRecords() > 0) {
                this.closeStore();
                return false;
            }
            this.closeStore();
            return true;
        }
        catch (Exception e) {
            System.out.println("empty" + e);
            return true;
        }
    }
    
    /**
     * All slot data lives in record 1; null is returned if that record cannot be read.
     */
    private byte[] readRecord() {
        try {
            return this.store.getRecord(1);
        }
        catch (Exception e) {
            System.out.println("getRecord" + e);
            return null;
        }
    }
    
    /**
     * Serialises first, then opens the store. The first record added to a new store gets ID 1,
     * which is the ID setRecord overwrites on later saves.
     */
    public final void save() {
        this.intIndex = 0;
        this.byteIndex = 0;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            this.writeAll(dos);
        }
        catch (Exception ex) {
            System.out.println("写数据");
        }
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex) {
            System.out.println("开启数据" + ex);
        }
        final byte[] bt = baos.toByteArray();
        try {
            if (this.isEmpty()) {
                this.store.addRecord(bt, 0, bt.length);
            }
            else {
                this.store.setRecord(1, bt, 0, bt.length);
            }
        }
        catch (Exception e) {
            System.out.println("setRecord" + e);
        }
        this.closeStore();
    }
    
    /**
     * When the store has no record, the arrays keep their current contents.
     */
    public final void load() {
        this.intIndex = 0;
        this.byteIndex = 0;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex) {
            System.out.println("开启数据" + ex);
        }
        if (!this.isEmpty()) {
            final byte[] bt = this.readRecord();
            final ByteArrayInputStream bais = new ByteArrayInputStream(bt);
            final DataInputStream d = new DataInputStream(bais);
            try {
                this.readAll(d);
            }
            catch (Exception ex) {
                System.out.println("读数据");
            }
        }
        else {
            System.out.println("此记录不存在");
        }
        this.closeStore();
    }
    
    /**
     * A zero count leaves that array as it was, keeping any earlier allocation.
     */
    public final void allocate(final int numInts, final int numBytes, final int numBools, final int numIntCounts, final int numByteCounts, final int numExtra) {
        if (numInts != 0) {
            this.ints = new int[numInts];
        }
        if (numBytes != 0) {
            this.bytes = new byte[numBytes];
        }
        if (numIntCounts != 0) {
            this.intCounts = new int[numIntCounts];
        }
        if (numByteCounts != 0) {
            this.byteCounts = new int[numByteCounts];
        }
    }
    
    /**
     * Claims the first unclaimed slot. Once all slots are filled (for example after load), it
     * changes nothing and writes reuse the stored lengths, so rewrites must repeat the same order
     * and lengths.
     */
    private void addIntCount(final int count) {
        for (int i = 0; i < this.intCounts.length; ++i) {
            if (this.intCounts[i] == 0) {
                this.intCounts[i] = count;
                break;
            }
        }
    }
    
    private void addByteCount(final int count) {
        for (int i = 0; i < this.byteCounts.length; ++i) {
            if (this.byteCounts[i] == 0) {
                this.byteCounts[i] = count;
                break;
            }
        }
    }
    
    /**
     * A slot starts in ints at the sum of all earlier slot lengths; e.g. lengths {1, 5, 1} put
     * slot 2 at offset 6.
     */
    private int intOffset(final int slot) {
        int sum = 0;
        for (int i = 0; i < slot + 1; ++i) {
            if (this.intCounts[i] != 0) {
                sum += this.intCounts[i];
            }
        }
        return sum - this.intCounts[slot];
    }
    
    private int byteOffset(final int slot) {
        int sum = 0;
        for (int i = 0; i < slot + 1; ++i) {
            if (this.byteCounts[i] != 0) {
                sum += this.byteCounts[i];
            }
        }
        return sum - this.byteCounts[slot];
    }
    
    /**
     * For example, writeInt(7) followed by writeIntArray({4, 5}) leaves ints starting {7, 4, 5}
     * and intCounts starting {1, 2}.
     */
    public final void writeIntArray(final int[] arr) {
        this.addIntCount(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            this.ints[this.intOffset(this.intIndex) + i] = arr[i];
        }
        ++this.intIndex;
    }
    
    /**
     * The slot's recorded length sets the size of the returned array, so reads must visit the
     * slots in write order.
     */
    public final int[] readIntArray() {
        final int[] result = new int[this.intCounts[this.intIndex]];
        for (int i = 0; i < this.intCounts[this.intIndex]; ++i) {
            result[i] = this.ints[this.intOffset(this.intIndex) + i];
        }
        ++this.intIndex;
        return result;
    }
    
    public final void writeInt(final int value) {
        this.addIntCount(1);
        this.ints[this.intOffset(this.intIndex)] = value;
        ++this.intIndex;
    }
    
    /**
     * Takes the first value of the current slot without checking the slot's length.
     */
    public final int readInt() {
        final int result = this.ints[this.intOffset(this.intIndex)];
        ++this.intIndex;
        return result;
    }
    
    /**
     * Same slot scheme as for ints, using bytes, byteCounts and byteIndex.
     */
    public final void writeByteArray(final byte[] arr) {
        this.addByteCount(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            this.bytes[this.byteOffset(this.byteIndex) + i] = arr[i];
        }
        ++this.byteIndex;
    }
    
    public final byte[] readByteArray() {
        final byte[] result = new byte[this.byteCounts[this.byteIndex]];
        for (int i = 0; i < this.byteCounts[this.byteIndex]; ++i) {
            result[i] = this.bytes[this.byteOffset(this.byteIndex) + i];
        }
        ++this.byteIndex;
        return result;
    }
    
    public final void writeByte(final byte value) {
        this.addByteCount(1);
        this.bytes[this.byteOffset(this.byteIndex)] = value;
        ++this.byteIndex;
    }
    
    public final byte readByte() {
        final byte result = this.bytes[this.byteOffset(this.byteIndex)];
        ++this.byteIndex;
        return result;
    }
    
    /**
     * Record layout: ints, bytes, bools, intCounts, byteCounts, extraInts, each skipped when null.
     * readAll consumes the same sequence, so the array sizes must match between save and load.
     */
    private void writeAll(final DataOutputStream dos) throws IOException {
        if (this.ints != null) {
            for (int i = 0; i < this.ints.length; ++i) {
                dos.writeInt(this.ints[i]);
            }
        }
        if (this.bytes != null) {
            for (int i = 0; i < this.bytes.length; ++i) {
                dos.writeByte(this.bytes[i]);
            }
        }
        if (this.bools != null) {
            for (int i = 0; i < this.bools.length; ++i) {
                dos.writeBoolean(this.bools[i]);
            }
        }
        if (this.intCounts != null) {
            for (int i = 0; i < this.intCounts.length; ++i) {
                dos.writeInt(this.intCounts[i]);
            }
        }
        if (this.byteCounts != null) {
            for (int i = 0; i < this.byteCounts.length; ++i) {
                dos.writeInt(this.byteCounts[i]);
            }
        }
        if (this.extraInts != null) {
            for (int i = 0; i < this.extraInts.length; ++i) {
                dos.writeInt(this.extraInts[i]);
            }
        }
    }
    
    /**
     * Fills the arrays in place, so their current lengths decide how much is read. A shorter
     * record ends in an EOFException, which load prints and then continues.
     */
    private void readAll(final DataInputStream dis) throws IOException {
        if (this.ints != null) {
            for (int i = 0; i < this.ints.length; ++i) {
                this.ints[i] = dis.readInt();
            }
        }
        if (this.bytes != null) {
            for (int i = 0; i < this.bytes.length; ++i) {
                this.bytes[i] = dis.readByte();
            }
        }
        if (this.bools != null) {
            for (int i = 0; i < this.bools.length; ++i) {
                this.bools[i] = dis.readBoolean();
            }
        }
        if (this.intCounts != null) {
            for (int i = 0; i < this.intCounts.length; ++i) {
                this.intCounts[i] = dis.readInt();
            }
        }
        if (this.byteCounts != null) {
            for (int i = 0; i < this.byteCounts.length; ++i) {
                this.byteCounts[i] = dis.readInt();
            }
        }
        if (this.extraInts != null) {
            for (int i = 0; i < this.extraInts.length; ++i) {
                this.extraInts[i] = dis.readInt();
            }
        }
    }
}
