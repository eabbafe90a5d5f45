/*
 * An analytics Event subclass with no params override of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocRecognitionRetried : Event(2)
