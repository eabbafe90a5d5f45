/*
 * Implements the booking operations by handing each booking id straight to the data source and
 * returning its Result as is, with no checks, mapping or caching of its own in between.
 */
package app.booking.service

import bookingdata.BookingDataSource
import bookingmodel.Booking
import bookingmodel.BookingError
import bookingmodel.CancelledBooking
import result.Result

class BookingServiceImpl(private val dataSource: BookingDataSource) : BookingService {
    override fun loadBooking(bookingId: String): Result<BookingError, Booking> {
        return dataSource.loadBooking(bookingId)
    }

    override fun cancel(bookingId: String): Result<CancelledBooking, Unit> {
        return dataSource.cancel(bookingId)
    }
}
