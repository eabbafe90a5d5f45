package vouchers.ui

import base.SingleFragmentActivity

/** Adds a voucher (deep link emobility://app/vouchers). */
class VouchersActivity : SingleFragmentActivity() {
    override fun createFragment() = VouchersFragment.create()
}
