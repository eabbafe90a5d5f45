/*
 * An analytics Event subclass that adds no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocManualSelected : Event(2)
