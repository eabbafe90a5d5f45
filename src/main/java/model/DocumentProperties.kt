package model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** The properties the server gives a document once its type and country are known (its JSON answer). */
class DocumentProperties(private var json: String = "{}") : Parcelable {
    fun update(properties: JSONObject) {
        json = properties.toString()
    }

    /** Whether the document may be captured turned (the screen then shows the orientation icons). */
    val canSwitchOrientation get() = JSONObject(json).optBoolean("can_switch_orientation", false)

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(json)
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DocumentProperties> {
        override fun createFromParcel(parcel: Parcel) = DocumentProperties(parcel.readString() ?: "{}")
        override fun newArray(size: Int) = arrayOfNulls<DocumentProperties>(size)
    }
}
