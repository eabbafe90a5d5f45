/*
 * Wraps a CustomerNotificationError in an Exception. Its message, equality, hash and string form
 * all derive from that one error value, so two instances are equal whenever their errors are.
 */
package seat.code.emobility.notificationcenter.data.paging.exception

import customernotification.CustomerNotificationError

/**
 * Exception indicating a problem while interacting with customer notifications. */
internal class CustomerNotificationException(
    private val error: CustomerNotificationError
) : Exception() {

    override val message: String
        get() {
            // This is computed on each read, so the message always mirrors the error's own
            // toString.
            return error.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomerNotificationException) return false

        // Stack trace and cause play no part in equality.
        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        return error.hashCode()
    }

    override fun toString(): String {
        return "CustomerNotificationException(error=$error)"
    }
}
