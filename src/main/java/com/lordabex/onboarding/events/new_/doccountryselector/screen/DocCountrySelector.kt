/*
 * An analytics event type that adds no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.screen

import analytics.Event

class DocCountrySelector : Event(2)
