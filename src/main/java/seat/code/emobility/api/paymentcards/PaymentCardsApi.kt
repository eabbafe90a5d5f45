package seat.code.emobility.api.paymentcards

import seat.code.emobility.api.paymentcards.model.PaymentCardApiModel

interface PaymentCardsApi {
    /** The signed-in user's saved cards. */
    fun getPaymentCards(): List<PaymentCardApiModel>
}
