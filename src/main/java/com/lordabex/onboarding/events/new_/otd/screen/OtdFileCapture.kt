/*
 * File capture screen event; it defines no parameters of its own.
 */
package com.lordabex.onboarding.events.new_.otd.screen

import analytics.Event

internal class OtdFileCapture : Event(2)
