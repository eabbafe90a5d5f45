/*
 * Serialization error with an optional source location and cause; toString prints class name,
 * location and message.
 */
package com.charleskorn.kaml

import kotlinx.serialization.SerializationException

public open class YamlException(public override val message: String?, public val location: Location? = null, public override val cause: Throwable? = null) : SerializationException() {
    override fun toString() = "${this::class.simpleName} at $location: $message"
}
