/*
 * Factory for the crash publisher. create builds an OkHttpPublisher that posts to "user/event"
 * appended to ApiConfig's base URL, authorised with the given token.
 */
package com.lordabex.onboarding.uncaugthexception

import config.ApiConfig
import events.EventSource

class UncaughtExceptionPublisher {
    companion object {
        private val defaultType: EventSource =
            EventSource.alice

        private fun buildPublisher(userToken: String): IUncaughtExceptionPublisher {
            // Plain concatenation, so the base URL must end with a slash for the path to join
            // correctly.
            val url = ApiConfig.baseUrl() + "user/event"

            return OkHttpPublisher(userToken, url)
        }

        fun create(userToken: String): IUncaughtExceptionPublisher {
            return this.buildPublisher(userToken)
        }
    }
}
