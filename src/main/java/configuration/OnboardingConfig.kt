package configuration

import android.os.Parcel
import android.os.Parcelable
import client.OnboardingClient
import stages.OnboardingStage

/**
 * An onboarding flow as a host starts it (StatusActivity's extra "config"): the user's token
 * ([environment]), the backend client, the stages in order, whether they must be done in order and
 * whether the selfie stages use the challenge.
 */
class OnboardingConfig(
    val environment: String,
    val client: OnboardingClient,
    stages: List<OnboardingStage>,
    val isSequential: Boolean = false,
    val isChallengeEnabled: Boolean = false,
) : Parcelable {
    /** The stages, each handed the flow's client that it starts its screen with. */
    val stages: List<OnboardingStage> = stages
        get() = field.onEach { it.client = client }

    /** A flow needs at least one stage. */
    val isValid get() = stages.isNotEmpty()

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(environment)
        parcel.writeParcelable(client, flags)
        parcel.writeTypedList(stages)
        parcel.writeInt(if (isSequential) 1 else 0)
        parcel.writeInt(if (isChallengeEnabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingConfig> {
            override fun createFromParcel(parcel: Parcel) = OnboardingConfig(
                parcel.readString()!!,
                parcel.readParcelable(OnboardingClient::class.java.classLoader)!!,
                parcel.createTypedArrayList(OnboardingStage.CREATOR)!!,
                parcel.readInt() == 1,
                parcel.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<OnboardingConfig>(size)
        }
    }
}
