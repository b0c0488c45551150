/*
 * Builds editor widgets for a connection config screen in code: a port field, charset and
 * color-scheme rows, and an identity block with username, password, key toggle and attach or
 * detach buttons. Each layout adds its children through EditorLayout.add as its properties
 * initialize, so the on-screen vertical order follows declaration order. Setters forward values to
 * those children, and listener setters wire callbacks straight to them. Values inherited from a
 * group or host show as a "(from …)" suffix, a hint or an "Inherited from" line.
 */
package com.server.auditor.ssh.client.widget.editors

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.*
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.server.auditor.ssh.client.widget.sharingmodeselector.CredentialsModeSelectorView
import listeners.*

private fun from(groupTitle: String?) = if (groupTitle == null) "" else " (from $groupTitle)"

/** A vertical layout building its own views. */
abstract class EditorLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * The superclass init runs before subclass properties initialize, so children are always added
     * to a vertical layout.
     */
    init {
        orientation = VERTICAL
    }

    /**
     * Returns the view so that a property can hold it; addView appends, which makes call order the
     * layout order.
     */
    protected fun <V : View> add(view: V) = view.also { addView(it) }
}

class ConfigPortEditorLayout(context: Context, attrs: AttributeSet?) : EditorLayout(context, attrs) {
    private val label = add(TextView(context))
    private val editText = add(EditText(context))
    private val inheritedFrom = add(TextView(context))

    /**
     * Reads back an empty string rather than null for an empty field, and setting null clears the
     * field.
     */
    var port: String?
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    var hint: CharSequence?
        get() = editText.hint
        set(value) = editText.setHint(value)

    /**
     * Takes a string resource id, not text.
     */
    fun setPortLabel(label: Int) = this.label.setText(label)

    /** Gives the input its [id] and, when [numeric], a number keyboard. */
    fun setupPortEditText(numeric: Boolean, id: Int) {
        editText.id = id
        // A false argument leaves the current input type unchanged and does not revert an earlier
        // numeric setup.
        if (numeric) editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * A null title clears the line; "Prod" shows "Inherited from Prod".
     */
    fun setInheritGroupTitle(title: String?) = inheritedFrom.setText(title?.let { "Inherited from $it" })

    /**
     * A parent's enabled flag does not reach its children, so the input is switched explicitly.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
    }
}

class CharsetEditorLayout(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * ("UTF-8", "Web") shows "Charset: UTF-8 (from Web)", and a null source shows "Charset:
     * UTF-8".
     */
    fun setCharsetForUI(charset: String, inheritedFrom: String?) = setText("Charset: $charset" + from(inheritedFrom))

    fun setCharsetActionsListener(listener: CharsetActionsListener) = setOnClickListener { listener.onCharsetClick() }
}

/** A group editor's scheme comes from no group. */
class ColorSchemeEditorLayout(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Read only when a name is set, so setIsGroupEditor must come before setColorSchemeName to
     * take effect.
     */
    private var isGroupEditor = false

    fun setIsGroupEditor(isGroupEditor: Boolean) {
        this.isGroupEditor = isGroupEditor
    }

    /**
     * In a group editor, takeUnless turns any source into null, so "(from …)" never appears.
     */
    fun setColorSchemeName(name: String, inheritedFrom: String?) =
        setText("Color scheme: $name" + from(inheritedFrom.takeUnless { isGroupEditor }))

    fun setColorSchemeActionsListener(listener: ColorSchemeActionsListener) = setOnClickListener { listener.onColorSchemeClick() }
}

/** The password field holds the key's passphrase in key mode. */
class IdentityEditorLayout(context: Context, attrs: AttributeSet?) : EditorLayout(context, attrs) {
    /**
     * Each value gets its own button, labelled with its name using spaces, for example ATTACH_KEY
     * as "ATTACH KEY".
     */
    enum class IconState { ATTACH_IDENTITY, DETACH_IDENTITY, ATTACH_KEY, DETACH_KEY }

    enum class AuthMode { PASSWORD, KEY }

    private val identityName = add(TextView(context))
    private val inheritedFrom = add(TextView(context))
    private val username = add(EditText(context))
    /**
     * Starts masked, and setPasswordVisible toggles the masking afterwards.
     */
    private val password = add(EditText(context)).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    private val reveal = add(CheckBox(context))
    /**
     * Not clickable, so taps do not toggle it; only setKeyAuthChecked changes its state.
     */
    private val keyAuth = add(CheckBox(context)).apply { text = "Key"; isClickable = false }
    private val multikey = add(Button(context)).apply { text = "Keys" }
    /**
     * Builds one button per enum value, in enum order, and every button starts visible.
     */
    private val buttons = IconState.entries.associateWith { add(Button(context)).apply { text = it.name.replace('_', ' ') } }
    private val credentialsMode = add(CredentialsModeSelectorView(context))

    fun setIdentityName(name: String?) = identityName.setText(name)

    /**
     * The inherited name is only a hint, so any name set by setIdentityName hides it.
     */
    fun setInheritedIdentityName(name: String) = identityName.setHint(name)

    fun setUsername(username: String?) = this.username.setText(username)

    /**
     * Shares its line with setInheritedHost, so whichever is called last wins.
     */
    fun setInheritedUsername(groupTitle: String) = inheritedFrom.setText("Inherited from $groupTitle")

    fun setInheritedHost(hostTitle: String) = inheritedFrom.setText("Inherited from host $hostTitle")

    fun setKeyPassphrase(passphrase: String?) = password.setText(passphrase)

    fun setPassword(password: String?) = this.password.setText(password)

    fun setUsernameHint(hint: String?) = username.setHint(hint)

    /** An expandable hint names the field. */
    fun setUsernameHintExpandable(expandable: Boolean) {
        // False leaves the existing hint in place.
        if (expandable) username.hint = "Username"
    }

    /** An inherited password shows masked. */
    fun setPasswordHint(password: String?) = this.password.setHint(password?.let { "••••••" })

    fun setPasswordHintExpandable(expandable: Boolean) {
        if (expandable) password.hint = "Password"
    }

    /**
     * Touches only the two text fields; setIdentityEnabled handles the buttons.
     */
    fun setIdentityEnabledState(enabled: Boolean) = listOf(username, password).forEach { it.isEnabled = enabled }

    fun setKeyAuthEnabled(enabled: Boolean) = keyAuth.setEnabled(enabled)

    fun setKeyAuthChecked(checked: Boolean) = keyAuth.setChecked(checked)

    /**
     * getValue always finds a button, since every IconState has one.
     */
    fun setIconState(iconState: IconState, visible: Boolean) = buttons.getValue(iconState).show(visible)

    /**
     * Changes only the reveal checkbox label and leaves the masking as it is.
     */
    fun setAuthMode(mode: AuthMode) = reveal.setText("Show " + if (mode == AuthMode.KEY) "passphrase" else "password")

    /**
     * A null transformation shows the text in plain form.
     */
    fun setPasswordVisible(visible: Boolean) =
        password.setTransformationMethod(if (visible) null else PasswordTransformationMethod.getInstance())

    fun setIdentityVisible(visible: Boolean) = identityName.show(visible)

    /**
     * Covers the attach or detach buttons and the keys button, not the text fields.
     */
    fun setIdentityEnabled(enabled: Boolean) = (buttons.values + multikey).forEach { it.isEnabled = enabled }

    fun setNameEnabled(enabled: Boolean) = identityName.setEnabled(enabled)

    fun setIdentityOptionVisible(visible: Boolean) = credentialsMode.show(visible)

    fun setCredentialsModeSummary(summary: String) = credentialsMode.setText(summary)

    fun setOnCredentialsModeSelectorCallback(callback: CredentialsModeSelectorView.Callback) =
        credentialsMode.setOnClickListener { callback.onSelectorClicked() }

    fun setOnMultikeyClickListener(listener: OnClickListener) = multikey.setOnClickListener(listener)

    fun setOnAttachIdentityButtonClickListener(listener: OnClickListener) = onClick(IconState.ATTACH_IDENTITY, listener)

    fun setOnDetachIdentityButtonClickListener(listener: OnClickListener) = onClick(IconState.DETACH_IDENTITY, listener)

    fun setOnAttachKeyButtonClickListener(listener: OnClickListener) = onClick(IconState.ATTACH_KEY, listener)

    fun setOnDetachKeyButtonClickListener(listener: OnClickListener) = onClick(IconState.DETACH_KEY, listener)

    private fun onClick(iconState: IconState, listener: OnClickListener) = buttons.getValue(iconState).setOnClickListener(listener)

    fun setOnIdentityContainerClickListener(listener: OnClickListener) = identityName.setOnClickListener(listener)

    /**
     * Each call adds another watcher, and none of them is ever removed.
     */
    fun addUsernameChangedListener(listener: (Editable?) -> Unit) = username.doAfterTextChanged(listener)

    fun addPasswordChangedListener(listener: (Editable?) -> Unit) = password.doAfterTextChanged(listener)

    /**
     * The checkbox only reports its state; the caller must call setPasswordVisible to change the
     * masking.
     */
    fun setOnRevealPasswordButtonClickListener(listener: CompoundButton.OnCheckedChangeListener) = reveal.setOnCheckedChangeListener(listener)

    /**
     * isVisible false makes the view GONE, so hidden views also give up their space.
     */
    private fun View.show(visible: Boolean) {
        isVisible = visible
    }
}
