/*
 * Debug event for a MediaCodec failure, passing the error text under "error".
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class MediaCodecFailed(private var error: String) : Event(2) {
    override fun params(): Map<String, Any> = mapOf("error" to error)
}
