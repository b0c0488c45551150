/*
 * Null-tolerant text helpers; an identity counts as empty when it is null or all four of its text
 * fields are null or empty.
 */
package utils

import android.text.Editable
import com.server.auditor.ssh.client.models.properties.Identity

object FieldUtils {
    fun textOrDefault(text: String?, default: String) = if (text.isNullOrEmpty()) default else text

    fun editableToString(editable: Editable?) = editable?.toString()

    fun isIdentityEmpty(identity: Identity?) =
        listOf(identity?.username, identity?.password, identity?.title, identity?.key).all { it.isNullOrEmpty() }
}
