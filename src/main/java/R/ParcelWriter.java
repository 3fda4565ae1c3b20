/*
 * Reads and writes tagged blocks in an android Parcel, where each block is an int length, an int
 * tag and then its payload. On the writing side, beginBlock fills in each block's length once the
 * next block starts. On the reading side, skipTo walks block headers from position up to endPos.
 * nested returns a child over the same parcel that shares the parent's key, value and object maps.
 */
package R;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends ParcelWriterBase {
    public final Parcel parcel;
    /**
     * Maps each tag to the parcel offset of its block header, where beginBlock later writes that
     * block's length.
     */
    public final SparseIntArray positions;
    public final String prefix;
    public final int startPos;
    public final int endPos;
    /**
     * Tag of the block still being written; -1 means none, so the first beginBlock has no length
     * to fill in.
     */
    public int openKey = -1;
    public int nextTag = -1;
    public int position;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelWriter(Parcel parcel, int startPos, int endPos, String prefix, ArrayMap keys, ArrayMap values, ArrayMap objects) {
        super(keys, values, objects);
        this.positions = new SparseIntArray();
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.position = startPos;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter nested() {
        Parcel parcel = this.parcel;
        // The child ends at the parent's endPos while the parent has not scanned yet, and
        // otherwise at the parent's current scan position.
        return new ParcelWriter(parcel, parcel.dataPosition(), this.position == this.startPos ? this.endPos : this.position, this.prefix + "  ", this.keys, this.values, this.objects);
    }

    // Walks forward block by block (length, tag) until the requested tag is reached or passed.
    @Override
    public final boolean skipTo(int i) {
        while (true) {
            int pos = this.position;
            int end = this.endPos;
            if (pos >= end) {
                return this.nextTag == i;
            }
            int tag = this.nextTag;
            if (tag == i) {
                return true;
            }
            // Tags compare as decimal strings. With a current tag of 10 and a requested 9, "10"
            // sorts before "9", so scanning goes on.
            if (String.valueOf(tag).compareTo(String.valueOf(i)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            int readInt = this.parcel.readInt();
            this.nextTag = this.parcel.readInt();
            // The stored length counts from the start of the header, so adding it lands on the
            // next header.
            this.position += readInt;
        }
    }

    // Writes the length of the previous block into its header, then starts a new block header (length placeholder, tag).
    @Override
    public final void beginBlock(int i) {
        int previous = this.openKey;
        if (previous >= 0) {
            int start = this.positions.get(previous);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(start);
            // Example: a header at offset 100 and a next call at offset 120 store 20, which covers
            // the 8 header bytes and 12 bytes of payload.
            this.parcel.writeInt(dataPosition - start);
            this.parcel.setDataPosition(dataPosition);
        }
        this.openKey = i;
        this.positions.put(i, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(i);
    }
}
