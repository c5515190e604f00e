/*
 * Holds one integer resource id constant for a theme attribute.
 */
package resources.ids;

/**
 * 属性资源id
 */
public final class AttrIds {
    public static final int themeAttr = 0x7f0303ab;
}
