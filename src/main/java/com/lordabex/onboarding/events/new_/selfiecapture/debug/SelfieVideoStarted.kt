package com.lordabex.onboarding.events.new_.selfiecapture.debug

import analytics.Event

/**
 * This event is triggered when the video recording of the Selfie Video Capture has started successfully.
 */
internal class SelfieVideoStarted : Event(2)
