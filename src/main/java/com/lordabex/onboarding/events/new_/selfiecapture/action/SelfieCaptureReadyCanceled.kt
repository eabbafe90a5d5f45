/*
 * Ready-canceled selfie action event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.action

import analytics.Event

internal class SelfieCaptureReadyCanceled : Event(2)
