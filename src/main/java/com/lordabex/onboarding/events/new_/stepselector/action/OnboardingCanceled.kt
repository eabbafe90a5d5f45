/*
 * An analytics event whose version is set by the caller and which adds no properties of its own.
 */
package com.lordabex.onboarding.events.new_.stepselector.action

import analytics.Event

class OnboardingCanceled(eventVersion: Int) : Event(eventVersion)
