package commands

import android.os.Parcel
import android.os.Parcelable

/** What a capture screen started with onboarding commands returns under "onboardingCommandResult". */
sealed class OnboardingCommandResult : Parcelable {
    /** The user left the screen. */
    class Cancelled : OnboardingCommandResult()

    /** The command ended; body is the server's answer when there was one. */
    class CommandResult(val body: String? = null) : OnboardingCommandResult()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (this is Cancelled) 0 else 1)
        parcel.writeString((this as? CommandResult)?.body)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OnboardingCommandResult> {
        override fun createFromParcel(parcel: Parcel): OnboardingCommandResult =
            if (parcel.readInt() == 0) Cancelled() else CommandResult(parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<OnboardingCommandResult>(size)
    }
}
