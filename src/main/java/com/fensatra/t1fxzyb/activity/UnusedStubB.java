/*
 * Declares an empty final class that has no members or behavior.
 */
package com.fensatra.t1fxzyb.activity;

public final class UnusedStubB {
}
