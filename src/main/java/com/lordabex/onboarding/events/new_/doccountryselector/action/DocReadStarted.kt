/*
 * An analytics event type carrying no parameters beyond Event's own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocReadStarted : Event(2)
