/*
 * Holds a single layout resource ID, assigned once in a static initializer.
 */
package res;

public final class ResourceIds {

  public static final int layoutId;

  static {
    layoutId = 2131755038;
  }

}
