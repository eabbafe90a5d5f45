package camera

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** Draws where the document must be held in a selfie with a document; it adds itself over the content. */
class DocumentFrameOverlay(context: Context, private val rect: Rect) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
        color = Color.WHITE
    }

    init {
        (context as? Activity)?.addContentView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    fun setOverlayVisible(visible: Boolean) {
        visibility = if (visible) VISIBLE else INVISIBLE
    }

    /** Takes the frame off the screen. */
    fun clear() {
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onDraw(canvas: Canvas) = canvas.drawRect(rect, stroke)
}
