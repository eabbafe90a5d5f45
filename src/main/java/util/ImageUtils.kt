/*
 * Rounds a bitmap's corners by drawing a rounded mask into a new ARGB_8888 bitmap and compositing
 * the source bitmap onto it.
 */
package util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

object ImageUtils {
    /** A copy of bitmap with its corners rounded by cornerRadius pixels (transparent outside). */
    fun roundCorners(bitmap: Bitmap, cornerRadius: Int): Bitmap {
        val rounded = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rounded)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // The opaque rounded rectangle is the mask, and anti-aliasing softens its curved edge.
        canvas.drawRoundRect(rect, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        // This mode is set after the mask is drawn. SRC_IN keeps source pixels only where the mask
        // has alpha, so the corners outside it stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return rounded
    }
}
