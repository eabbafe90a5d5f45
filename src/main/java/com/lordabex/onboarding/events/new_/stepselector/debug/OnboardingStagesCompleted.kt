/*
 * An analytics event whose version is set by the caller and which adds no properties of its own.
 */
package com.lordabex.onboarding.events.new_.stepselector.debug

import analytics.Event

class OnboardingStagesCompleted(eventVersion: Int) : Event(eventVersion)
