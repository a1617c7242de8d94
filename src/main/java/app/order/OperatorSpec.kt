/*
 * Pairs an OrderStatus with an optional text value and gives it a short symbol as its text form.
 * Equality and hashing use both fields, so two specs with the same status but different values are
 * not equal.
 */
package app.order

class OperatorSpec(operator: OrderStatus, value: String = "") {
    val operator: OrderStatus
    val value: String

    init {
        this.operator = operator
        this.value = value
    }

    override fun toString(): String {
        if (this.operator is OrderStatus.Draft) return "+"
        if (this.operator is OrderStatus.Pending) return "-"
        if (this.operator is OrderStatus.Paid) return "*"
        if (this.operator is OrderStatus.Cancelled) return "/"
        if (this.operator is OrderStatus.Unset) return "?:"
        // Only a status outside the five checked kinds falls back to value, which is empty by
        // default.
        return value
    }

    val isPriority: Boolean
        get() = operator.value >= 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OperatorSpec) {
            return false
        }
        if (this.operator != other.operator) {
            return false
        }
        return this.value == other.value
    }

    override fun hashCode(): Int = operator.hashCode() * 31 + value.hashCode()
}
