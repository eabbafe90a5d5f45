/*
 * Analytics event that reports a crash's location and details as five string parameters, each
 * under a snake_case key; the line number is kept as text too.
 */
package com.lordabex.onboarding.uncaugthexception

import analytics.Event

class UncaughtException (
    private val fileName: String,
    private val className: String,
    private val lineNumber: String,
    private val message: String,
    private val error: String
) : Event() {
    override fun parameters(): Map<String, Any?> {
        return mapOf(
            "file_name" to fileName,
            "class_name" to className,
            "line_number" to lineNumber,
            "message" to message,
            "error" to error
        )
    }
}
