package results

import android.os.Parcel
import android.os.Parcelable

/** Why an onboarding flow or one of its stages failed; travels as the extra "onboardingError". */
sealed class OnboardingError : Parcelable {
    /** The flow's configuration is not valid. */
    class Config : OnboardingError()

    /** The backend refused the credentials. */
    class GeneralError : OnboardingError()

    open class Technical : OnboardingError()

    /** The backend failed (5xx). */
    class ServerError : Technical()

    class Unknown : Technical()

    open class Connection : OnboardingError()

    /** The backend could not be reached. */
    class ConnectionError : Connection()

    class Selfie : OnboardingError()

    /** An image quality check failed. */
    class Iqa(val diagnostic: String) : OnboardingError()

    class SelfieLimitReached : OnboardingError()

    class DocumentLimitReached : OnboardingError()

    override fun toString(): String = javaClass.simpleName

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(javaClass.simpleName)
        parcel.writeString((this as? Iqa)?.diagnostic)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingError> {
            override fun createFromParcel(parcel: Parcel): OnboardingError {
                val name = parcel.readString()
                val diagnostic = parcel.readString()
                return when (name) {
                    "Config" -> Config()
                    "GeneralError" -> GeneralError()
                    "Technical" -> Technical()
                    "ServerError" -> ServerError()
                    "Connection" -> Connection()
                    "ConnectionError" -> ConnectionError()
                    "Selfie" -> Selfie()
                    "Iqa" -> Iqa(diagnostic.orEmpty())
                    "SelfieLimitReached" -> SelfieLimitReached()
                    "DocumentLimitReached" -> DocumentLimitReached()
                    else -> Unknown()
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<OnboardingError>(size)
        }
    }
}
