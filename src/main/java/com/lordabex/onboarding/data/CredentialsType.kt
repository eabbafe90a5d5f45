package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * Annotation strings equal the constant names, so keep them unchanged when renaming a constant.
 */
enum class CredentialsType {
    @c_2("TRIAL")
    TRIAL,

    @c_2("DEVELOPMENT")
    DEVELOPMENT,

    @c_2("PRODUCTION")
    PRODUCTION
}
