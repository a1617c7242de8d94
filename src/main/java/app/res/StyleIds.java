/*
 * Holds styleable attribute arrays and the index constants that pick entries from them. Each INDEX
 * constant is a position in the array whose name it shares, so a lookup pairs an array with its
 * own indices. The constants are interleaved across arrays, which does not affect their use.
 */
package app.res;

/**
 * 风格属性资源常量类。
 * 数组名为 STYLEABLE_首个属性ID十六进制_元素个数，
 * 下标常量名为 所属数组名_INDEX_下标值。
 */
public final class StyleIds {
    /**
     * STYLEABLE_0101019D_12 has indices 0 through 11, all defined here, matching its twelve
     * entries.
     */
    public static final int STYLEABLE_0101019D_12_INDEX_1 = 1;
    public static final int STYLEABLE_0101019D_12_INDEX_3 = 3;
    /**
     * STYLEABLE_010101A5_5 uses indices 0 to 4 for its five entries.
     */
    public static final int STYLEABLE_010101A5_5_INDEX_0 = 0;
    public static final int STYLEABLE_0101019D_12_INDEX_2 = 2;
    public static final int STYLEABLE_010101A5_5_INDEX_1 = 1;
    public static final int STYLEABLE_0101019D_12_INDEX_5 = 5;
    public static final int STYLEABLE_010101A5_5_INDEX_2 = 2;
    public static final int STYLEABLE_0101019D_12_INDEX_4 = 4;
    public static final int STYLEABLE_010101A5_5_INDEX_3 = 3;
    public static final int STYLEABLE_0101019D_12_INDEX_7 = 7;
    public static final int STYLEABLE_010101A5_5_INDEX_4 = 4;
    public static final int STYLEABLE_0101019D_12_INDEX_9 = 9;
    public static final int STYLEABLE_0101019D_12_INDEX_8 = 8;
    /**
     * STYLEABLE_7F0401BB_7 uses indices 0 to 6 for its seven entries.
     */
    public static final int STYLEABLE_7F0401BB_7_INDEX_0 = 0;
    public static final int STYLEABLE_0101019D_12_INDEX_11 = 11;
    public static final int STYLEABLE_7F0401BB_7_INDEX_1 = 1;
    public static final int STYLEABLE_0101019D_12_INDEX_10 = 10;
    public static final int STYLEABLE_7F0401BB_7_INDEX_2 = 2;
    /**
     * STYLEABLE_010101A5_2 and STYLEABLE_010101A5_5 keep separate indices: index 1 reads 16844052
     * from the first but 16843551 from the second.
     */
    public static final int STYLEABLE_010101A5_2_INDEX_0 = 0;
    public static final int STYLEABLE_7F0401BB_7_INDEX_3 = 3;
    public static final int STYLEABLE_7F0401BB_7_INDEX_4 = 4;
    public static final int STYLEABLE_010101A5_2_INDEX_1 = 1;
    public static final int STYLEABLE_7F0401BB_7_INDEX_5 = 5;
    public static final int STYLEABLE_7F0401BB_7_INDEX_6 = 6;
    public static final int STYLEABLE_0101019D_12_INDEX_6 = 6;
    /**
     * STYLEABLE_01010532_10 uses indices 0 to 9 for its ten entries.
     */
    public static final int STYLEABLE_01010532_10_INDEX_0 = 0;
    public static final int STYLEABLE_01010532_10_INDEX_1 = 1;
    public static final int STYLEABLE_0101019D_12_INDEX_0 = 0;
    public static final int STYLEABLE_01010532_10_INDEX_2 = 2;
    public static final int STYLEABLE_01010532_10_INDEX_3 = 3;
    public static final int STYLEABLE_01010532_10_INDEX_4 = 4;
    public static final int STYLEABLE_01010532_10_INDEX_5 = 5;
    public static final int STYLEABLE_01010532_10_INDEX_6 = 6;
    public static final int STYLEABLE_01010532_10_INDEX_7 = 7;
    public static final int STYLEABLE_01010532_10_INDEX_8 = 8;
    public static final int STYLEABLE_01010532_10_INDEX_9 = 9;

    // 风格属性资源数组
    public static final int[] STYLEABLE_7F040322_2 = {2130969378, 2130969415};
    /**
     * Values in each array ascend; inserting or reordering entries would shift what every matching
     * INDEX constant reads. STYLEABLE_7F040322_2 has no index constants here.
     */
    public static final int[] STYLEABLE_010101A5_5 = {16843173, 16843551, 16844359, 2130968624, 2130969115};
    public static final int[] STYLEABLE_7F0401BB_7 = {2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025};
    public static final int[] STYLEABLE_01010532_10 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969017, 2130969026, 2130969027, 2130969028, 2130969697};
    public static final int[] STYLEABLE_0101019D_12 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_010101A5_2 = {16843173, 16844052};
}
