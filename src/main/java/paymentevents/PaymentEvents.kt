/*
 * Analytics events for the payment screens. Each event builds its params from a screen name and an
 * enum's name; PaymentEvent("Add card", Success) gives Screen=Add card and Result=Success.
 */
package paymentevents

import analytics.AnalyticsEvent
import tracking.TrackedEvent

/**
 * The constant names are sent as they are, so renaming one changes the reported Result value.
 */
enum class PaymentOutcome { CardValidationFailure, IdentityFailure, Success }

enum class PaymentStatus { Success, Failure }

/** What came of adding a payment method. */
class PaymentEvent(private val screen: String, private val outcome: PaymentOutcome) : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Screen" to screen, "Result" to outcome.name)
}

/** Whether the payment page loaded. */
class PaymentStatusEvent(private val screen: String, private val status: PaymentStatus) : TrackedEvent, AnalyticsEvent {
    override val params: Map<String, String> get() = mapOf("Screen" to screen, "Result" to status.name)
}
