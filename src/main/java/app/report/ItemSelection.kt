package app.report

/** One switchable entry of OrderBillListFragment: its name and whether it is switched on. */
class ItemSelection(val name: String, var open: Boolean)
