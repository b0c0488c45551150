/*
 * Runs a screen that starts a quick import, reports its progress and lets the user continue or
 * close. The presenter builds a QuickImportInteractor over an ImportRepository and the API client,
 * and registers itself as that interactor's listener. startImport records the start in
 * SettingsStore, updates the view and asks the interactor to import. The interactor's callbacks
 * come back here and are mapped to import-button states and ScreenState values. Every view update
 * is launched in presenterScope.
 */
package com.server.auditor.ssh.client.presenters

import com.server.auditor.ssh.client.contracts.views.QuickImportDesktopPromoScreenView
import com.server.auditor.ssh.client.widget.ProgressButton
import interactors.QuickImportInteractor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope
import network.ApiModule
import repository.ImportRepository
import store.SettingsStore

class QuickImportDesktopPromoScreenPresenter :
    MvpPresenter<QuickImportDesktopPromoScreenView>(), QuickImportInteractor.Listener {

    private val settingsStore = SettingsStore.getInstance()
    /**
     * Passing this as the listener routes the interactor's callbacks below back to this presenter.
     */
    private val importInteractor = QuickImportInteractor(
        ImportRepository(
            ApiModule.getApiClient()
        ), this
    )

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        viewState.initView()
    }

    fun startImport() {
        presenterScope.launch {
            settingsStore.markImportStarted()
            viewState.showScreenState(ScreenState.Started)
            viewState.updateImportButtonState(ProgressButton.State.Loading)
            // The Started state and the Loading button are shown before the import is requested.
            importInteractor.importFromDesktop()
        }
    }

    fun completeImport() {
        presenterScope.launch {
            // Completion is saved in settings before the view is told to navigate.
            settingsStore.markImportCompleted()
            viewState.updateContinueButtonState(ProgressButton.State.Loading)
            viewState.navigateNext()
        }
    }

    fun showDelayedProgress() {
        presenterScope.launch {
            // If resetProgress runs during this 500 ms wait, the button goes Idle first and then
            // Active once the delay ends.
            delay(500)
            viewState.updateContinueButtonState(ProgressButton.State.Active)
        }
    }

    fun resetProgress() {
        presenterScope.launch {
            viewState.updateContinueButtonState(ProgressButton.State.Idle)
        }
    }

    fun closeScreen() {
        presenterScope.launch {
            viewState.closeScreen()
        }
    }

    override fun onImportFinished() {
        presenterScope.launch {
            viewState.updateImportButtonState(ProgressButton.State.Idle)
            viewState.showScreenState(ScreenState.Finished)
        }
    }

    override fun onImportInProgress() {
        presenterScope.launch {
            viewState.updateImportButtonState(ProgressButton.State.Active)
        }
    }

    /**
     * The progress value is not used, so each report only keeps the import button Active.
     */
    override fun onImportProgress(progress: Int) {
        presenterScope.launch {
            viewState.updateImportButtonState(ProgressButton.State.Active)
        }
    }

    override fun onImportStopped() {
        presenterScope.launch {
            viewState.updateImportButtonState(ProgressButton.State.Idle)
            viewState.showScreenState(ScreenState.Hidden)
        }
    }

    /**
     * Like onImportStopped, this sets the button to Idle, but it shows the interactor's message
     * instead of hiding the screen state.
     */
    override fun onImportError(errorMessage: String) {
        presenterScope.launch {
            viewState.updateImportButtonState(ProgressButton.State.Idle)
            viewState.showScreenState(ScreenState.CustomError(errorMessage))
        }
    }

    sealed class ScreenState {

        object Hidden : ScreenState()

        object Started : ScreenState()

        object Finished : ScreenState()

        data class CustomError(val errorMessage: String) : ScreenState()
    }
}
