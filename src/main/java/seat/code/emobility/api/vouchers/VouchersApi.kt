package seat.code.emobility.api.vouchers

import jsonapi.JsonApiResource
import jsonapi.JsonApiType
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The user's vouchers. A refused code fails with ApiException carrying the reason's code. */
interface VouchersApi {
    @POST("/api/vouchers")
    fun addVoucher(@Body voucher: VoucherApiModel): Call<Unit>
}

/** A voucher code the user enters. */
@JsonApiType(type = "vouchers")
data class VoucherApiModel(val code: String = "") : JsonApiResource()
