/*
 * Sends an analytics Event and can be stored in a Bundle as a Parcelable.
 */
package com.lordabex.onboarding.uncaugthexception

import analytics.Event
import android.os.Parcelable

interface IUncaughtExceptionPublisher: Parcelable {
    fun publish(event: Event, callback: () -> Unit)
}
