/*
 * An analytics event that passes version 2 to Event and adds no properties of its own.
 */
package com.lordabex.onboarding.events.new_.stepselector.screen

import analytics.Event

class StepSelector : Event(2)
