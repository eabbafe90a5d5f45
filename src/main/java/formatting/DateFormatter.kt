package formatting

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats dates for the screens with the pattern, in the device's locale and time zone. */
class DateFormatter(private val pattern: String = "dd/MM/yyyy") {
    fun format(date: Date): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
