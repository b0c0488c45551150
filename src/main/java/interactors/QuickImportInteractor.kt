/*
 * Drives one import: it reports in progress, fetches the shared items and saves them one by one
 * with a percentage after each, then reports finished. A fetch error is reported, and nothing is
 * saved.
 */
package interactors

import kotlin.coroutines.cancellation.CancellationException
import repository.ImportRepository

/**
 * Imports the items that the desktop app shared for the account into the local database and
 * reports how it goes to the listener.
 */
class QuickImportInteractor(
    private val repository: ImportRepository,
    private val listener: Listener
) {
    interface Listener {
        fun onImportFinished()

        fun onImportInProgress()

        fun onImportProgress(progress: Int)

        fun onImportStopped()

        fun onImportError(errorMessage: String)
    }

    suspend fun importFromDesktop() {
        listener.onImportInProgress()
        try {
            when (val result = repository.fetchDesktopItems()) {
                is ImportRepository.Result.Error -> listener.onImportError(result.message)
                is ImportRepository.Result.Items -> {
                    result.items.forEachIndexed { index, item ->
                        repository.save(item)
                        // Integer percent of items saved: with 3 items, 33, 66, then 100. An empty
                        // list reports no progress and goes straight to finished, so this never
                        // divides by zero.
                        listener.onImportProgress((index + 1) * 100 / result.items.size)
                    }
                    listener.onImportFinished()
                }
            }
        } catch (e: CancellationException) {
            listener.onImportStopped()
            // Rethrown after reporting, so the coroutine still ends as cancelled.
            throw e
        }
    }
}
