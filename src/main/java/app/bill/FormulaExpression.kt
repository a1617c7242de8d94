package app.bill

/**
 * A shown item's formula (or its permission expression) over a goods line, evaluated on demand:
 * the names in it are resolved through [lookup]; a failing formula gives [default].
 */
class FormulaExpression<R : Any>(
    input: String,
    key: String,
    item: FormBinder,
    lookup: BillValueLookup,
    default: R
) {
    private val formula = FormulaDelegate(input, key, item, lookup, default)

    /** The parsed formula, ready to evaluate. */
    fun compile(): FormulaExpression<R> = this

    fun evaluate(): R = formula.calculate()
}
