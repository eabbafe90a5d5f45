package paymentmethod.ui

import base.SingleFragmentActivity

/** Shows the saved payment cards (deep link emobility://app/payment-methods). */
class PaymentMethodActivity : SingleFragmentActivity() {
    override fun createFragment() = PaymentMethodFragment.newInstance()
}
