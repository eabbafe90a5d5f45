/*
 * Posts an analytics event as JSON to a fixed URL, sending the user token as a Bearer
 * Authorization header. The request is queued asynchronously through the Firebase Performance
 * wrapper, so it is timed, and the outcome is only logged. The caller's callback runs right after
 * queueing, before any response arrives. The object is a Parcelable: its token and URL are written
 * and read in the same order through writeToParcel and the Parcel constructor.
 */
package com.lordabex.onboarding.uncaugthexception

import analytics.Event
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class OkHttpPublisher(private val userToken: String, private val url: String) : IUncaughtExceptionPublisher {

    /**
     * Reads the fields in the order writeToParcel writes them: token first, then URL. The !!
     * throws if the parcel holds a null string.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun publish(event: Event, callback: () -> Unit) {
        val payload = hashMapOf(
            "event" to event.name(),
        )

        // The body carries one key, "event", set to the event's name, for example {"event":"x"}.
        // The event's parameters are not included.
        val json = JSONObject(payload).toString()
        val client = OkHttpClient();

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = RequestBody.create(mediaType, json)

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $userToken")
            .post(body)
            .build()
        val call = client.newCall(request)

        FirebasePerfOkHttpClient.enqueue(call, object :  Callback {
            override fun onResponse(call: Call, response: Response) {
                Log.d("OkHttpPublisher", "Success publishing event")
                // Closing the response releases its connection, since the body is never read.
                response.close()
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.d("OkHttpPublisher", "Failure publishing event")
            }
        })

        // Invoked whether or not the network call later succeeds.
        callback()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userToken)
        parcel.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<OkHttpPublisher> {
        override fun createFromParcel(parcel: Parcel): OkHttpPublisher {
            return OkHttpPublisher(parcel)
        }

        override fun newArray(size: Int): Array<OkHttpPublisher?> {
            return arrayOfNulls(size)
        }
    }
}
