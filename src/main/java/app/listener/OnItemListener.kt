package app.listener

/**
 * Told which printer the user picked in a printer list (a Bluetooth address, or the printer's JSON).
 */
fun interface OnItemListener {
    fun onItemSelected(address: String)
}
