/*
 * A registration screen event whose Screen param prefixes a private nullable name and is rebuilt
 * on every read.
 */
package analytics.events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class MutableRegistrationScreenEvent : TrackedEvent, AnalyticsEvent {
  private var screenName: String? = null

  override val params: Map<String, String> get() = mapOf("Screen" to "Registration - $screenName")

  companion object
}
