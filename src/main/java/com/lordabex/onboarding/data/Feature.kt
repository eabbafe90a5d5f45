/*
 * One named feature entry with a description and a state; ClientConfig.hasFeature matches on name
 * and accepts only the state "VIEW".
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("state")
    val state: String? = null,
)
