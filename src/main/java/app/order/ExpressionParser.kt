/*
 * Evaluates an infix arithmetic text (+, -, *, /, brackets and the "?:" fallback) whose operands
 * are integer literals or names looked up in a DataSource. toPostfix converts the text into a
 * postfix token queue, and evaluate then reduces that queue on a BigDecimal stack. Brackets are
 * not kept as tokens. Each bracket level instead changes shift, which is added to every operator's
 * priority, so inner operators outrank outer ones. Parsing consumes position, so each instance
 * supports only one evaluate call.
 */
package app.order

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.Stack

import app.util.INTEGER_PATTERN
import app.util.toBigDecimal

//解析表达式
class ExpressionParser(private val expressions: String, private val dataSupply: DataSource<*>) {
    private val postfix = ArrayDeque<OperatorSpec>()//后缀表达式
    private var position = 0//索引
    /**
     * Changes by 3 per bracket level, so a "+" one level deep gets priority 3 higher than a
     * top-level "+".
     */
    private var shift = 0//括号带来的优先级偏移

    /**
     * A new state object is created on every call, so adding shift never alters a shared instance.
     */
    private fun Char.toOperator(): OrderStatus {
        return when {
            this == '+' -> OrderStatus.Draft().also { status -> status.value += shift }
            this == '-' -> OrderStatus.Pending().also { status -> status.value += shift }
            this == '*' -> OrderStatus.Paid().also { status -> status.value += shift }
            this == '/' -> OrderStatus.Cancelled().also { status -> status.value += shift }
            this == '?' -> OrderStatus.Unset().also { status -> status.value += shift }
            this == '(' -> OrderStatus.getThreeState()
            this == ')' -> OrderStatus.getPendingState()
            else -> OrderStatus.getInvalidState()
        }
    }

    /**
     * Scans forward to the next operator, bracket or '?' character and stores the trimmed text
     * between as an operand token.
     */
    private fun parseOperand() {
        var index = position
        while (index < expressions.length) {
            if (expressions[index].toOperator() !is OrderStatus.Invalid) break
            index++
        }
        val str = expressions.substring(position, index).trim().toString()
        postfix.add(OperatorSpec(OrderStatus.getInvalidState(), str))
        position = index
    }

    private fun toPostfix() {
        val stack = Stack<OrderStatus>()
        while (position < expressions.length) {
            //转字符返回对应操作符
            val current = expressions[position].toOperator()
            if (current is OrderStatus.Three) {
                shift+=3//正修正值
                position++
                continue
            }
            if (current is OrderStatus.Three2) {
                shift-=3//反修正值
                position++
                continue
            }
            // A '?' counts as the fallback operator only when ':' follows it, and then both
            // characters are consumed. It is pushed without popping lower-priority operators, and
            // a lone '?' is skipped.
            if (current is OrderStatus.Unset) {
                if (position + 1 < expressions.length && expressions[position + 1] == ':') {
                    stack.push(current)
                    position += 2
                } else {
                    position++
                }
                continue
            }
            if (current is OrderStatus.Invalid) {
                parseOperand()
                continue
            }

            // Operators of equal or higher priority are emitted first, so "a-b+c" groups as
            // (a-b)+c.
            while (!stack.isEmpty() && current.value <= stack.peek().value) {
                postfix.add(OperatorSpec(stack.pop()))
            }
            stack.push(current)

            position++
        }
        while (!stack.isEmpty())
            postfix.add(OperatorSpec(stack.pop()))

    }

    /**
     * postfix is filled with add at its tail and read with pop from its head, so tokens are
     * consumed in the order they were emitted. A second call finds position already at the end and
     * has nothing to parse.
     */
    fun evaluate(): Number {
        toPostfix()
        val dataStack = Stack<BigDecimal>()
        // Holds the operand name that produced each value on dataStack, so "?:" can check whether
        // its left name exists in the source.
        val prefixStack = Stack<String>()
        while (postfix.isNotEmpty()) {
            val token = postfix.pop()
            if (token.isPriority) {
                var right = dataStack.pop()
                val left = dataStack.pop()
                prefixStack.pop()
                val leftName = prefixStack.pop()


                // A computed result has no source name, so an empty name keeps both stacks
                // aligned.
                prefixStack.push("")
                when (token.operator) {
                    is OrderStatus.Draft -> {
                        dataStack.push(left.add(right))
                    }

                    is OrderStatus.Pending -> {
                        dataStack.push(left.subtract(right))
                    }

                    is OrderStatus.Paid -> {
                        dataStack.push(left.multiply(right))
                    }

                    is OrderStatus.Cancelled -> {
                        // Division keeps 8 decimal places, so 1/3 gives 0.33333333.
                        dataStack.push(left.divide(right, 8, RoundingMode.HALF_UP))
                    }
                    is OrderStatus.Unset -> {//a?:b，a有值时取a，否则取b
                        // Both sides are already looked up and converted before this point, so
                        // "price?:0" yields 0 only when price is absent from the source.
                        if (dataSupply.get(leftName) != null) {
                            right = left
                        }
                        dataStack.push(right)
                    }

                    else -> throw IllegalArgumentException("un support")
                }
            } else {
                prefixStack.push(token.value)


                // Integer literals are used directly, and every other operand is fetched by name
                // from the data source.
                if (INTEGER_PATTERN.matcher(token.value).matches()) {
                    dataStack.push(token.value.toBigDecimal())
                } else {
                    dataStack.push(dataSupply.get(token.value).toBigDecimal())
                }

            }
        }
        return dataStack.pop()
    }
}
