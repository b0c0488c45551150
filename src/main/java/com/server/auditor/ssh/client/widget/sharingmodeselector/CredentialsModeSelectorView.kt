/*
 * A plain text view for the credentials mode; its nested Callback lets the identity editor forward
 * taps.
 */
package com.server.auditor.ssh.client.widget.sharingmodeselector

import android.content.Context
import android.widget.TextView

/** Shows the credentials mode; a tap goes to the [Callback]. */
class CredentialsModeSelectorView(context: Context) : TextView(context) {
    interface Callback {
        fun onSelectorClicked()
    }
}
