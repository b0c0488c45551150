/*
 * Provides helpers that point the app at a test server through the base URL preference, store an
 * API key the way a login does, and drive Robolectric's main looper until a condition holds.
 */
package testsupport

import android.os.Looper
import apikey.ApiKeyPersister
import com.server.auditor.ssh.client.app.SettingsManager
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApiClientFactory
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.SyncServer

/** Points the app at [baseUrl], as the setting does. */
fun useServer(baseUrl: String) {
    // commit writes before it returns, unlike apply, so the new URL is stored before the test's
    // next call.
    SettingsManager.getInstance().getPreferences().edit().putString(SyncRestApiClientFactory.BASE_URL, baseUrl).commit()
}

/** Starts the stand-in with one account, and leaves that account stored as a login would. */
fun startStandIn(): Pair<SyncServer, SyncServer.Account> {
    val server = SyncServer().start()
    val account = server.addAccount("user@example.com", "api-key", "old-password")
    useServer(server.baseUrl)
    // The !! fails the test at once if the key-value storage is not available.
    ApiKeyPersister.save(TermiusStorage.getInstance().getKeyValueStorage()!!, ApiKey(account.username, account.key))
    return server to account
}

/** Runs the main looper until [done] holds; work on other threads gets ten seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each round runs the queued main-thread tasks and then sleeps 20 ms so that background
        // work can post its results. The assertion fails the test once ten seconds have passed.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
