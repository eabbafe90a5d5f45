/*
 * Drives the basket, vouchers, credits and subscriptions screens under Robolectric against the
 * test Backend, through deep links and taps, and checks texts, dialogs and whether each screen
 * finishes. Tests switch between failing and successful payments by setting
 * ApiRoutes.paymentMethod, and read or change BasketRoutes to check credits and packs. View
 * screens are driven through ids with click, confirm and closeDialog. Compose screens are read and
 * tapped through their semantics trees with texts and tap. After every UI step the helpers call
 * settle, which runs the main looper so the screen catches up.
 */
package basket

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import backend.ApiRoutes
import backend.Backend
import backend.BasketRoutes
import com.google.android.material.textfield.TextInputLayout
import common.result.Result
import dialogs.InfoDialogFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import model.BasketNavigationEvent
import model.BasketViewIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import passes.data.PurchasesRepository
import passes.domain.PurchasePassError
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.R
import seat.code.emobility.credits.ui.view.CreditsActivity
import seat.code.emobility.subscriptions.ui.view.SubscriptionDetailActivity
import seat.code.emobility.subscriptions.ui.view.SubscriptionsActivity
import viewmodel.BasketViewModel
import vouchers.ui.VouchersActivity
import java.time.Duration

/** Compose screens first: under Robolectric, Compose stopped recomposing after the basket's tests had run. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BasketScreensTest {
    /**
     * Supplies the DI container used by the view-model test and the package context that start
     * uses to name activity classes.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EmobilityApplication

    @Before
    fun startBackend() {
        // Runs before every test, because tests change backend state, such as clearing
        // BasketRoutes.packs or buying credits.
        Backend.start()
        Backend.reset()
    }

    @After
    fun restoreSettings() {
        System.clearProperty("api.baseUrl")
    }

    /**
     * Launches the activity explicitly by class name, with the link as ACTION_VIEW data when one
     * is given, runs setup (create, start, resume) and then a plain settle.
     */
    private fun <T : Activity> start(type: Class<T>, link: String? = null): T {
        // Each launch and each click first moves the Robolectric clock ahead two seconds, so
        // consecutive actions are never seen at the same instant.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val intent = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)).setClassName(app, type.name)
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /**
     * Loaded by name at runtime and cast unchecked, so the tests can reach its
     * supportFragmentManager and build it for recreation.
     */
    private val basketActivity = Class.forName("seat.code.emobility.basket.ui.view.BasketActivity") as Class<FragmentActivity>

    /**
     * The query names one product, e.g. basketPassId=pass-2. The wait of up to 400 steps ends once
     * the loading view is hidden, so product texts are filled in before any assertion reads them.
     */
    private fun basket(query: String) =
        start(basketActivity, "emobility://app/basket?$query")
            .also { settle { !it.findViewById<View>(R.id.loading).isShown } }

    /** Taps the basket's button; the purchase ends with a dialog or the basket finishing. */
    private fun FragmentActivity.confirm() {
        click(R.id.confirmationButton)
        // Waits for either outcome: the activity finishing, or an InfoDialogFragment among the
        // top-level fragments. Unlike closeDialog, this does not look into child fragments.
        settle { isFinishing || supportFragmentManager.fragments.any { it is InfoDialogFragment } }
    }

    /**
     * Each step idles the main looper for 20 ms of virtual time, then sleeps 20 ms of real time so
     * background replies can post back. With no condition it runs a fixed 20 steps (400 ms
     * virtual). With a condition it stops as soon as the condition holds, or returns silently
     * after 400 steps and leaves the failure to the following assertion.
     */
    private fun settle(until: (() -> Boolean)? = null) {
        repeat(if (until == null) 20 else 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A null condition gives null, which is not true, so a bare settle never returns
            // early.
            if (until?.invoke() == true) return
            Thread.sleep(20)
        }
    }

    /**
     * Converts to String so that assertions compare against plain strings and not CharSequence
     * spans.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        findViewById<View>(id).performClick()
        settle()
    }

    /** The title of the dialog shown last, closed with its button. */
    private fun FragmentActivity.closeDialog(): String {
        // Child fragments are included because the vouchers screen's dialogs live under its
        // fragment's childFragmentManager, as vouchersAnswerEachCode shows.
        val fragments = supportFragmentManager.fragments + supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        // last() takes the most recently added dialog, and throws when none is showing, which
        // fails the test.
        val dialog = fragments.filterIsInstance<InfoDialogFragment>().last()
        // The title is read before the click, because the positive button closes the dialog.
        val title = dialog.requireView().findViewById<TextView>(R.id.dialogTitle).text.toString()
        dialog.requireView().findViewById<View>(R.id.dialogPositive).performClick()
        settle()
        return title
    }

    /**
     * Walks every view under decorView, keeps the Compose hosts (RootForTest), and flattens each
     * host's unmerged semantics tree. Text nodes therefore stay separate instead of being merged
     * into their clickable parents.
     */
    private fun Activity.nodes(): List<SemanticsNode> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)
        return all(window.decorView).filterIsInstance<RootForTest>().flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Lists every Text value in traversal order; a node holding several text pieces contributes
     * each of them.
     */
    private fun Activity.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun Activity.tap(text: String) {
        // lastOrNull takes the last match in traversal order, such as a dialog's button over the
        // screen below it. When nothing matches, the error lists every text on screen.
        val node = nodes().lastOrNull { text in (it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text }) }
            ?: error("no $text in ${texts()}")
        // The text node itself usually has no click action, so this climbs through its parents to
        // the first one that has OnClick and invokes it. first() throws if no ancestor is
        // clickable.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    @Test
    fun passBasketBuysItOrShowsThePurchaseError() {
        // With no payment method the purchase fails with "Payment failed", and closing that dialog
        // finishes the basket.
        val unpaid = basket("basketPassId=pass-2")
        assertEquals("Monthly pass", unpaid.text(R.id.passName))
        assertEquals("Unlimited trips for 30 days", unpaid.text(R.id.tripsInfo))
        assertEquals("0.00 EUR per minute for the first 30 minutes, then 0.19 EUR per minute", unpaid.text(R.id.passDescription))
        assertEquals("Total: 29.90 EUR", unpaid.text(R.id.basketTotal))
        assertEquals("Buy", unpaid.text(R.id.confirmationButton))
        assertTrue(unpaid.findViewById<View>(R.id.addVoucher).isShown)
        unpaid.confirm()
        assertEquals("Payment failed", unpaid.closeDialog())
        assertTrue(unpaid.isFinishing)

        ApiRoutes.paymentMethod = true
        val paid = basket("basketPassId=pass-2")
        paid.confirm()
        assertTrue(paid.isFinishing)
        // Buying a pass that was just bought answers "Already active".
        val again = basket("basketPassId=pass-2")
        again.confirm()
        assertEquals("Already active", again.closeDialog())

        val left = basket("basketPassId=pass-1")
        // Taps the toolbar's child at index 1; the basket must then finish.
        left.findViewById<Toolbar>(R.id.toolbar).getChildAt(1).performClick()
        settle()
        assertTrue(left.isFinishing)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("emobility://app/basket?basketPassId=pass-1"))
        // recreate() simulates a configuration change. Afterwards the sorted fragment ids must
        // equal exactly the three containers, so recreation must not add a second copy of any
        // fragment.
        val rotated = Robolectric.buildActivity(basketActivity, link).setup().recreate().get().also { settle() }
        assertEquals(listOf(R.id.framePasswords, R.id.frameVouchers, R.id.vouchersHeaderContainer).sorted(),
            rotated.supportFragmentManager.fragments.map { it.id }.sorted())
    }

    @Test
    fun eachPassPurchaseErrorHasItsDialog() {
        // Each PurchasePassError from the repository must become the paired navigation event.
        val expected = mapOf(
            PurchasePassError.Code1000 to BasketNavigationEvent.CheckoutError,
            PurchasePassError.Code1001 to BasketNavigationEvent.TimeOfSaleExpired,
            PurchasePassError.Unknown to BasketNavigationEvent.GenericError
        )
        for ((error, event) in expected) {
            val failing = object : PurchasesRepository {
                override fun purchasePass(passId: String) = Result.Failure(error)
            }
            val di = app.di.direct
            // Only the purchase repository is replaced; every other dependency comes from the
            // app's DI container, in constructor order.
            val viewModel = BasketViewModel(di.instance(), failing, di.instance(), di.instance(), di.instance(), app.resources)
            // The pass is fetched first, so ConfirmPayment has a loaded pass to buy.
            viewModel.dispatchIntent(BasketViewIntent.FetchPass("pass-1"))
            settle()
            viewModel.dispatchIntent(BasketViewIntent.ConfirmPayment)
            settle()
            // first() suspends until the view model emits a navigation event; runBlocking holds
            // the test thread until then.
            assertEquals(event, runBlocking { viewModel.getNavigationEventFlow().first() })
        }
    }

    @Test
    fun productBasketBuysAPackOrSubscribes() {
        val pack = basket("basketPackId=pack-2")
        // trim() drops whitespace around the number in the credits label.
        assertEquals("120 credits", pack.text(R.id.tripsInfo).trim())
        pack.confirm()
        assertEquals("Payment failed", pack.closeDialog())

        ApiRoutes.paymentMethod = true
        basket("basketPackId=pack-2").apply { confirm() }.let { assertTrue(it.isFinishing) }
        // BasketRoutes.credits records the purchase: pack-2 adds 120 credits.
        assertEquals(120, BasketRoutes.credits)

        val subscription = basket("basketSubscriptionId=sub-1")
        assertEquals("Commuter", subscription.text(R.id.passName))
        // A subscription basket labels its button "Continue" where a pass basket shows "Buy".
        assertEquals("Continue", subscription.text(R.id.confirmationButton))
        subscription.confirm()
        assertTrue(subscription.isFinishing)
        val again = basket("basketSubscriptionId=sub-1")
        again.confirm()
        assertEquals("Subscription already exists", again.closeDialog())
    }

    @Test
    fun missingProductsAndFailedLoadsShowErrors() {
        // With no server answering, the credits screen's load fails and it shows its error text.
        System.setProperty("api.baseUrl", "http://127.0.0.1:1")
        val credits = start(CreditsActivity::class.java)
        settle { "Something went wrong" in credits.texts() }
        assertTrue("Something went wrong" in credits.texts())
        // A basket link with none of the product keys throws IllegalStateException during launch;
        // runCatching turns that into a value.
        val noProduct = runCatching { basket("other=1") }.exceptionOrNull()
        assertTrue(noProduct is IllegalStateException)
        // An unknown pass id loads and then fails, shown as an error dialog instead of an
        // exception.
        assertEquals("Something went wrong", basket("basketPassId=nope").closeDialog())
        // The detail reads the id when first composed; an exception there would stop Compose's frames for the
        // later tests, so the activity is only created and asked for the id.
        val detail = Robolectric.buildActivity(SubscriptionDetailActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("emobility://app/subscription"))).create().get()
        // subscriptionIdOf is private, so it is reached by reflection. Method.invoke wraps any
        // exception in InvocationTargetException, which is why the assertion checks the cause; the
        // link here has no subscriptionId.
        val subscriptionId = SubscriptionDetailActivity::class.java.getDeclaredMethod("subscriptionIdOf").apply { isAccessible = true }
        assertTrue(runCatching { subscriptionId.invoke(detail) }.exceptionOrNull()?.cause is IllegalArgumentException)
    }

    @Test
    fun vouchersAnswerEachCode() {
        // Tapping add with an empty field sets the layout's error, and any typed text clears it.
        val screen = start(VouchersActivity::class.java, "emobility://app/vouchers")
        val field = screen.findViewById<TextInputLayout>(R.id.voucherCodeLayout)
        screen.click(R.id.addVoucher)
        assertEquals("Enter a voucher code", field.error)
        field.editText!!.setText("x")
        assertNull(field.error)

        val answers = listOf(
            "WELCOME10" to "You already added this voucher", "PAUSED" to "This voucher is disabled",
            "NOPE1234" to "Voucher not found", "a b" to "This voucher code is not valid",
            "SUMMER" to "This voucher has expired", "NEXTYEAR" to "This voucher is not active yet"
        )
        screen.findViewById<TextView>(R.id.voucherCode).text = "WELCOME10"
        screen.click(R.id.addVoucher)
        // The answer dialog is a child of the screen's first fragment, so the wait watches that
        // fragment's child manager.
        settle { (screen as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments.isNotEmpty() }
        // single() also checks that exactly one dialog was added.
        val added = (screen as FragmentActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments
            .filterIsInstance<InfoDialogFragment>().single()
        assertEquals("Voucher added", added.requireView().findViewById<TextView>(R.id.dialogTitle).text)
        // Dismissed directly instead of through closeDialog, because the final case shows that
        // closing the success dialog with its button finishes the screen.
        added.dismiss()
        for ((code, title) in answers) {
            screen.findViewById<TextView>(R.id.voucherCode).text = code
            screen.click(R.id.addVoucher)
            settle { screen.supportFragmentManager.fragments[0].childFragmentManager.fragments.isNotEmpty() }
            // The code is passed as the assertion message, so a failure names the voucher that
            // gave the wrong title.
            assertEquals(code, title, screen.closeDialog())
        }
        screen.findViewById<TextView>(R.id.voucherCode).text = "WELCOME10"
        // After the reset, WELCOME10 is no longer "already added". Its success dialog, closed with
        // its button, then finishes the screen.
        Backend.reset()
        screen.click(R.id.addVoucher)
        settle { screen.supportFragmentManager.fragments[0].childFragmentManager.fragments.isNotEmpty() }
        screen.closeDialog()
        assertTrue(screen.isFinishing)
        val back = start(VouchersActivity::class.java, "emobility://app/vouchers")
        // The back view alone must finish the screen, without any voucher being entered.
        back.click(R.id.back)
        assertTrue(back.isFinishing)
    }

    @Test
    fun composeCreditsListSelectAndBuyAPack() {
        val credits = start(CreditsActivity::class.java)
        settle { "Starter" in credits.texts() }
        credits.tap("Starter")
        // Tapping a second pack moves the selection, so exactly one "Selected" label remains.
        credits.tap("Rider")
        assertEquals(1, credits.texts().count { it == "Selected" })
        credits.tap("Buy")
        settle { "Payment failed" in credits.texts() }
        // OK closes the failure dialog and leaves the list on screen.
        credits.tap("OK")
        assertTrue("Payment failed" !in credits.texts())

        ApiRoutes.paymentMethod = true
        credits.tap("Starter")
        credits.tap("Buy")
        settle { "Credits purchased" in credits.texts() }
        // Buying Starter raises BasketRoutes.credits to 50.
        assertEquals(50, BasketRoutes.credits)
        credits.tap("Close")
        assertTrue(credits.isFinishing)

        // With the backend's pack list emptied, a fresh credits screen shows its empty-state text.
        BasketRoutes.packs.clear()
        val empty = start(CreditsActivity::class.java)
        settle { "No credit packs on sale" in empty.texts() }
        assertTrue("No credit packs on sale" in empty.texts())
    }

    @Test
    fun composeSubscriptionsOpenTheirDetailAndTheBasket() {
        val list = start(SubscriptionsActivity::class.java)
        settle { "Commuter" in list.texts() }
        list.tap("Commuter")
        // nextStartedActivity consumes the intent the tap started; its data is the detail deep
        // link, which is then launched as is.
        val detail = shadowOf(list).nextStartedActivity.dataString!!
        assertEquals("emobility://app/subscription?subscriptionId=sub-1", detail)

        val screen = start(SubscriptionDetailActivity::class.java, detail)
        settle { "Subscribe" in screen.texts() }
        assertTrue("Unlimited rides of up to 30 minutes" in screen.texts())
        screen.tap("Subscribe")
        // Subscribe opens the basket through its deep link with basketSubscriptionId set.
        assertEquals("emobility://app/basket?basketSubscriptionId=sub-1", shadowOf(screen).nextStartedActivity.dataString)
    }
}
