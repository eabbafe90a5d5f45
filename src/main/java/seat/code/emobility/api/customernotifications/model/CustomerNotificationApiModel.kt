/*
 * Models a customer notification as a JSON:API resource of type customer-notification, with Moshi
 * mapping each property to the same-named JSON key. Every property has a default, so an instance
 * can be built without arguments, and createdOn then takes the construction time.
 */
package seat.code.emobility.api.customernotifications.model

import com.squareup.moshi.Json
import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

@JsonApiType(type = "customer-notification")
data class CustomerNotificationApiModel(
    @field:Json(name = "notificationType")
    val notificationType: String = "",

    @field:Json(name = "createdOn")
    val createdOn: Date = Date(),

    @field:Json(name = "readOn")
    val readOn: Date? = null,

    @field:Json(name = "feedbackLevel")
    val feedbackLevel: FeedbackLevel = FeedbackLevel.INFO,

    @field:Json(name = "title")
    val title: String = "",

    @field:Json(name = "body")
    val body: String = ""
) : JsonApiResource() {
    /**
     * Severity of the notification; when no level is given, the constructor uses INFO.
     */
    enum class FeedbackLevel {
        IMPORTANT,
        SUCCESS,
        WARNING,
        INFO
    }
}
