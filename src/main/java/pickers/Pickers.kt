/*
 * Single-choice list screens. ChoiceListFragment shows choices in a ListView, marks checked and
 * hands a tapped position to onPicked, reading all three once when its view is created. The
 * charset and color scheme pickers put a null default entry first, label it only once setDefault…
 * is called, and map a tapped position back to their own entry. A group's color scheme picker
 * drops that entry.
 */
package pickers

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.server.auditor.ssh.client.database.models.SyncableModel
import extensions.field
import listeners.OnCharsetSelectedListener
import listeners.OnColorSchemeSelectedListener
import terminal.TerminalColorScheme
import java.nio.charset.Charset

/** Lists [choices] with the [checked] one marked; a tap hands its position to [onPicked]. */
open class ChoiceListFragment : Fragment() {
    var choices = listOf<String>()
    var checked = -1
    /**
     * Must be set before the first tap, or the unset lateinit throws.
     */
    lateinit var onPicked: (Int) -> Unit

    /** Lists stored items by their labels. */
    fun setItems(items: List<SyncableModel>, onPicked: (SyncableModel) -> Unit) {
        // An item without a label shows as an empty row, so positions stay aligned with items.
        choices = items.map { it.field("label").orEmpty() }
        // Maps a tapped position back to the item at the same index.
        this.onPicked = { onPicked(items[it]) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ListView(inflater.context).apply {
            setBackgroundColor(Color.WHITE)
            choiceMode = ListView.CHOICE_MODE_SINGLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, choices)
            // Read only here, so changing checked after the view exists does not move the mark.
            setItemChecked(checked, true)
            setOnItemClickListener { _, _, position, _ -> onPicked(position) }
        }
}

/** The first entry, the default, hands back null. */
class CharsetPickerFragment : ChoiceListFragment() {
    /**
     * Position 0 is the default; the JVM's charset names follow, sorted, as availableCharsets
     * returns them.
     */
    private val charsets = listOf(null) + Charset.availableCharsets().keys

    fun setCharset(charset: String, listener: OnCharsetSelectedListener) {
        // Counts the leading null, so the first real charset is position 1; a name not in the list
        // gives -1.
        checked = charsets.indexOf(charset)
        onPicked = { listener.onCharsetSelected(charsets[it]) }
    }

    fun setDefaultCharset(charset: String) {
        // Until this is called, choices stays empty and the list shows nothing.
        choices = charsets.map { it ?: "Default: $charset" }
    }
}

data class ColorSchemeItem(val id: Int, val name: String)

/** Like the charset picker, but a group's has no default entry; a pick closes it. */
class ColorSchemePickerFragment : ChoiceListFragment() {
    /**
     * A var so createForGroup can drop the default entry; ids are enum ordinals.
     */
    private var items = listOf(null) + TerminalColorScheme.entries.map { ColorSchemeItem(it.ordinal, it.schemeName()) }

    fun setOnColorSchemeSelectedListener(listener: OnColorSchemeSelectedListener) {
        onPicked = {
            listener.onColorSchemeSelected(items[it]?.id, items[it]?.name, items[it])
            parentFragmentManager.popBackStack()
        }
    }

    fun setSelectedColorScheme(name: String) {
        // Matches by display name: Dracula is position 3 here, or 2 in a group's picker.
        checked = items.indexOfFirst { it?.name == name }
    }

    fun setDefaultColorScheme(name: String) {
        // In a group's picker there is no null entry, so no default label appears.
        choices = items.map { it?.name ?: "Default: $name" }
    }

    companion object {
        /**
         * Positions then start with Monokai at 0.
         */
        fun createForGroup() = ColorSchemePickerFragment().apply { items = items.drop(1) }
    }
}
