package model

import android.os.Parcel
import android.os.Parcelable

/**
 * The document a document stage captures: its type, the issuing country the flow set ("SELECT" when
 * the user picks it) and the country chosen.
 */
class DocumentConfig(
    val documentType: DocumentType,
    val issuingCountry: String = "SELECT",
    val documentCountry: String = issuingCountry,
) : Parcelable {
    val countryCode get() = issuingCountry
    val selectedCountry get() = documentCountry

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentType.name)
        parcel.writeString(issuingCountry)
        parcel.writeString(documentCountry)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentConfig> {
            override fun createFromParcel(parcel: Parcel) =
                DocumentConfig(DocumentType.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<DocumentConfig>(size)
        }
    }
}
