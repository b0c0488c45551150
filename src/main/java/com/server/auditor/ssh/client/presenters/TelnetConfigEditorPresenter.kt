/*
 * Keeps the telnet properties being edited, the group's identity and the group model, and turns
 * each view event into changes to them followed by a redraw of the identity area. Pickers go out
 * through viewState. Vault picks come back via VaultFlowData and are attached through change, so
 * the view always shows the new state. Save and remove go through store, which writes JSON via
 * AdaptersProvider and does nothing while canEdit is false.
 */
package com.server.auditor.ssh.client.presenters

import com.server.auditor.ssh.client.contracts.TelnetConfigContract
import com.server.auditor.ssh.client.database.LocalDatabase
import com.server.auditor.ssh.client.database.models.*
import com.server.auditor.ssh.client.models.properties.*
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout.*
import di.AdaptersProvider
import extensions.field
import kotlinx.serialization.json.*
import moxy.MvpPresenter
import vault.VaultFlowData

/** Saving writes into the group's row, where TelnetPropertiesResolver reads; a host in no group gets a host row. */
class TelnetConfigEditorPresenter : MvpPresenter<TelnetConfigContract>() {
    private var properties: TelnetProperties? = null
    private var groupIdentity: Identity? = null
    private var model: GroupDBModel? = null
    private var forceEncrypt = false
    var canEdit = true
        private set

    /**
     * Creates and keeps an empty Identity on first edit; it is null while no properties have
     * arrived, so such edits are dropped.
     */
    private fun identity() = properties?.run { identity ?: Identity().also { identity = it } }

    /** Null group properties and model keep the earlier ones. */
    fun onPropertiesUpdated(properties: TelnetProperties, groupProperties: TelnetProperties?, model: GroupDBModel?) {
        this.properties = properties
        if (groupProperties != null) {
            groupIdentity = groupProperties.identity
            this.model = model
        }
        showIdentity()
    }

    private fun showIdentity() = with(viewState) {
        val identity = properties?.identity
        // An identity counts as attached when it has a title; each attach/detach icon pair shows
        // exactly one.
        val attached = identity?.title != null
        val hasKey = identity?.key != null
        setIdentityUsername(identity?.username)
        setPasswordText(identity?.password)
        setIdentityName(identity?.title)
        setIdentityVisible(attached)
        setIconState(IconState.ATTACH_IDENTITY, !attached)
        setIconState(IconState.DETACH_IDENTITY, attached)
        setIconState(IconState.ATTACH_KEY, !hasKey)
        setIconState(IconState.DETACH_KEY, hasKey)
        setKeyAuthChecked(hasKey)
        setAuthMode(if (hasKey) AuthMode.KEY else AuthMode.PASSWORD)
        // The group's username and password serve as hints behind the host's own values.
        setUsernameHint(groupIdentity?.username)
        setPasswordAndHint(groupIdentity?.password)
        groupIdentity?.groupTitle?.let(::setInheritedUsername)
    }

    fun onCharsetClicked() = viewState.loadContent()

    fun onColorSchemeClicked() = viewState.showColorSchemePicker()

    /** The pick is in the properties already. */
    fun onCharsetSelected(charset: String?) = viewState.refreshFields()

    fun onColorSchemeSelected(name: String?) = viewState.refreshFields()

    fun onCredentialsModeClicked() = viewState.showEncryptionPicker(properties?.identity?.encryptedWith, forceEncrypt)

    fun onEncryptionSelected(identity: Any?) {
        // Anything but a SyncableModel throws ClassCastException; the summary is the row's label,
        // or empty.
        val row = identity as SyncableModel
        identity()?.encryptedWith = row.idInDatabase
        setCredentialsMode(row.field("label").orEmpty())
    }

    fun setCredentialsMode(credentialsMode: String) = viewState.setCredentialsModeSummary(credentialsMode)

    fun onAttachIdentityClicked() = pick(LocalDatabase.IDENTITIES) {
        // Replaces the whole identity, so a key attached before is dropped; the identity's label
        // becomes its title.
        properties?.identity = Identity(it.field("username"), it.field("password"), it.field("label"))
    }

    fun onIdentityContainerClicked() = onAttachIdentityClicked()

    fun onDetachIdentityClicked() = change { properties?.identity = null }

    /**
     * The key is referenced by its label.
     */
    fun onAttachKeyClicked() = pick(LocalDatabase.SSH_KEYS) { identity()?.key = it.field("label") }

    fun onMultiKeyClicked() = onAttachKeyClicked()

    fun onDetachKeyClicked() = change { properties?.identity?.key = null }

    private fun change(edit: () -> Unit) {
        edit()
        showIdentity()
    }

    /** The root lists the items of [table]; the pick gets attached. */
    private fun pick(table: String, attach: (SyncableModel) -> Unit) =
        viewState.showVaultScreen(VaultFlowData(table) { change { attach(it) } }, false)

    fun onUsernameChanged(username: String?) {
        identity()?.username = username
    }

    fun onPasswordChanged(password: String?) {
        identity()?.password = password
    }

    fun onRevealPasswordToggled(checked: Boolean) = viewState.setPasswordVisible(checked)

    /** Forced encryption shows the credentials mode. */
    fun setEditingFlags(canEdit: Boolean, forceEncrypt: Boolean) {
        this.canEdit = canEdit
        this.forceEncrypt = forceEncrypt
        viewState.setIdentityEnabledState(canEdit)
        viewState.setIdentityEnabled(canEdit)
        viewState.setIdentityOptionVisible(forceEncrypt)
    }

    fun onSaveClicked() {
        // The default Json leaves out null fields, so only values that are set reach store; e.g.
        // port 2323 alone over a stored {port 23, charset utf-8} keeps the charset.
        properties?.let { store(Json.encodeToJsonElement(it).jsonObject) }
    }

    /**
     * With a group this writes JSON null under "telnet"; without one nothing is written.
     */
    fun onRemoveClicked() = store(null)

    /** Drops the unsaved edits. */
    fun onCancelClicked() {
        // Only the in-memory values are cleared; stored rows stay as they are.
        properties?.apply {
            port = null
            charset = null
            colorScheme = null
            identity = null
        }
        viewState.refreshFields()
    }

    /** The set values go over the group's stored ones; null removes these. A read-only editor writes nothing. */
    private fun store(telnet: JsonObject?) {
        if (!canEdit) return
        val group = model
        val adapters = AdaptersProvider.getInstance()
        if (group != null) {
            val stored = group.content["telnet"] as? JsonObject
            // The merge is one level deep: a new identity replaces the stored identity object as a
            // whole.
            val merged = telnet?.let { JsonObject(stored.orEmpty() + it) } ?: JsonNull
            // The group's other content is kept and only "telnet" is replaced.
            adapters.getGroupDBAdapter().updateContent(group.idInDatabase, JsonObject(group.content + ("telnet" to merged)))
        } else if (telnet != null) {
            // A new host row with status 0 and only telnet in its content.
            adapters.getHostDBAdapter().add(JsonObject(mapOf("telnet" to telnet)), 0)
        }
    }
}
