package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * All fields are nullable; hasFeature matches on name and compares state with "VIEW".
 */
data class Feature(
    @c_2("description")
    val description: String? = null,
    @c_2("name")
    val name: String? = null,
    @c_2("state")
    val state: String? = null,
)
