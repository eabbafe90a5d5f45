/*
 * Shows the screen for unpairing a motorcycle and turns the presenter's calls into UI changes:
 * toggling the unpair button, showing or hiding a loading indicator, navigating and closing. A tap
 * on the unpair button goes to the presenter, which may ask for a confirmation dialog; choosing to
 * continue there confirms the unpairing. The presenter, navigation function and loading indicator
 * all come from the same DI container.
 */
package app.unpair.ui

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import common.closeView
import dialogs.AlertDialogFragment
import extensions.FragmentTags
import extensions.hide
import extensions.show
import seat.code.emobility.core.view.loading.Loading
import motorcycleunpairing.R
import navigation.NavCommand
import ui.BindingFragment
import unpairdatabinding.UnpairMotorcycleBinding
import unpairdi.UnpairMotorcycleInjection
import org.kodein.di.instance
import unpairpresentation.UnpairMotorcyclePresenter

class UnpairMotorcycleFragment : BindingFragment<UnpairMotorcycleBinding>(R.layout.unpair_motorcycle),UnpairMotorcyclePresenter.UnpairMotorcycleView {
    private val presenter: UnpairMotorcyclePresenter by UnpairMotorcycleInjection.di().instance()
    /**
     * A navigation function taking the context and a builder that turns a URI into a NavCommand;
     * navigateTo passes the presenter's builder through unchanged.
     */
    private val navigate: (ctx: Context?, navToGcommand: (url: String) -> NavCommand) -> Unit by UnpairMotorcycleInjection.di().instance()

    private val loading: Loading by UnpairMotorcycleInjection.di().instance()

    /**
     * Despite its name, this wires the unpair button, not a close button, and a tap reaches the
     * presenter as onUnpairClicked.
     */
    override fun bindCloseButton() {
        var lastClickTime: Long = 0
        binding.unpair.setOnClickListener {
            // Ignores taps that come within a second of the last handled one
            val currentClickTime = SystemClock.elapsedRealtime()
            val elapsedTime = currentClickTime - lastClickTime
            // Strictly over one second: taps at 10,000 and 10,900 ms give 900, so the second is
            // dropped; only handled taps reset lastClickTime.
            if (elapsedTime > 1_000) {
                lastClickTime = SystemClock.elapsedRealtime()
                presenter.onUnpairClicked()
            }
        }
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): UnpairMotorcycleBinding {
        return UnpairMotorcycleBinding.inflate(inflater, container, false)
    }

    override fun initialize(savedInstanceState: Bundle?) {
        presenter.attach(this, savedInstanceState == null)
    }

    override fun hideLoading() {
        loading.hide(this)
    }

    override fun showLoading() {
        loading.show(this)
    }

    override fun navigateBack() {
        closeView()
    }

    override fun navigateTo(command: (uri: String) -> NavCommand) {
        // The context is passed as it stands, so it is null when the fragment is not attached.
        navigate(context, command)
    }

    override fun hideUnpairButton() {
        binding.unpair.hide()
    }

    override fun showUnpairButton() {
        binding.unpair.show()
    }

    /**
     * The Yes button is labelled cancel and has no action here; only No, labelled continue, calls
     * onUnpairConfirmed.
     */
    override fun showUnpairSuggestion() {
        if(isAdded) {
            val tag = FragmentTags.tagOf(AlertDialogFragment::class)
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(
                AlertDialogFragment.builder.create(
                    mayBeIcon = R.drawable.ic_bluetooth,
                    mayBeTitle = getString(R.string.motorcycle_unpairing_suggestion_title),
                    mayBeDescription = getString(R.string.motorcycle_unpairing_suggestion_text),
                    mayBeYesText = getString(R.string.motorcycle_unpairing_suggestion_cancel),
                    mayBeNoText = getString(R.string.motorcycle_unpairing_suggestion_continue),
                    isCancelable = true,
                    mayBeOnNo = { presenter.onUnpairConfirmed() }
                ), tag
            )
            transaction.commit()
        }
    }

    companion object {
        fun create() = UnpairMotorcycleFragment()
    }
}
