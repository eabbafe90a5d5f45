/*
 * User status read by Gson: a documents list, other trusted documents reusing Feature, and an
 * uploaded_face flag that has no default value.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class UserStatus(
    @SerializedName("documents")
    val documents: List<Documents>? = null,
    @SerializedName("other_trusted_documents")
    val otherTrustedDocuments: List<Feature>? = null,
    @SerializedName("uploaded_face")
    val uploadedSelfie: Boolean,
)
