/*
 * Holds two attribute id arrays plus named index constants 0 through 21 for use with them. The
 * default array has 18 entries and the extended one has 22, so indexes 18 to 21 fit only the
 * extended array.
 */
package app.resid;

public final class AttrIndexes {

  /**
   * Each index equals the number in its name.
   */
  public static final int attrIndex0;

  public static final int attrIndex1;

  public static final int attrIndex10;

  public static final int attrIndex11;

  public static final int attrIndex12;

  public static final int attrIndex13;

  public static final int attrIndex14;

  public static final int attrIndex15;

  public static final int attrIndex16;

  public static final int attrIndex17;

  public static final int attrIndex18;

  public static final int attrIndex19;

  public static final int attrIndex2;

  public static final int attrIndex20;

  public static final int attrIndex21;

  public static final int attrIndex3;

  public static final int attrIndex4;

  public static final int attrIndex5;

  public static final int attrIndex6;

  public static final int attrIndex7;

  public static final int attrIndex8;

  public static final int attrIndex9;

  /**
   * 18 ids in ascending order.
   */
  public static final int[] attrIdsDefault;

  /**
   * 22 ids in ascending order; from index 8 on, its entries no longer match the default array at
   * the same index.
   */
  public static final int[] attrIdsExtended;

  static {
    attrIndex0 = 0;
    attrIndex1 = 1;
    attrIndex2 = 2;
    attrIndex3 = 3;
    attrIndex4 = 4;
    attrIndex5 = 5;
    attrIndex6 = 6;
    attrIndex7 = 7;
    attrIndex8 = 8;
    attrIndex9 = 9;
    attrIndex10 = 10;
    attrIndex11 = 11;
    attrIndex12 = 12;
    attrIndex13 = 13;
    attrIndex14 = 14;
    attrIndex15 = 15;
    attrIndex16 = 16;
    attrIndex17 = 17;
    attrIndex18 = 18;
    attrIndex19 = 19;
    attrIndex20 = 20;
    attrIndex21 = 21;
    // The first 8 entries match the extended array position for position.
    int[] defaultIds = {2130969449,
            2130969450,
            2130969454,
            2130969455,
            2130969456,
            2130969457,
            2130969458,
            2130969459,
            2130969479,
            2130969492,
            2130969495,
            2130969496,
            2130969497,
            2130969498,
            2130969499,
            2130969500,
            2130969501,
            2130969504};
    attrIdsDefault = defaultIds;
    // Adds ids the default array lacks, so an id's index can differ between the two arrays.
    int[] extendedIds = {2130969449,
            2130969450,
            2130969454,
            2130969455,
            2130969456,
            2130969457,
            2130969458,
            2130969459,
            2130969468,
            2130969479,
            2130969492,
            2130969495,
            2130969496,
            2130969497,
            2130969499,
            2130969500,
            2130969501,
            2130969502,
            2130969503,
            2130969504,
            2130969505,
            2130969506};
    attrIdsExtended = extendedIds;
  }
}
