package vault

import com.server.auditor.ssh.client.database.models.SyncableModel

/** The user picks an item of the local [table]; it goes to [onPicked]. */
class VaultFlowData(val table: String, val onPicked: (SyncableModel) -> Unit)
