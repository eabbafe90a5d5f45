/*
 * An analytics event type that adds no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import analytics.Event

class DocCaptureAnimationShown : Event(2)
