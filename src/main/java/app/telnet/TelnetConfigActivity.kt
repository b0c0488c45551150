/*
 * Hosts the telnet section of the connection editor as its own screen. It looks up the group from
 * the extras, builds TelnetConfigEditorFragment on an inflated binding and drives its mvpDelegate
 * through create, attach, detach and destroy. The three buttons call the section and then finish.
 * The section's vault requests are answered with a ChoiceListFragment placed on the back stack.
 */
package app.telnet

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.server.auditor.ssh.client.R
import databinding.FragmentTelnetConfigBinding
import di.AdaptersProvider
import pickers.ChoiceListFragment
import root.RootFragmentContract
import vault.VaultFlowData

/**
 * The telnet section's screen, for a host in the group whose local id is the "group_id" extra (or
 * in no group); "read_only" opens it read-only. Save, cancel and remove close it.
 */
class TelnetConfigActivity : FragmentActivity(), RootFragmentContract {
    lateinit var section: TelnetConfigEditorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telnet_config)
        // A missing extra gives -1, which matches no group, so the section edits a host outside
        // any group.
        val groupId = intent.getLongExtra("group_id", -1)
        val group = AdaptersProvider.getInstance().getGroupDBAdapter().getItemList(null).find { it.idInDatabase == groupId }
        val readOnly = intent.getBooleanExtra("read_only", false)
        val binding = FragmentTelnetConfigBinding.inflate(layoutInflater, findViewById(R.id.telnet_editor)!!, true)
        section = TelnetConfigEditorFragment(this, this, supportFragmentManager, group, binding)
        with(section) {
            // The delegate is attached before the views are set up and the flags applied, since
            // those go through the presenter.
            mvpDelegate.onCreate(savedInstanceState)
            mvpDelegate.onAttach()
            setupViews()
            // A shared group forces encryption of credentials.
            setEditingFlags(!readOnly, group?.isShared == true)
            refreshFields()
            bindModel(group)
            if (readOnly) {
                disableInputs()
                setControlsEnabled(false)
            }
        }
        onClick(R.id.save_button) {
            section.getPropertiesWithoutEmptyIdentity()
            section.onSaveClick()
        }
        onClick(R.id.cancel_button, section::onCancelClick)
        onClick(R.id.remove_button, section::onRemoveClick)
    }

    /**
     * Every button finishes the screen right after its action, whatever the action did.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id)!!.setOnClickListener {
        action()
        finish()
    }

    override fun onDestroy() {
        section.mvpDelegate.onDetach()
        section.mvpDelegate.onDestroy()
        super.onDestroy()
    }

    /** Lists the items of the flow's table; the pick goes back to the flow. */
    override fun showVaultFlow(useOwnTheme: Boolean, vaultFlowData: VaultFlowData) {
        // getValue throws when the flow's table has no adapter.
        val items = AdaptersProvider.getInstance().getAdapters().getValue(vaultFlowData.table).getItemList(null)
        val picker = ChoiceListFragment()
        picker.setItems(items) {
            vaultFlowData.onPicked(it)
            supportFragmentManager.popBackStack()
        }
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, picker).addToBackStack(null).commit()
    }
}
