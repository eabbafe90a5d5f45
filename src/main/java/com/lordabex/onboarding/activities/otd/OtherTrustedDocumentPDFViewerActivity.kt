/*
 * Renders each page of a local PDF into a list of ImageViews, then uploads the file's bytes
 * through the OnboardingClient passed in the intent and turns the server's answer into the
 * activity result. onCreate must run first, since it sets the lateinit client and pdf that
 * showPages and upload read. An HTTP 200 Success finishes with RESULT_OK and the
 * CaptureResultBuilder intent, and a GeneralError finishes with RC_ERROR. Otherwise it tries to
 * show a retry dialog and the screen stays open. Events go through an optional dispatcher, so none
 * are sent when the provider returns null.
 */
package com.lordabex.onboarding.activities.otd

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import client.OnboardingClient
import client.OnboardingClient.OnboardingResponse
import com.lordabex.onboarding.R
import com.lordabex.onboarding.events.new_.otd.action.OtdPreviewCanceled
import com.lordabex.onboarding.events.new_.otd.action.OtdUploaded
import com.lordabex.onboarding.events.new_.otd.screen.OtdPreview
import core.CaptureResultBuilder
import events.EventDispatcherProvider
import results.OnboardingError
import utils.DialogManager
import util.RC_ERROR
import java.io.File
import java.net.HttpURLConnection

/**
 * Shows the pages of the PDF the other-trusted-document capture made ("pdfPath", a file URI) and uploads it
 * for the stage's "category"; the upload's answer is the stage's result. Cancel returns RESULT_CANCELED.
 */
internal class OtherTrustedDocumentPDFViewerActivity : AppCompatActivity() {
    private lateinit var client: OnboardingClient
    private lateinit var pdf: File
    private val eventDispatcher = EventDispatcherProvider.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.otd_pdf_viewer)
        // Both extras are required; a missing client or pdfPath throws here, before anything is
        // shown.
        client = intent.getParcelableExtra("client")!!
        pdf = File(Uri.parse(intent.getStringExtra("pdfPath")!!).path!!)
        showPages()
        findViewById<View>(R.id.otd_preview_upload).setOnClickListener { upload() }
        findViewById<View>(R.id.otd_preview_cancel).setOnClickListener { onBackPressed() }
        eventDispatcher?.dispatch(OtdPreview())
    }

    private fun showPages() {
        val list = findViewById<LinearLayout>(R.id.otd_preview_page_list)
        try {
            // use closes the renderer, and each page below, even when rendering throws.
            PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                findViewById<TextView>(R.id.otd_preview_pages).text = getString(R.string.otd_page_count, renderer.pageCount)
                for (index in 0 until renderer.pageCount) renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    // The new bitmap starts transparent and render draws only page content, so the
                    // background is painted white first.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    list.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                }
            }
        } catch (e: Exception) {
            // A file the renderer can't open shows no pages; it can still be uploaded.
        }
    }

    private fun upload() {
        // Disabled until the answer arrives, so a second tap cannot start a parallel upload.
        findViewById<View>(R.id.otd_preview_upload).isEnabled = false
        findViewById<View>(R.id.otd_preview_progress).visibility = View.VISIBLE
        // The whole file is read into memory; a missing category extra is passed on as null.
        client.uploadOtherTrustedDocument(pdf.readBytes(), intent.getStringExtra("category")) { response ->
            findViewById<View>(R.id.otd_preview_progress).visibility = View.GONE
            findViewById<View>(R.id.otd_preview_upload).isEnabled = true
            when {
                // A Success with any other status code falls through to the retry dialog.
                response is OnboardingResponse.Success && response.result.statusCode == HttpURLConnection.HTTP_OK -> {
                    eventDispatcher?.dispatch(OtdUploaded())
                    setResult(RESULT_OK, CaptureResultBuilder().build(false, response))
                    finish()
                }
                response is OnboardingResponse.Failure && response.error is OnboardingError.GeneralError -> {
                    setResult(RC_ERROR, android.content.Intent().putExtra("onboardingError", response.error))
                    finish()
                }
                else -> DialogManager(this).create()
                    ?.setTitle(getString(R.string.onboarding_error_title_technical))
                    ?.setMessage(getString(R.string.onboarding_error_subtitle_technical))
                    ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) { upload() }
                    ?.setNegativeButton(getString(android.R.string.cancel)) {}
                    ?.show()
            }
        }
    }

    override fun onBackPressed() {
        eventDispatcher?.dispatch(OtdPreviewCanceled())
        setResult(RESULT_CANCELED)
        finish()
    }
}
