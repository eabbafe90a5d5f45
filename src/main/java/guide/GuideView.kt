package guide

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import geometry.CanvasSize

enum class GuideColor(val color: Int) { WHITE(Color.WHITE), GREEN(Color.GREEN) }

/**
 * The capture guide over the camera: a frame in the middle of the canvas; a tap anywhere is the shutter.
 * It adds itself over the activity's content.
 */
class GuideView(
    context: Context,
    private val canvasSize: CanvasSize,
    private val transparentBackground: Boolean = true,
    color: GuideColor = GuideColor.WHITE
) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        this.color = color.color
    }
    private val shade = Paint().apply { this.color = Color.argb(150, 0, 0, 0) }

    /** The guide frame: 80% of the width, a page's proportions, centred. */
    val guideRect: RectF = (canvasSize.width * 0.8f).let { w ->
        val h = minOf(w * 1.41f, canvasSize.height * 0.7f)
        RectF((canvasSize.width - w) / 2, (canvasSize.height - h) / 2, (canvasSize.width + w) / 2, (canvasSize.height + h) / 2)
    }

    init {
        isClickable = true
        id = com.lordabex.onboarding.R.id.capture_guide
        (context as? Activity)?.addContentView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (!transparentBackground) {
            val outside = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, canvasSize.width.toFloat(), canvasSize.height.toFloat(), Path.Direction.CW)
                addRect(guideRect, Path.Direction.CW)
            }
            canvas.drawPath(outside, shade)
        }
        canvas.drawRect(guideRect, stroke)
    }
}
