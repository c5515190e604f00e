package av1;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits an AV1 byte stream into OBUs, each made of a header, a LEB128 size field and a payload.
 */
public final class Av1ObuParser {

    /**
     * Parse the AV1 bitstream and return a list of OBU data structures.
     *
     * @param av1Data AV1 bitstream
     * @return List of OBU
     */
    public final List<Obu> parseObus(byte[] av1Data) {
        Intrinsics.checkNotNullParameter(av1Data, "av1Data");
        List<Obu> obus = new ArrayList<>();

        int curPos = 0;
        // Every OBU must carry a size field, because one is always read after the header.
        while (curPos < av1Data.length) {
            byte[] header = this.readHeader(av1Data, curPos);
            int lebPos = curPos + header.length;
            Pair<Long, Integer> leb = this.readLeb128(av1Data, lebPos);
            byte[] leb128 = ArraysKt.sliceArray(av1Data, RangesKt.until(lebPos, leb.getSecond().intValue() + lebPos));
            int dataPos = lebPos + leb128.length;
            byte[] data = ArraysKt.sliceArray(av1Data, RangesKt.until(dataPos, (int) leb.getFirst().longValue() + dataPos));
            // The next OBU starts immediately after this payload.
            curPos = dataPos + data.length;
            obus.add(new Obu(header, leb128, data));
        }

        return obus;
    }

    /**
     * Convert a value to a LEB128-encoded byte array
     */
    public final byte[] writeLeb128(long value) {
        List<Byte> bytes = new ArrayList<>();
        do {
            // Example: 300 encodes as 0xAC 0x02, that is 44 with the continuation bit set, then 2.
            // Zero still yields one byte, 0x00. The shift is unsigned, so a negative value takes
            // 10 bytes.
            byte b = (byte) (int) (value & 127L);
            value >>>= 7;
            if (value != 0L) {
                // more bytes follow: set the continuation bit
                b = (byte) (b | 128);
            }
            bytes.add(b);
        } while (value != 0L);

        return CollectionsKt.toByteArray(bytes);
    }

    /**
     * Example: header byte 0x12 gives (0x12 & 0x78) >>> 3 = 2.
     */
    public final ObuType typeOf(byte headerByte) {
        // the OBU type sits in bits 3..6 of the first header byte
        int type = (headerByte & 120) >>> 3;
        ObuType match = null;
        Iterator<ObuType> iterator = ObuType.all().iterator();
        while (iterator.hasNext()) {
            ObuType it = iterator.next();
            if (it.getType() == type) {
                match = it;
                break;
            }
        }

        // An unknown type value maps to RESERVED, never to null.
        if (match == null) {
            return ObuType.RESERVED;
        }

        return match;
    }

    /**
     * Read OBU header from the given data at the current position.
     *
     * @return OBU header bytes
     */
    private final byte[] readHeader(byte[] data, int curPos) {
        List<Byte> header = new ArrayList<>();
        // The header is one byte, or two when the extension flag is set; the data must hold that
        // many bytes from curPos.
        byte b1 = data[curPos];
        header.add(b1);
        // the extension flag announces a second header byte
        boolean hasExtension = (b1 >>> 2 & 0x01) == 1;
        if (hasExtension) {
            b1 = data[curPos + 1];
            header.add(b1);
        }
        return CollectionsKt.toByteArray(header);
    }

    /**
     * Read a LEB128 value from the given data at the current position.
     *
     * @return LEB128 value and the number of bytes read
     */
    private final Pair<Long, Integer> readLeb128(byte[] data, int curPos) {
        // parse the lebsize field
        long lebsize = 0;
        int size = 0;
        byte b;
        do {
            // Example: 0xAC 0x02 reads as 44 | (2 << 7) = 300 with a size of 2. If the last byte
            // in the array has its continuation bit set, reading runs past the end and throws.
            b = data[curPos + size];
            lebsize |= (long) ( b & 0x7f) << (size * 7);
            ++size;
        } while ((b & 0x80) != 0);
        return new Pair<>(lebsize, size);
    }
}
