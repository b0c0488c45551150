/*
 * Drives LogoutRepository.logoutDevice against HTTP servers on the loopback address, reached
 * through the base URL setting, and checks which SyncResult each outcome maps to. Tests that need
 * their own server first call startStandIn and stop it at once, which leaves an API key stored but
 * nothing listening, and then point the setting elsewhere. Each logout call builds a fresh
 * repository from the app's client factory and blocks until it returns.
 */
package sync.api

import com.sun.net.httpserver.HttpServer
import di.AppModule
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer
import testsupport.startStandIn
import testsupport.useServer

@RunWith(RobolectricTestRunner::class)
class LogoutRepositoryTest {
    private fun logout(id: Int) = runBlocking { LogoutRepository(AppModule.getApiClientFactory()).logoutDevice(id) }

    @Test
    fun logsOutADeviceOfTheAccount() {
        val (server, account) = startStandIn()
        account.devices[7] = "Tablet"
        try {
            // Device 7 exists, so the logout succeeds and removes it. Device 8 was never added,
            // and the server's 404 is expected to come back as NotFound.
            assertEquals(LogoutRepository.SyncResult.Success, logout(7))
            assertFalse(account.devices.containsKey(7))
            assertEquals(LogoutRepository.SyncResult.NotFound, logout(8))
        } finally {
            server.stop()
        }
    }

    @Test
    fun withoutAnAccountOrServerNothingIsLoggedOut() {
        // This test saves no API key before the call, and the server's 401 is expected to come
        // back as UnknownError with the device still present.
        val server = SyncServer().start()
        server.addAccount("user@example.com", "api-key", "password").devices[1] = "Phone"
        useServer(server.baseUrl)
        assertEquals(LogoutRepository.SyncResult.UnknownError, logout(1))
        assertTrue(server.accounts.getValue("user@example.com").devices.containsKey(1))
        server.stop()

        // The key is saved, but the server is already stopped, so the URL points at a closed port
        // and the call is expected to give NetworkError.
        startStandIn().first.stop()
        assertEquals(LogoutRepository.SyncResult.NetworkError, logout(1))
    }

    @Test
    fun cancellingTheCallerCancelsTheLogout() {
        startStandIn().first.stop()
        // This socket never accepts, so the connection can queue in its backlog of 1 but no reply
        // ever comes. Only the 300 ms timeout ends the call, and result staying null shows that
        // the logout never returned a result.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            useServer("http://${silent.inetAddress.hostAddress}:${silent.localPort}/")
            var result: LogoutRepository.SyncResult? = null
            runBlocking { withTimeoutOrNull(300) { result = LogoutRepository(AppModule.getApiClientFactory()).logoutDevice(1) } }
            assertNull(result)
        }
    }

    @Test
    fun errorResponsesMapToResults() {
        startStandIn().first.stop()
        // The handler reads reply on every request, so the loop below sets it before each logout
        // call.
        var reply: Triple<Int, String, String?> = Triple(200, "", null)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val (code, body, retryAfter) = reply
            retryAfter?.let { exchange.responseHeaders.add("Retry-After", it) }
            val bytes = body.encodeToByteArray()
            // For HttpServer, -1 means there is no body and 0 would mean a chunked one.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        useServer("http://${server.address.address.hostAddress}:${server.address.port}/")
        // A 429 with Retry-After 30 is expected as ThrottlingError(30), one without the header
        // falls back to the error_message, and one with neither gives UnknownError. A 400 or 409
        // maps its error_message to Failed, while a body without one, a non-JSON body or a 503
        // gives UnknownError.
        val cases = listOf(
            Triple(429, "", "30") to LogoutRepository.SyncResult.ThrottlingError(30),
            Triple(429, """{"error_message":"Slow down"}""", null) to LogoutRepository.SyncResult.Failed("Slow down"),
            Triple(429, "", null) to LogoutRepository.SyncResult.UnknownError,
            Triple(400, """{"error_message":"Bad id"}""", null) to LogoutRepository.SyncResult.Failed("Bad id"),
            Triple(400, "{}", null) to LogoutRepository.SyncResult.UnknownError,
            Triple(409, """{"error_message":"Busy"}""", null) to LogoutRepository.SyncResult.Failed("Busy"),
            Triple(409, "<html>", null) to LogoutRepository.SyncResult.UnknownError,
            Triple(503, "", null) to LogoutRepository.SyncResult.UnknownError
        )
        try {
            for ((response, expected) in cases) {
                reply = response
                // The response triple serves as the assertion message, so a failing case names
                // itself.
                assertEquals("$response", expected, logout(3))
            }
        } finally {
            server.stop(0)
        }
    }
}
