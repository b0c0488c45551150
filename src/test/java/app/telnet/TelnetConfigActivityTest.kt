/*
 * Checks the telnet section of the config screen under Robolectric: saving choices to a group,
 * parsing and locking the port, and the order in which charset and color scheme are resolved. open
 * launches the screen for a group id and read-only flag. pick taps a row in whatever list fragment
 * fills the content frame, idling the main looper around the tap so fragment transactions and the
 * resulting pick are done. labels joins the charset and scheme editor texts into one string for
 * comparison.
 */
package app.telnet

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ListView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SettingsManager
import com.server.auditor.ssh.client.models.properties.TelnetProperties
import di.AdaptersProvider
import inheritance.*
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelnetConfigActivityTest {
    /**
     * Adds a group row with status 0 and returns its database id.
     */
    private fun group(json: String) = AdaptersProvider.getInstance().getGroupDBAdapter().add(Json.parseToJsonElement(json).jsonObject, 0)

    /**
     * -1 opens the screen with no group.
     */
    private fun open(groupId: Long = -1, readOnly: Boolean = false) = Robolectric.buildActivity(
        TelnetConfigActivity::class.java, Intent().putExtra("group_id", groupId).putExtra("read_only", readOnly)
    ).setup().get()

    private fun TelnetConfigActivity.pick(choice: String) {
        // Lets the picker fragment transaction commit so its ListView exists.
        shadowOf(getMainLooper()).idle()
        val list = supportFragmentManager.findFragmentById(R.id.content_frame)!!.view as ListView
        // Finds the row whose displayed text equals choice, failing if there is none.
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == choice }, 0)
        shadowOf(getMainLooper()).idle()
    }

    private fun TelnetConfigActivity.labels() = with(section.viewBinding()) {
        "${telnetCharsetEditorLayout.text}, ${telnetColorSchemeEditorLayout.text}"
    }

    @Test
    fun choicesAreSavedToTheGroupAndShownInherited() {
        val groupId = group("""{"label": "Office"}""")
        val activity = open(groupId)
        with(activity.section.viewBinding()) {
            // Turning telnet on must expand the settings before they can be edited.
            telnetSwitchLayout.performClick()
            assertEquals(View.VISIBLE, expandableTelnet.visibility)
            telnetConfigPortEditorLayout.port = "2323"
            telnetCharsetEditorLayout.performClick()
            activity.pick("KOI8-R")
            telnetColorSchemeEditorLayout.performClick()
            activity.pick("Dracula")
        }
        activity.findViewById<View>(R.id.save_button)!!.performClick()

        // The resolver reads the saved group back, so the save went into the group row's telnet
        // object.
        assertEquals(2323, TelnetPropertiesResolver.resolveForGroup(groupId).port)
        assertEquals("KOI8-R", GroupSettingsRepository.getCharset(groupId))
        assertEquals("Dracula", GroupSettingsRepository.getColorScheme(groupId))
        val inherited = open(groupId)
        // Reopened, the group's port shows as a hint and its choices are labelled with the group's
        // name.
        assertEquals("2323", inherited.section.portLayout.hint)
        assertEquals("Charset: KOI8-R (from Office), Color scheme: Dracula (from Office)", inherited.labels())
    }

    @Test
    fun portIsKeptOnlyWhenItParsesAndNotWhenReadOnly() {
        val section = open().section
        // Non-numeric text, empty text and a value too large for an Int all leave the port null.
        for ((text, port) in listOf("2323" to 2323, "" to null, "23a" to null, "99999999999" to null)) {
            section.setPort(text)
            assertEquals(port, section.getNonNullProperties().port)
        }
        val readOnly = open(readOnly = true).section
        readOnly.setPort("2323")
        // A read-only section ignores setPort and disables the port field.
        assertNull(readOnly.getNonNullProperties().port)
        assertFalse(readOnly.portLayout.isEnabled)
    }

    @Test
    fun charsetAndSchemeAreOwnThenGroupThenDefault() {
        SettingsManager.getInstance().getPreferences().edit().putString("color_scheme_settings", "Solarized").commit()
        // With no group and no own values, the labels fall back to UTF-8 and the scheme from app
        // settings.
        assertEquals("Charset: UTF-8, Color scheme: Solarized", open().labels())
        val activity = open(group("""{"label": "Lab", "telnet": {"charset": "KOI8-R", "colorScheme": "Dracula"}}"""))
        // Own values override the group's KOI8-R and Dracula.
        activity.section.setConfig(TelnetProperties(charset = "US-ASCII", colorScheme = "Monokai"))
        activity.section.refreshFields()
        assertEquals("Charset: US-ASCII, Color scheme: Monokai", activity.labels())
    }
}
