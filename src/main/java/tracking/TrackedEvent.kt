package tracking

/** An event that the tracker records with its parameters. */
interface TrackedEvent {
  val params: Map<String, String>
}
