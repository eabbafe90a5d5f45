/*
 * An analytics event type carrying no parameters beyond Event's own.
 */
package com.lordabex.onboarding.events.new_.doccapture.action

import analytics.Event

class DocManualRetried : Event(2)
