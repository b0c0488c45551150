/*
 * EncryptionPicker lets a screen receive the chosen identity row without knowing the fragment,
 * which lists every identity row by label and marks the one whose database id matches the
 * argument.
 */
package encryption

import di.AdaptersProvider
import pickers.ChoiceListFragment

interface EncryptionPicker {
    fun setOnItemSelectedListener(listener: OnItemSelectedListener)

    fun interface OnItemSelectedListener {
        fun onItemSelected(item: Any?)
    }
}

/** The stored identities; "current_encrypted_with" (set first) is checked, a pick hands on its row. */
class EncryptionPickerFragment : ChoiceListFragment(), EncryptionPicker {
    /**
     * Read once, when the fragment is constructed, so rows added later are not listed.
     */
    private val identities = AdaptersProvider.getInstance().getIdentityDBAdapter().getItemList(null)

    override fun setOnItemSelectedListener(listener: EncryptionPicker.OnItemSelectedListener) {
        setItems(identities, listener::onItemSelected)
        // -1 when no row matches, or when there are no arguments, since a null id never equals a
        // row id.
        checked = identities.indexOfFirst { it.idInDatabase == arguments?.getLong("current_encrypted_with", -1) }
    }
}
