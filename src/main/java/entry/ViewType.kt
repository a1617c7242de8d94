package entry

/**
 * 单据字段的控件类型（文本、输入框、下拉、勾选框、自定义）。
 * 每个常量占 typeFlag 中的一位；与 ShowType、ClickType 相加（按位或）得到 BillShownItem.typeFlag。
 * 位值小于 Int 范围，列表适配器可直接用作 item view type。
 */
enum class ViewType(val flag: Long) {
    Text(1L shl 0),
    InputText(1L shl 1),
    Spinner(1L shl 2),
    CheckedBox(1L shl 3),
    Custom(1L shl 4);

    fun toFlag(): Flag = Flag(flag)

    infix operator fun plus(other: ShowType): Flag = Flag(flag or other.flag)

    infix operator fun plus(other: ClickType): Flag = Flag(flag or other.flag)
}
