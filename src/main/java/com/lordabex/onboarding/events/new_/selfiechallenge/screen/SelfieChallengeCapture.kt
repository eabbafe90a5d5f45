/*
 * An analytics event that passes version 2 to Event and adds no properties of its own.
 */
package com.lordabex.onboarding.events.new_.selfiechallenge.screen

import analytics.Event

class SelfieChallengeCapture : Event(2)
