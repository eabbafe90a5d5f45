package failure

/** Why signing out failed. */
sealed class SignOutError {
    object Unknown : SignOutError()
}
