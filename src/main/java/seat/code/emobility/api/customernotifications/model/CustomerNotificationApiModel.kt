package seat.code.emobility.api.customernotifications.model

import json.JsonName
import java.util.Date
import jsonapi.JsonApiResource
import jsonapi.JsonApiType

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor; createdOn then
 * defaults to the construction time.
 */
@JsonApiType(type = "customer-notification")
data class CustomerNotificationApiModel(
    @field:JsonName(name = "notificationType")
    val notificationType: String = "",

    @field:JsonName(name = "createdOn")
    val createdOn: Date = Date(),

    @field:JsonName(name = "readOn")
    val readOn: Date? = null,

    @field:JsonName(name = "feedbackLevel")
    val feedbackLevel: FeedbackLevel = FeedbackLevel.INFO,

    @field:JsonName(name = "title")
    val title: String = "",

    @field:JsonName(name = "body")
    val body: String = ""
) : JsonApiResource() {
    enum class FeedbackLevel {
        IMPORTANT,
        SUCCESS,
        WARNING,
        INFO
    }
}
