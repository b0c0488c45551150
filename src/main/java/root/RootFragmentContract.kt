/*
 * Lets a screen start the vault flow for picking an item.
 */
package root

import vault.VaultFlowData

/** The screen holding a connection editor. */
interface RootFragmentContract {
    fun showVaultFlow(useOwnTheme: Boolean, vaultFlowData: VaultFlowData)
}
