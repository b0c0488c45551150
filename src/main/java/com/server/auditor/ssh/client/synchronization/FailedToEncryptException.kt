/*
 * Wraps the throwable that stopped an encryption, keeping it as the cause.
 */
package com.server.auditor.ssh.client.synchronization

class FailedToEncryptException(cause: Throwable) : Exception(cause)
