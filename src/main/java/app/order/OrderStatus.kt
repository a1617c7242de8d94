/*
 * Sealed set of order states, each holding a mutable integer code. Several subclasses share a
 * code, so value alone cannot tell them apart. The companion keeps three shared instances.
 */
package app.order

sealed class OrderStatus private constructor(var value: Int) {
    class Draft : OrderStatus(1)
    class Pending : OrderStatus(1)
    class Paid : OrderStatus(2)
    class Cancelled : OrderStatus(2)
    class Unset : OrderStatus(0)
    class Three : OrderStatus(3)
    class Three2 : OrderStatus(3)
    class Invalid : OrderStatus(-1)

    companion object {
        /**
         * Every caller gets these same objects, and value is a var, so changing one caller's value
         * changes it for all.
         */
        private val threeState = Three()
        private val pendingState = Three2()
        private val invalidState = Invalid()

        fun getThreeState() = threeState
        /**
         * Returns the shared Three2 instance, whose code is 3.
         */
        fun getPendingState() = pendingState
        fun getInvalidState() = invalidState
    }
}
