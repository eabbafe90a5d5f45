/*
 * An event that pairs a screen with a document type; both go into params as given, rebuilt on
 * every read.
 */
package analytics.events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class ScreenDocumentTypeEvent(
  private val screen: String,
  private val documentType: String
) : TrackedEvent, AnalyticsEvent {
  override val params: Map<String, String> get() = mapOf("Screen" to screen, "Document Type" to documentType)

  companion object
}
