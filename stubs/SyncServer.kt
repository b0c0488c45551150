/*
 * Stand-in for the sync server, which is outside this program: a JDK HttpServer on the loopback
 * address, on a port chosen at start, with the accounts in memory. It answers the calls of the
 * app's SyncRestApi, each doing its work on that state. Start it on its own with the command in
 * the README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SyncServer(port: Int = 0) {

    /** An account with what the server keeps for it. */
    class Account(val username: String, val key: String, @Volatile var password: String) {
        val devices = ConcurrentHashMap<Int, String>()
        /** Host interactions in the API's form: {"host": id, "last_interacted_at": date}. */
        val history = CopyOnWriteArrayList<JsonObject>()
        /** Items the desktop app shared for import, each {"type": table, "content": {...}}. */
        val sharedItems = CopyOnWriteArrayList<JsonObject>()
        @Volatile var salt: String? = null
        @Volatile var hmacSalt: String? = null
        @Volatile var publicKey: String? = null
        @Volatile var keySet: JsonObject? = null
        /** By "type:local_id". */
        val items = ConcurrentHashMap<String, JsonObject>()
        /** A password change gets 487 with two-factor sign-in, 429 for a minute after three wrong passwords. */
        @Volatile var twoFactorEnabled = false
        @Volatile var failedAttempts = 0
        @Volatile var lastFailure = 0L
    }

    class Request(val account: Account, val path: MatchResult, val body: String)

    class Reply(val code: Int, val body: JsonElement? = null, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val path: Regex, val handle: (Request) -> Reply)

    val accounts = ConcurrentHashMap<String, Account>()
    private val routes = CopyOnWriteArrayList<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        route("POST", "api/v1/account/devices/(\\d+)/logout/") { request ->
            if (request.account.devices.remove(request.path.groupValues[1].toInt()) != null) Reply(204)
            else error(404, "No such device")
        }
        route("GET", "api/v1/history/connections/") { request -> Reply(200, JsonArray(request.account.history)) }
        // The desktop app's side of the quick import: it shares items, the phone takes them.
        route("POST", "api/v1/import/desktop/") { request ->
            request.account.sharedItems.addAll(Json.parseToJsonElement(request.body).jsonArray.map { it.jsonObject })
            Reply(204)
        }
        route("GET", "api/v1/import/desktop/") { request ->
            val items = request.account.sharedItems.toList()
            request.account.sharedItems.removeAll(items.toSet())
            if (items.isEmpty()) error(404, "Nothing was shared from the desktop app")
            else Reply(200, JsonArray(items))
        }
        addChangePasswordRoutes()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    private fun addChangePasswordRoutes() {
        val nextId = AtomicLong()
        val store = { account: Account, item: JsonElement ->
            JsonObject(item.jsonObject + ("id" to JsonPrimitive(nextId.incrementAndGet())))
                .also { account.items["${it["type"]}:${it["local_id"]}"] = it }
        }
        val apiKey = { account: Account, salt: String?, hmacSalt: String? ->
            Reply(200, buildJsonObject { put("username", account.username); put("key", account.key); put("salt", salt); put("hmac_salt", hmacSalt) })
        }
        val newSalt = { Base64.getEncoder().encodeToString(Random.nextBytes(16)) }
        route("POST", "api/v1/account/crypto_specs/regenerate/") { apiKey(it.account, newSalt(), newSalt()) }
        route("GET", "api/v1/account/profile/") { apiKey(it.account, it.account.salt, it.account.hmacSalt) }
        route("GET", "api/v1/account/personal_key_set/") { it.account.keySet?.let { keySet -> Reply(200, keySet) } ?: Reply(404) }
        route("POST", "api/v1/sync/bulk/") { request ->
            Reply(200, JsonArray(Json.parseToJsonElement(request.body).jsonArray.map { store(request.account, it) }))
        }
        for ((path, withItems) in listOf("api/v1/account/change_password/" to true, "api/v4.1/account/change_password/" to false)) {
            route("POST", path) { request ->
                val account = request.account
                val body = Json.parseToJsonElement(request.body).jsonObject
                val string = { name: String -> body[name]!!.jsonPrimitive.content }
                val wait = (account.lastFailure + 60_999 - System.currentTimeMillis()) / 1000
                if (account.failedAttempts >= 3 && wait > 0) return@route Reply(429, headers = mapOf("Retry-After" to "$wait"))
                if (string("old_password") != account.password) {
                    account.failedAttempts++
                    account.lastFailure = System.currentTimeMillis()
                    return@route error(400, WRONG_PASSWORD)
                }
                if (account.twoFactorEnabled) {
                    return@route Reply(487, buildJsonObject { put("error_message", OTP_REQUIRED); put("authy_token", JsonArray(listOf(JsonPrimitive(OTP_REQUIRED)))) })
                }
                account.failedAttempts = 0
                account.password = string("password")
                account.salt = string("salt")
                account.hmacSalt = string("hmac_salt")
                account.publicKey = body["personal_key_set"]!!.jsonObject["public_key"]!!.jsonPrimitive.content
                if (withItems) {
                    account.items.clear()
                    body["private_data"]!!.jsonArray.forEach { store(account, it) }
                }
                Reply(201)
            }
        }
    }

    fun route(method: String, path: String, handle: (Request) -> Reply) {
        routes.add(Route(method, Regex(path), handle))
    }

    fun addAccount(username: String, key: String, password: String) =
        Account(username, key, password).also { accounts[username] = it }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val reply = routes.firstNotNullOfOrNull { route ->
            route.path.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { match ->
                val account = account(exchange.requestHeaders.getFirst("Authorization"))
                if (account == null) error(401, "Invalid API key") else route.handle(Request(account, match, body))
            }
        } ?: error(404, "Not found")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = reply.body?.toString()?.encodeToByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The account whose "ApiKey username:key" the header carries. */
    private fun account(authorization: String?): Account? {
        val (username, key) = authorization?.removePrefix("ApiKey ")?.split(":", limit = 2)
            ?.takeIf { it.size == 2 } ?: return null
        return accounts[username]?.takeIf { it.key == key }
    }

    companion object {
        fun error(code: Int, message: String) = Reply(code, buildJsonObject { put("error_message", message) })

        const val WRONG_PASSWORD = "The current password is wrong"
        const val OTP_REQUIRED = "Enter the code of your authenticator app"
    }
}

/** Starts the stand-in on port 8080 with a demo account. */
fun main() {
    val server = SyncServer(8080)
    server.addAccount("demo@example.com", "demo-key", "demo-password").apply {
        devices[1] = "Phone"
        devices[2] = "Laptop"
        history.add(buildJsonObject { put("host", 1); put("last_interacted_at", "2026-01-01T10:00:00Z") })
        sharedItems.add(buildJsonObject { put("type", "hosts"); put("content", buildJsonObject { put("label", "demo"); put("address", "localhost") }) })
    }
    server.start()
    println("Sync server stand-in at ${server.baseUrl}; account demo@example.com, API key demo-key")
}
