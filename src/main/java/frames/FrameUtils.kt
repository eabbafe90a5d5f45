package frames

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import java.io.ByteArrayOutputStream

/** Describes one camera frame; format 0 is an encoded image (JPEG/PNG). */
class FrameMetadata private constructor(val width: Int, val height: Int, val rotation: Int, val format: Int) {
    class Builder {
        private var width = 0
        private var height = 0
        private var rotation = 0
        private var format = 0
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setFormat(format: Int) = apply { this.format = format }
        fun build() = FrameMetadata(width, height, rotation, format)
    }
}

object FrameUtils {
    /** Decodes an encoded frame, turned by its rotation; null when it can't be decoded. */
    fun toBitmap(data: ByteArray, metadata: FrameMetadata): Bitmap? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        if (metadata.rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(metadata.rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The part of an encoded frame inside rect (clamped to the frame), encoded again as JPEG. */
    fun crop(data: ByteArray, rect: Rect): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return data
        val area = Rect(rect)
        if (!area.intersect(0, 0, bitmap.width, bitmap.height)) return data
        val part = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height())
        return ByteArrayOutputStream().also { part.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
