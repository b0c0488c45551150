/*
 * ifViewNotNull runs a block only for a non-null view; field reads a content key as text, null
 * when absent.
 */
package extensions

import com.server.auditor.ssh.client.database.models.SyncableModel
import kotlinx.serialization.json.jsonPrimitive

inline fun <T> ifViewNotNull(view: T?, block: (T) -> Unit) {
    view?.let(block)
}

/** A text field of a stored item. */
fun SyncableModel.field(name: String) = content[name]?.jsonPrimitive?.content
