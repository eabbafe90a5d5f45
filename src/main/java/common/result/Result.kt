package common.result

import java.lang.reflect.UndeclaredThrowableException

/**
 * The outcome of an operation: a Success carrying its value or a Failure carrying the error E.
 */
sealed class Result<out E, out V> {
    data class Success<out V>(val value: V) : Result<Nothing, V>()

    data class Failure<out E>(val value: E) : Result<E, Nothing>() {
        val error: E get() = value
    }

    companion object
}

fun <E, V> Result.Companion.success(value: V): Result<E, V> = Result.Success(value)

fun <E, V> Result.Companion.error(error: E): Result<E, V> = Result.Failure(error)

fun <E> failure(error: E): Result<E, Nothing> = Result.Failure(error)

/**
 * The exception that was really thrown, when a proxy wrapped it.
 */
fun Throwable.unwrapAsThrowable(): Throwable =
    (this as? UndeclaredThrowableException)?.undeclaredThrowable ?: this
