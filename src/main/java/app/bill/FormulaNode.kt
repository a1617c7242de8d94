package app.bill

/**
 * Shared pieces of the formula parser: the number patterns and the constant nodes of the words
 * true and false.
 */
internal object FormulaNode {
    /** A number without a fraction, read as a Long. */
    val intMatcher = Regex("\\d+")

    /** A number without sign, with an optional fraction. */
    val nFloatMatcher = Regex("\\d+(\\.\\d+)?")

    val trueNode = BooleanLiteralNode(true)

    val falseNode = BooleanLiteralNode(false)
}
