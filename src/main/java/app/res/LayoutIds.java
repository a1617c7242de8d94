/*
 * Holds three layout resource IDs as public compile-time int constants.
 */
package app.res;

/**
 * 资源ID常量类
 */
public final class LayoutIds {
    public static final int DIALOG_LAYOUT = 2130968624;

    public static final int BUTTON_LAYOUT = 2130969115;

    public static final int ROW_LAYOUT = 2130969309;
}
