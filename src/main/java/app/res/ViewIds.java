/*
 * Holds view resource IDs as public int constants; each name is meant to mirror its value, so the
 * two must change together.
 */
package app.res;

/**
 * 视图资源ID常量类，字段名为资源ID的十六进制值
 */
public final class ViewIds {
    /**
     * Constants are interleaved rather than sorted; being compile-time constants, their order has
     * no effect.
     */
    public static final int ID_7F090016 = 2131296278;
    public static final int ID_7F090032 = 2131296306;
    public static final int ID_7F090017 = 2131296279;
    public static final int ID_7F090034 = 2131296308;
    public static final int ID_7F090018 = 2131296280;
    public static final int ID_7F090033 = 2131296307;
    public static final int ID_7F090019 = 2131296281;
    public static final int ID_7F090036 = 2131296310;
    public static final int ID_7F09001A = 2131296282;
    public static final int ID_7F090035 = 2131296309;
    public static final int ID_7F09001B = 2131296283;
    /**
     * First of the 12 higher values, which lie between 2131297242 and 2131297254; the other 33 use
     * 2131296278 to 2131296310 with no gaps, and no two constants share a value.
     */
    public static final int ID_7F0903DB = 2131297243;
    public static final int ID_7F09001C = 2131296284;
    public static final int ID_7F0903DD = 2131297245;
    public static final int ID_7F09001D = 2131296285;
    public static final int ID_7F0903DC = 2131297244;
    public static final int ID_7F09001E = 2131296286;
    public static final int ID_7F0903DF = 2131297247;
    public static final int ID_7F09001F = 2131296287;
    public static final int ID_7F0903DE = 2131297246;
    public static final int ID_7F090020 = 2131296288;
    public static final int ID_7F0903E1 = 2131297249;
    public static final int ID_7F090021 = 2131296289;
    public static final int ID_7F0903E0 = 2131297248;
    public static final int ID_7F090022 = 2131296290;
    public static final int ID_7F0903E2 = 2131297250;
    public static final int ID_7F090023 = 2131296291;
    public static final int ID_7F0903E5 = 2131297253;
    public static final int ID_7F090024 = 2131296292;
    public static final int ID_7F0903DA = 2131297242;
    public static final int ID_7F090025 = 2131296293;
    public static final int ID_7F090026 = 2131296294;
    public static final int ID_7F090030 = 2131296304;
    public static final int ID_7F090027 = 2131296295;
    public static final int ID_7F090031 = 2131296305;
    public static final int ID_7F090028 = 2131296296;
    public static final int ID_7F0903E6 = 2131297254;
    public static final int ID_7F090029 = 2131296297;
    public static final int ID_7F0903E4 = 2131297252;
    public static final int ID_7F09002A = 2131296298;
    /**
     * From here to the end the values rise by one per line.
     */
    public static final int ID_7F09002B = 2131296299;
    public static final int ID_7F09002C = 2131296300;
    public static final int ID_7F09002D = 2131296301;
    public static final int ID_7F09002E = 2131296302;
    public static final int ID_7F09002F = 2131296303;
}
