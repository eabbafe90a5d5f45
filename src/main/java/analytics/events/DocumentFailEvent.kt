/*
 * Reports a failed document step: params hold the screen and Result Fail, and nameSuffix appends
 * the parent name after a space.
 */
package analytics.events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class DocumentFailEvent(
  private val screen: String,
  private val documentParentName: String
) : TrackedEvent, AnalyticsEvent {
  override val params: Map<String, String> get() = mapOf("Screen" to screen, "Result" to "Fail")

  override fun nameSuffix() = " $documentParentName"

  companion object
}
