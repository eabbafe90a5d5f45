package analytics

/** An analytics event; its name is the event's base name followed by this suffix. */
interface AnalyticsEvent {
  val params: Map<String, String>

  fun nameSuffix(): String = ""
}
