/*
 * Declares everything TelnetConfigEditorPresenter asks of the telnet section. That covers the
 * identity, key and password fields with their icons and enabled states, the hints inherited from
 * the group, and the vault, color scheme and encryption pickers. As MvpView requires, calls go
 * through the presenter's viewState.
 */
package com.server.auditor.ssh.client.contracts

import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout
import moxy.MvpView
import vault.VaultFlowData

/** The telnet section as its presenter drives it. */
interface TelnetConfigContract : MvpView {
    fun refreshFields()
    /**
     * The setInherited methods take the group's title to show as the source of a value.
     */
    fun setInheritedIdentityName(inheritanceName: String)
    fun setIdentityName(name: String?)
    fun setIdentityUsername(username: String?)
    fun setInheritedUsername(inheritanceName: String)
    fun setKeyPassphrase(passphrase: String?)
    fun setPasswordText(password: String?)
    fun setUsernameHint(hint: String?)
    fun setInheritedHost(inheritanceName: String)
    fun setIdentityEnabledState(enabled: Boolean)
    fun setKeyAuthEnabled(enabled: Boolean)
    fun setKeyAuthChecked(checked: Boolean)
    fun setIconState(iconState: IdentityEditorLayout.IconState, visible: Boolean)
    fun setAuthMode(mode: IdentityEditorLayout.AuthMode)
    fun setPasswordVisible(visible: Boolean)
    fun setIdentityVisible(visible: Boolean)
    fun setIdentityEnabled(enabled: Boolean)
    fun setNameEnabled(enabled: Boolean)
    fun setPasswordAndHint(password: String?)
    fun setIdentityOptionVisible(visible: Boolean)
    fun setCredentialsModeSummary(credentialsMode: String)
    fun showVaultScreen(vaultFlowData: VaultFlowData, useOwnTheme: Boolean)
    fun loadContent()
    fun showColorSchemePicker()
    /**
     * The presenter passes the chosen row's local id, or null, and its forced-encryption flag.
     */
    fun showEncryptionPicker(currentEncryptedWith: Long?, isEncrypted: Boolean)
}
