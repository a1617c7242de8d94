/*
 * Holds one product entry from the JSON array in AlertData.COLUMN3.
 */
package entry

data class AlertItem(
    val Prod_Code: String = "",
    val Prod_ID: String = "",
    val Prod_Name: String = ""
)
