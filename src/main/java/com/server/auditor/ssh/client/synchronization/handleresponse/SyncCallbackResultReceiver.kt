/*
 * A single-method interface, so a Kotlin lambda can serve as a receiver.
 */
package com.server.auditor.ssh.client.synchronization.handleresponse

import android.os.Bundle

/**
 * Receives a sync step's result code and data, on the main looper.
 */
fun interface SyncCallbackResultReceiver {
    fun onReceiveResult(resultCode: Int, resultData: Bundle)
}
