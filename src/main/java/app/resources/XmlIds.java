/*
 * Twenty-three fixed int constants that mostly rise with the name suffix, but not strictly, so
 * suffix order cannot stand in for value order.
 */
package app.resources;

public final class XmlIds {

    public static final int xmlId1 = 2131886506;

    public static final int xmlId2 = 2131886599;

    public static final int xmlId3 = 2131886647;

    public static final int xmlId4 = 2131886834;

    public static final int xmlId5 = 2131886899;

    public static final int xmlId6 = 2131886900;

    public static final int xmlId7 = 2131886901;

    public static final int xmlId8 = 2131886903;

    public static final int xmlId9 = 2131886908;

    public static final int xmlId10 = 2131886909;

    public static final int xmlId11 = 2131887058;

    public static final int xmlId12 = 2131887059;

    public static final int xmlId13 = 2131887067;

    public static final int xmlId14 = 2131887079;

    public static final int xmlId15 = 2131887085;

    /**
     * xmlId16 is 2131887081, which is below xmlId15 at 2131887085 and lies between xmlId14 and
     * xmlId15. It is the only place in this class where a later name holds a smaller value.
     */
    public static final int xmlId16 = 2131887081;

    public static final int xmlId17 = 2131887091;

    public static final int xmlId18 = 2131887092;

    public static final int xmlId19 = 2131887095;

    public static final int xmlId20 = 2131887099;

    public static final int xmlId21 = 2131887100;

    public static final int xmlId22 = 2131887158;

    public static final int xmlId23 = 2131887166;

}
