package seat.code.emobility.api.passes

import seat.code.emobility.api.passes.model.PassApiModel

interface PassesApi {
    /** Blocking; throws ApiException when the request fails. */
    fun getPasses(): List<PassApiModel>
}
