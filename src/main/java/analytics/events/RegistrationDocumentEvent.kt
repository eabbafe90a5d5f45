/*
 * A registration event with two params: the screen name prefixed by Registration -, and the
 * document name as given.
 */
package analytics.events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class RegistrationDocumentEvent(
  private val screenName: String,
  private val documentName: String
) : TrackedEvent, AnalyticsEvent {
  override val params: Map<String, String> get() = mapOf("Screen" to "Registration - $screenName", "Document" to documentName)

  companion object
}
