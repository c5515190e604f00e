package resources.ids;

/**
 * id values for colors in XML
 */
public final class ColorIds {
    /**
     * These IDs are consecutive entries of the same resource type.
     */
    public static final int colorFirst = 0x7f060091;

    public static final int colorSecond = 0x7f060092;

    public static final int colorThird = 0x7f060093;
}
