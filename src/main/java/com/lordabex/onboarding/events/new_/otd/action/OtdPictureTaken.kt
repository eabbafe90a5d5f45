/*
 * Picture-taken action event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.otd.action

import analytics.Event

internal class OtdPictureTaken : Event(2)
