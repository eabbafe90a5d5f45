package analytics

/**
 * An event of the onboarding SDK. Its name is the class name; subclasses give their values through
 * params(), properties() or parameters(), which fall back on one another.
 */
abstract class Event(val eventVersion: Int = 2) {
    open fun name(): String = javaClass.simpleName

    open fun params(): Map<String, Any?> = emptyMap()

    open fun properties(): Map<String, Any?> = params()

    open fun parameters(): Map<String, Any?> = properties()
}
