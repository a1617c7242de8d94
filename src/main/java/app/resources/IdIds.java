/*
 * Holds 52 fixed int constants. Each is a constant expression, so code can compare a received int
 * against them with == or use them as case labels in a switch. Two equal labels in one switch will
 * not compile, so a new value must differ from the others used in that switch.
 */
package app.resources;

public final class IdIds {

    /**
     * The first four break the later pattern: idId4 at 2131297386 is the largest value in this
     * class, and idId3 at 2131297348 is the next largest.
     */
    public static final int idId1 = 2131296433;

    public static final int idId2 = 2131296870;

    public static final int idId3 = 2131297348;

    public static final int idId4 = 2131297386;

    /**
     * From idId5 the odd-suffixed constants rise steadily, from 2131296473 to idId51 at
     * 2131296864. The even-suffixed ones between them are larger and not ordered: idId10 is
     * 2131296879 but idId12 is 2131296877.
     */
    public static final int idId5 = 2131296473;

    public static final int idId6 = 2131296873;

    public static final int idId7 = 2131296491;

    public static final int idId8 = 2131296872;

    public static final int idId9 = 2131296506;

    public static final int idId10 = 2131296879;

    public static final int idId11 = 2131296570;

    public static final int idId12 = 2131296877;

    public static final int idId13 = 2131296572;

    public static final int idId14 = 2131296891;

    public static final int idId15 = 2131296573;

    public static final int idId16 = 2131296893;

    public static final int idId17 = 2131296652;

    public static final int idId18 = 2131296892;

    public static final int idId19 = 2131296809;

    public static final int idId20 = 2131296895;

    public static final int idId21 = 2131296810;

    public static final int idId22 = 2131296894;

    public static final int idId23 = 2131296811;

    public static final int idId24 = 2131297077;

    public static final int idId25 = 2131296813;

    public static final int idId26 = 2131296896;

    public static final int idId27 = 2131296814;

    public static final int idId28 = 2131297134;

    public static final int idId29 = 2131296817;

    public static final int idId30 = 2131297168;

    public static final int idId31 = 2131296818;

    public static final int idId32 = 2131296883;

    public static final int idId33 = 2131296820;

    public static final int idId34 = 2131297346;

    public static final int idId35 = 2131296829;

    public static final int idId36 = 2131296866;

    public static final int idId37 = 2131296851;

    public static final int idId38 = 2131296867;

    public static final int idId39 = 2131296853;

    public static final int idId40 = 2131297340;

    public static final int idId41 = 2131296854;

    public static final int idId42 = 2131297167;

    public static final int idId43 = 2131296855;

    public static final int idId44 = 2131297343;

    public static final int idId45 = 2131296856;

    public static final int idId46 = 2131297344;

    public static final int idId47 = 2131296862;

    public static final int idId48 = 2131297345;

    public static final int idId49 = 2131296863;

    public static final int idId50 = 2131297347;

    public static final int idId51 = 2131296864;

    /**
     * idId52 is one above idId51 and ends the odd and even alternation seen above.
     */
    public static final int idId52 = 2131296865;

}
