/*
 * Checks the entered code, calls the add-voucher endpoint through the presenter's launch and
 * execute, and maps the outcome to one of the view's messages. Loading is hidden before any of
 * them is shown. Every view call goes through the nullable view, so a detached view simply misses
 * them.
 */
package vouchers.presentation

import common.error.ApiException
import presenter.BasePresenter
import seat.code.emobility.api.vouchers.VoucherApiModel
import seat.code.emobility.api.vouchers.VouchersApi
import ui.BaseView

/** Adds the code the user entered as a voucher and shows the backend's answer. */
class VouchersPresenter(private val vouchersApi: VouchersApi) : BasePresenter<VouchersPresenter.View>() {

    interface View : BaseView {
        fun getVoucherCode(): String
        fun showVoucherSuccess()
        fun showVoucherCodeError()
        fun showVoucherDisabled()
        fun showVoucherAlreadyExists()
        fun showVoucherNotFound()
        fun showVoucherNotValid()
        fun showVoucherExpired()
        fun showVoucherNotActive()
        fun showLoading()
        fun hideLoading()
        fun close()
    }

    fun onAddVoucherClicked() {
        // A missing or whitespace-only code is rejected locally, without any request.
        val code = view?.getVoucherCode()?.trim().orEmpty()
        if (code.isEmpty()) {
            view?.showVoucherCodeError()
            return
        }
        view?.showLoading()
        launch {
            // Every exception is caught here, and one that is not an ApiException ends in
            // showVoucherNotValid.
            val result = runCatching { execute { vouchersApi.addVoucher(VoucherApiModel(code)).execute() } }
            view?.hideLoading()
            // null: added; otherwise the backend's reason ("" when there was no answer)
            when (result.exceptionOrNull()?.let { (it as? ApiException)?.code.orEmpty() }) {
                null -> view?.showVoucherSuccess()
                "voucher_disabled" -> view?.showVoucherDisabled()
                "voucher_already_exists" -> view?.showVoucherAlreadyExists()
                "voucher_not_found" -> view?.showVoucherNotFound()
                "voucher_expired" -> view?.showVoucherExpired()
                "voucher_not_active" -> view?.showVoucherNotActive()
                else -> view?.showVoucherNotValid()
            }
        }
    }

    /**
     * Accepting the success message and going back both just close the screen.
     */
    fun onSuccessAccepted() {
        view?.close()
    }

    fun onBackClicked() {
        view?.close()
    }
}
