/*
 * An analytics event that passes version 2 to Event and adds no properties of its own.
 */
package com.lordabex.onboarding.events.new_.stepselector.action

import analytics.Event

class ExitPopupCanceled : Event(2)
