package usecase

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's parking photos: one JPEG per finished booking. */
interface ParkingImageService {
    @POST("/api/bookings/{bookingId}/parking-image")
    fun postParkingImage(@Path("bookingId") bookingId: String, @Body image: RequestBody): Call<Unit>
}
