/*
 * Retrofit endpoint that lists the passes as an unexecuted Call.
 */
package seat.code.emobility.api.passes

import retrofit2.Call
import retrofit2.http.GET
import seat.code.emobility.api.passes.model.PassApiModel

interface PassesRetrofitService {
    @GET("/api/passes")
    fun getPasses(): Call<List<PassApiModel>>
}
