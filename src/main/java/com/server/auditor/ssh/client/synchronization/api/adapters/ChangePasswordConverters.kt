/*
 * Maps local database models to the entity form that change-password requests carry. Each nested
 * subclass only binds the shared conversion to one table name, so adding a syncable table means
 * adding one subclass with its constant.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters

import com.server.auditor.ssh.client.database.LocalDatabase
import com.server.auditor.ssh.client.database.models.SyncableModel
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.EntityChangePasswordModel
import dbmodels.DbModel

object ChangePasswordConverters {

    abstract class ConverterToApi(private val type: String) {
        /**
         * An item that is not a SyncableModel gives null. Otherwise content is the model's
         * toString, and no encryption happens here.
         */
        fun toApiModel(item: DbModel<*>) = (item as? SyncableModel)
            ?.let { EntityChangePasswordModel(type, it.idOnServer, it.idInDatabase, it.content.toString()) }
    }

    class GroupConverter : ConverterToApi(LocalDatabase.GROUPS)
    class HostConverter : ConverterToApi(LocalDatabase.HOSTS)
    class IdentityConverter : ConverterToApi(LocalDatabase.IDENTITIES)
    class SshKeyConverter : ConverterToApi(LocalDatabase.SSH_KEYS)
    class SshCertificateConverter : ConverterToApi(LocalDatabase.SSH_CERTIFICATES)
    class RuleConverter : ConverterToApi(LocalDatabase.PF_RULES)
    class TagConverter : ConverterToApi(LocalDatabase.TAGS)
    class SnippetConverter : ConverterToApi(LocalDatabase.SNIPPETS)
    class KnownHostConverter : ConverterToApi(LocalDatabase.KNOWN_HOSTS)
    class ProxyConverter : ConverterToApi(LocalDatabase.PROXIES)
    class PackageConverter : ConverterToApi(LocalDatabase.SNIPPET_PACKAGES)
}
