/*
 * Eight fixed int constants whose values rise with each name's suffix, from colorId1 at 2131230889
 * to colorId8 at 2131231045, with uneven gaps between neighbours.
 */
package app.resources;

public final class ColorIds {

    public static final int colorId1 = 2131230889;

    public static final int colorId2 = 2131231019;

    public static final int colorId3 = 2131231021;

    public static final int colorId4 = 2131231034;

    public static final int colorId5 = 2131231035;

    public static final int colorId6 = 2131231037;

    public static final int colorId7 = 2131231039;

    public static final int colorId8 = 2131231045;

}
