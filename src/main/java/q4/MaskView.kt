/*
 * An overlay view that shades the camera picture outside a centred guide rectangle and strokes the
 * rectangle's border. The rectangle is placed from the display size at construction and from the
 * view size on every size change. It is placed again whenever the ratio is set. onDraw and outside
 * callers read it from guidesView. The border is green while detected is set and the chosen guide
 * colour otherwise.
 */
package q4

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Darkens the camera picture outside the document guides: a rectangle 90% of the screen wide whose height is
 * aspectRatio times its width, centred. It adds itself over the activity's content.
 */
class MaskView(context: Context, private var aspectRatio: Float) : View(context) {
    /** The guides' place on screen. */
    class Guides {
        /**
         * In this view's pixel coordinates; placeGuides writes it and onDraw reads it.
         */
        val guidesRect = Rect()
    }

    val guidesView = Guides()
    private var guideColor = Color.WHITE
    /**
     * While true, this overrides guideColor with green.
     */
    private var detected = false
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f }
    /**
     * Black at alpha 140 of 255, a little over half opaque.
     */
    private val shade = Paint().apply { color = Color.argb(140, 0, 0, 0) }

    init {
        // The view has no size before layout, so the display size is used until onSizeChanged
        // supplies the real one.
        placeGuides(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        (context as? Activity)?.addContentView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Width 1000, height 2000 and ratio 0.63 give w 900, h 567 and the rect (50, 716, 950, 1283).
     * Integer division rounds each edge down.
     */
    private fun placeGuides(width: Int, height: Int) {
        val w = (width * 0.9f).toInt()
        val h = (w * aspectRatio).toInt()
        guidesView.guidesRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    fun setGuideColor(color: Int) {
        guideColor = color
        invalidate()
    }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        // Uses the measured size once the view is laid out, otherwise the display size as in init.
        placeGuides(width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels,
            height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels)
        invalidate()
    }

    fun showDetected() {
        detected = true
        invalidate()
    }

    fun showUndetected() {
        detected = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = placeGuides(w, h)

    override fun onDraw(canvas: Canvas) {
        val outside = Path().apply {
            // EVEN_ODD leaves the inner rectangle unfilled, so only the area outside the guides is
            // shaded.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(android.graphics.RectF(guidesView.guidesRect), Path.Direction.CW)
        }
        canvas.drawPath(outside, shade)
        // The colour is set on every draw because one Paint serves both the detected and the
        // undetected state.
        stroke.color = if (detected) Color.GREEN else guideColor
        canvas.drawRect(guidesView.guidesRect, stroke)
    }
}
