/*
 * One resource id, set in a static block rather than inline.
 */
package app.resid;

public final class ResIdGroupB {

  public static final int resId;

  static {
    resId = 2131493136;
  }
}
