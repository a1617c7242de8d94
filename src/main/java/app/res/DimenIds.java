/*
 * Holds two dimension resource IDs as compile-time int constants.
 */
package app.res;

/**
 * 资源ID常量类
 */
public final class DimenIds {
    public static final int MARGIN_SMALL = 2131165277;

    public static final int MARGIN_LARGE = 2131165278;
}
