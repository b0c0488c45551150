/*
 * Shows the desktop quick-import offer and forwards the import, continue and close buttons to
 * QuickImportDesktopPromoScreenPresenter, which answers through the view methods. The Moxy
 * delegate is attached from onStart to onStop, so commands reach the activity only while it is
 * visible. It is destroyed only when the activity is finishing, so the presenter survives a
 * recreation such as rotation.
 */
package com.server.auditor.ssh.client.quickimport

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.contracts.views.QuickImportDesktopPromoScreenView
import com.server.auditor.ssh.client.presenters.QuickImportDesktopPromoScreenPresenter
import com.server.auditor.ssh.client.presenters.QuickImportDesktopPromoScreenPresenter.ScreenState
import com.server.auditor.ssh.client.widget.ProgressButton
import moxy.MvpDelegate
import moxy.MvpDelegateHolder
import moxy.ktx.moxyPresenter

/**
 * The quick import from the desktop app: import the items it shared, then continue.
 */
class QuickImportDesktopPromoActivity : FragmentActivity(), MvpDelegateHolder, QuickImportDesktopPromoScreenView {
    private val delegate by lazy { MvpDelegate(this) }
    private val presenter by moxyPresenter { QuickImportDesktopPromoScreenPresenter() }

    override fun getMvpDelegate(): MvpDelegate<*> = delegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_import_desktop_promo)
        delegate.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        delegate.onAttach()
    }

    override fun onStop() {
        delegate.onDetach()
        super.onStop()
    }

    override fun onDestroy() {
        if (isFinishing) delegate.onDestroy()
        super.onDestroy()
    }

    override fun initView() {
        button(R.id.import_button).setOnClickListener { presenter.startImport() }
        button(R.id.continue_button).setOnClickListener { presenter.completeImport() }
        // The close button may be missing from the layout; the other two may not.
        findViewById<View>(R.id.close_button)?.setOnClickListener { presenter.closeScreen() }
    }

    override fun showScreenState(state: ScreenState) {
        // Without a state view the update is ignored, including the progress calls below.
        val stateView = findViewById<TextView>(R.id.screen_state) ?: return
        stateView.visibility = if (state == ScreenState.Hidden) View.GONE else View.VISIBLE
        stateView.text = when (state) {
            ScreenState.Hidden -> ""
            ScreenState.Started -> getString(R.string.quick_import_started)
            ScreenState.Finished -> getString(R.string.quick_import_finished)
            is ScreenState.CustomError -> state.errorMessage
        }
        // Continue lights up a moment after the import finishes.
        if (state == ScreenState.Finished) presenter.showDelayedProgress() else presenter.resetProgress()
    }

    override fun updateImportButtonState(state: ProgressButton.State) {
        button(R.id.import_button).state = state
    }

    override fun updateContinueButtonState(state: ProgressButton.State) {
        button(R.id.continue_button).state = state
    }

    override fun navigateNext() {
        // Only the continue path returns RESULT_OK; closeScreen finishes with the default,
        // RESULT_CANCELED.
        setResult(RESULT_OK)
        finish()
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * requireViewById throws IllegalArgumentException if the id isn't in the layout.
     */
    private fun button(id: Int) = requireViewById<ProgressButton>(id)
}
