package com.lordabex.onboarding.data

/** A rectangle as fractions of a canvas (x and width of its width, y and height of its height). */
data class PercentageRect(val x: Float, val y: Float, val width: Float, val height: Float)
