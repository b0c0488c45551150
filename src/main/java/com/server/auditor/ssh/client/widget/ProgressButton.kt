/*
 * Maps a three-value state onto the button's enabled and activated flags every time the state is
 * set.
 */
package com.server.auditor.ssh.client.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * A button that shows its progress state: disabled while loading, activated while active.
 */
class ProgressButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    enum class State { Idle, Loading, Active }

    var state = State.Idle
        set(value) {
            field = value
            // Only Loading disables the button; Active leaves it enabled and activated, and Idle
            // leaves it enabled but not activated.
            isEnabled = value != State.Loading
            isActivated = value == State.Active
        }
}
