/*
 * Three fixed int constants whose values rise with the numeric suffix of each name.
 */
package app.resources;

public final class AnimIds {

    public static final int animId1 = 2131361794;

    public static final int animId2 = 2131361823;

    public static final int animId3 = 2131361835;

}
