/*
 * Reads a key's value as true or false through AppUtils.toBoolean, maps that to 1 or 0, then
 * passes it through transform.
 */
package app.order

import app.util.AppUtils

internal class IntField(key: String) : ObjectConvert<Int>(key) {
    override fun convert(dataSupply: DataSource<out Any>): Int {
        val boolResult = AppUtils.toBoolean(dataSupply[key])
        return transform(if (boolResult) 1 else 0, dataSupply)
    }
}
