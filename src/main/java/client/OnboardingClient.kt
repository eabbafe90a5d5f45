package client

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import config.ApiConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import results.OnboardingError
import java.io.IOException

/**
 * The onboarding backend for one user (token) of one client (clientId), at ApiConfig.baseUrl().
 * Callbacks run on the main thread: 401 fails with GeneralError, 5xx with ServerError, no connection
 * with ConnectionError; any other answer succeeds with its code and body.
 */
class OnboardingClient(val token: String, val clientId: String) : Parcelable {

    sealed class OnboardingResponse {
        class Success(val response: HttpResult) : OnboardingResponse() {
            val result get() = response
        }

        class Failure(val error: OnboardingError) : OnboardingResponse()
    }

    class HttpResult(val code: Int, val body: String) {
        val statusCode get() = code
        val message get() = body
    }

    /** The user's status: {"user": {"uploaded_face", "documents", "other_trusted_documents"}}. */
    fun userStatus(callback: (OnboardingResponse) -> Unit) = call("GET", "user/status", null, callback)

    /** The client's configuration: {"features": [...], "credentials_type": ...}. */
    fun clientConfig(callback: (OnboardingResponse) -> Unit) = call("GET", "client/configuration", null, callback)

    /** The issuing countries supported per document type: {"hierarchy": {"correspondences", "idcard", ...}}. */
    fun request(callback: (OnboardingResponse) -> Unit) = call("GET", "documents/supported", null, callback)

    /** The document types supported per country, of the given kind ("country"). */
    fun fetchHierarchy(kind: String, callback: (OnboardingResponse) -> Unit) =
        call("GET", "documents/hierarchy?kind=$kind", null, callback)

    /** The key under which the flow's events are sent. */
    fun eventsConfig(): String? = token

    fun call(method: String, path: String, json: String?, callback: (OnboardingResponse) -> Unit) {
        val request = Request.Builder()
            .url(ApiConfig.baseUrl() + path)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Client-Id", clientId)
            .method(method, json?.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string().orEmpty() }
                deliver(callback, when {
                    response.code == 401 -> OnboardingResponse.Failure(OnboardingError.GeneralError())
                    response.code >= 500 -> OnboardingResponse.Failure(OnboardingError.ServerError())
                    else -> OnboardingResponse.Success(HttpResult(response.code, body))
                })
            }

            override fun onFailure(call: Call, e: IOException) =
                deliver(callback, OnboardingResponse.Failure(OnboardingError.ConnectionError()))
        })
    }

    private fun deliver(callback: (OnboardingResponse) -> Unit, response: OnboardingResponse) {
        Handler(Looper.getMainLooper()).post { callback(response) }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(clientId)
    }

    companion object {
        private val http = OkHttpClient()

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingClient> {
            override fun createFromParcel(parcel: Parcel) = OnboardingClient(parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<OnboardingClient>(size)
        }
    }
}
