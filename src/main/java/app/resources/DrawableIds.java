/*
 * Four fixed int constants with consecutive values, 2130837532 through 2130837535, in suffix
 * order.
 */
package app.resources;

public final class DrawableIds {

    public static final int drawableId1 = 2130837532;

    public static final int drawableId2 = 2130837533;

    public static final int drawableId3 = 2130837534;

    public static final int drawableId4 = 2130837535;

}
