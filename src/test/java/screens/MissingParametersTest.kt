/*
 * Checks the messages the password and upload screens fail with when their deep link lacks a
 * required parameter or carries an unknown usage. Each case builds the activity inside runCatching
 * and compares the message of the innermost cause in the exception chain.
 */
package screens

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import seat.code.emobility.documents.ui.view.UploadDocumentsByTypeActivity
import seat.code.emobility.recoverpassword.ui.view.NewPasswordActivity
import seat.code.emobility.recoverpassword.ui.view.RecoverYourPasswordActivity

/**
 * Screens started without the parameters they need fail while composing. A failed composition leaves
 * Compose's main dispatcher stuck, so these run in a sandbox of their own (other instrumented packages)
 * that no other test shares, and start no backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["seat.code.emobility.recoverpassword", "seat.code.emobility.documents"])
class MissingParametersTest {

    /**
     * Follows the cause chain to its end, so any exceptions wrapped around the real failure do not
     * matter. If setup succeeds, the sequence starts from null and is empty, so last() throws and
     * the test fails.
     */
    private fun failure(screen: Class<out android.app.Activity>, link: String) =
        runCatching { Robolectric.buildActivity(screen, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup() }
            .exceptionOrNull().let { generateSequence(it) { e -> e.cause }.last().message }

    @Test
    fun passwordScreensWithoutEmailFail() {
        assertEquals("Email must not be null.", failure(RecoverYourPasswordActivity::class.java, "emobility://app/recover-password"))
        // A query parameter named mail instead of email counts as missing, so this link fails the
        // same way as one with no query at all.
        assertEquals("Email must not be null.", failure(NewPasswordActivity::class.java, "emobility://app/new-password?mail=a@b.c"))
    }

    @Test
    fun uploadWithoutDocumentTypesOrWithoutAKnownUsageFails() {
        val screen = UploadDocumentsByTypeActivity::class.java
        val upload = "emobility://app/documents/upload"
        // Each missing parameter gets its own message. Here documentsType is the one absent.
        assertEquals("The document type must not be null.", failure(screen, "$upload?usage=REGISTRATION"))
        assertEquals("The identification usage must not be null.", failure(screen, "$upload?documentsType=idcard"))
        // A usage that is not a constant of KycProcessesApiModel.Usage fails in the enum lookup,
        // whose message names both the enum and the rejected value.
        assertEquals(
            "No enum constant seat.code.emobility.api.kyc.model.KycProcessesApiModel.Usage.SIGN_UP",
            failure(screen, "$upload?documentsType=idcard&usage=SIGN_UP")
        )
    }
}
