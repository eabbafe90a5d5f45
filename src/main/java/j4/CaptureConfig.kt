package j4

import android.graphics.Rect
import android.util.Size

/** What the document capture screen shows: the logo, a test warning, or nothing (white label). */
enum class DocFeedback { WHITE_LABEL, VISIBLE, TEST_WARNING }

/** The geometry of a document capture: the canvas, the guides on it, and what is shown around them. */
class CaptureConfig(
    private val canvasSize: Size,
    private val guidesRect: Rect,
    private val showsOrientationIcons: Boolean,
    private val watermark: DocFeedback
) {
    fun canvasSize() = canvasSize
    fun guidesRect() = guidesRect
    fun showsOrientationIcons() = showsOrientationIcons
    fun watermark() = watermark
}
