/*
 * Uses a lifecycle callback on the child fragment manager to watch for the ParkingImageFragment
 * child being detached. It adds that child once, from the query parameters of the activity's
 * intent data.
 */
package seat.code.emobility.finishbooking.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import evvaren.view.ParkingImageFragment
import seat.code.emobility.R

/**
 * The end of a booking: shows the parking photo step for the booking and vehicle type of the
 * activity's link (?bookingId=...&vehicleType=...) and finishes the activity when that step closes.
 */
class FinishBookingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(inflater.context).apply { id = R.id.finish_booking_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered as non-recursive, so only direct children of this fragment are watched.
            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                // A detach during rotation or another configuration change is ignored, because the
                // child is recreated; any other detach ends the activity.
                if (f is ParkingImageFragment && !requireActivity().isChangingConfigurations) activity?.finish()
            }
        }, false)
        // Only on first creation; after recreation the fragment manager restores the child by
        // itself.
        if (savedInstanceState == null) {
            val link = requireActivity().intent.data
            // A missing link or parameter throws IllegalArgumentException naming the missing
            // parameter.
            val bookingId = requireNotNull(link?.getQueryParameter(BOOKING_ID)) { "The link has no $BOOKING_ID" }
            val vehicleType = requireNotNull(link?.getQueryParameter(VEHICLE_TYPE)) { "The link has no $VEHICLE_TYPE" }
            childFragmentManager.beginTransaction()
                .add(R.id.finish_booking_container, ParkingImageFragment.newInstance(bookingId, vehicleType))
                .commit()
        }
    }

    companion object {
        private const val BOOKING_ID = "bookingId"
        private const val VEHICLE_TYPE = "vehicleType"

        fun newInstance(): Fragment = FinishBookingFragment()
    }
}
