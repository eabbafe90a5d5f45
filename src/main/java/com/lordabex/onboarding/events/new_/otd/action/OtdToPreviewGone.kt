/*
 * OtdToPreviewGone action event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.otd.action

import analytics.Event

internal class OtdToPreviewGone : Event(2)
