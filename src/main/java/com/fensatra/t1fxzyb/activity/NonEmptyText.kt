/*
 * Predicate that is true for any string with at least one character.
 */
package com.fensatra.t1fxzyb.activity

internal val nonEmptyText: (String) -> Boolean = { it.length > 0 }
