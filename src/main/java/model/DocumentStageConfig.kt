package model

import android.os.Parcel
import android.os.Parcelable

/** The settings of a document stage, handed from screen to screen. */
class DocumentStageConfig : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DocumentStageConfig> {
            override fun createFromParcel(parcel: Parcel) = DocumentStageConfig()

            override fun newArray(size: Int) = arrayOfNulls<DocumentStageConfig>(size)
        }
    }
}
