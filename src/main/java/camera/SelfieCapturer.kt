package camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Size
import android.view.View
import android.view.ViewGroup
import databinding.SelfieCapturerBinding

/**
 * The selfie oval over the camera preview of a selfie screen: the picture is tinted outside an oval of
 * ovalRatio times the preview width; the oval's outline turns green while the feedback is positive.
 */
class SelfieCapturer(context: Context?, ovalRatio: Float, binding: SelfieCapturerBinding, size: Size) {
    /** The camera showing in the preview. */
    val cameraController: CameraController = binding.cameraPreview.tag as CameraController

    private val overlay = object : View(context) {
        val oval = (size.width * ovalRatio).let { w ->
            RectF((size.width - w) / 2, (size.height - w * 1.3f) / 2, (size.width + w) / 2, (size.height + w * 1.3f) / 2)
        }
        val tint = Paint().apply { color = Color.argb(180, 0, 0, 0) }
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f; color = Color.WHITE }

        override fun onDraw(canvas: Canvas) {
            val outside = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addOval(oval, Path.Direction.CW)
            }
            canvas.drawPath(outside, tint)
            canvas.drawOval(oval, outline)
        }
    }

    init {
        binding.cameraPreview.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setOverlayColor(color: Int) {
        overlay.tint.color = color
        overlay.invalidate()
    }

    fun setFeedbackHighlighted(highlighted: Boolean) {
        overlay.outline.color = if (highlighted) Color.GREEN else Color.WHITE
        overlay.invalidate()
    }

    fun hideOverlay() {
        overlay.visibility = View.INVISIBLE
    }

    /** Shows the oval again and restarts the camera. */
    fun restart() {
        overlay.visibility = View.VISIBLE
        setFeedbackHighlighted(false)
        cameraController.start()
    }

    fun stop() = cameraController.release()
}
