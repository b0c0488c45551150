/*
 * Takes the account and user sync API clients; either may be null.
 */
package auth

import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi

class AuthRepository(accountApi: SyncRestApi?, userApi: SyncRestApi?)
