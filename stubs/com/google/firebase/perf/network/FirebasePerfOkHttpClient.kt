/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper: it enqueues the call as OkHttp does,
 * measuring nothing.
 */
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
