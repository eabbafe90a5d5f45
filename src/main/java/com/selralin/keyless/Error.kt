package com.selralin.keyless

/**
 * Unchecked base error; the message and cause default to null.
 */
open class Error(message: String? = null, exception: Exception? = null) : RuntimeException(message, exception)
