/*
 * Four resource id constants set in a static block, so they are not compile-time constants and
 * cannot be case labels.
 */
package app.resid;

public final class ResIdGroupA {

  public static final int resIdA;

  public static final int resIdB;

  public static final int resIdC;

  public static final int resIdD;

  static {
    resIdA = 2131297186;
    resIdB = 2131297188;
    resIdC = 2131297189;
    resIdD = 2131297190;
  }
}
