/*
 * Declares three operations on a booking by its id: load it, pause it and resume it. Each returns
 * either its own typed error or a value.
 */
package booking.data

import booking.domain.Booking
import booking.domain.GetBookingError
import booking.domain.PauseBookingError
import booking.domain.ResumeBookingError
import common.result.Result

interface BookingService {
    fun getBooking(bookingId: String): Result<GetBookingError, Booking>
    fun pause(bookingId: String): Result<PauseBookingError, Unit>
    fun resume(bookingId: String): Result<ResumeBookingError, Unit>
}
