/*
 * Three plain states, idle, busy and done, carrying no data.
 */
package app.credits.state

sealed class PackState {
    object Idle : PackState()
    object Busy : PackState()
    object Done : PackState()
}
