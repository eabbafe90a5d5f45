// STAND-IN: the on-device face and document detectors (ML models in the real SDK). Both look at the frame
// they are given: the face detector finds a face when the middle of the picture (where the oval is) is lit,
// and reports its eyes open; the document detector finds the bounds of the light area (a document held in
// front of a darker background). A dark frame holds neither.
package detector

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect

/** Brightness (0-255) of a pixel. */
private fun luma(pixel: Int) = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000

private const val LIGHT = 100

class Face(val bounds: Rect, val leftEyeOpenProbability: Float, val rightEyeOpenProbability: Float)

object FaceDetector {
    /** The face in an encoded frame, or null. */
    fun detect(frame: ByteArray): Face? {
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return null
        val oval = Rect(bitmap.width / 4, bitmap.height / 4, bitmap.width * 3 / 4, bitmap.height * 3 / 4)
        val samples = sample(bitmap, oval)
        if (samples.isEmpty() || samples.average() < LIGHT) return null
        return Face(oval, 0.95f, 0.95f)
    }
}

class DocumentDetection(val bounds: Rect?) : DetectorResult {
    override fun isDetected() = bounds != null
}

object DocumentDetector {
    /** The light area of an encoded frame; not detected when it is missing or smaller than a fifth of the frame. */
    fun detect(frame: ByteArray): DocumentDetection {
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return DocumentDetection(null)
        val step = maxOf(1, minOf(bitmap.width, bitmap.height) / 64)
        var left = Int.MAX_VALUE; var top = Int.MAX_VALUE; var right = -1; var bottom = -1
        for (y in 0 until bitmap.height step step) for (x in 0 until bitmap.width step step) {
            if (luma(bitmap.getPixel(x, y)) >= LIGHT) {
                left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
            }
        }
        if (right < 0) return DocumentDetection(null)
        val bounds = Rect(left, top, minOf(bitmap.width, right + step), minOf(bitmap.height, bottom + step))
        val large = bounds.width() * bounds.height() * 5 >= bitmap.width * bitmap.height
        return DocumentDetection(bounds.takeIf { large })
    }
}

private fun sample(bitmap: Bitmap, area: Rect): List<Int> {
    val step = maxOf(1, area.width() / 32)
    return (area.top until area.bottom step step).flatMap { y ->
        (area.left until area.right step step).map { x -> luma(bitmap.getPixel(x, y)) }
    }
}
