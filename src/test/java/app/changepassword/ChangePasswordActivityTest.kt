/*
 * Runs the change-password screen under Robolectric against a stub sync server. logIn creates a
 * signed-in account for each test, with fresh salts, a key set and locally stored keys. Each test
 * drives the screen through changePassword, which sets the ENCRYPTION_V41 flag, types both
 * passwords, taps the button and waits for a final status. It then checks that text together with
 * the server's and the storage's state. onChangeResult reaches the change result first, to count
 * uploads or alter the result bundle.
 */
package app.changepassword

import android.os.Bundle
import android.util.Base64
import android.widget.TextView
import apikey.ApiKeyPersister
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.*
import com.server.auditor.ssh.client.database.LocalDatabase
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import derivation.KeyDerivation
import di.AdaptersProvider
import encryption.EncryptionHelper.Companion.encode
import javax.crypto.Cipher
import javax.crypto.spec.*
import kotlin.random.Random
import kotlinx.serialization.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.SyncServer
import testsupport.idleUntil
import testsupport.useServer

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private val server = SyncServer().start()
    private val account = server.addAccount("user@example.com", "api-key", "old-password")
    private val storage get() = TermiusStorage.getInstance()

    @Before
    fun logIn() {
        // Fresh salts each run, so the derived keys differ between tests.
        account.salt = encode(Random.nextBytes(16))
        account.hmacSalt = encode(Random.nextBytes(16))
        val privateKey = Random.nextBytes(64)
        val keySetKey = Random.nextBytes(32)
        // Encrypts the private key with AES-GCM under keySetKey and the same IV stored as
        // private_iv, so the three key set fields fit together.
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keySetKey, "AES"), GCMParameterSpec(128, ByteArray(12)))
        account.keySet = buildJsonObject {
            put("private_key", encode(gcm.doFinal(privateKey)))
            put("private_password", encode(keySetKey))
            put("private_iv", encode(ByteArray(12)))
        }
        useServer(server.baseUrl)
        ApiKeyPersister.save(storage.getKeyValueStorage()!!, ApiKey(account.username, account.key, account.salt, account.hmacSalt))
        // Stores the keys derived from the old password, as a signed-in session would hold them.
        storage.setEncryptionKey(key("old-password", account.salt))
        storage.setHMacKey(key("old-password", account.hmacSalt))
        // commit writes synchronously, so the activity built later reads these values.
        storage.getKeyValueStorage()!!.edit().putString(TermiusStorage.PUBLIC_KEY, encode(Random.nextBytes(64)))
            .putString(TermiusStorage.PRIVATE_KEY, encode(privateKey)).commit()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun changesThePasswordAndReEncryptsTheItems() {
        val adapters = AdaptersProvider.getInstance().getAdapters()
        // One row per item table, plus an extra host and SSH key; each row's label is its table
        // name.
        for (table in LocalDatabase.ITEM_TABLES + "hosts" + "ssh_keys") adapters.getValue(table).add(buildJsonObject { put("label", table) }, 0)
        // Left out of the change: a shared host and an SSH key with a biometric alias.
        TermiusApplication.instance.database.writableDatabase.execSQL("UPDATE hosts SET is_shared = 1 WHERE _id = 2")
        TermiusApplication.instance.database.writableDatabase.execSQL("UPDATE ssh_keys SET biometric_alias = 'touch' WHERE _id = 2")
        var sent = 0
        // Counts the items on the server at the moment the change result arrives.
        onChangeResult { sent = account.items.size }

        assertEquals(text(R.string.change_password_done), changePassword())
        // Only ITEM_TABLES.size items were sent, so the shared host and the biometric key were
        // held back.
        assertEquals(LocalDatabase.ITEM_TABLES.size, sent)
        val items = { adapters.values.flatMap { it.getItemList(null) } }
        // Waits for sync to leave every local row at status 0.
        idleUntil { items().all { it.status == 0 } }
        // Every local row must match a server item by id, with the server copy decrypting, under
        // the new password's key, to the local content.
        assertEquals(items().associate { it.idOnServer to "${it.content}" }, account.items.values.associate { it["id"]!!.jsonPrimitive.long to decrypt(it) })
    }

    @Test
    fun changesThePasswordWithEncryptionV41() {
        assertEquals(text(R.string.change_password_done), changePassword(v41 = true))
        assertEquals("new-password", account.password)
        // The stored encryption key is now the one derived from the new password and the unchanged
        // salt.
        assertEquals(key("new-password", account.salt), storage.getEncryptionKeySyncSafely())
    }

    @Test
    fun throttledOnEachPath() {
        // Three recent failures make the stub server throttle the next attempt.
        account.failedAttempts = 3
        account.lastFailure = System.currentTimeMillis()
        val shown = changePassword()
        // The non-v41 path shows a throttle message with some value from 1 to 60, and a failed
        // assertion prints the actual text.
        assertTrue(shown, (1..60).any { shown == text(R.string.change_password_throttled, it) })
        assertEquals(text(R.string.change_password_user_blocked), changePassword(v41 = true))
    }

    @Test
    fun otpErrorWithAndWithoutStoredKey() {
        account.twoFactorEnabled = true
        assertEquals(SyncServer.OTP_REQUIRED, changePassword())
        assertEquals(SyncServer.OTP_REQUIRED, changePassword(v41 = true))
        // Removing the stored API key before the screen handles the result turns the OTP error
        // into an unknown error.
        onChangeResult { storage.getKeyValueStorage()!!.edit().remove(ApiKeyPersister.API_KEY).commit() }
        assertEquals(text(R.string.change_password_unknown_error), changePassword())
    }

    @Test
    fun loginErrors() {
        val key = storage.getEncryptionKeySyncSafely()
        for (v41 in listOf(false, true)) {
            // A wrong password on either path shows the error and leaves both the stored key and
            // the server password unchanged.
            assertEquals(SyncServer.WRONG_PASSWORD, changePassword("wrong-password", v41))
            assertEquals(key, storage.getEncryptionKeySyncSafely())
        }
        assertEquals("old-password", account.password)
        // Clears the failures counted so far, so the next results depend on the error body rather
        // than on throttling.
        account.failedAttempts = 0
        var errorBody = """{"auth_blocked": true}"""
        // errorBody is read when the listener runs, so reassigning it changes what later attempts
        // see.
        onChangeResult { it.putString("bundle_error_body", errorBody) }
        assertEquals(text(R.string.change_password_user_blocked), changePassword("wrong-password"))
        errorBody = "Bad gateway"
        // A body that isn't JSON leaves the status text empty.
        assertEquals("", changePassword("wrong-password"))
    }

    /** To "new-password"; returns what the screen shows. */
    private fun changePassword(current: String = "old-password", v41: Boolean = false): String {
        // Set before the activity is built, so the screen takes the path under test.
        storage.getKeyValueStorage()!!.edit().putBoolean(TermiusStorage.ENCRYPTION_V41, v41).commit()
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val view = { id: Int -> activity.findViewById<TextView>(id)!! }
        view(R.id.current_password).text = current
        view(R.id.new_password).text = "new-password"
        view(R.id.change_password_button).performClick()
        // Waits until the status is neither the progress text nor the key generation text.
        idleUntil { "${view(R.id.change_password_status).text}" !in listOf(R.string.change_password_progress, R.string.change_password_generating_keys).map { text(it) } }
        return view(R.id.change_password_status).text.toString()
    }

    /** Runs before the controller's receiver. */
    private fun onChangeResult(action: (Bundle) -> Unit) = AdaptersProvider.getInstance().getSyncServiceHelper()
        .addListener { _, bundle -> if (bundle.getString("bundle_action") == "action_change_password") action(bundle) }

    private fun text(id: Int, vararg args: Any) = TermiusApplication.getAppContext().getString(id, *args)

    /**
     * The same derivation that createPersonalKeySet uses, with a Base64 salt.
     */
    private fun key(password: String, salt: String?) =
        KeyDerivation.Factory().create().deriveKey(password.encodeToByteArray(), Base64.decode(salt, Base64.NO_WRAP), "AES")

    private fun decrypt(item: JsonObject): String {
        val bytes = Base64.decode(item["content"]!!.jsonPrimitive.content, Base64.NO_WRAP)
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding")
        aes.init(Cipher.DECRYPT_MODE, key(account.password, account.salt), IvParameterSpec(bytes, 0, 16))
        // The first 16 bytes are the CBC IV and the last 32 are skipped, so a 96-byte blob
        // decrypts bytes 16 to 63.
        return aes.doFinal(bytes, 16, bytes.size - 48).decodeToString()
    }
}
