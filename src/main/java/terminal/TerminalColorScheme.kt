/*
 * Built-in color schemes with display names; pickers use the ordinals as ids.
 */
package terminal

enum class TerminalColorScheme(private val schemeName: String) {
    MONOKAI("Monokai"), SOLARIZED("Solarized"), DRACULA("Dracula");

    fun schemeName() = schemeName

    companion object {
        fun defaultScheme() = MONOKAI
    }
}
