/*
 * A single compile-time int constant, so any referencing code copies its value when it is
 * compiled.
 */
package app.resources;

public final class RawIds {

    public static final int rawId1 = 2131689472;

}
