/*
 * Edits the Telnet settings of a host or group: the port field, the identity editor, the color
 * scheme and the charset, all backed by the base class's `properties` object.
 * `TelnetConfigEditorPresenter` drives the view through the `TelnetConfigContract` setters, and
 * user actions are forwarded back to it. `bindModel` resolves group-inherited values and
 * `refreshFields` pushes `properties` into the widgets. `getNonNullProperties` reads the port text
 * back before returning. The charset, color scheme and encryption pickers replace `content_frame`
 * on the back stack and write their choice into `properties`, the state shared by every path here.
 */
package app.telnet

import android.animation.LayoutTransition
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import androidx.fragment.app.FragmentManager
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SettingsManager
import com.server.auditor.ssh.client.contracts.TelnetConfigContract
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.models.properties.TelnetProperties
import com.server.auditor.ssh.client.presenters.TelnetConfigEditorPresenter
import com.server.auditor.ssh.client.widget.editors.ConfigPortEditorLayout
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout
import com.server.auditor.ssh.client.widget.sharingmodeselector.CredentialsModeSelectorView
import databinding.FragmentTelnetConfigBinding
import encryption.EncryptionPicker
import encryption.EncryptionPickerFragment
import extensions.ifViewNotNull
import inheritance.TelnetPropertiesResolver
import listeners.CharsetActionsListener
import listeners.ColorSchemeActionsListener
import listeners.OnCharsetSelectedListener
import listeners.OnColorSchemeSelectedListener
import moxy.ktx.MoxyKtxDelegate
import pickers.CharsetPickerFragment
import pickers.ColorSchemeItem
import pickers.ColorSchemePickerFragment
import root.RootFragmentContract
import terminal.TerminalColorScheme
import utils.FieldUtils
import vault.VaultFlowData

/**
 * Subclasses override `isGroupEditor`, `getCharsetOrDefault` and `getColorSchemeOrDefault` to
 * change picker type and value fallbacks.
 */
open class TelnetConfigEditorFragment(context: Context,
                                      rootFragment: RootFragmentContract,
                                      fragmentManager: FragmentManager,
                                      model: GroupDBModel?,
                                      binding: FragmentTelnetConfigBinding
) : BaseConnectionEditorFragment<TelnetProperties>(context, rootFragment, fragmentManager, model, binding), TelnetConfigContract {
    /**
     * Assigned in `init` and keyed by the presenter class name plus ".presenter"; the `presenter`
     * getter goes through this delegate on each access.
     */
    private val presenterDelegate: MoxyKtxDelegate<TelnetConfigEditorPresenter>
    override val presenter: TelnetConfigEditorPresenter
        get() = presenterDelegate.getValue(this, ::presenter)

    /**
     * Can still throw when the editor is not editable and no properties were set, because
     * `updatePortFromInput` returns before creating any.
     */
    fun getNonNullProperties(): TelnetProperties {
        updatePortFromInput()
        return properties ?: throw IllegalStateException()
    }

    fun setConfig(config: TelnetProperties) {
        setProperties(config)
    }

    private val checkedListener: CompoundButton.OnCheckedChangeListener
    private val clickListener: View.OnClickListener
    private val credentialsListener: EncryptionPicker.OnItemSelectedListener
    /**
     * Null when no model is bound; otherwise it is the charset stored for the model's database id,
     * and `getColorSchemeFromDatabase` below does the same for color schemes.
     */
    private fun getCharsetFromDatabase() = model?.let { groupSettingsRepository().getCharset(it.idInDatabase) }

    private fun getColorSchemeFromDatabase() = model?.let { groupSettingsRepository().getColorScheme(it.idInDatabase) }

    // An empty port field clears the port, and so does a value that can't be parsed.
    private fun updatePortFromInput() {
        // Read-only editors keep whatever port was loaded.
        if (!isEditable()) {
            return
        }
        // Creates an empty properties object so the port write below has a target.
        if (properties == null) {
            setConfig(TelnetProperties())
        }

        val portText = portText()
        // The emptiness check uses `portText()`, but the parsed value comes from `portLayout.port`
        // with the default port string as fallback. For example, "2323" stores 2323, while "abc"
        // throws inside `toInt` and stores null.
        val port = getPortOrDefault()
        if (TextUtils.isEmpty(portText)) {
            properties?.port = null
        } else {
            try {
                properties?.port = port.toInt()
            } catch (e: NumberFormatException) {
                properties?.port = null
            }
        }
    }

    /**
     * The hint set here is later replaced by `applyPortHint` when `bindModel` runs.
     */
    private fun configurePortField() {
        val portEditLayout = portLayout

        portEditLayout.setPortLabel(R.string.ssh_default_port_edit_hint)
        portEditLayout.setupPortEditText(true, R.id.telnet_port_edit_text)
        portEditLayout.hint = portEditLayout.context.getString(R.string.telnet_port_edit_hint)
    }

    /**
     * Falls back to the `telnet_port_default_value` resource string through
     * `FieldUtils.textOrDefault`.
     */
    private fun getPortOrDefault(): String {
        val defPort = requireContext().getString(R.string.telnet_port_default_value)

        return FieldUtils.textOrDefault(portLayout.port, defPort)
    }

    /**
     * Listeners are attached first, so the switch is already wired before the editor layouts are
     * configured.
     */
    override fun setupViews() {
        setupListeners()
        configurePortField()
        setupIdentityEditor()
        setupColorSchemeEditor()
        setupCharsetEditor()
    }

    private fun setupListeners() {
        with(viewBinding()) {
            telnetSwitch.setOnCheckedChangeListener(checkedListener)
            telnetSwitchLayout.setOnClickListener(clickListener)
            // Enabling CHANGING lets the container animate its own size when `expandableTelnet` is
            // shown or hidden, over 200 ms at a linear rate.
            telnetContainer.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            telnetContainer.layoutTransition
                .setDuration(200L)
            telnetContainer.layoutTransition
                .setInterpolator(LayoutTransition.CHANGING, LinearInterpolator())
        }
    }

    /**
     * This setter and those below it forward a presenter value to `identityLayout`, each run
     * through `ifViewNotNull(rootFragment())`.
     */
    override fun setInheritedIdentityName(inheritanceName: String) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setInheritedIdentityName(inheritanceName)
        }
    }

    override fun setIdentityName(name: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIdentityName(name)
        }
    }

    override fun setIdentityUsername(username: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setUsername(username)
        }
    }

    override fun setInheritedUsername(inheritanceName: String) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setInheritedUsername(inheritanceName)
        }
    }

    override fun setKeyPassphrase(passphrase: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setKeyPassphrase(passphrase)
        }
    }

    override fun setPasswordText(password: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setPassword(password)
        }
    }

    /**
     * A null hint also marks the username hint expandable; a non-null hint marks it not
     * expandable.
     */
    override fun setUsernameHint(hint: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setUsernameHint(hint)
            identityLayout.setUsernameHintExpandable(hint == null)
        }
    }

    override fun setInheritedHost(inheritanceName: String) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setInheritedHost(inheritanceName)
        }
    }

    override fun setIdentityEnabledState(enabled: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIdentityEnabledState(enabled)
        }
    }

    override fun setKeyAuthEnabled(enabled: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setKeyAuthEnabled(enabled)
        }
    }

    override fun setKeyAuthChecked(checked: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setKeyAuthChecked(checked)
        }
    }

    override fun setIconState(iconState: IdentityEditorLayout.IconState, visible: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIconState(iconState, visible)
        }
    }

    override fun setAuthMode(mode: IdentityEditorLayout.AuthMode) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setAuthMode(mode)
        }
    }

    override fun setPasswordVisible(visible: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setPasswordVisible(visible)
        }
    }

    override fun setIdentityVisible(visible: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIdentityVisible(visible)
        }
    }

    override fun setIdentityEnabled(enabled: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIdentityEnabled(enabled)
        }
    }

    override fun setNameEnabled(enabled: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setNameEnabled(enabled)
        }
    }

    /**
     * The password text is shown as the hint; null makes the hint expandable, as with the
     * username.
     */
    override fun setPasswordAndHint(password: String?) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setPasswordHint(password)
            identityLayout.setPasswordHintExpandable(password == null)
        }
    }

    override fun setIdentityOptionVisible(visible: Boolean) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setIdentityOptionVisible(visible)
        }
    }

    override fun setCredentialsModeSummary(credentialsMode: String) {
        ifViewNotNull(rootFragment()) {
            identityLayout.setCredentialsModeSummary(credentialsMode)
        }
    }

    /**
     * Hands the vault flow to the root fragment rather than opening a screen here.
     */
    override fun showVaultScreen(vaultFlowData: VaultFlowData, useOwnTheme: Boolean) {
        ifViewNotNull(rootFragment()) {
            rootFragment().showVaultFlow(useOwnTheme, vaultFlowData)
        }
    }

    /**
     * Both layout overrides expose binding views so the base class can work with the identity and
     * port editors.
     */
    override val identityLayout: IdentityEditorLayout
        get() = viewBinding().telnetIdentityEditorLayout

    override val portLayout: ConfigPortEditorLayout
        get() = viewBinding().telnetConfigPortEditorLayout

    /**
     * Resolves the group's Telnet properties by the model's database id, or uses empty properties
     * when there is no model. The port hint is the group port or 23. It is labelled as inherited
     * only when a model exists and the group set a port. For example, group "Lab" with port 2323
     * gives hint "2323" titled "Lab", while no model gives hint "23" with no title.
     */
    fun bindModel(model: GroupDBModel?) {
        setModel(model)

        val title = model?.title.orEmpty()

        val groupProperties = model?.let {
            TelnetPropertiesResolver.resolveForGroup(it.idInDatabase)
        } ?: TelnetProperties()

        val defPort = groupProperties.port ?: 23
        applyPortHint(defPort, title, model !== null && groupProperties.port != null)

        // With no model there is nothing to inherit from, so the charset and color scheme show the
        // current values, defaulting to "UTF-8" and `defaultColorScheme()`, with no inheritance
        // title.
        if (model == null) {
            portLayout.setInheritGroupTitle(null)
            with (viewBinding()) {
                telnetCharsetEditorLayout.setCharsetForUI(properties?.charset ?: "UTF-8", null)
                telnetColorSchemeEditorLayout.setColorSchemeName(properties?.colorScheme ?: defaultColorScheme(), null)
            }
        }

        // The presenter only hears about the group values when this editor already has properties.
        groupProperties.identity?.setGroupTitle(title)
        properties?.let { presenter.onPropertiesUpdated(it, groupProperties, model) }
    }

    /**
     * Posting to the switch's queue defers the expansion until the switch processes its pending
     * work.
     */
    fun postRestore() {
        viewBinding().telnetSwitch.post {
            expandTelnet()
        }
    }

    /**
     * Checking the switch fires `checkedListener` if the state changes; `expandedState(true)` is
     * also called directly so the state is set either way.
     */
    private fun expandTelnet() {
        viewBinding().telnetSwitch.isChecked = true
        expandedState(true)
    }

    /**
     * Affects only the switch row; the port, color scheme and charset inputs are handled by
     * `disableInputs`.
     */
    fun setControlsEnabled(isEnabled: Boolean) = with(viewBinding()) {
        telnetSwitchLayout.isEnabled = isEnabled
        telnetSwitchTitle.isEnabled = isEnabled
        telnetSwitch.isEnabled = isEnabled
    }

    /**
     * Inside `with(portLayout)` the bare `isEnabled` is the port layout's.
     */
    fun disableInputs() = with(portLayout) {
        isEnabled = false
        viewBinding().telnetColorSchemeEditorLayout.isEnabled = false
        viewBinding().telnetCharsetEditorLayout.isEnabled = false
    }

    private fun isEditable() = canEdit()

    /**
     * The inherited title is only set, never cleared here; `bindModel` clears it itself when there
     * is no model.
     */
    private fun applyPortHint(defaultPort: Int, inheritanceTitle: String?, isInherited: Boolean) = with(portLayout) {
        hint = defaultPort.toString()

        if (isInherited)
            setInheritGroupTitle(inheritanceTitle)
    }

    /**
     * A value counts as inherited only when this editor has none of its own and the database has
     * one for the bound model, so with no model both checks return false.
     */
    private fun isColorSchemeInherited(): Boolean {
        return properties?.colorScheme == null && getColorSchemeFromDatabase() != null
    }

    private fun isCharsetInherited(): Boolean {
        return properties?.charset == null && getCharsetFromDatabase() != null
    }

    private fun setupCharsetEditor() {
        viewBinding().telnetCharsetEditorLayout.setCharsetActionsListener(object : CharsetActionsListener {
            override fun onCharsetClick() {
                presenter.onCharsetClicked()
            }
        })
    }

    private fun setupColorSchemeEditor() {
        viewBinding().telnetColorSchemeEditorLayout
            .apply {
                setIsGroupEditor(isGroupEditor())
            }
            .setColorSchemeActionsListener(object : ColorSchemeActionsListener {
                override fun onColorSchemeClick() {
                    presenter.onColorSchemeClicked()
                }
            })
    }

    protected open fun isGroupEditor() = false

    /**
     * Supplies a fresh presenter whenever the Moxy delegate needs to create one.
     */
    private class PresenterFactory(): () -> TelnetConfigEditorPresenter {
        override fun invoke(): TelnetConfigEditorPresenter = TelnetConfigEditorPresenter()
    }

    /**
     * Resolution order is own charset, then the database charset for the model, then "UTF-8".
     */
    protected open fun getCharsetOrDefault(): String {
        return properties?.charset
            ?: getCharsetFromDatabase()
            ?: "UTF-8"
    }

    /**
     * Resolution order is own scheme, then the database scheme, then the saved
     * "color_scheme_settings" preference, then the default scheme name. The second elvis covers a
     * null return from `getString`.
     */
    protected open fun getColorSchemeOrDefault(): String {
        val colorSchemeFromDatabase = getColorSchemeFromDatabase()
        val preferences = SettingsManager.getInstance().getPreferences()
        val defaultSchemeName = TerminalColorScheme.defaultScheme().schemeName()
        val savedColorScheme = preferences.getString("color_scheme_settings", defaultSchemeName)
            ?: defaultSchemeName

        return properties?.colorScheme
            ?: colorSchemeFromDatabase
            ?: savedColorScheme
    }

    private fun createCredentialsModeListener(): CredentialsModeSelectorView.Callback =
        object : CredentialsModeSelectorView.Callback {
            override fun onSelectorClicked() {
                presenter.onCredentialsModeClicked()
            }
        }

    /**
     * The picker's default is the charset merged for the model's id, or "UTF-8" without a model.
     * The selected entry comes from `getCharsetOrDefault`. A selection, which may be null, is
     * written to properties and reported to the presenter. The back stack is then popped, which
     * returns to this editor because the transaction was added to it.
     */
    override fun loadContent() {
        ifViewNotNull(rootFragment()) {
            val charsetFromDatabaseOrDefaultValue = model?.let {
                properties?.getMergedCharset(it.idInDatabase) ?: "UTF-8"
            } ?: "UTF-8"

            val selectedCharset = getCharsetOrDefault()

            val fragment = CharsetPickerFragment()
            fragment.setCharset(selectedCharset, object : OnCharsetSelectedListener {
                override fun onCharsetSelected(charset: String?) {
                    properties?.charset = charset

                    presenter.onCharsetSelected(charset)

                    fragmentManager().popBackStack()
                }
            })
            fragment.setDefaultCharset(charsetFromDatabaseOrDefaultValue)

            fragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit()
        }
    }

    /**
     * Group editors get the group variant of the picker. The selected name, possibly null, is
     * written to properties and reported to the presenter.
     */
    override fun showColorSchemePicker() {
        ifViewNotNull(rootFragment()) {
            val picker = (
                    if (isGroupEditor()) ColorSchemePickerFragment.createForGroup()
                    else ColorSchemePickerFragment()
                    ).apply {
                        setOnColorSchemeSelectedListener(object : OnColorSchemeSelectedListener {
                            override fun onColorSchemeSelected(id: Int?, name: String?, item: ColorSchemeItem?) {
                                properties?.colorScheme = name

                                presenter.onColorSchemeSelected(name)
                            }
                        })
                    }

            // The selection shown is the editor's own scheme or `defaultColorScheme()`, without
            // the database or preference fallbacks used by `getColorSchemeOrDefault`.
            picker.setSelectedColorScheme(properties?.colorScheme ?: defaultColorScheme())
            picker.setDefaultColorScheme(defaultColorScheme())

            fragmentManager().beginTransaction().replace(R.id.content_frame, picker).addToBackStack(null).commit()
        }
    }

    /**
     * Each identity widget event becomes a presenter call; text changes are converted from
     * Editable to String first.
     */
    private fun setupIdentityEditor() {
        identityLayout.apply {
            setOnCredentialsModeSelectorCallback(createCredentialsModeListener())

            setOnMultikeyClickListener { presenter.onMultiKeyClicked() }
            setOnAttachIdentityButtonClickListener { presenter.onAttachIdentityClicked() }
            setOnDetachIdentityButtonClickListener { presenter.onDetachIdentityClicked() }
            setOnIdentityContainerClickListener { presenter.onIdentityContainerClicked() }
            addUsernameChangedListener { text -> presenter.onUsernameChanged(FieldUtils.editableToString(text)) }
            addPasswordChangedListener { text -> presenter.onPasswordChanged(FieldUtils.editableToString(text)) }
            setOnRevealPasswordButtonClickListener { _, checked -> presenter.onRevealPasswordToggled(checked) }
            setOnAttachKeyButtonClickListener { presenter.onAttachKeyClicked() }
            setOnDetachKeyButtonClickListener { presenter.onDetachKeyClicked() }
        }
    }

    /**
     * Pops the encryption picker pushed by `showEncryptionPicker` after the presenter receives the
     * choice.
     */
    private fun onIdentityPicked(identity: Any?) {
        presenter.onEncryptionSelected(identity)

        fragmentManager().popBackStack()
    }

    /**
     * The current encryption id is passed only when it is non-null and `isEncrypted` is true;
     * otherwise the picker gets an empty bundle.
     */
    override fun showEncryptionPicker(currentEncryptedWith: Long?, isEncrypted: Boolean) {
        ifViewNotNull(rootFragment()) {
            val fragment = EncryptionPickerFragment()

            val args = Bundle()
            if (currentEncryptedWith != null && isEncrypted) {
                args.putLong("current_encrypted_with", currentEncryptedWith)
            }
            fragment.arguments = args
            fragment.setOnItemSelectedListener(credentialsListener)

            fragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit()
        }
    }

    /**
     * Changes the same properties object in place, so an empty identity is also cleared from the
     * editor's own state.
     */
    fun getPropertiesWithoutEmptyIdentity() = getNonNullProperties().apply {
        if (FieldUtils.isIdentityEmpty(identity)) {
            identity = null
        }
    }

    fun setCredentialsMode(credentialsMode: String) {
        presenter.setCredentialsMode(credentialsMode)
    }

    /**
     * Makes sure properties exist before any field reads them.
     */
    override fun refreshFields() {
        if (properties == null) {
            setProperties(TelnetProperties())
        }

        // A null port or a port of 0 leaves the port field untouched.
        if (properties?.port != null && properties?.port != 0) {
            setPort(properties?.port.toString())
        }

        // The inheritance title is computed from whether the value falls through to the database,
        // so a scheme set on this editor shows no title.
        viewBinding().telnetColorSchemeEditorLayout.setColorSchemeName(
            getColorSchemeOrDefault(), inheritanceTitle(isColorSchemeInherited())
        )

        viewBinding().telnetCharsetEditorLayout.setCharsetForUI(
            getCharsetOrDefault(), inheritanceTitle(isCharsetInherited())
        )

        super.refreshFields()

        // Passing null group properties and model tells the presenter only the editor's own values
        // changed.
        properties?.let { presenter.onPropertiesUpdated(it, null, null) }
    }

    /**
     * This method and the click handlers below simply delegate to the presenter.
     */
    fun setEditingFlags(canEdit: Boolean, forceEncrypt: Boolean) {
        presenter.setEditingFlags(canEdit, forceEncrypt)
    }

    fun onSaveClick() {
        presenter.onSaveClicked()
    }

    fun onCancelClick() {
        presenter.onCancelClicked()
    }

    fun onRemoveClick() {
        presenter.onRemoveClicked()
    }

    /**
     * The listeners use the constructor's `binding` directly rather than `viewBinding()`.
     */
    init {
        presenterDelegate = MoxyKtxDelegate(
            mvpDelegate,
            TelnetConfigEditorPresenter::class.java.name + ".presenter",
            PresenterFactory()
        )

        // Shows or hides the Telnet section and records the expanded state to match the switch.
        checkedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            with(binding) {
                expandableTelnet.visibility = if (isChecked) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                expandedState(isChecked)
            }
        }

        // Tapping anywhere on the row toggles the switch, which in turn runs `checkedListener`.
        clickListener = View.OnClickListener {
            with(binding) {
                telnetSwitch.toggle()
            }
        }

        // Routes picker selections through `onIdentityPicked` so the picker is also popped.
        credentialsListener = EncryptionPicker.OnItemSelectedListener { item -> onIdentityPicked(item) }
    }
}
