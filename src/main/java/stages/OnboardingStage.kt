/*
 * Models one identity-onboarding stage. It reads the backend user status and settings to decide
 * whether it is done and enabled, and it launches the SDK screen for its document type. Callers
 * set the client, the client config and any picked country before start, which packs them into the
 * intent; the result returns to the activity with request code 1 or 2. Only type, issuingCountry,
 * category and isOptional cross a Parcel, so a rebuilt stage has done, enabled, client and
 * settings back at their defaults.
 */
package stages

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import client.OnboardingClient
import com.google.gson.Gson
import com.lordabex.onboarding.activities.document.IntermediateDocumentStageActivity
import com.lordabex.onboarding.activities.otd.OtherTrustedDocumentCapturerActivity
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.data.UserStatus
import com.lordabex.onboarding.ui.view.SelfieCapturerActivity
import com.lordabex.onboarding.ui.view.SelfieWithChallengeCapturerActivity
import com.lordabex.onboarding.ui.view.selection.CountryDocumentSelectionActivity
import model.DocumentConfig
import model.DocumentStageConfig
import org.json.JSONObject

/**
 * One stage of an onboarding flow. [issuingCountry] is the document's country, "SELECT" to let the user
 * pick it; [category] names an other trusted document. The status from the backend decides whether it
 * is done; in a sequential flow it is enabled once the stages before it are done.
 */
class OnboardingStage(
    val type: DocumentType,
    val issuingCountry: String? = null,
    val category: String? = null,
    val isOptional: Boolean = false,
) : Parcelable {
    /**
     * Changed only by updateStatus, and false until a status has been read.
     */
    var isDone = false
        private set
    /**
     * Set by setInitiallyEnabled or by updateEnabled, whichever ran last.
     */
    var isEnabled = false
        private set
    var client: OnboardingClient? = null
    private var mocked = false
    private var askForPermission = false
    /**
     * Holds the ClientConfig as JSON text, so start can put it in the intent as a string.
     */
    private var clientConfig: String? = null
    /**
     * The country the user picked; start prefers it over issuingCountry for the document's
     * selected country.
     */
    private var selectedCountry: String? = null

    /** "SELECT" when the user must pick the issuing country of this document before it starts. */
    val action: String
        get() = if (issuingCountry == "SELECT" && type in countryTypes) "SELECT" else "START"

    val requiresAiDetector get() = type == DocumentType.ANY_DOCUMENT

    fun applyConfig(config: ClientConfig) {
        clientConfig = Gson().toJson(config)
    }

    fun setMockedFlow(mocked: Boolean) {
        this.mocked = mocked
    }

    /** Reads the user status ({"user": {...}}) for whether this stage's upload is done. */
    fun updateStatus(json: JSONObject) {
        // getJSONObject throws a JSONException when the object has no "user" key.
        val user = Gson().fromJson(json.getJSONObject("user").toString(), UserStatus::class.java)
        isDone = when (type) {
            DocumentType.SELFIE, DocumentType.SELFIE_WITH_CHALLENGE -> user.uploadedSelfie
            // Matching is by category, so several other-document stages with different categories
            // are tracked separately.
            DocumentType.OTHER_TRUSTED_DOCUMENT -> user.otherTrustedDocuments.orEmpty().any { it.name == category }
            // Any uploaded document at all counts for the catch-all stage.
            DocumentType.ANY_DOCUMENT -> !user.documents.isNullOrEmpty()
            else -> user.documents.orEmpty().any { it.documents == type.string }
        }
    }

    fun updateSettings(json: JSONObject) {
        // A missing key keeps the current value, so settings without it never reset an earlier
        // true.
        askForPermission = json.optBoolean("ask_for_permission", askForPermission)
    }

    fun setInitiallyEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun updateEnabled(previous: List<OnboardingStage>) {
        // Example: with previous stages [done, optional-but-not-done], a stage that is not done
        // becomes enabled, and an empty list does the same; a done stage is always disabled.
        isEnabled = !isDone && previous.all { it.isDone || it.isOptional }
    }

    fun setIssuingCountry(country: String) {
        selectedCountry = country
    }

    /** Starts this stage's screen for a result: 1 for the selfie stages, 2 for the others. */
    fun start(activity: Activity) {
        val intent = Intent().putExtra("client", client)
        // A stage with no issuing country is started with "SELECT".
        val country = issuingCountry ?: "SELECT"
        when (type) {
            DocumentType.SELFIE -> intent.setClass(activity, SelfieCapturerActivity::class.java)
                .putExtra("typeSelfieProcess", "ADD_SELFIE")
            DocumentType.SELFIE_WITH_CHALLENGE -> intent.setClass(activity, SelfieWithChallengeCapturerActivity::class.java)
            DocumentType.OTHER_TRUSTED_DOCUMENT -> intent.setClass(activity, OtherTrustedDocumentCapturerActivity::class.java)
                .putExtra("category", category)
            // The allowed-types list is sent empty, and the country is "SELECT" unless
            // issuingCountry was given.
            DocumentType.ANY_DOCUMENT -> intent.setClass(activity, CountryDocumentSelectionActivity::class.java)
                .putExtra("allowedTypes", ArrayList<model.DocumentType>())
                .putExtra("selectedCountry", country)
            else -> intent.setClass(activity, IntermediateDocumentStageActivity::class.java)
                .putExtra("typeStage", type.name)
                .putExtra("documentConfig", DocumentConfig(model.DocumentType.fromString(type.string), country, selectedCountry ?: country))
        }
        // These extras are shared by every type and are added after the type-specific ones.
        intent.putExtra("clientConfig", clientConfig)
            .putExtra("onboardingCommands", false)
            .putExtra("documentStageConfig", DocumentStageConfig())
            .putExtra("askForPermission", askForPermission)
        // Selfie types use request code 1 and all other types use 2, so the activity's result
        // handler can tell them apart.
        activity.startActivityForResult(intent, if (type == DocumentType.SELFIE || type == DocumentType.SELFIE_WITH_CHALLENGE) 1 else 2)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(issuingCountry)
        parcel.writeString(category)
        // The order of writes (type, country, category, optional) must match the order of reads in
        // CREATOR.
        parcel.writeInt(if (isOptional) 1 else 0)
    }

    companion object {
        /**
         * For these types only, issuingCountry "SELECT" makes action "SELECT"; every other type
         * returns "START".
         */
        private val countryTypes = listOf(
            DocumentType.ID_CARD, DocumentType.DRIVER_LICENSE, DocumentType.RESIDENCE_PERMIT, DocumentType.HEALTH_INSURANCE_CARD
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnboardingStage> {
            // Reads the fields back in write order; valueOf throws if the stored name is not a
            // DocumentType.
            override fun createFromParcel(parcel: Parcel) = OnboardingStage(
                DocumentType.valueOf(parcel.readString()!!), parcel.readString(), parcel.readString(), parcel.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<OnboardingStage>(size)
        }
    }
}
