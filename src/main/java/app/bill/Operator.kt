/*
 * Binary operators: precedence 32 for * and /, 16 for + and -, 4 for comparisons.
 */
package app.bill

internal enum class Operator(val precedence: Int, private val symbol: String) {
    ADD(16, "+"), MINUS(16, "-"), MULTI(32, "*"), DIV(32, "/"), EQUAL(4, "=="), UNEQUAL(4, "!="), BE(4, ">="), LE(4, "<="), BT(
        4,
        ">"
    ),
    LT(4, "<");

    override fun toString(): String {
        return symbol
    }
}
