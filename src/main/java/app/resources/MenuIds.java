/*
 * Twenty fixed int constants whose values strictly increase with the suffix, from 2131820586 to
 * 2131820790. Several are adjacent numbers, such as menuId2 to menuId4 and menuId16 to menuId19.
 */
package app.resources;

public final class MenuIds {

    /**
     * menuId1 sits 54 below menuId2, the widest gap between neighbouring names.
     */
    public static final int menuId1 = 2131820586;

    public static final int menuId2 = 2131820640;

    public static final int menuId3 = 2131820641;

    public static final int menuId4 = 2131820642;

    public static final int menuId5 = 2131820645;

    public static final int menuId6 = 2131820663;

    public static final int menuId7 = 2131820665;

    public static final int menuId8 = 2131820698;

    public static final int menuId9 = 2131820746;

    public static final int menuId10 = 2131820747;

    public static final int menuId11 = 2131820748;

    public static final int menuId12 = 2131820749;

    public static final int menuId13 = 2131820752;

    public static final int menuId14 = 2131820758;

    public static final int menuId15 = 2131820763;

    public static final int menuId16 = 2131820777;

    public static final int menuId17 = 2131820778;

    public static final int menuId18 = 2131820779;

    public static final int menuId19 = 2131820780;

    public static final int menuId20 = 2131820790;

}
