/*
 * Twenty fixed int constants whose values strictly increase with the suffix, so ordering names by
 * suffix gives the same order as ordering their values.
 */
package app.resources;

public final class StyleIds {

    public static final int styleId1 = 2131492947;

    public static final int styleId2 = 2131492948;

    public static final int styleId3 = 2131492959;

    public static final int styleId4 = 2131492960;

    public static final int styleId5 = 2131492961;

    /**
     * The step from styleId5 at 2131492961 to styleId6 at 2131493036 is 75, the widest in this
     * class; every other step is between 1 and 13.
     */
    public static final int styleId6 = 2131493036;

    public static final int styleId7 = 2131493037;

    public static final int styleId8 = 2131493038;

    public static final int styleId9 = 2131493040;

    public static final int styleId10 = 2131493041;

    public static final int styleId11 = 2131493042;

    public static final int styleId12 = 2131493055;

    public static final int styleId13 = 2131493056;

    public static final int styleId14 = 2131493057;

    public static final int styleId15 = 2131493059;

    public static final int styleId16 = 2131493061;

    public static final int styleId17 = 2131493064;

    public static final int styleId18 = 2131493065;

    public static final int styleId19 = 2131493070;

    public static final int styleId20 = 2131493071;

}
