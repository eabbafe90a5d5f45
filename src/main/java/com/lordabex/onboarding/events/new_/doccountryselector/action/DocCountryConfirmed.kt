/*
 * An analytics Event subclass carrying no parameters beyond Event's own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocCountryConfirmed : Event(2)
