package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * Holds a single nullable string, defaulting to null, so it takes no required argument.
 */
data class Documents(
    @c_2("documents")
    val documents: String? = null,
)
