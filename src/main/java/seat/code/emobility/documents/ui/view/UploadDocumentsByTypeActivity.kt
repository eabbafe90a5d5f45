/*
 * Reads two query parameters from the launching intent's data URI and hands them to the upload
 * screen inside a ComposeView. Parsing runs inside setContent, so a bad or missing parameter fails
 * during composition.
 */
package seat.code.emobility.documents.ui.view

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import seat.code.emobility.api.kyc.model.KycProcessesApiModel.Usage as IdentificationUsage

import upload.UploadDocumentsParams
import upload.UploadDocumentsScreen

/**
 * Shows the document upload screen for the comma separated document types
 * and the identification usage given in the query of the intent's data URI.
 */
class UploadDocumentsByTypeActivity : AppCompatActivity() {
    /**
     * Throws when the intent has no data URI or the URI has no documentsType parameter.
     */
    private fun parseDocumentsType(): String {
        return intent.data?.getQueryParameter("documentsType")
            ?: throw IllegalArgumentException("The document type must not be null.")
    }

    private fun parseUsage(): IdentificationUsage {
        // valueOf needs an exact constant name and throws IllegalArgumentException otherwise, so
        // an unknown usage fails like a missing one.
        return intent.data?.getQueryParameter("usage")
            ?.let { IdentificationUsage.valueOf(it) }
            ?: throw IllegalArgumentException("The identification usage must not be null.")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            ComposeView(this).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    UploadDocumentsScreen(
                        UploadDocumentsParams(
                            documentTypes = parseDocumentsType().split(","),
                            usage = parseUsage()
                        )
                    )
                }
            }
        )
    }
}
