/*
 * A Compose screen for buying credit packs, driven by CreditsPresenter. The presenter calls the
 * CreditsView methods on a state holder whose fields are Compose state, so each call recomposes
 * the screen. The presenter comes from the app's DI container. It is attached when the composable
 * enters composition and detached when it leaves. User actions go straight back to presenter
 * methods.
 */
package seat.code.emobility.credits.ui.view

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.credits.presentation.CreditsPresenter
import app.credits.state.PackState
import creditsui.CreditPackUi
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R

/** The credits screen's state, as CreditsPresenter sets it. */
private class CreditsScreenState(private val activity: Activity?) : CreditsPresenter.CreditsView {
    /**
     * Each field is mutableStateOf, so every write from the presenter triggers recomposition.
     */
    var packs by mutableStateOf(emptyList<CreditPackUi>())
    var isLoading by mutableStateOf(false)
    var isEmpty by mutableStateOf(false)
    var isError by mutableStateOf(false)
    var isDeclined by mutableStateOf(false)
    var selectedId by mutableStateOf<String?>(null)
    var packState by mutableStateOf<PackState>(PackState.Idle)

    override fun showEmpty() { isEmpty = true }
    override fun showPacks(packs: List<CreditPackUi>) { this.packs = packs }
    override fun showLoading() { isLoading = true }
    override fun hideLoading() { isLoading = false }
    /**
     * Closing finishes the host activity; when the context is not an Activity, it does nothing.
     */
    override fun close() { activity?.finish() }
    override fun showError() { isError = true }
    override fun showPurchasing() { packState = PackState.Busy }
    /**
     * Sets only isDeclined and leaves packState unchanged.
     */
    override fun showPurchaseFailed() { isDeclined = true }
    override fun showPurchaseSuccess() { packState = PackState.Done }
    /**
     * Clears the purchase outcome and the error flags, but keeps the loaded packs and the
     * selection.
     */
    override fun resetState() { packState = PackState.Idle; isDeclined = false; isError = false }
    override fun clearSelection() { selectedId = null }
    override fun selectPack(id: String) { selectedId = id }
}

/** The credit packs on sale: pick one and buy it. */
@Composable
fun CreditsContent() {
    val activity = LocalContext.current as? Activity
    // The binding is a provider, so remember is what keeps one presenter across recompositions of
    // this screen.
    val presenter = remember { EmobilityApplication.instance.di.direct.instance<CreditsPresenter>() }
    val state = remember { CreditsScreenState(activity) }
    // Keyed on the presenter, so attach runs once per composition entry; onDispose detaches when
    // the screen leaves composition.
    DisposableEffect(presenter) {
        presenter.attach(state, true)
        onDispose { presenter.detach() }
    }
    Column(Modifier.padding(16.dp)) {
        TextButton(onClick = presenter::onClose) { Text(stringResource(R.string.closeButton)) }
        Text(stringResource(R.string.credits_title))
        if (state.isLoading) Text(stringResource(R.string.credits_loading))
        if (state.isEmpty) Text(stringResource(R.string.credits_empty))
        state.packs.forEach { pack ->
            val selected = pack.packId == state.selectedId
            Column(Modifier.clickable { presenter.onPackSelected(pack.packId) }.padding(vertical = 8.dp)) {
                Text(pack.name)
                Text(stringResource(R.string.pack_credits, pack.credits))
                Text(pack.price)
                if (selected) Text(stringResource(R.string.credits_selected))
            }
        }
        when {
            state.isDeclined -> Text(stringResource(R.string.errorPaymentFailedTitle))
            state.isError -> Text(stringResource(R.string.errorGenericTitle))
            state.packState == PackState.Busy -> Text(stringResource(R.string.credits_purchasing))
            state.packState == PackState.Done -> Text(stringResource(R.string.credits_purchased))
        }
        // OK appears after a finished or declined purchase, or after an error while packs are
        // listed. An error with no packs shows no OK.
        if (state.packState == PackState.Done || state.isDeclined || (state.isError && state.packs.isNotEmpty())) {
            TextButton(onClick = presenter::onDismiss) { Text(stringResource(R.string.credits_ok)) }
        }
        // Enabled only while a pack is selected and no purchase is running. If the selected id
        // matches no listed pack, null is passed to the presenter.
        Button(
            onClick = { presenter.onPurchaseConfirmed(state.packs.firstOrNull { it.packId == state.selectedId }) },
            enabled = state.selectedId != null && state.packState != PackState.Busy
        ) { Text(stringResource(R.string.buyButton)) }
    }
}
