/*
 * A two-value error enum, NETWORK or UNKNOWN, with no fields.
 */
package customernotification

enum class CustomerNotificationError {
    NETWORK, UNKNOWN
}
