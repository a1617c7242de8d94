/*
 * Holds 59 public static final int constants set from literals, so Java treats each as a
 * compile-time constant. Callers copy the number into their own class files, and a change here
 * does not reach them until they are recompiled. The suffix in each name does not follow value
 * order, so sorting names is not sorting values.
 */
package app.resources;

public final class DimenIds {

    public static final int dimenId1 = 2131165281;

    public static final int dimenId2 = 2131165541;

    public static final int dimenId3 = 2131165670;

    public static final int dimenId4 = 2131165671;

    public static final int dimenId5 = 2131165672;

    public static final int dimenId6 = 2131165704;

    public static final int dimenId7 = 2131165716;

    public static final int dimenId8 = 2131165724;

    public static final int dimenId9 = 2131165725;

    public static final int dimenId10 = 2131165726;

    public static final int dimenId11 = 2131165727;

    /**
     * Value order breaks here: dimenId11 is 2131165727, but dimenId12 drops back to 2131165282,
     * just one above dimenId1.
     */
    public static final int dimenId12 = 2131165282;

    public static final int dimenId13 = 2131165549;

    public static final int dimenId14 = 2131165283;

    public static final int dimenId15 = 2131165542;

    public static final int dimenId16 = 2131165288;

    public static final int dimenId17 = 2131165551;

    public static final int dimenId18 = 2131165289;

    public static final int dimenId19 = 2131165550;

    public static final int dimenId20 = 2131165291;

    public static final int dimenId21 = 2131165556;

    public static final int dimenId22 = 2131165292;

    public static final int dimenId23 = 2131165590;

    public static final int dimenId24 = 2131165296;

    public static final int dimenId25 = 2131165558;

    public static final int dimenId26 = 2131165300;

    public static final int dimenId27 = 2131165593;

    public static final int dimenId28 = 2131165301;

    public static final int dimenId29 = 2131165591;

    public static final int dimenId30 = 2131165306;

    public static final int dimenId31 = 2131165598;

    public static final int dimenId32 = 2131165321;

    public static final int dimenId33 = 2131165597;

    public static final int dimenId34 = 2131165322;

    public static final int dimenId35 = 2131165599;

    public static final int dimenId36 = 2131165328;

    public static final int dimenId37 = 2131165612;

    /**
     * From dimenId38 the even-suffixed names hold the low run 2131165507, 2131165508, 2131165509,
     * 2131165515, then 2131165524 up to 2131165530 at dimenId58. Each odd-suffixed name sits above
     * the even one before it, such as dimenId39 at 2131165552 and dimenId41 at 2131165639.
     */
    public static final int dimenId38 = 2131165507;

    public static final int dimenId39 = 2131165552;

    public static final int dimenId40 = 2131165508;

    public static final int dimenId41 = 2131165639;

    public static final int dimenId42 = 2131165509;

    public static final int dimenId43 = 2131165532;

    public static final int dimenId44 = 2131165515;

    public static final int dimenId45 = 2131165533;

    public static final int dimenId46 = 2131165524;

    public static final int dimenId47 = 2131165613;

    public static final int dimenId48 = 2131165525;

    public static final int dimenId49 = 2131165611;

    public static final int dimenId50 = 2131165526;

    public static final int dimenId51 = 2131165614;

    public static final int dimenId52 = 2131165527;

    public static final int dimenId53 = 2131165615;

    public static final int dimenId54 = 2131165528;

    public static final int dimenId55 = 2131165637;

    public static final int dimenId56 = 2131165529;

    public static final int dimenId57 = 2131165658;

    public static final int dimenId58 = 2131165530;

    /**
     * The last constant is one above dimenId58, so it continues the low run rather than the higher
     * odd-suffixed values.
     */
    public static final int dimenId59 = 2131165531;

}
