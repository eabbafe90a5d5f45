/*
 * Runs a camera screen that captures preview frames as document pages, shows each one as a
 * thumbnail, and turns them into a PDF. onCreate asks for camera permission and registers a
 * one-shot layout listener. Once the root layout has been measured, that listener stores
 * canvasSize and builds the guide overlay, the flash button and the bottom bar, all of which are
 * positioned from canvasSize. The CameraController feeds frames to onPictureTaken, which keeps
 * only the latest one; a tap on the guide converts that frame into a page, up to maxPages. The
 * preview button writes every page into a PDF, opens the viewer activity, and onActivityResult
 * passes the viewer's result back and finishes.
 */
package com.lordabex.onboarding.activities.otd

import cameraapi.CameraFacing
import cameraapi.CameraListener

import camera.CameraController

import client.OnboardingClient

import analytics.Analytics
import analytics.EventScreen

import events.EventDispatcherProvider
import events.PermissionType

import frames.FrameMetadata
import frames.FrameUtils

import commands.OnboardingCommandResult

import stages.DocumentType

import guide.GuideColor
import guide.GuideView

import utils.ButtonStyler
import ui.FlashStatus

import geometry.CanvasSize

import com.lordabex.onboarding.R
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.media.MediaActionSound
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.common.action.PermissionDenied
import com.lordabex.onboarding.events.new_.common.action.PermissionGranted
import com.lordabex.onboarding.events.new_.otd.action.OtdFlashSwitched
import com.lordabex.onboarding.events.new_.otd.action.OtdPictureTaken
import com.lordabex.onboarding.events.new_.otd.action.OtdToPreviewGone
import com.lordabex.onboarding.events.new_.otd.screen.OtdCameraCapture
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * The activity is its own CameraListener: each CameraController is built with this activity as its
 * listener, so preview callbacks arrive here.
 */
internal class OtherTrustedDocumentCapturerActivity :
    AppCompatActivity(),
    CameraListener {

    /**
     * Read from the "client" extra in onCreate, where a missing extra throws; it is passed on to
     * the viewer.
     */
    private lateinit var onboardingClient: OnboardingClient

    /**
     * Holds the latest preview frame and is overwritten on each onPictureTaken; until the first
     * frame arrives it is uninitialized, which captureFrame checks.
     */
    private lateinit var frameData: ByteArray

    /**
     * Null from onPause until the next onResume or onRestart creates a new one, so every use goes
     * through a safe call.
     */
    private var cameraController: CameraController? = null

    private var cameraContainer: FrameLayout? = null

    /**
     * Assigned together with frameData in onPictureTaken, so it is initialized whenever frameData
     * is.
     */
    private lateinit var frameMetadata: FrameMetadata
    /**
     * When false, setFlashEnabled returns early, but the flash button still toggles its icon.
     */
    private var hasFlash: Boolean = false
    /**
     * While true, onPictureTaken ignores incoming frames.
     */
    private var isBusy: Boolean = false
    private var flashOn: Boolean = false
    private var permissionsGranted: Boolean = false
    private var previewFrame: FrameLayout? = null

    private lateinit var flashButton: Button
    private var guideView: GuideView? = null
    /**
     * Set by writePdf and read with a non-null assertion in openPdfViewer, so the PDF must be
     * written before the viewer is opened.
     */
    private var pdfFile: File? = null

    private var category: String? = null
    /**
     * Set once the viewer has been launched; onStart checks it so returning from the viewer does
     * not report the capture screen again.
     */
    private var pdfOpened: Boolean = false


    /**
     * The measured size of the root layout, set by GlobalLayoutListener; every method that sizes
     * or places views reads it, so none of them may run before the first layout pass.
     */
    private lateinit var canvasSize: CanvasSize

    private val eventDispatcher = EventDispatcherProvider.get()

    /**
     * Pages in capture order; its size is both the thumbnail slot index and the count checked
     * against maxPages.
     */
    private val capturedImages = ArrayList<Bitmap>()

    /**
     * pendingPermissions and permissionIds form parallel queues: their heads are removed together,
     * and the head id is the request code for the head permission.
     */
    private val pendingPermissions = LinkedList<String>()
    private val permissionIds = LinkedList<Int>()

    private val maxPages = 6

    private val mediaActionSound = MediaActionSound()

    /**
     * Converts the most recent preview frame stored by onPictureTaken. Before the first frame has
     * arrived, or for a null bitmap, nothing is added.
     */
    private fun captureFrame() {
        if (!::frameData.isInitialized) return
        FrameUtils.toBitmap(
            frameData,
            frameMetadata
        )?.let { bmp ->
            if (capturedImages.size == 0) addPreviewButton()
            // The bitmap must be added before addCapturedImage is called, because that method
            // computes the thumbnail slot as size - 1.
            capturedImages.add(bmp)
            addCapturedImage(bmp)
        }
    }

    /**
     * Does the same work as updateFlashButton, but first flips flashOn and reports the new status.
     */
    private fun toggleFlash() {
        flashOn = !flashOn
        eventDispatcher?.dispatch(
            OtdFlashSwitched(FlashStatus.fromBoolean(flashOn))
        )
        if (flashOn) {
            flashButton.background = getDrawable(R.drawable.bck_flash_on)
        } else {
            flashButton.background = getDrawable(R.drawable.bck_flash_off)
        }
        setFlashEnabled(flashOn)
    }

    // Requests the queued permissions one at a time
    private fun requestNextPermission() {
        // With only CAMERA queued, an existing grant is dequeued and the recursion reaches the
        // else branch. Otherwise the system dialog opens and onRequestPermissionsResult continues
        // the loop.
        if (pendingPermissions.size > 0) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    pendingPermissions.first
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(pendingPermissions.first),
                    permissionIds.first
                )
            } else {
                pendingPermissions.removeFirst()
                permissionIds.removeFirst()
                requestNextPermission()
            }
        } else {
            eventDispatcher?.dispatch(
                PermissionGranted(
                    2,
                    PermissionType.CAMERA.string,
                    DocumentType.OTHER_TRUSTED_DOCUMENT.string
                )
            )
            permissionsGranted = true
        }
    }

    /**
     * Reads onboardingFontTheme from onboardingStyle as a string and parses it as an Int. A
     * missing attribute or any exception, such as non-numeric text, yields 0.
     */
    private fun readFontTheme(): Int {
        var fontTheme = 0
        try {
            val ta = obtainStyledAttributes(
                R.style.onboardingStyle,
                intArrayOf(R.attr.onboardingFontTheme)
            )
            val fontThemeValue = ta.getString(0)
            ta.recycle()
            if (fontThemeValue != null) {
                fontTheme = Integer.parseInt(fontThemeValue)
            }
        } catch (ex: Exception) {}

        return fontTheme
    }

    private fun createPdfFile() : File?{


        // A fixed subfolder of the app's external files directory. If it neither exists nor can be
        // made, the method shows a toast and returns null.
        val folder = File(getExternalFilesDir(null), "AcmePDFFolder")
        if(folder.exists() || folder.mkdir()){
            // Stamped to the second with Locale.US so the digits stay ASCII on any device locale;
            // only the path is built here, and the file is created when it is written.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val fileName = "acme_otd_$timestamp"
            return File(folder, "$fileName.pdf")

        } else {
            Toast.makeText(this, "Failed to create PDF", Toast.LENGTH_SHORT).show()
            return null
        }
    }

    /**
     * Builds a copy of the bitmap with a rounded outline, in three passes: a white rounded
     * rectangle as a mask, the bitmap kept only inside it, then a stroke on top. Sizes in dp are
     * converted with the display density; for example, 20 dp at density 3.0 becomes a 60 px
     * stroke. The stroke is centred on the bitmap's edge, so its outer half falls outside the
     * canvas.
     */
    private fun addRoundedBorder(bitmap: Bitmap, borderColor: Int, roundCornerRadiusInDp: Int, borderWidthInDp: Int): Bitmap {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val borderWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            borderWidthInDp.toFloat(), dm
        )
        val cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            roundCornerRadiusInDp.toFloat(), dm
        )
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        paint.isAntiAlias = true

        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL

        // Clears the canvas to transparent so the corners outside the rounded rectangle stay
        // transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)

        // SRC_IN keeps source pixels only where the destination is already opaque, that is, inside
        // the rounded rectangle.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        // The paint still carries SRC_IN, so the stroke lands only on pixels already opaque inside
        // the rounded shape.
        paint.color = borderColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)

        return output
    }

    /**
     * Makes one page per captured image, in capture order, with the page size in points equal to
     * the bitmap's pixel size.
     */
    private fun writePdf(){
        val document = PdfDocument()


        for (img in capturedImages){
            val pageInfo = PdfDocument.PageInfo.Builder(img.width, img.height,0).create()
            val page = document.startPage(pageInfo)
            val canvas: Canvas = page.canvas
            canvas.drawBitmap(img, 0f,0f,null)
            document.finishPage(page)
        }
        pdfFile = createPdfFile()
        // use closes the stream once writeTo returns; the document is closed after that.
        FileOutputStream(pdfFile).use { document.writeTo(it) }
        document.close()
    }

    /**
     * Passes the file URI string, the client and the category, with request code 100.
     * onActivityResult later replaces the result set here with whatever the viewer returns.
     */
    private fun openPdfViewer() {
        val intent = Intent(this, OtherTrustedDocumentPDFViewerActivity::class.java)
        intent.putExtra("pdfPath", pdfFile!!.toURI().toString())
        intent.putExtra("client", onboardingClient)
        intent.putExtra("category", category)
        startActivityForResult(intent, 100)
        setResult(RESULT_OK, intent)

    }


    private fun setupFlashButton() {
        flashButton = Button(this)
        flashButton.visibility = View.VISIBLE
        // A square 8% of the width. For a 1080 px width it is 86 px, and x = 0.78 * 1080 - 43 =
        // 799.4.
        val flashButtonWidth = (canvasSize.width * 0.08).toInt()
        val flashButtonHeight = (canvasSize.width * 0.08).toInt()
        // Called before the button is added, so the hardware flash starts in step with flashOn; if
        // the controller is still null, the call does nothing.
        updateFlashButton()
        val lp = ViewGroup.LayoutParams(flashButtonWidth, flashButtonHeight)
        flashButton.x = (0.78 * canvasSize.width - flashButtonWidth / 2).toFloat()
        flashButton.y = (0.8 * canvasSize.height - flashButtonHeight / 2).toFloat()
        addContentView(flashButton, lp)
        flashButton.setOnClickListener { toggleFlash() }
    }

    private fun updateFlashButton() {
        if (flashOn) {
            flashButton.background = getDrawable(R.drawable.bck_flash_on)
        } else {
            flashButton.background = getDrawable(R.drawable.bck_flash_off)

        }
        setFlashEnabled(flashOn)
    }

    private fun addPreviewButton(){

        val button = Button(this)

        // For a 1080 px width the button is 270 x 108 px, centred at 80% of the width and 93.2% of
        // the height.
        val buttonWidth = (canvasSize.width * 0.25).toInt()
        val buttonHeight = (canvasSize.width * 0.10).toInt()



        // Removing the state list animator drops the default press elevation, so the button keeps
        // its place in front after bringToFront.
        button.stateListAnimator = null
        button.background = getDrawable(R.drawable.bck_button)

        button.text = getString(R.string.previewButtonText)

        val lp = ViewGroup.LayoutParams(buttonWidth, buttonHeight)
        button.x = (0.8 * canvasSize.width - buttonWidth / 2).toFloat()
        button.y = (0.932 * canvasSize.height - buttonHeight / 2).toFloat()
        addContentView(button, lp)

        button.bringToFront()
        button.setOnClickListener {

            eventDispatcher?.dispatch(
                OtdToPreviewGone()
            )
            // writePdf must run first because openPdfViewer asserts pdfFile is non-null.
            writePdf()
            openPdfViewer()
            pdfOpened = true

        }





    }
    private fun showGuide() {
        // The guide covers the whole canvas, so a tap anywhere on it acts as the shutter. The
        // event is dispatched before the page limit check, so it is sent even when the snackbar
        // refuses the capture.
        guideView = GuideView(
            this,
            canvasSize,
            transparentBackground = false,
            GuideColor.WHITE
        )
        guideView!!.setOnClickListener{
            eventDispatcher?.dispatch(
                OtdPictureTaken()
            )
            if (capturedImages.size >= maxPages) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.maxPagesReached), Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }

            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
            captureFrame()
        }
    }

    /**
     * Adds the thumbnail at full canvas size, then shrinks it over 350 ms toward the point at 50%
     * and 90% of the parent. When the animation ends, the view is moved into its slot, resized and
     * given the rounded bitmap.
     */
    private fun addCapturedImage(capturedImage: Bitmap){

        val img = ImageView(this)
        img.setImageBitmap(capturedImage)
        previewFrame = findViewById(R.id.previewFrame)
        previewFrame?.bringToFront()
        img.visibility = View.VISIBLE

        val layoutParams = FrameLayout.LayoutParams(
            canvasSize.width,
            canvasSize.height
        )
        val imageWidth = (canvasSize.width * 0.07).toInt()
        val imageHeight = (canvasSize.width * 0.14).toInt()
        // The slot is captured now because captureFrame has already added the bitmap, so the first
        // capture gets slot 0.
        val slot = capturedImages.size - 1



        runOnUiThread {
            previewFrame?.addView(img,layoutParams)
            previewFrame?.bringChildToFront(img)

            val scaleDown = ScaleAnimation(
                1f, 0.1f,
                1f, 0.1f,
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.9f
            )
            scaleDown.duration = 350
            scaleDown.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // The thumbnail slot is this capture's place in the count.
                    // Example: with a 1080 px width, imageWidth is 75, so the third thumbnail sits
                    // at 43.2 + (75 + 15) * 2 = 223.2 px.
                    img.x = (0.04 * canvasSize.width + (imageWidth + 15)*slot).toFloat()

                    img.y = (0.9 * canvasSize.height).toFloat()


                    // Reuses the FrameLayout params given in addView; assigning them back makes
                    // the view lay out again at thumbnail size.
                    val layoutParams = img.layoutParams
                    layoutParams.width = imageWidth
                    layoutParams.height = imageHeight
                    img.layoutParams = layoutParams
                    // The 60 dp radius and 20 dp border are applied to the full-resolution
                    // capture, which is then shown at thumbnail size.
                    val roundedBitmap = addRoundedBorder(capturedImage, Color.WHITE, 60,20)
                    img.setImageDrawable(null)
                    img.setImageBitmap(null)
                    img.setImageBitmap(roundedBitmap)
                    img.bringToFront()
                    previewFrame?.bringToFront()
                }

                override fun onAnimationRepeat(animation: Animation?) {}

            })

            img.startAnimation(scaleDown)


        }

    }


    /**
     * A no-op on devices without a flash or while the controller is null.
     */
    private fun setFlashEnabled(enabled: Boolean){
        if(!hasFlash) return
        if(enabled)
            cameraController?.turnFlashOn()
        else
            cameraController?.turnFlashOff()

    }

    /**
     * A black strip 20% of the canvas height, placed at 88% of the height inside R.id.bottomBar.
     * For a 2000 px height it is 400 px tall and starts at y = 1760.
     */
    fun addBottomBar(){
        val bottomBar = FrameLayout(this)
        bottomBar.setBackgroundColor(Color.BLACK)


        val newHeight = (canvasSize.height * 0.20).toInt()

        val layoutParams = FrameLayout.LayoutParams(
            canvasSize.width,
            newHeight
        )

        bottomBar.x = 0.0f
        bottomBar.y = (0.88 * canvasSize.height).toFloat()
        bottomBar.layoutParams = layoutParams
        findViewById<RelativeLayout>(R.id.bottomBar).addView(bottomBar)
    }
    /**
     * Only stores the frame; conversion to a bitmap happens when the guide is tapped. The preview
     * size is asserted non-null, and format 0 is passed through unchanged.
     */
    override fun onPictureTaken(data: ByteArray, hardwareOrientation: Int) {
        if (isBusy) return

        frameData = data
        frameMetadata = FrameMetadata.Builder()
            .setWidth(cameraController?.previewWidth!!)
            .setHeight(cameraController?.previewHeight!!)
            .setRotation(hardwareOrientation)
            .setFormat(0)
            .build()

    }
    override fun onBitmapReceived(data: Bitmap, hardwareOrientation: Int) {
        TODO("Not yet implemented")
    }

    override fun onCameraReady() {}

    override fun onCameraOpened() {
        if (cameraController != null) {
            cameraController?.hasCamera(CameraFacing.BACK_CAMERA)!!
        }
    }


    override fun onCameraError(errorType: CameraListener.CameraErrorType, errorDescription: String) {
        print("onCameraError/$errorDescription/$errorType")
    }

    /**
     * For any request code, returns the viewer's result code and data as this activity's own
     * result and finishes, so the capturer closes once the viewer returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.setResult(resultCode, data)
        finish()
    }

    /**
     * Reports a Cancelled command result under RESULT_OK, so callers must read the extra rather
     * than the result code.
     */
    override fun onBackPressed() {
        eventDispatcher?.dispatch(
            BackPressed(
                EventScreen.OTD_CAMERA_CAPTURE.string
            )
        )
        val returnIntent = Intent()
        returnIntent.putExtra("onboardingCommandResult", OnboardingCommandResult.Cancelled())
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)


        setContentView(R.layout.otd_capturer)

        Analytics.setCurrentScreen(EventScreen.OTD_CAMERA_CAPTURE)

        onboardingClient = intent.getParcelableExtra("client")!!
        // May be null; it is passed to the viewer as it is.
        category = intent.getStringExtra("category")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        hasFlash = applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

        // Sets the font type before any buttons are built.
        ButtonStyler.setFontType(readFontTheme())
        cameraContainer = findViewById(R.id.cameraContainer)


        val rootLayout = findViewById<RelativeLayout>(R.id.rootLayout)

        // Building the views waits until the root layout has been measured, since they all depend
        // on canvasSize.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutListener(rootLayout, this@OtherTrustedDocumentCapturerActivity)
        )



        // Queues the camera permission with request code 0, then starts the request loop.
        pendingPermissions.addLast(Manifest.permission.CAMERA)
        permissionIds.addLast(0)

        requestNextPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaActionSound.release()
    }

    /**
     * onPause runs on the main thread, so runOnUiThread releases the controller at once, before
     * the field is cleared.
     */
    override fun onPause() {
        super.onPause()
       runOnUiThread {
            cameraController?.release()
        }
        cameraController = null
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, changes nothing. A denial finishes
        // the activity and reports it. A grant dequeues the head and continues the loop, which
        // ends by dispatching PermissionGranted.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                finish()
                eventDispatcher?.dispatch(
                    PermissionDenied(
                        2,
                        PermissionType.CAMERA.string,
                        DocumentType.OTHER_TRUSTED_DOCUMENT.string

                    )
                )
            } else {
                pendingPermissions.removeFirst()
                permissionIds.removeFirst()
                requestNextPermission()
            }
        }
    }

    /**
     * Both this method and onResume create a controller only when it is null. After a stop,
     * onRestart creates it, and the following onResume sees it is set, so only one instance
     * exists.
     */
    override fun onRestart() {
        super.onRestart()
        if(cameraController == null)
            cameraController = CameraController(this, findViewById(R.id.cameraContainer) , this)
    }

    override fun onResume() {
        super.onResume()
        if(cameraController == null)
            cameraController = CameraController(this, findViewById(R.id.cameraContainer) , this)
    }

    override fun onStart() {
        super.onStart()
        if(!pdfOpened)
            eventDispatcher?.dispatch(
                OtdCameraCapture()
        )
    }

    /**
     * Removes itself first so it runs once. It then stores the measured size and builds the guide,
     * the flash button and the bottom bar, each of which reads canvasSize.
     */
    private class GlobalLayoutListener(
        private val layout: RelativeLayout,
        private val activity: OtherTrustedDocumentCapturerActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.canvasSize = CanvasSize(layout.measuredWidth, layout.measuredHeight)
            activity.showGuide()
            activity.setupFlashButton()
            activity.addBottomBar()
        }
    }
}
