/*
 * Lets the signed-in user change their password. The button shows a progress line, reads both
 * fields as UTF-8 bytes and passes them with the stored account's username to
 * ChangePasswordController. Every callback of the controller ends in the same status text view.
 */
package app.changepassword

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusStorage

/** Outcomes may come off the main thread. */
class ChangePasswordActivity : FragmentActivity(), ChangePasswordController.ChangePasswordCallback {
    private val controller = ChangePasswordController(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        view(R.id.change_password_button).setOnClickListener {
            show(R.string.change_password_progress)
            // Turns a field's text into UTF-8 bytes; the controller takes the new password first
            // and the current one second.
            val password = { id: Int -> view(id).text.toString().encodeToByteArray() }
            // The username is null when no API key is stored.
            controller.changePassword(password(R.id.new_password), password(R.id.current_password), TermiusStorage.getInstance().apiKey?.username)
        }
    }

    override fun onDestroy() {
        controller.stop()
        super.onDestroy()
    }

    private fun view(id: Int) = findViewById<TextView>(id)!!

    /**
     * runOnUiThread runs at once on the main thread and posts otherwise, so the text view is only
     * touched there.
     */
    private fun show(text: String) = runOnUiThread { view(R.id.change_password_status).text = text }

    private fun show(id: Int) = show(getString(id))

    override fun onUserBlocked() = show(R.string.change_password_user_blocked)

    override fun onPasswordChanged() = show(R.string.change_password_done)

    override fun showErrorMessage(errorMessage: String) = show(errorMessage)

    override fun onCryptoError() = show(R.string.change_password_crypto_error)

    override fun onConnectionError() = show(R.string.change_password_connection_error)

    override fun onUnknownError() = show(R.string.change_password_unknown_error)

    /**
     * The throttling seconds fill the string's format argument, e.g. 30 for a thirty-second wait.
     */
    override fun showThrottled(throttlingSeconds: Int) = show(getString(R.string.change_password_throttled, throttlingSeconds))

    override fun showOtpError(errorMessage: String) = show(errorMessage)

    override fun onProgressMessage(message: String) = show(message)
}
