/*
 * Hosts the trip onboarding fragment as this activity's single fragment, created with false as its
 * argument.
 */
package onboardingbase

import base.SingleFragmentActivity
import code.seat.emobility.triponboarding.view.TripOnboardingFragment

/** Shows the trip onboarding. */
open class TripOnboardingBaseActivity : SingleFragmentActivity() {
    override fun createFragment(): TripOnboardingFragment = TripOnboardingFragment.newInstance(false)
}
