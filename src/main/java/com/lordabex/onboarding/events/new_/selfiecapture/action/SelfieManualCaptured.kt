/*
 * Manual selfie capture action event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.action

import analytics.Event

internal class SelfieManualCaptured : Event(2)
