/*
 * Shows a switch for enabling the engine assistant and forwards its changes to a presenter, which
 * drives the fragment back through the EngineAssistantPresenter.View callbacks for loading,
 * content visibility, switch state and errors. The presenter and the loading indicator come from
 * the engine assistant Kodein container. When the presenter pushes a switch state, the listener is
 * swapped out around setChecked so that push is not sent back to the presenter as a user change.
 */
package seat.code.emobility.engineassistant.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton

import ui.BindingFragment

import databinding.FragmentEngineAssistantBinding

import dialogs.showErrorDialog

import engineassistant.R

import extensions.hide
import extensions.show

import injection.engineAssistantDI

import org.kodein.di.instance

import seat.code.emobility.core.view.loading.Loading
import seat.code.emobility.engineassistant.presentation.EngineAssistantPresenter

class EngineAssistantFragment : BindingFragment<FragmentEngineAssistantBinding>(
    R.layout.fragment_engine_assistant
),
    EngineAssistantPresenter.View {
    /**
     * Resolved lazily from the container on first access, not at construction.
     */
    private val presenter: EngineAssistantPresenter by engineAssistantDI().instance()
    private val loading: Loading by engineAssistantDI().instance()

    override fun onViewReady(savedInstanceState: Bundle?) {
        // The second argument is true only on a fresh creation, not when the fragment is restored
        // from saved state.
        presenter.attach(this, savedInstanceState == null)
    }

    override fun showLoading() {
        loading.show(this)
    }

    override fun hideLoading() {
        loading.hide(this)
    }

    override fun showContent() {
        binding.root.show()
    }

    override fun hideContent() {
        binding.root.hide()
    }

    override fun setSwitchChecked(isChecked: Boolean) {
        with(binding.engineAssistantSwitch) {
            // Detach the listener so that restoring the state is not reported as a user change
            setOnCheckedChangeListener(::ignoreSwitchToggle)
            setChecked(isChecked)
            // Reinstalls the forwarding listener, so later user taps reach the presenter again.
            setOnCheckedChangeListener(::onSwitchCheckedChanged)
        }
    }

    override fun showError() {
        showErrorDialog(
            owner = this
        )
    }

    private fun onSwitchCheckedChanged(
        view: CompoundButton,
        isChecked: Boolean,
    ) {
        presenter.setEngineAssistantEnabled(isChecked)
    }

    override fun setupListeners() {
        binding.engineAssistantSwitch.setOnCheckedChangeListener(::onSwitchToggled)
    }

    private fun onSwitchToggled(
        view: CompoundButton,
        isChecked: Boolean,
    ) {
        presenter.setEngineAssistantEnabled(isChecked)
    }

    /**
     * No-op listener installed only while setSwitchChecked changes the switch.
     */
    private fun ignoreSwitchToggle(
        view: CompoundButton,
        isChecked: Boolean,
    ) {
        // Ignoring switch change
    }

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentEngineAssistantBinding {
        // Passing false keeps the inflated view detached from the container.
        return FragmentEngineAssistantBinding.inflate(inflater, container, false)
    }
}
