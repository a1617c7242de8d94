/*
 * Names the kinds of value a field can hold.
 */
package app.order

enum class FieldType {
    Text,
    Number,
    Money,
    Price,
    CostPrice,
    CostMoney
}
