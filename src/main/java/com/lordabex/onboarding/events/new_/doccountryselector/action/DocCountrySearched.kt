/*
 * An analytics event type with no params override of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocCountrySearched : Event(2)
