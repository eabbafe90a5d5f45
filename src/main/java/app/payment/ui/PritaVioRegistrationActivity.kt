package app.payment.ui

import base.SingleFragmentActivity

/** Shows the card step of the registration (deep link emobility://app/registration/payment-method). */
class PritaVioRegistrationActivity : SingleFragmentActivity() {
    override fun createFragment() = PritaVioRegistrationFragment.create()
}
