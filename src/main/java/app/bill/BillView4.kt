/*
 * Extends BillView with shown-item lookup by name, editable and selectable switches, and files.
 */
package app.bill

import entry.BillShownItem
import java.io.File

interface BillView4<G, P> : BillView<G, P> {
    fun getShownItem(itemName: String): BillShownItem?
    fun setEditable(editable: Boolean)
    fun setSelectable(selectable: Boolean)
    val files: List<File>

}
