/*
 * Formats a time value as 24-hour HH:mm:ss text and ignores the data source.
 */
package app.order

import java.text.SimpleDateFormat
import java.util.Locale

val FormatTimeOfDay = { data: Any, source: DataSource<*> ->
    SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(data)
}
