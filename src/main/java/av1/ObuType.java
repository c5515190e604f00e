/*
 * Names the AV1 OBU header type codes, with each constant carrying its numeric code. all() returns
 * the constants in declaration order, which is ascending by code, as a fixed-size list.
 */
package av1;

import java.util.Arrays;
import java.util.List;

/**
 * The OBU types of the AV1 bitstream, by the 4-bit value in bits 3..6 of the first header byte.
 * Values that AV1 leaves unassigned map to RESERVED.
 */
public enum ObuType {
    RESERVED(0),
    SEQUENCE_HEADER(1),
    TEMPORAL_DELIMITER(2),
    FRAME_HEADER(3),
    TILE_GROUP(4),
    METADATA(5),
    FRAME(6),
    REDUNDANT_FRAME_HEADER(7),
    TILE_LIST(8),
    PADDING(15);

    private final int type;

    ObuType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static List<ObuType> all() {
        return Arrays.asList(values());
    }
}
