/*
 * Eleven fixed int constants whose values strictly increase with the suffix. stringId3 to
 * stringId6 are consecutive, from 2131099730 through 2131099733. The step from stringId6 to
 * stringId7 is the widest, 433.
 */
package app.resources;

public final class StringIds {

    public static final int stringId1 = 2131099698;

    public static final int stringId2 = 2131099726;

    public static final int stringId3 = 2131099730;

    public static final int stringId4 = 2131099731;

    public static final int stringId5 = 2131099732;

    public static final int stringId6 = 2131099733;

    public static final int stringId7 = 2131100166;

    public static final int stringId8 = 2131100191;

    public static final int stringId9 = 2131100214;

    public static final int stringId10 = 2131100215;

    public static final int stringId11 = 2131100218;

}
