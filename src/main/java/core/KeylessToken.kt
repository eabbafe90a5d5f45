package core

import java.util.Base64

/**
 * Decoded keyless token, as sent to the device.
 */
class KeylessToken(private val bytes: ByteArray) {
    fun value(): ByteArray = bytes.copyOf()
}

interface KeylessTokenTransformer {
    fun transform(keylessToken: String): KeylessToken
}

/**
 * Base64-decodes the token. A blank or undecodable token throws [InvalidToken].
 */
class DefaultKeylessTokenTransformer : KeylessTokenTransformer {

    override fun transform(keylessToken: String): KeylessToken {
        if (keylessToken.isBlank()) throw InvalidToken()
        val bytes = try {
            Base64.getDecoder().decode(keylessToken.trim())
        } catch (exception: IllegalArgumentException) {
            throw InvalidToken(exception)
        }
        if (bytes.isEmpty()) throw InvalidToken()
        return KeylessToken(bytes)
    }
}
