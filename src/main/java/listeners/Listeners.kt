/*
 * Callbacks for charset and color scheme rows: the click listeners report a tap, and the selected
 * listeners hand back the picked value.
 */
package listeners

import pickers.ColorSchemeItem

interface CharsetActionsListener {
    fun onCharsetClick()
}

interface ColorSchemeActionsListener {
    fun onColorSchemeClick()
}

/** Null is the default charset. */
interface OnCharsetSelectedListener {
    fun onCharsetSelected(charset: String?)
}

/** Nulls are the default scheme. */
interface OnColorSchemeSelectedListener {
    fun onColorSchemeSelected(id: Int?, name: String?, item: ColorSchemeItem?)
}
