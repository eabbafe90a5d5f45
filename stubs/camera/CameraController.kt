// STAND-IN: the device camera (camera.CameraController). It adds a plain preview view to its container and,
// posted on the main looper after construction, reports opened, ready, then a JPEG frame of its preview size
// every 100 ms until release() (a person holding a card). It never calls onBitmapReceived. Tests may set
// frameSource to choose what the lens sees. The container's tag holds the camera shown in it.
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import cameraapi.CameraFacing
import cameraapi.CameraListener
import java.io.ByteArrayOutputStream

class CameraController(context: Context, container: ViewGroup, private val listener: CameraListener?) {
    private val handler = Handler(Looper.getMainLooper())
    private val preview = View(context).apply { setBackgroundColor(Color.DKGRAY) }
    private var running = true
    private val nextFrame = object : Runnable {
        override fun run() {
            listener?.onPictureTaken(takeFrame(), 0)
            handler.postDelayed(this, 100)
        }
    }

    /** The container's size, or the screen's before the container is laid out. */
    val previewWidth: Int = container.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
    val previewHeight: Int = container.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
    var flashOn = false
        private set

    init {
        container.tag = this
        container.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        handler.post {
            listener?.onCameraOpened()
            listener?.onCameraReady()
            handler.post(nextFrame)
        }
    }

    /** Starts the frames again after release(). */
    fun start() {
        if (running) return
        running = true
        handler.post(nextFrame)
    }

    /** Stops every pending report at once. */
    fun release() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    fun hasCamera(facing: CameraFacing) = true
    fun turnFlashOn() { flashOn = true }
    fun turnFlashOff() { flashOn = false }

    /** An encoded JPEG of the preview size. */
    fun takeFrame(): ByteArray {
        frameSource?.let { return it(previewWidth, previewHeight) }
        // The scene: a person holding an ID-1 card (85.6 x 54 mm) in front of a dark wall.
        val bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(40, 40, 50))
        val cardWidth = previewWidth * 0.7f
        val cardHeight = cardWidth * 54 / 85.6f
        Canvas(bitmap).drawRect((previewWidth - cardWidth) / 2, (previewHeight - cardHeight) / 2,
            (previewWidth + cardWidth) / 2, (previewHeight + cardHeight) / 2, Paint().apply { color = Color.rgb(230, 225, 210) })
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }

    companion object {
        /** What the lens sees (width, height) -> JPEG; null = the scene of takeFrame. */
        var frameSource: ((Int, Int) -> ByteArray)? = null
    }
}
