/*
 * Looks up the telnet config screen's views by id once, at construction, and exposes them as typed
 * properties. Any missing id throws a NullPointerException right away through !!, instead of
 * failing later on first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.widget.editors.*

/** The views of res/layout/fragment_telnet_config.xml. */
class FragmentTelnetConfigBinding(val root: LinearLayout) {
    // Aliases root, which is the telnet_container view.
    val telnetContainer = root
    val telnetSwitchLayout = root.findViewById<View>(R.id.telnet_switch_layout)!!
    val telnetSwitchTitle = root.findViewById<TextView>(R.id.telnet_switch_title)!!
    val telnetSwitch = root.findViewById<Switch>(R.id.telnet_switch)!!
    val expandableTelnet = root.findViewById<View>(R.id.expandable_telnet)!!
    val telnetConfigPortEditorLayout = root.findViewById<ConfigPortEditorLayout>(R.id.telnet_config_port_editor_layout)!!
    val telnetIdentityEditorLayout = root.findViewById<IdentityEditorLayout>(R.id.telnet_identity_editor_layout)!!
    val telnetCharsetEditorLayout = root.findViewById<CharsetEditorLayout>(R.id.telnet_charset_editor_layout)!!
    val telnetColorSchemeEditorLayout = root.findViewById<ColorSchemeEditorLayout>(R.id.telnet_color_scheme_editor_layout)!!

    companion object {
        /**
         * With attachToParent true, inflate returns the parent, which is why the container is
         * searched by id rather than taken as the returned view.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean) = FragmentTelnetConfigBinding(
            inflater.inflate(R.layout.fragment_telnet_config, parent, attachToParent).findViewById(R.id.telnet_container)!!
        )
    }
}
