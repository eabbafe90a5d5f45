/*
 * Loads one product into the basket and buys it. The screen state goes out through a StateFlow,
 * and one-off navigation goes through a buffered Channel. Each fetch intent runs its loader on the
 * IO dispatcher and maps a pass, credit pack or subscription into the pass list's presentation
 * model. Confirming picks the purchase call from the product type held in the state and turns the
 * outcome into a navigation event. A product that cannot be found or loaded sends GenericError,
 * and dismissing either alert sends Finish.
 */
package viewmodel

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import common.error.ApiException
import common.result.Result
import creditsdomain.PurchaseError
import creditsusecases.GetCreditPacksUseCase
import creditsusecases.PurchaseCreditsPackUseCase
import java.time.Period
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BasketNavigationEvent
import model.BasketViewIntent
import model.ProductType
import pass.list.PassPresentationModel
import passes.data.PassesRepository
import passes.data.PurchasesRepository
import passes.domain.PurchasePassError
import seat.code.emobility.R
import seat.code.emobility.api.subscriptions.SubscriptionsApi

/** The basket's state: the product (as the pass list shows it) and what the screen allows. */
data class BasketViewState(
    val isLoading: Boolean = true,
    val isConfirmationEnabled: Boolean = false,
    val areVouchersVisible: Boolean = false,
    val productType: ProductType? = null,
    val product: PassPresentationModel? = null
)

/** Loads the basket's product (a pass, a credit pack or a subscription) and buys it. */
class BasketViewModel(
    private val passesRepository: PassesRepository,
    private val purchasesRepository: PurchasesRepository,
    private val getCreditPacksUseCase: GetCreditPacksUseCase,
    private val purchaseCreditsPackUseCase: PurchaseCreditsPackUseCase,
    private val subscriptionsApi: SubscriptionsApi,
    private val resources: Resources
) : ViewModel() {
    private val state = MutableStateFlow(BasketViewState())
    /**
     * The buffer lets the non-suspending trySend in dispatchIntent queue events while nothing
     * collects. As a flow over a channel, each event reaches only one collector.
     */
    private val events = Channel<BasketNavigationEvent>(Channel.BUFFERED)

    fun getStateFlow(): Flow<BasketViewState> = state

    fun getNavigationEventFlow(): Flow<BasketNavigationEvent> = events.receiveAsFlow()

    fun dispatchIntent(intent: BasketViewIntent) {
        when (intent) {
            is BasketViewIntent.FetchPass -> fetch(ProductType.PASS) {
                (passesRepository.getPasses() as? Result.Success)?.value?.firstOrNull { it.id == intent.passId }?.run {
                    // Trips shows the maximum count or the unlimited text. Availability shows only
                    // the days field of the ISO-8601 period (P30D gives 30), or is empty when
                    // there is no period.
                    model(id, name, price(price, currencyCode), active, renewable, highlighted, displayOrder,
                        trips = validityPeriodMaximumTrips?.let { resources.getString(R.string.pass_trips, it) }
                            ?: resources.getString(R.string.pass_unlimited_trips),
                        availability = validityPeriodDuration?.let { resources.getString(R.string.pass_validity_days, Period.parse(it).days) }.orEmpty(),
                        description = tariffSwitchesAfterInMinutes?.let {
                            // The tariff text is the price before the switch, then the minutes
                            // after which it switches, then the price after. A missing price shows
                            // as 0.00.
                            resources.getString(R.string.pass_tariff, price(tariffBeforePrice ?: 0.0, currencyCode), it, price(tariffAfterPrice ?: 0.0, currencyCode))
                        })
                }
            }
            is BasketViewIntent.FetchPack -> fetch(ProductType.PACK) {
                (getCreditPacksUseCase.execute() as? Result.Success)?.value?.firstOrNull { it.id == intent.packId }?.run {
                    model(id, name, price(price, currencyCode), active, trips = resources.getString(R.string.pack_credits, credits))
                }
            }
            is BasketViewIntent.FetchSubscription -> fetch(ProductType.SUBSCRIPTION) {
                // A failed call, an exception or a null body (thrown by !! and caught) all give
                // null, and null leads fetch to send GenericError.
                runCatching { subscriptionsApi.getSubscription(intent.subscriptionId).execute().body()!! }.getOrNull()?.run {
                    // A subscription is always shown as active and renewable, with its price
                    // written as "<price> / <period>".
                    model(id, name, "${price(price, currencyCode)} / $period", true, renewable = true, description = description)
                }
            }
            BasketViewIntent.ConfirmPayment -> confirm()
            BasketViewIntent.ConfirmErrorAlert, BasketViewIntent.ConfirmInfoAlert -> events.trySend(BasketNavigationEvent.Finish)
        }
    }

    /**
     * Runs load on IO, then sets the whole state at once. Loading ends, confirmation is enabled
     * only for an active product, and vouchers show for any product that was found.
     */
    private fun fetch(type: ProductType, load: () -> PassPresentationModel?) {
        viewModelScope.launch {
            val product = withContext(Dispatchers.IO) { load() }
            state.value = BasketViewState(false, product?.isActive == true, product != null, type, product)
            if (product == null) events.send(BasketNavigationEvent.GenericError)
        }
    }

    private fun confirm() {
        val current = state.value
        // Without a loaded product there is nothing to buy, so the state is left untouched.
        val id = current.product?.id ?: return
        state.value = current.copy(isLoading = true)
        viewModelScope.launch {
            val event = withContext(Dispatchers.IO) {
                // The branch follows the type stored by the last fetch. Any type other than PASS
                // or PACK goes to the subscription call.
                when (current.productType) {
                    // A success yields a null error and so Finish, and each pass error code has
                    // its own event.
                    ProductType.PASS -> when ((purchasesRepository.purchasePass(id) as? Result.Failure)?.value) {
                        null -> BasketNavigationEvent.Finish
                        PurchasePassError.Code001 -> BasketNavigationEvent.PaymentFailed
                        PurchasePassError.Code1000 -> BasketNavigationEvent.CheckoutError
                        PurchasePassError.Code1001 -> BasketNavigationEvent.TimeOfSaleExpired
                        PurchasePassError.Code1018 -> BasketNavigationEvent.PackOverlap
                        PurchasePassError.Unknown -> BasketNavigationEvent.GenericError
                    }
                    ProductType.PACK -> when ((purchaseCreditsPackUseCase.execute(id) as? Result.Failure)?.value) {
                        null -> BasketNavigationEvent.Finish
                        PurchaseError.Declined -> BasketNavigationEvent.PaymentFailed
                        PurchaseError.Network, PurchaseError.Server -> BasketNavigationEvent.GenericError
                    }
                    else -> when (runCatching { subscriptionsApi.subscribe(id).execute() }.exceptionOrNull()?.let { (it as? ApiException)?.code.orEmpty() }) {
                        // No exception means the subscription went through. An exception that is
                        // not an ApiException yields the empty code, which falls to GenericError.
                        null -> BasketNavigationEvent.Finish
                        "1019" -> BasketNavigationEvent.SubscriptionAlreadyExistsError
                        "001" -> BasketNavigationEvent.PaymentFailed
                        else -> BasketNavigationEvent.GenericError
                    }
                }
            }
            // Restores the snapshot taken before the purchase. This ends the loading that began in
            // confirm(), whatever the result.
            state.value = current
            events.send(event)
        }
    }

    /**
     * Always uses a period as the decimal separator and two decimals, so 9.5 with "EUR" gives
     * "9.50 EUR".
     */
    private fun price(value: Double, currency: String) = String.format(Locale.US, "%.2f %s", value, currency)

    /**
     * Fills PassPresentationModel positionally, and its argument order differs from this method's
     * parameter order, so keep the two in step whenever either changes.
     */
    private fun model(
        id: String, name: String, price: String, active: Boolean, renewable: Boolean = false, highlighted: Boolean = false,
        displayOrder: Int = 0, trips: String = "", availability: String = "", description: String? = null
    ) = PassPresentationModel(id, name, price, active, description, trips, availability, highlighted, false, displayOrder, renewable)
}
