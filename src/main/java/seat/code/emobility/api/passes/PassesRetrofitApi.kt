/*
 * Runs the passes request synchronously. Network failures become ApiException 500 and JSON mapping
 * failures become 1001.
 */
package seat.code.emobility.api.passes

import com.squareup.moshi.JsonDataException
import common.error.ApiException
import java.io.IOException
import seat.code.emobility.api.exceptionReporter
import seat.code.emobility.api.passes.model.PassApiModel
import seat.code.emobility.api.reportException

class PassesRetrofitApi(private val service: PassesRetrofitService) : PassesApi {
    override fun getPasses(): List<PassApiModel> {
        return try {
            service.getPasses().execute().body()!!
        } catch (e: IOException) {
            throw ApiException("500")
        } catch (e: JsonDataException) {
            // Only parse errors go to the exception reporter, and a missing message falls back to
            // an empty string.
            e.reportException(exceptionReporter)
            throw ApiException("1001", e.message ?: "")
        }
    }
}
