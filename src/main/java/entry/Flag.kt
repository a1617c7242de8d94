/*
 * Each plus ORs one enum's bit into a new Flag and leaves this one unchanged, so additions chain.
 */
package entry

/**
 * BillShownItem 的 typeFlag：ViewType、ShowType、ClickType 各自的位按位或的结果。
 */
data class Flag(val flag: Long) {

    infix operator fun plus(other: ViewType): Flag = Flag(flag or other.flag)

    infix operator fun plus(other: ShowType): Flag = Flag(flag or other.flag)

    infix operator fun plus(other: ClickType): Flag = Flag(flag or other.flag)
}
