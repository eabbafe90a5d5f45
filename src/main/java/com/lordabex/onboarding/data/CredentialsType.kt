/*
 * Credential kinds, each read by Gson from the JSON string equal to its own name.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

enum class CredentialsType {
    @SerializedName("TRIAL")
    TRIAL,

    @SerializedName("DEVELOPMENT")
    DEVELOPMENT,

    @SerializedName("PRODUCTION")
    PRODUCTION
}
