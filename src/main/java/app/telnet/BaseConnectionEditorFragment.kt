/*
 * Base for one section of the connection editor. It is not an Android Fragment but a plain holder
 * of the context, root, fragment manager and view binding that an activity passes in. Subclasses
 * supply the presenter and the identity and port layouts, and the host activity must run
 * mvpDelegate's lifecycle and set properties and model. The editable flag lives in the presenter,
 * so canEdit and refreshFields follow whatever setEditingFlags last chose.
 */
package app.telnet

import android.content.Context
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.server.auditor.ssh.client.app.SettingsManager
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.presenters.TelnetConfigEditorPresenter
import com.server.auditor.ssh.client.widget.editors.*
import databinding.FragmentTelnetConfigBinding
import inheritance.GroupSettingsRepository
import moxy.MvpDelegate
import root.RootFragmentContract
import terminal.TerminalColorScheme

/** A section of the connection editor, editing T for a host in the group [model]; the root drives [mvpDelegate]. */
abstract class BaseConnectionEditorFragment<T>(
    private val context: Context,
    private val rootFragment: RootFragmentContract,
    private val fragmentManager: FragmentManager,
    @JvmField protected var model: GroupDBModel?,
    private val binding: FragmentTelnetConfigBinding
) {
    @JvmField
    var properties: T? = null
    val mvpDelegate = MvpDelegate(this)
    abstract val presenter: TelnetConfigEditorPresenter
    abstract val identityLayout: IdentityEditorLayout
    abstract val portLayout: ConfigPortEditorLayout

    abstract fun setupViews()

    /** The port input follows whether the editor can edit. */
    open fun refreshFields() {
        portLayout.isEnabled = canEdit()
    }

    fun setProperties(properties: T?) {
        this.properties = properties
    }

    fun setModel(model: GroupDBModel?) {
        this.model = model
    }

    fun rootFragment() = rootFragment

    fun fragmentManager() = fragmentManager

    fun requireContext() = context

    fun viewBinding() = binding

    fun portText() = portLayout.port

    fun setPort(port: String) {
        portLayout.port = port
    }

    fun groupSettingsRepository() = GroupSettingsRepository

    fun canEdit() = presenter.canEdit

    fun expandedState(expanded: Boolean) {
        // Shows or hides the collapsible telnet part of the binding.
        binding.expandableTelnet.isVisible = expanded
    }

    /**
     * Gives the group's title only for an inherited value; with no group it is null either way.
     */
    fun inheritanceTitle(inherited: Boolean) = if (inherited) model?.title else null

    /** For a host without its own scheme: the group's, the saved preference, the built-in one. */
    fun defaultColorScheme() = model?.let { GroupSettingsRepository.getColorScheme(it.idInDatabase) }
        ?: SettingsManager.getInstance().getPreferences().getString("color_scheme_settings", null)
        ?: TerminalColorScheme.defaultScheme().schemeName()
}
