/*
 * Registers itself as the client's event listener, so every call is added to activeCalls when it
 * starts and removed when it ends or fails. cancel() closes the tracker permanently.
 */
package com.cyterix.easyplayer

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient

/** Tracks the calls made by one live playback so they can all be cancelled. */
class LivePlaybackHttp : EventListener() {
    private val activeCalls = mutableSetOf<Call>()
    private var closed = false
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .eventListener(this)
        .build()

    override fun callStart(call: Call) {
        val cancelImmediately = synchronized(activeCalls) {
            if (closed) true else {
                activeCalls += call
                false
            }
        }
        // Calls that start after cancel() are cancelled at once, outside the lock.
        if (cancelImmediately) call.cancel()
    }

    override fun callEnd(call: Call) {
        synchronized(activeCalls) { activeCalls -= call }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        callEnd(call)
    }

    fun cancel() {
        // Cancels a snapshot taken under the lock, so calls that end meanwhile can't change the
        // set being iterated.
        val calls = synchronized(activeCalls) {
            closed = true
            activeCalls.toList()
        }
        calls.forEach(Call::cancel)
    }
}
