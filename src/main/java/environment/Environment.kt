package environment

/**
 * The settings of the environment the app runs against. Each value comes from a system property;
 * the backend defaults to the stand-in on 127.0.0.1 (port "backend.port").
 */
class Environment private constructor() {

    /** The backend's base URL, without a trailing slash. */
    fun getBaseUrl(): String =
        (System.getProperty("api.baseUrl") ?: "http://127.0.0.1:${System.getProperty("backend.port", "8080")}")
            .trimEnd('/')

    fun getTenantId(): String = System.getProperty("api.tenantId", "emobility")

    fun getAppPackageName(): String = System.getProperty("app.packageName", "seat.code.emobility")

    /** The page on which a payment card is added. */
    fun paymentPageUrl(): String = "${getBaseUrl()}/payments/add-card"

    /** The page on which a payment card is added during the registration. */
    fun pritaVioUrl(): String = "${getBaseUrl()}/payments/registration/add-card"

    /** Whether the parking photo may also come from the gallery (property "app.galleryEnabled"). */
    fun isGalleryEnabled(): Boolean = System.getProperty("app.galleryEnabled").toBoolean()

    /** Whether the user chooses among several projects (property "app.multiProjectEnabled"). */
    fun isMultiProjectEnabled(): Boolean = System.getProperty("app.multiProjectEnabled").toBoolean()

    companion object {
        private val current = Environment()

        fun current(): Environment = current
    }
}
