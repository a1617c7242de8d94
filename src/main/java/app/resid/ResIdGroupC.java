/*
 * Eight resource ids set in a static block, each one greater than the last; they are not
 * compile-time constants and cannot serve as case labels.
 */
package app.resid;

public final class ResIdGroupC {

  public static final int resId1;

  public static final int resId2;

  public static final int resId3;

  public static final int resId4;

  public static final int resId5;

  public static final int resId6;

  public static final int resId7;

  public static final int resId8;

  static {
    resId1 = 2131820850;
    resId2 = 2131820851;
    resId3 = 2131820852;
    resId4 = 2131820853;
    resId5 = 2131820854;
    resId6 = 2131820855;
    resId7 = 2131820856;
    resId8 = 2131820857;
  }
}
