/*
 * Fetches the account's personal key set from the sync API and wraps the Retrofit response.
 * KeySetResult treats any status outside 200–299 as failed, and its key set is the parsed body.
 */
package keyset

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import auth.AuthRepository
import cipher.CipherV1
import cipher.CipherV2
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import personalkeys.PersonalKeySet
import retrofit2.Response

class KeySetResult(private val response: Response<PersonalKeySet>) {
    /**
     * Null for a failed response, as Retrofit gives no body then.
     */
    fun getKeySet() = response.body()

    fun isFailed() = !response.isSuccessful
}

class KeySetResponseMapper {
    fun map(response: Response<PersonalKeySet>) = KeySetResult(response)
}

class PersonalKeySetRepository(
    private val ioDispatcher: CoroutineDispatcher,
    insensitiveKeyValueRepository: SharedPreferences,
    isSyncing: MutableLiveData<Boolean>,
    termiusStorage: TermiusStorage,
    private val mapper: KeySetResponseMapper,
    authRepository: AuthRepository,
    cipherV1Factory: CipherV1.Factory,
    cipherV2Factory: CipherV2.Factory
) {
    /** Blocks. */
    fun fetchKeySet(client: SyncRestApi) = runBlocking(ioDispatcher) { mapper.map(client.getPersonalKeySet()) }
}
