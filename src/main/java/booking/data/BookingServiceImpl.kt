/*
 * Implements the booking operations by passing each call, with its id unchanged, to the injected
 * BookingDataSource. The data source's Result is returned as is, so all errors and values come
 * straight from that source.
 */
package booking.data

import booking.data.source.BookingDataSource
import booking.domain.Booking
import booking.domain.GetBookingError
import booking.domain.PauseBookingError
import booking.domain.ResumeBookingError
import common.result.Result

class BookingServiceImpl(
    private val dataSource: BookingDataSource,
) : BookingService {

    override fun getBooking(bookingId: String): Result<GetBookingError, Booking> =
        dataSource.getBooking(bookingId)

    override fun pause(bookingId: String): Result<PauseBookingError, Unit> =
        dataSource.pause(bookingId)

    override fun resume(bookingId: String): Result<ResumeBookingError, Unit> =
        dataSource.resume(bookingId)
}
