package geometry

/** Size in pixels of the area a capture screen draws on. */
data class CanvasSize(val width: Int, val height: Int)
