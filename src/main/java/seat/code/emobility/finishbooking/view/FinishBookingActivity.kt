/*
 * Supplies a FinishBookingFragment built by its newInstance factory as the one fragment of a
 * SingleFragmentActivity.
 */
package seat.code.emobility.finishbooking.view

import androidx.fragment.app.Fragment

import base.SingleFragmentActivity

class FinishBookingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return seat.code.emobility.finishbooking.view.FinishBookingFragment.newInstance()
    }
}
