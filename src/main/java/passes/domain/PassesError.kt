/*
 * The failure type for passes; Unknown is its only case.
 */
package passes.domain

sealed class PassesError {
    object Unknown : PassesError()
}
