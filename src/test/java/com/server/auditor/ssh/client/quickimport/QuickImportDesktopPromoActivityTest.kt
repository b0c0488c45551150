/*
 * Runs the quick import screen under Robolectric against a stub sync server. One test plays the
 * desktop app by posting shared items to the server, taps import on the phone screen and checks
 * that the items land in the local tables as new rows. The other test checks that an empty share
 * leaves the server's message on screen and import enabled. importOnScreen launches the screen and
 * taps import; stateText reads the shown state.
 */
package com.server.auditor.ssh.client.quickimport

import android.widget.TextView
import com.server.auditor.ssh.client.R
import di.AdaptersProvider
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer
import testsupport.idleUntil
import testsupport.startStandIn

@RunWith(RobolectricTestRunner::class)
class QuickImportDesktopPromoActivityTest {
    /**
     * The pair holds the stub server and the signed-in account.
     */
    private val standIn = startStandIn()
    private val server: SyncServer = standIn.first

    @After
    fun stopServer() = server.stop()

    private fun importOnScreen(): QuickImportDesktopPromoActivity {
        val activity = Robolectric.buildActivity(QuickImportDesktopPromoActivity::class.java).setup().get()
        activity.requireViewById<TextView>(R.id.import_button).performClick()
        return activity
    }

    private fun stateText(activity: QuickImportDesktopPromoActivity) =
        activity.requireViewById<TextView>(R.id.screen_state).text.toString()

    @Test
    fun importsWhatTheDesktopShared() {
        // The desktop app's side: it shares two items for the account.
        val items = """[{"type":"hosts","content":{"label":"web","address":"web.example.com"}},
            {"type":"snippets","content":{"label":"uptime","script":"uptime"}}]"""
        // Posts as the account, with its username and key in the ApiKey header, just as the
        // desktop side would.
        val request = Request.Builder().url(server.baseUrl + "api/v1/import/desktop/")
            .header("Authorization", "ApiKey ${standIn.second.username}:${standIn.second.key}")
            .post(items.toRequestBody("application/json".toMediaType())).build()
        // close releases the response; only the side effect on the server matters.
        OkHttpClient().newCall(request).execute().close()

        val activity = importOnScreen()
        // Waits until the whole import has finished, not just started.
        idleUntil { stateText(activity) == activity.getString(R.string.quick_import_finished) }

        val adapters = AdaptersProvider.getInstance()
        assertEquals("web", adapters.getHostDBAdapter().getItemList(null).single().content["label"]?.jsonPrimitive?.content)
        // Imported rows have status 1, new and waiting to be uploaded.
        assertEquals(1, adapters.getSnippetDBAdapter().getItemList(null).single().status)

        activity.requireViewById<TextView>(R.id.continue_button).performClick()
        // Continue closes the screen.
        idleUntil { activity.isFinishing }
    }

    @Test
    fun nothingSharedShowsTheServersMessage() {
        val activity = importOnScreen()
        // The server's own message is shown unchanged.
        idleUntil { stateText(activity) == "Nothing was shared from the desktop app" }
        // After the error, import can be tried again.
        assertTrue(activity.requireViewById<TextView>(R.id.import_button).isEnabled)
    }
}
