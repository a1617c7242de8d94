/*
 * Holds 40 fixed int constants whose suffix order is not value order, so a larger suffix does not
 * mean a larger number. Because each is a compile-time constant, callers embed the number and must
 * be recompiled after a change.
 */
package app.resources;

public final class LayoutIds {

    /**
     * Up to layoutId21 the odd-suffixed values climb from 2130968637 to 2130968799. Each
     * even-suffixed value in that range sits far higher, between 2130969310 and 2130969634.
     */
    public static final int layoutId1 = 2130968637;

    public static final int layoutId2 = 2130969310;

    public static final int layoutId3 = 2130968657;

    public static final int layoutId4 = 2130969436;

    public static final int layoutId5 = 2130968680;

    public static final int layoutId6 = 2130969379;

    public static final int layoutId7 = 2130968681;

    public static final int layoutId8 = 2130969516;

    public static final int layoutId9 = 2130968682;

    public static final int layoutId10 = 2130969515;

    public static final int layoutId11 = 2130968722;

    public static final int layoutId12 = 2130969518;

    public static final int layoutId13 = 2130968736;

    public static final int layoutId14 = 2130969607;

    public static final int layoutId15 = 2130968751;

    public static final int layoutId16 = 2130969519;

    public static final int layoutId17 = 2130968785;

    public static final int layoutId18 = 2130969634;

    public static final int layoutId19 = 2130968786;

    public static final int layoutId20 = 2130969631;

    public static final int layoutId21 = 2130968799;

    /**
     * At layoutId22 the alternation flips: layoutId22 at 2130968805 continues the low run, while
     * layoutId23 jumps to 2130969670, the largest value in this class.
     */
    public static final int layoutId22 = 2130968805;

    public static final int layoutId23 = 2130969670;

    public static final int layoutId24 = 2130968810;

    public static final int layoutId25 = 2130968814;

    public static final int layoutId26 = 2130968928;

    public static final int layoutId27 = 2130969517;

    public static final int layoutId28 = 2130968930;

    public static final int layoutId29 = 2130968931;

    public static final int layoutId30 = 2130969280;

    public static final int layoutId31 = 2130968932;

    public static final int layoutId32 = 2130969290;

    /**
     * From layoutId33 to layoutId40 the values strictly increase, from 2130968935 through
     * 2130969251.
     */
    public static final int layoutId33 = 2130968935;

    public static final int layoutId34 = 2130968995;

    public static final int layoutId35 = 2130969080;

    public static final int layoutId36 = 2130969225;

    public static final int layoutId37 = 2130969226;

    public static final int layoutId38 = 2130969239;

    public static final int layoutId39 = 2130969247;

    public static final int layoutId40 = 2130969251;

}
