package config

/**
 * The onboarding backend. Its URL is the setting "onboarding.baseUrl", else the backend stand-in's
 * onboarding API on 127.0.0.1 at the port in "backend.port". Ends with "/".
 */
object ApiConfig {
    fun baseUrl(): String = System.getProperty("onboarding.baseUrl")
        ?: "http://127.0.0.1:${System.getProperty("backend.port", "8080")}/onboarding/"
}
