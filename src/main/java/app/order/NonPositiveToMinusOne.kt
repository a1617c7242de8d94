/*
 * Maps zero or negative values to -1, so 0 gives -1 and 7 stays 7.
 */
package app.order

/** describe: 替换值函数包装类（不足等于零的 都转换成-1） */
object NonPositiveToMinusOne : Function2<Int, DataSource<*>, Int> {
    override fun invoke(value: Int, p2: DataSource<*>): Int {
        return if (value > 0) value else -1
    }
}
