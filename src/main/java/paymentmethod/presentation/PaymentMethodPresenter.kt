/*
 * Loads the user's saved payment cards through PaymentCardsApi and hands them to its View, and
 * sends the View on to the add-card page. load first shows loading. It then starts a coroutine
 * that fetches the cards in the background through execute, maps each API model to a CardRating,
 * and shows the list. An ApiException makes the View offer a retry instead.
 */
package paymentmethod.presentation

import cards.CardRating
import cards.CardType
import common.error.ApiException
import navigation.NavCommand
import presenter.BasePresenter
import seat.code.emobility.api.paymentcards.PaymentCardsApi
import seat.code.emobility.api.paymentcards.model.PaymentCardApiModel
import ui.BaseView

/** The user's saved payment cards, and the way to add one. */
class PaymentMethodPresenter(
    private val paymentCardsApi: PaymentCardsApi
) : BasePresenter<PaymentMethodPresenter.View>() {

    interface View : BaseView {
        fun showCards()
        fun showPaymentCards(cards: List<CardRating>)
        fun showLoading()
        fun navigateTo(command: (String) -> NavCommand)
        fun close()
        fun onRetry()
    }

    fun load() {
        view?.showLoading()
        launch {
            try {
                // execute runs both the fetch and the mapping off the main thread; the View calls
                // that follow run back on the main thread.
                val cards = execute { paymentCardsApi.getPaymentCards().map { it.toCardRating() } }
                view?.showPaymentCards(cards)
                view?.showCards()
            } catch (e: ApiException) {
                view?.onRetry()
            }
        }
    }

    fun goBack() {
        view?.close()
    }

    fun addCard() {
        view?.navigateTo { base -> NavCommand("$base/$ADD_PAYMENT_METHOD_PATH") }
    }

    /**
     * A null id becomes an empty string. The card type matches a CardType name ignoring case, so
     * "VISA" and "visa" pick the same entry. No match, or a null type, gives UNKNOWN.
     */
    private fun PaymentCardApiModel.toCardRating() = CardRating(
        id = id.orEmpty(),
        cardType = CardType.values().firstOrNull { it.name.equals(cardType, ignoreCase = true) } ?: CardType.UNKNOWN,
        holderName = holderName,
        expiryDate = expiryDate
    )

    companion object {
        /** The deep link of the add-card page. */
        const val ADD_PAYMENT_METHOD_PATH = "payment-methods/add"
    }
}
