/*
 * A presenter for one on/off setting. onLoad reads the setting inside execute and shows it, and
 * each switch change writes it, putting the switch back if the write fails. View calls after each
 * await go through getView() again, so a view detached meanwhile is skipped.
 */
package seat.code.emobility.engineassistant.presentation

import logging.Logger
import presenter.BasePresenter
import ui.BaseView

/** Shows the engine assistant setting and saves each change; a failed save puts the switch back. */
class EngineAssistantPresenter(
    private val settings: EngineAssistantSettings
) : BasePresenter<EngineAssistantPresenter.View>() {

    override fun onLoad(isFirstLoad: Boolean) {
        // Without an attached view, onLoad does nothing.
        val view = getView() ?: return
        view.setupListeners()
        view.showLoading()
        view.hideContent()
        launch {
            try {
                val enabled = execute { settings.isEnabled() }
                getView()?.setSwitchChecked(enabled)
                getView()?.showContent()
            } catch (e: Exception) {
                Logger.exception(e)
                getView()?.showError()
            }
            // Runs after a success and after a caught error, so the loading indicator is hidden in
            // both cases.
            getView()?.hideLoading()
        }
    }

    fun setEngineAssistantEnabled(enabled: Boolean) {
        launch {
            try {
                execute { settings.setEnabled(enabled) }
            } catch (e: Exception) {
                Logger.exception(e)
                getView()?.showError()
                // Puts the switch back to the value it had before the change.
                getView()?.setSwitchChecked(!enabled)
            }
        }
    }

    interface View : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showContent()
        fun hideContent()
        fun setSwitchChecked(isChecked: Boolean)
        fun showError()
        fun setupListeners()
    }
}
