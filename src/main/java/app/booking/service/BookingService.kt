/*
 * Declares the booking operations: loading one booking by its id and cancelling one, each
 * returning a Result.
 */
package app.booking.service

import bookingmodel.Booking
import bookingmodel.BookingError
import bookingmodel.CancelledBooking
import result.Result

interface BookingService {
    fun loadBooking(bookingId: String): Result<BookingError, Booking>
    fun cancel(bookingId: String): Result<CancelledBooking, Unit>
}
