/*
 * Request part carrying a public key and its version; the key serializes as "public_key".
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class EncryptedPersonalKeySetRequest(@SerialName("public_key") val publicKey: String, val version: String)
