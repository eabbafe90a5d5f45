/*
 * Gives the base onboarding activity a TripOnboardingFragment created through newInstance with the
 * flag set to true.
 */
package code.seat.emobility.triponboarding.view

import onboardingbase.TripOnboardingBaseActivity

class TripOnboardingFromRequisiteActivity : TripOnboardingBaseActivity() {

    override fun createFragment(): TripOnboardingFragment = TripOnboardingFragment.newInstance(true)
}
