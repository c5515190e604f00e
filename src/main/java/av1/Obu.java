/*
 * Holds one OBU as the three byte arrays the parser slices out of a stream: the header, the LEB128
 * size field and the payload. The arrays are stored by reference, and toBytes joins them back into
 * one contiguous array.
 */
package av1;

import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class Obu {

    private final byte[] header;
    private final byte[] leb128;
    private final byte[] data;

    public Obu(byte[] header, byte[] leb128, byte[] data) {
        Intrinsics.checkNotNullParameter(header, "header");
        // The size field is not checked here, so it may be null.
        Intrinsics.checkNotNullParameter(data, "data");
        this.header = header;
        this.leb128 = leb128;
        this.data = data;
    }

    /**
     * Convert this OBU to a byte array
     */
    public final byte[] toBytes() {
        // A null size field becomes an empty array, so the result is then the header bytes
        // followed directly by the payload; otherwise it is header, size field, payload, in that
        // order.
        byte[] headerAndLeb128 = ArraysKt.plus(this.header, this.leb128 != null ? this.leb128 : new byte[0]);
        return ArraysKt.plus(headerAndLeb128, this.data);
    }

    public final byte[] getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return "Obu(header=" + Arrays.toString(header) + "," +
                " leb128=" + Arrays.toString(leb128) + ", data=" + Arrays.toString(data) + ')';
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Obu)) {
                return false;
            }

            Obu it = (Obu) other;
            if (!Intrinsics.areEqual(this.header, it.header)) {
                return false;
            }

            if (!Intrinsics.areEqual(this.leb128, it.leb128)) {
                return false;
            }

            if (!Intrinsics.areEqual(this.data, it.data)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(this.header);
        // A null size field adds 0 at this step.
        result = result * 31 + (this.leb128 == null ? 0 : Arrays.hashCode(this.leb128));
        result = result * 31 + Arrays.hashCode(this.data);
        return result;
    }
}
