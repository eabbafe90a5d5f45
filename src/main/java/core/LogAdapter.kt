package core

/**
 * Wraps the app's [Logger] so that a failing logger never breaks the SDK: exceptions it throws are swallowed.
 */
class LogAdapter(private val log: Logger) : Logger {

    override fun info(message: String) {
        try {
            log.info(message)
        } catch (exception: Exception) {
            // Logging must never interrupt the SDK.
        }
    }

    override fun error(message: String) {
        try {
            log.error(message)
        } catch (exception: Exception) {
            // Logging must never interrupt the SDK.
        }
    }
}
