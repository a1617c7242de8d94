/*
 * These tests run FormulaParser over a map-backed line. initial() evaluates a formula,
 * accumulate(target, key) solves it back for one variable, and getVariables lists the bracketed
 * keys.
 */
package app.bill

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal

/** The bill editor's computed fields: formulas over a line's values, and solving them back. */
class FormulaParserTest {
    private val line = mutableMapOf<String, Any?>("单价" to "12.5", "数量" to 4, "折扣" to 80, "税率" to 13, "仓库" to "北仓")

    /**
     * The lookup ignores orderId and returns the raw map value, so operands may arrive as strings
     * such as "12.5" or as Ints.
     */
    private val values = object : BillValueLookup {
        @Suppress("UNCHECKED_CAST")
        override fun <T> lookup(key: String, orderId: Int): T = line[key] as T
    }

    private fun eval(formula: String): Any? = FormulaParser<Any?>(formula, values).initial()

    private fun assertNumber(expected: String, actual: Any?) =
        assertEquals("$expected <> $actual", 0, BigDecimal(expected).compareTo(BigDecimal(actual.toString())))

    @Test
    fun computesAmountsWithPrecedenceAndBrackets() {
        assertNumber("50", eval("[单价]*[数量]"))
        assertNumber("44", eval("[单价]*[数量]-6"))
        // 12.5 * 80 / 100 * 113 / 100 = 11.3.
        assertNumber("11.3", eval("[单价]*[折扣]/100*(100+[税率])/100"))
        // Subtraction groups left to right: (10 - 4) - 4 = 2, not 10.
        assertNumber("2", eval("10-4-4"))
        // The comparison ignores scale, so the quotient must be exactly 0.33333333, that is,
        // rounded to eight places.
        assertNumber("0.33333333", eval("1/3"))
    }

    @Test
    fun solvesAFormulaBackForOneKey() {
        // the amount typed in gives the quantity: 12.5 * x = 100
        val amount = FormulaParser<Any>("[单价]*[数量]", values)
        assertNumber("8", amount.accumulate(100, "数量"))
        val discounted = FormulaParser<Any>("[单价]*[折扣]/100", values)
        // 12.5 * x / 100 = 11.25 gives x = 90.
        assertNumber("90", discounted.accumulate(BigDecimal("11.25"), "折扣"))
        // Only the keys named in the formula are listed; 数量 is not.
        assertEquals(setOf("单价", "折扣"), discounted.getVariables())
    }

    @Test
    fun comparesAndChoosesBranches() {
        assertEquals(true, eval("[数量]>=4"))
        assertEquals(false, eval("[数量]>4"))
        assertEquals(true, eval("[仓库]=='北仓'"))
        assertEquals(true, eval("[数量]!=5"))
        // if(condition)(then)(else): 数量 is 4, so the first branch gives 12.5 * 4 * 0.9 = 45.
        assertNumber("45", eval("if([数量]>=4)([单价]*[数量]*0.9)([单价]*[数量])"))
        assertNumber("50", eval("if([数量]<2)([单价]*[数量]*0.9)([单价]*[数量])"))
    }

    @Test
    fun rejectsBrokenFormulas() {
        assertThrows(IllegalArgumentException::class.java) { eval("[单价]*") }
        assertThrows(IllegalArgumentException::class.java) { eval("([单价]*2") }
        // A quoted string used as an arithmetic operand is rejected.
        assertThrows(IllegalArgumentException::class.java) { eval("'a'-[单价]") }
    }
}
