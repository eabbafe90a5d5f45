/*
 * Debug event marking MediaCodec activation; it adds no fields and does not override params.
 */
package com.lordabex.onboarding.events.new_.common.debug

import analytics.Event

internal class MediaCodecActivated : Event(2)
