/*
 * Uploads a photo file as a JPEG body for a booking and wraps the outcome in a Result, blocking
 * the calling thread.
 */
package usecase

import common.result.Result
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

/** Sends the photo of where a booking's vehicle was parked; blocking. */
class PostParkingImageUseCase(private val service: ParkingImageService) {
    operator fun invoke(parkingId: String, photo: File): Result<Exception, Unit> = try {
        val response = service.postParkingImage(parkingId, photo.asRequestBody("image/jpeg".toMediaType())).execute()
        // A non-2xx response becomes an HttpException failure, while network and file errors are
        // caught below.
        if (response.isSuccessful) Result.Success(Unit) else Result.Failure(HttpException(response))
    } catch (e: Exception) {
        Result.Failure(e)
    }
}
