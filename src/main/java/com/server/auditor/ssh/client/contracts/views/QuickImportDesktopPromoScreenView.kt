/*
 * What QuickImportDesktopPromoScreenPresenter asks of its screen: set up the buttons, show the
 * import state and button progress, and leave forward or closed.
 */
package com.server.auditor.ssh.client.contracts.views

import com.server.auditor.ssh.client.presenters.QuickImportDesktopPromoScreenPresenter.ScreenState
import com.server.auditor.ssh.client.widget.ProgressButton
import moxy.MvpView

interface QuickImportDesktopPromoScreenView : MvpView {
    fun initView()

    fun showScreenState(state: ScreenState)

    fun updateImportButtonState(state: ProgressButton.State)

    fun updateContinueButtonState(state: ProgressButton.State)

    fun navigateNext()

    fun closeScreen()
}
