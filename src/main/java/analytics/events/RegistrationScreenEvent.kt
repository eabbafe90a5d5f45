/*
 * A registration screen event with one Screen param: the given name prefixed by Registration -.
 */
package analytics.events

import analytics.AnalyticsEvent
import tracking.TrackedEvent

class RegistrationScreenEvent(private val screenName: String) : TrackedEvent, AnalyticsEvent {
  override val params: Map<String, String> get() = mapOf("Screen" to "Registration - $screenName")

  companion object
}
