/*
 * Checks Av1ObuParser on a hand-built AV1 stream. The stream is split into OBUs and written back
 * byte for byte. The tests also cover LEB128 size encoding and the mapping of an unassigned type
 * value to RESERVED.
 */
package av1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class Av1ObuParserTest {
    private final Av1ObuParser parser = new Av1ObuParser();

    /** A stream of three OBUs (one with an extension byte, one with a two-byte size) is split and joined back. */
    @Test
    public void splitsAStreamIntoObusAndJoinsItBack() throws Exception {
        byte[] payload = new byte[200];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Each header byte holds the type in bits 6 to 3, the extension flag in bit 2 and the
        // has-size flag in bit 1: 0x12 is type 2 with a size, 0x0A is type 1 with a size, and 0x36
        // is type 6 with an extension byte and a size.
        stream.write(new byte[]{0x12, 0x00});                  // temporal delimiter, empty
        stream.write(new byte[]{0x0A, 0x03, 0x01, 0x02, 0x03}); // sequence header, 3 bytes
        stream.write(new byte[]{0x36, 0x28});                  // frame with extension byte 0x28
        // 200 needs two LEB128 bytes, 0xC8 0x01, so this OBU also exercises a multi-byte size.
        stream.write(parser.writeLeb128(payload.length));
        stream.write(payload);
        byte[] av1 = stream.toByteArray();

        List<Obu> obus = parser.parseObus(av1);

        assertEquals(3, obus.size());
        assertEquals(ObuType.TEMPORAL_DELIMITER, parser.typeOf(obus.get(0).getHeader()[0]));
        assertEquals(ObuType.SEQUENCE_HEADER, parser.typeOf(obus.get(1).getHeader()[0]));
        assertArrayEquals(new byte[]{0x36, 0x28}, obus.get(2).getHeader());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Obu obu : obus) joined.write(obu.toBytes());
        assertArrayEquals(av1, joined.toByteArray());
    }

    /** LEB128 puts 7 bits a byte, lowest first, with the top bit telling that more follow. */
    @Test
    public void writesLeb128SevenBitsAByteLowestFirst() {
        // 300 = 2 × 128 + 44: the low seven bits, 44 (0x2C), get the continuation bit to make
        // 0xAC, and 2 follows.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, parser.writeLeb128(300));
    }

    /** An OBU type that AV1 leaves unassigned reads as RESERVED. */
    @Test
    public void unassignedTypeReadsAsReserved() {
        assertEquals(ObuType.RESERVED, parser.typeOf((byte) (9 << 3)));
    }
}
