/*
 * A one-screen fragment whose done button closes the hosting activity. It first sets RESULT_OK
 * when the fromRequisite argument is true. Build it with newInstance, because onViewCreated reads
 * that argument through requireArguments, which throws when no arguments were set.
 */
package code.seat.emobility.triponboarding.view

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import seat.code.emobility.R

/** What to know before the first trip; done finishes, with RESULT_OK when opened as a requisite. */
class TripOnboardingFragment : Fragment(R.layout.fragment_trip_onboarding) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.trip_onboarding_done).setOnClickListener {
            // Without the flag, the activity finishes with whatever result it already had.
            if (requireArguments().getBoolean(FROM_REQUISITE)) requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    companion object {
        private const val FROM_REQUISITE = "fromRequisite"

        fun newInstance(fromRequisite: Boolean) =
            TripOnboardingFragment().apply { arguments = bundleOf(FROM_REQUISITE to fromRequisite) }
    }
}
