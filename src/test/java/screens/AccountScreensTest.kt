package screens

import android.content.Intent
import android.net.Uri
import backend.AccountRoutes
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import screens.ComposeScreen.click
import screens.ComposeScreen.texts
import screens.ComposeScreen.type
import screens.ComposeScreen.waitFor
import seat.code.emobility.mainmenu.ui.view.MainMenuActivity
import seat.code.emobility.recoverpassword.ui.view.NewPasswordActivity
import seat.code.emobility.recoverpassword.ui.view.RecoverYourPasswordActivity

/** The main menu's profile dialog and the password screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    @Before
    fun setUp() {
        Backend.start()
        // Reset runs after start in every test, so the exact-list check on recoveryMails and the
        // null check on password begin from what reset leaves, not from an earlier test.
        Backend.reset()
    }

    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("emobility://app/$path"))

    @Test
    fun mainMenuShowsTheCustomersProfile() {
        Robolectric.buildActivity(MainMenuActivity::class.java).setup()
        click("Profile")
        // The dialog's lines arrive after a background call, so the test polls with waitFor
        // instead of reading texts() once.
        waitFor("Name: Alex")
        assertTrue(texts().containsAll(listOf("Surname: Rider", "Email: rider@example.com", "Phone: +34 600 000 000", "Birthdate: 12/04/1990")))
        click("Close")
        // With shown = false, waitFor polls until the name line is gone, which shows that Close
        // dismissed the dialog.
        waitFor("Name: Alex", shown = false)
    }

    @Test
    fun recoveryMailIsSentForAKnownEmailOnly() {
        Robolectric.buildActivity(RecoverYourPasswordActivity::class.java, link("recover-password?email=rider@example.com")).setup()
        click("Send")
        waitFor("We sent an email to rider@example.com to recover your password")
        assertEquals(listOf("rider@example.com"), AccountRoutes.recoveryMails)

        // An address the Backend does not know gets the error text with code 1000 instead of the
        // sent-mail message.
        Robolectric.buildActivity(RecoverYourPasswordActivity::class.java, link("recover-password?email=nobody@example.com")).setup()
        click("Send")
        waitFor("Something went wrong (1000)")
    }

    @Test
    fun newPasswordMustBeFilledInTwiceAlikeBeforeItIsSent() {
        Robolectric.buildActivity(NewPasswordActivity::class.java, link("new-password?email=rider@example.com")).setup()
        // Saving with both fields still empty shows the empty-password message before any mismatch
        // check.
        click("Save")
        waitFor("Enter a password")
        type("Password", "secret-1")
        type("Repeat password", "secret-2")
        click("Save")
        waitFor("The passwords do not match")
        // Mismatched entries are not sent, so no password has been stored yet.
        assertNull(AccountRoutes.password)
        // Only the repeat field is retyped, and the first field still holds secret-1, so the two
        // now match.
        type("Repeat password", "secret-1")
        click("Save")
        waitFor("Your password has been changed")
        assertEquals("secret-1", AccountRoutes.password)
    }
}
