package events

import analytics.Event
import android.util.Log
import config.ApiConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** Where an event dispatcher's events go. */
enum class EventSource { alice }

enum class PermissionType(val string: String) { CAMERA("camera") }

/** Sends the SDK's events to the onboarding backend: POST user/event with the key as Bearer token. */
class EventDispatcher(private val key: String?, val source: EventSource) {
    fun dispatch(event: Event) {
        val params = event.parameters()
        Log.d("EventDispatcher", "${event.name()} $params")
        val json = JSONObject().put("event", event.name()).put("params", JSONObject(params)).toString()
        val request = Request.Builder()
            .url(ApiConfig.baseUrl() + "user/event")
            .addHeader("Authorization", "Bearer ${key.orEmpty()}")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = response.close()

            override fun onFailure(call: Call, e: IOException) {
                Log.d("EventDispatcher", "Failure sending ${event.name()}")
            }
        })
    }

    companion object {
        private val client = OkHttpClient()
    }
}

object EventDispatcherFactory {
    fun create(key: Any?, source: EventSource) = EventDispatcher(key?.toString(), source)
}

/** The dispatcher that the SDK's screens share; the first screen of a flow sets it. */
object EventDispatcherProvider {
    private var current: EventDispatcher? = null

    fun init(dispatcher: EventDispatcher) {
        current = dispatcher
    }

    fun get(): EventDispatcher? = current
}
