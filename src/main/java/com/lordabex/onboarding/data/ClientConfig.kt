/*
 * Gson-mapped client configuration holding a feature list and a credentials type, plus a lookup
 * that checks one feature's state by name.
 */
package com.lordabex.onboarding.data

import com.google.gson.annotations.SerializedName

data class ClientConfig(
    @SerializedName("features")
    val feature: List<Feature>? = null,
    @SerializedName("credentials_type")
    val credentialsType: CredentialsType? = null,
) {
    /**
     * Returns from hasFeature at the first feature whose name matches, true only for state "VIEW";
     * no match or a null list gives false.
     */
    fun hasFeature(name: String): Boolean = feature?.let {
        it.forEach { feat ->
            if (feat.name == name) {
                return feat.state == "VIEW"
            }
        }
        return false
    } ?: false
}
