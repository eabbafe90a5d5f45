/*
 * Voucher entry screen that acts as the presenter's View. The presenter and Loading come from the
 * vouchers injector, and initialize attaches the presenter, passing whether this is a fresh
 * creation. Button taps, debounced to one second, and the system back key go to the presenter. The
 * presenter then calls the show methods, which add an InfoDialogFragment to the child fragment
 * manager only while the fragment is added. Loading changes also go to an optional callback set
 * through newInstance, so an embedding screen can react.
 */
package vouchers.ui

import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import ui.BindingFragment
import seat.code.emobility.core.view.loading.Loading
import dialogs.InfoDialogFragment
import navigation.BackPressHandler
import org.kodein.di.instance
import common.closeView
import extensions.FragmentTags
import vouchers.R
import vouchers.databinding.FragmentVouchersBinding
import vouchers.di.vouchersInjector
import vouchers.presentation.VouchersPresenter

class VouchersFragment : BindingFragment<FragmentVouchersBinding>(R.layout.vouchers_fragment),
    VouchersPresenter.View,
    BackPressHandler {
  /**
   * The Kodein delegate resolves this lazily on first access, not when the fragment is built.
   */
  private val presenter: VouchersPresenter by vouchersInjector().instance()
  private val loading: Loading by vouchersInjector().instance()
  /**
   * Null unless newInstance set it; after that, every showLoading and hideLoading also passes true
   * or false to the embedding screen.
   */
  private var onLoadingChanged: ((Boolean) -> Unit)? = null

  /**
   * The presenter reads this on demand, so it gets exactly what is typed at that moment, possibly
   * an empty string.
   */
  override fun getVoucherCode(): String = requireBinding().voucherCode.text.toString()
  override fun showVoucherSuccess() {
    // getString and childFragmentManager need an attached fragment, so a call that arrives after
    // detach is dropped silently.
    if (isAdded) {
      // Every dialog in this class is added under this same tag.
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_success,
                  title = getString(R.string.vouchers_success),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true,
                  onButtonClick = { presenter.onSuccessAccepted() }
              ),
              tag
          )
          .commit()
    }
  }

  /**
   * Shows the error inline instead of in a dialog; the text watcher in initViews clears it on the
   * next edit.
   */
  override fun showVoucherCodeError() {
    requireBinding().voucherCode.requestFocus()
    requireBinding().voucherCodeLayout.error = getString(R.string.vouchers_enter_voucher_code)
  }

  /**
   * The error dialogs below differ only in their title string: each uses the error icon and the
   * understood button, and each is cancelable.
   */
  override fun showVoucherDisabled() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_disabled),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  override fun showVoucherAlreadyExists() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_already_exists),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  override fun showVoucherNotFound() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_not_found),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  override fun showVoucherNotValid() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_not_valid),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  override fun showVoucherExpired() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_expired),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  override fun showVoucherNotActive() {
    if (isAdded) {
      val tag = FragmentTags.tagOf(InfoDialogFragment::class)
      childFragmentManager.beginTransaction()
          .add(
              InfoDialogFragment.build(
                  icon = R.drawable.ic_voucher_error,
                  title = getString(R.string.vouchers_voucher_not_active),
                  buttonText = getString(R.string.vouchers_understood),
                  cancelable = true
              ),
              tag
          )
          .commit()
    }
  }

  /**
   * Shows the shared Loading for this fragment first, then notifies the embedding callback if one
   * was set.
   */
  override fun showLoading() { loading.show(this); onLoadingChanged?.invoke(true) }
  override fun hideLoading() { loading.hide(this); onLoadingChanged?.invoke(false) }
  override fun close() = closeView()
  /**
   * Always returns true so the host treats back as handled; whether the screen closes is left to
   * the presenter.
   */
  override fun onBackPressed(): Boolean {
    presenter.onBackClicked()
    return true
  }

  /**
   * A null bundle means first creation, not a restore, and the presenter is told which case it is.
   */
  override fun initialize(bundle: Bundle?) {
    presenter.attach(this, bundle == null)
  }

  override fun initViews() = with(requireBinding()) {
    // Taps within one second of the last handled tap are ignored
    var lastAddVoucherClick = 0L
    addVoucher.setOnClickListener {
      // Example: a tap handled at 5000 ms, then one at 5800 gives 800, which is not over 1000, so
      // it is ignored; a tap at 6100 gives 1100 and is handled. The ignored tap does not reset the
      // timer.
      if (SystemClock.elapsedRealtime() - lastAddVoucherClick > 1000L) {
        lastAddVoucherClick = SystemClock.elapsedRealtime()
        presenter.onAddVoucherClicked()
      }
    }
    // A separate timestamp, so a recent add tap never blocks a back tap, and the reverse.
    var lastBackClick = 0L
    back.setOnClickListener {
      if (SystemClock.elapsedRealtime() - lastBackClick > 1000L) {
        lastBackClick = SystemClock.elapsedRealtime()
        presenter.onBackClicked()
      }
    }
    voucherCode.addTextChangedListener(object : TextWatcher {
      // Any edit to the code clears the inline error set by showVoucherCodeError.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        voucherCodeLayout.error = null
      }

      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    })
  }

  /**
   * Inflates without attaching to the container; attaching is left to the fragment framework.
   */
  override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentVouchersBinding.inflate(inflater, container, false)

  companion object VouchersFragmentFactory {
    // Builds a standalone instance with no loading callback.
    fun create(): VouchersFragment {
      return VouchersFragment()
    }

    // Embedded in another screen, which shows its own loading as well.
    fun newInstance(onLoading: (Boolean) -> Unit) = create().also { it.onLoadingChanged = onLoading }
  }
}
