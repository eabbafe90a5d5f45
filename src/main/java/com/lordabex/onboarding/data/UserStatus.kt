package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * uploadedSelfie has no default, so it must always be given; both lists default to null.
 */
data class UserStatus(
    @c_2("documents")
    val documents: List<Documents>? = null,
    @c_2("other_trusted_documents")
    val otherTrustedDocuments: List<Feature>? = null,
    @c_2("uploaded_face")
    val uploadedSelfie: Boolean,
)
