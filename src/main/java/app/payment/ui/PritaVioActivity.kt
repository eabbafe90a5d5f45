package app.payment.ui

import base.SingleFragmentActivity

/** Shows the add-card page (deep link emobility://app/payment-methods/add). */
class PritaVioActivity : SingleFragmentActivity() {
    override fun createFragment() = PritaVioFragment.create()
}
