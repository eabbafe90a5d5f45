package core

/**
 * Logger supplied by the app: receives the SDK's info and error messages.
 */
interface Logger {
    fun info(message: String)
    fun error(message: String)
}
