package client

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import config.ApiConfig
import model.DocumentConfig
import model.DocumentType
import org.json.JSONObject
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

    /** Creates the document of a document stage: {"document_id"}. */
    fun fetchDocument(config: DocumentConfig, callback: (OnboardingResponse) -> Unit) =
        call("POST", "user/documents", json("type" to config.documentType.description(), "country" to config.selectedCountry), callback)

    /** Sets the type and country of the document just created; answers its properties. */
    fun uploadDocument(type: DocumentType, country: String, callback: (OnboardingResponse) -> Unit) =
        call("PUT", "user/documents", json("type" to type.description(), "country" to country), callback)

    /** One side ("front", "back") of a document: an encoded picture. */
    fun uploadDocumentSide(id: String, side: String, image: ByteArray, callback: (OnboardingResponse) -> Unit) =
        call("PUT", "user/documents/$id/sides/$side", json("image" to base64(image)), callback)

    /** A picture of a document side to identify (type: the user's choice, else null); 422 when it is not identified. */
    fun recognizeDocument(country: String, side: String, image: ByteArray, type: String?, callback: (OnboardingResponse) -> Unit) =
        call("POST", "user/documents/recognition", json("country" to country, "side" to side, "image" to base64(image), "type" to type), callback)

    /** A selfie of the given step ("selfie", "selfie_with_document"). */
    fun uploadSelfie(step: String, image: ByteArray, callback: (OnboardingResponse) -> Unit) =
        call("POST", "user/selfie", json("step" to step, "image" to base64(image)), callback)

    /** An other trusted document: a PDF of its pages. */
    fun uploadOtherTrustedDocument(pdf: ByteArray, category: String?, callback: (OnboardingResponse) -> Unit) =
        call("POST", "user/other-trusted-documents", json("pdf" to base64(pdf), "category" to category), callback)

    private fun json(vararg values: Pair<String, String?>) = JSONObject(values.toMap().filterValues { it != null }).toString()

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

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
