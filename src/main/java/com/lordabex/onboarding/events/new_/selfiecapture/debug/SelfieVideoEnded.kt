/*
 * Video-ended selfie debug event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import analytics.Event

internal class SelfieVideoEnded : Event(2)
