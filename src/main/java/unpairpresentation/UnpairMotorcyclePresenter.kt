/*
 * Presenter for the unpairing screen. On load it shows or hides the unpair button according to the
 * pairing state. A click asks the view to confirm, and confirmation unpairs inside a coroutine,
 * then hides the loading and navigates back. Each view call is skipped while getView returns null.
 */
package unpairpresentation

import navigation.NavCommand
import pairing.MotorcyclePairing
import presenter.BasePresenter
import ui.BaseView

/** Unpairs the phone from the motorcycle after the user confirms; the button shows only while paired. */
class UnpairMotorcyclePresenter(
    private val pairing: MotorcyclePairing
) : BasePresenter<UnpairMotorcyclePresenter.UnpairMotorcycleView>() {

    override fun onLoad(isFirstLoad: Boolean) {
        if (pairing.isPaired()) getView()?.showUnpairButton() else getView()?.hideUnpairButton()
    }

    fun onUnpairClicked() {
        getView()?.showUnpairSuggestion()
    }

    fun onUnpairConfirmed() {
        launch {
            getView()?.showLoading()
            execute { pairing.unpair() }
            getView()?.hideLoading()
            getView()?.navigateBack()
        }
    }

    interface UnpairMotorcycleView : BaseView {
        fun hideLoading()
        fun showLoading()
        fun navigateBack()
        fun navigateTo(command: (uri: String) -> NavCommand)
        fun hideUnpairButton()
        fun showUnpairButton()
        fun showUnpairSuggestion()
    }
}
