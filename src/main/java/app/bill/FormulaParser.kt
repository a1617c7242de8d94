/*
 * Turns a formula string into a node tree by scanning left to right. nextNode reads one token at
 * the cursor and returns a node, and parseAll folds each new node into current through combine.
 * Keys found in bracketed references, including keys from nested sub-expressions, are gathered
 * into variables as a side effect. The cursor is never reset, so the first call to parse or
 * getVariables does the real parsing. Later calls reuse the tree that was already built.
 */
package app.bill

// Parses a formula string into a tree of nodes, collecting the referenced variable keys.
class FormulaParser<R>(private val input: String, private val convert: BillValueLookup) : ValueAccumulator<R> {
    private val length: Int = input.length
    /**
     * Node most recently combined; parse walks its parent links to reach the root.
     */
    private lateinit var current: AbstractNode<*, *>
    /**
     * Forward-only cursor into input; once it reaches length, parseAll does no further work.
     */
    private var position = 0
    /**
     * Ordinal passed to lookupPair for each square-bracket key, counting from 0 across the whole
     * input.
     */
    private var tokenIndex = 0

    private val isAtEnd
        get() = position >= length

    /**
     * After the first run only the climb to the root is repeated; with empty input current is
     * never assigned and reading it throws UninitializedPropertyAccessException.
     */
    private fun parse(): AbstractNode<*, *> {
        parseAll()
        while (current.parent != null) {
            current = current.parent as AbstractNode<*, *>
        }
        return current
    }

    /**
     * Returns null at the end of input; whitespace is skipped by going round the loop again.
     */
    private fun nextNode(): AbstractNode<*, *>? {
        while (true) {
            if (position >= length) return null
            val c = input[position]
            if (c.isDigit()) {
                // readNumber does not move the cursor, so its length is added here.
                val number = readNumber()
                position += number.length
                // Yields a Long node when FormulaNode.intMatcher matches the whole text, otherwise
                // a Double node.
                return if (FormulaNode.intMatcher.matches(number)) NumberNode(number.toLong()) else NumberNode(number.toDouble())
            }
            when (c) {
                '+' -> {
                    position++
                    return ArithmeticNode(Operator.ADD)
                }
                '-' -> {
                    position++
                    return ArithmeticNode(Operator.MINUS)
                }
                '*' -> {
                    position++
                    return ArithmeticNode(Operator.MULTI)
                }
                '/' -> {
                    position++
                    return ArithmeticNode(Operator.DIV)
                }
                '(' -> {//如果含有。则取子表达式。
                    // The text up to the matching ')' becomes its own ExpressionNode, and its keys
                    // are merged into this parser's variables.
                    position++
                    val ret: ExpressionNode<*> = ExpressionNode<Any?>(readBracketed('(', ')'), convert, '(', ')')
                    variables.addAll(ret.keys)
                    return ret
                }
                '{' -> {
                    position++
                    val ret: ExpressionNode<*> = ExpressionNode<Any?>(readBracketed('{', '}'), convert, '{', '}')
                    variables.addAll(ret.keys)
                    return ret
                }
                '[' -> {
                    position++
                    val (key, index) = convert.lookupPair(readBracketed('[', ']'), tokenIndex++)
                    variables.add(key)
                    return KeyExprNode<Any?>(key, index, convert)
                }
                '【' -> {
                    position++
                    val (key, index) = convert.lookupPair(readBracketed('【', '】'), tokenIndex++)
                    variables.add(key)
                    return KeyExprNode<Any?>(key, index, convert)
                }
                '"' -> {
                    position++
                    return LiteralNode(readBracketed('"', '"'))
                }
                '\''->{
                    position++
                    return LiteralNode(readBracketed('\'', '\''))
                }
                '=' -> return if (input[++position] == '=') {
                    ++position
                    ComparisonNode(Operator.EQUAL)
                } else {
                    throw IllegalAccessException("错误的表达式$input")
                }
                '!' -> return if (input[++position] == '=') {
                    ++position
                    ComparisonNode(Operator.UNEQUAL)
                } else {
                    FilterNode()
                }
                '>' -> return if (input[++position] == '=') {
                    ++position
                    ComparisonNode2(Operator.BE)
                } else {
                    ComparisonNode2(Operator.BT)
                }
                '<' -> return if (input[++position] == '=') {
                    ++position
                    ComparisonNode2(Operator.LE)
                } else {
                    ComparisonNode2(Operator.LT)
                }
                '&' -> {//双&&
                    // '&' and '&&' both give AndExpression; likewise '|' and '||' both give
                    // EmptyFlagNode.
                    if (input[++position]=='&')++position
                    return AndExpression()
                }
                '|'->{
                    if (input[++position]=='|')++position
                    return EmptyFlagNode()
                }
                else -> if (c.isWhitespace()) ++position else return readWord()
            }
        }
    }

    private fun parseAll() {
        if (!isAtEnd) {
            // The input is known to be non-empty here, so a null first node means it held only
            // whitespace, and that input throws.
            current = nextNode() ?: throw IllegalArgumentException("表达式错误")
            var next = nextNode()
            while (next != null) {
                current = current.combine(next)
                next = nextNode()
            }
        }
    }

    /**
     * Called with the cursor just past the opening character; it tracks nesting and stops after
     * the matching close. Example: at 'a' in "(a(b))c", count goes 1,2,1,0 and the call returns
     * "a(b)", leaving the cursor on 'c'.
     */
    private fun readBracketed(beg:Char, end:Char): String {
        val start = position
        var count = 1
        do {
            if (position >= length) break
            when (input[position++]) {
                /*
                    s e     0
                    (  (    1+
                    )  e    2-
                    */
                end -> --count
                beg -> ++count
            }
        } while (count != 0)
        // Reached when input runs out before the brackets balance.
        if (count != 0) throw IllegalArgumentException("表达式错误")
        return input.substring(start, position - 1)
    }

    @Suppress("UNCHECKED_CAST")
    private fun readWord(): AbstractNode<R, R> {
        val start = position
        while (position < length) {
            if (input[position] in 'a'..'z') ++position
            else break
        }
        val ret = input.substring(start, position)
        return when (ret) {
            "true" -> FormulaNode.trueNode as AbstractNode<R, R>
            "false" -> FormulaNode.falseNode as AbstractNode<R, R>
            "case", "if" ->
                ConditionalNode<R>().also {
                    // 'if' or 'case' takes the next three nodes as its parts, combining each one
                    // that is not null.
                    nextNode()?.let(it::combine)
                    nextNode()?.let(it::combine)
                    nextNode()?.let(it::combine)
                }
            "default", "else" -> nextNode() as AbstractNode<R, R>
            else -> throw IllegalArgumentException("表达式错误$ret")
        }
    }

    private fun readNumber(): String {
        // Matches at the current position; the caller has already seen a digit here, and no match
        // throws NullPointerException.
        val mat = FormulaNode.nFloatMatcher.matchAt(input, position)!!
        return mat.value
    }

    override fun toString(): String {
        return parse().toString()
    }

    /**
     * initial and accumulate both delegate to the root node, parsing first if that has not
     * happened yet.
     */
    override fun initial(): R {
        @Suppress("UNCHECKED_CAST")
        return parse().initial() as R
    }

    override fun accumulate(target: R, key: String): R {
        @Suppress("UNCHECKED_CAST")
        return (parse() as AbstractNode<*, R>).accumulate(target, key)
    }


    fun variableIndex(key: String): Int {
        // Delegates to countKey on the root of the parsed tree.
        return parse().countKey(key)
    }

    /**
     * Filled during tokenising by nextNode, not by a separate pass over the tree.
     */
    private val variables: MutableSet<String> = mutableSetOf()

    /**
     * Returns the same mutable set the parser fills, typed as read-only, and parses first if input
     * remains.
     */
    fun getVariables(): Set<String> = variables.also {
        if (!isAtEnd) {
            parseAll()
        }
    }
}
