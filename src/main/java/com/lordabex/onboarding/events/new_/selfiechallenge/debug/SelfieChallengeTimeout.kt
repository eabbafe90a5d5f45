/*
 * Challenge timeout debug event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.debug

import analytics.Event

internal class SelfieChallengeTimeout : Event(2)
