/*
 * The parcelable outcome of a selfie stage: Success, or Error carrying an OnboardingError. Only
 * the error goes into the parcel. On reading, a null parcelable means Success, so that null alone
 * tells the two cases apart.
 */
package results

import android.os.Parcel
import android.os.Parcelable

/** What a selfie stage's screen returns as the extra "onboardingResult". */
sealed class OnboardingResult : Parcelable {
    class Success : OnboardingResult()

    class Error(val error: OnboardingError) : OnboardingResult()

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Success writes a null parcelable, and this slot is all the parcel holds.
        parcel.writeParcelable((this as? Error)?.error, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingResult> {
            // OnboardingError's class loader is passed so its CREATOR can be found while
            // unparcelling.
            override fun createFromParcel(parcel: Parcel): OnboardingResult =
                parcel.readParcelable<OnboardingError>(OnboardingError::class.java.classLoader)?.let { Error(it) }
                    ?: Success()

            override fun newArray(size: Int) = arrayOfNulls<OnboardingResult>(size)
        }
    }
}
