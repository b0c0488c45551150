/*
 * Runs the history step on demand: it asks SyncRestApi for host interactions and, on success,
 * replaces everything ConnectionRepository holds with them. Every outcome is a
 * HistorySyncProcessResultCode, which is Parcelable so it can travel in a Bundle or Intent.
 */
package com.server.auditor.ssh.client.interactors

import android.os.Parcel
import android.os.Parcelable
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import connection.ConnectionRepository
import java.io.IOException

/**
 * The history step of a sync: fetches the account's host interactions from the server and stores
 * them for ConnectionRepository.
 */
class HistorySyncProcessInteractor(
    private val api: SyncRestApi?,
    private val connectionRepository: ConnectionRepository
) {
    suspend fun syncHistory(): HistorySyncProcessResultCode {
        // Without a stored account the server can't be asked.
        val client = api ?: return HistorySyncProcessResultCode.Failed(401)
        // Only IOException becomes NetworkError; any other exception goes to the caller.
        val response = try {
            client.getHostInteractions()
        } catch (e: IOException) {
            return HistorySyncProcessResultCode.NetworkError
        }
        val interactions = response.body()
        // A non-2xx code or an empty body fails with that HTTP code; e.g. a 503 gives Failed(503).
        if (!response.isSuccessful || interactions == null) {
            return HistorySyncProcessResultCode.Failed(response.code())
        }
        // The local history is only replaced after a usable response.
        connectionRepository.replaceAll(interactions)
        return HistorySyncProcessResultCode.Success
    }

    /** The step's outcome, with the result code that goes with it (-1 for a network failure). */
    sealed class HistorySyncProcessResultCode(val code: Int) : Parcelable {
        data object Success : HistorySyncProcessResultCode(200)
        data object NetworkError : HistorySyncProcessResultCode(-1)
        data class Failed(val responseCode: Int) : HistorySyncProcessResultCode(responseCode)

        override fun describeContents() = 0

        /**
         * Only the code is written; createFromParcel maps 200 and -1 back to the two objects and
         * any other code to Failed.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(code)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<HistorySyncProcessResultCode> {
                override fun createFromParcel(source: Parcel) = when (val code = source.readInt()) {
                    200 -> Success
                    -1 -> NetworkError
                    else -> Failed(code)
                }

                override fun newArray(size: Int) = arrayOfNulls<HistorySyncProcessResultCode>(size)
            }
        }
    }
}
