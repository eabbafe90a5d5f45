/*
 * Gson wrapper for one entry of a documents list, holding a nullable string.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class Documents(
    @SerializedName("documents")
    val documents: String? = null,
)
