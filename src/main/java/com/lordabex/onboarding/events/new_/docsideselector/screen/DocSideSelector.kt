/*
 * Document side selector screen event; adds no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.docsideselector.screen

import analytics.Event

internal class DocSideSelector : Event(2)
