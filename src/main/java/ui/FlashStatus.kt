/*
 * Turns a flash on/off flag into the text "on" or "off".
 */
package ui

object FlashStatus {
    fun fromBoolean(on: Boolean) = if (on) "on" else "off"
}
