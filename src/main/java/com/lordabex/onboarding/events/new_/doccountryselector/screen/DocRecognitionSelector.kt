/*
 * An analytics event type with no params override of its own.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.screen

import analytics.Event

class DocRecognitionSelector : Event(2)
