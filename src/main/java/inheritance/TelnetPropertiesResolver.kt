/*
 * Loads all group rows, finds the one with the id, and decodes its telnet object. A missing group,
 * or a telnet value that isn't an object, gives default TelnetProperties. GroupSettingsRepository
 * reads single settings through it, reloading the group list on every call.
 */
package inheritance

import com.server.auditor.ssh.client.models.properties.TelnetProperties
import di.AdaptersProvider
import kotlinx.serialization.json.*

/** A group's telnet settings are the "telnet" object in its row's content. */
object TelnetPropertiesResolver {
    fun resolveForGroup(groupId: Long): TelnetProperties {
        val telnet = AdaptersProvider.getInstance().getGroupDBAdapter().getItemList(null)
            .find { it.idInDatabase == groupId }?.content?.get("telnet")
        return if (telnet is JsonObject) Json.decodeFromJsonElement(telnet) else TelnetProperties()
    }
}

object GroupSettingsRepository {
    fun getCharset(groupId: Long) = TelnetPropertiesResolver.resolveForGroup(groupId).charset

    fun getColorScheme(groupId: Long) = TelnetPropertiesResolver.resolveForGroup(groupId).colorScheme
}
