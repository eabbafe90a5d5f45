/*
 * Runs one app screen from the command line under Robolectric and prints what it shows after each
 * step. `main` hands its arguments to the `Screen` test through a system property, runs that test
 * with JUnit, prints any failure traces and exits with 0 or 1. `Screen.run` reads the arguments
 * back and starts the backend if one is on the classpath. It then builds the target intent,
 * optionally signs in, launches the screen and performs each step, settling the main looper and
 * printing the visible views after each. `Screen` keeps a stack of activity controllers paired
 * with request codes: `launch` pushes, `finishTop` pops and forwards results, and "the activity"
 * always means the top entry. Views are found by walking every window root, and Compose content
 * through its semantics tree.
 */
package phone

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import environment.Environment
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.kodein.di.direct
import org.kodein.di.instance
import seat.code.emobility.EmobilityApplication
import seat.code.emobility.api.sso.SSOAuthApi
import seat.code.emobility.api.sso.model.SSOAuthorizationResponseApiModel
import seat.code.emobility.api.sso.model.SSOMobileConfigurationApiModel
import seat.code.emobility.api.sso.model.SSOTypeApiModel

/**
 * The start command: plays the phone for one screen under Robolectric, the app's host here.
 *
 *   mvn -q test-compile exec:exec@phone -Dphone="TARGET [STEP ...]"
 *
 * TARGET is an activity class (seat.code.emobility.notificationcenter.ui.view.NotificationCenterActivity) or a deep
 * link (emobility://basket?basketPassId=1), optionally followed by extras as extra:KEY=VALUE (a string extra;
 * KEY:int=5 or KEY:bool=true for other types; KEY:some.Class=JSON for a Parcelable or Serializable that Gson reads)
 * and by `signin` (the rider signs in first through the app's single sign-on, the phone's browser answering the
 * backend stand-in's sign-in page). The backend stand-in starts first.
 * Then each STEP runs and the screen is printed after it:
 *   click:ID_OR_TEXT   taps the view with that id name (or shown text), or the Compose node with that text
 *   type:ID=TEXT       types into the field with that id name (or hint / Compose label)
 *   back               presses back          wait:MS       lets MS milliseconds pass
 *   allow / deny       answers the last permission request
 *   ok / cancel        answers the activity the screen started for a result (a camera gets a picture written to
 *                      its output); ok:KEY=VALUE adds a string extra to the answer
 *   open               follows the activity the screen started, which pauses the screen; when that one finishes,
 *                      the screen gets its result (if it asked for one) and resumes
 *   submit:FORM        sends the web page's form (number=4111111111111111&holder=Ann&expiry=12/30) as the page
 *                      does, with the headers it was loaded with, and runs the bridge call the answer makes
 * When a screen finishes, its result code and extras are printed.
 */
object Phone {
    @JvmStatic
    fun main(args: Array<String>) {
        // `runClasses` takes only classes, so the arguments reach the test instance through a
        // system property. They are joined with NUL because a step may itself contain spaces,
        // commas, colons or equals signs.
        System.setProperty("phone.args", args.joinToString("\u0000"))
        // `Screen` carries `RobolectricTestRunner`, so the Android environment, the application
        // and its looper exist only inside this run.
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Any failure or error gives exit code 1, so a calling script can tell a broken run from a
        // finished one.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Screen {
        /**
         * Each entry pairs a controller with the request code its screen was launched with. -1
         * means it was started without asking for a result, so `finishTop` hands nothing to the
         * screen below.
         */
        private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
        /**
         * `stack.last()` throws on an empty stack, so code that may run after the last screen
         * finished checks `stack.isNotEmpty()` first.
         */
        private val activity get() = stack.last().first.get()

        @Test
        fun run() {
            // Splitting an empty property gives a single empty string, which the filter drops.
            // `args.first()` then throws when no target was given.
            val args = System.getProperty("phone.args").orEmpty().split('\u0000').filter { it.isNotEmpty() }
            // The backend has to be up before `signIn` requests its sign-in page and before the
            // first screen loads anything.
            startBackend()
            val intent = intentFor(args.first())
            // Extras are applied in the given order, so a repeated key keeps its last value.
            args.drop(1).filter { it.startsWith("extra:") }.forEach { putExtra(intent, it.removePrefix("extra:")) }
            // Signing in comes before `launch`, so the first screen already starts with a
            // signed-in session.
            if ("signin" in args) signIn()
            launch(intent, -1)
            show("start")
            // Extras and `signin` are skipped wherever they appear. The loop stops once the last
            // screen has finished, because every step acts on a top activity.
            for (step in args.drop(1).filterNot { it.startsWith("extra:") || it == "signin" }) {
                perform(step)
                settle()
                show(step)
                if (stack.isEmpty()) break
            }
        }

        /**
         * The backend is looked up by reflection, so the command still runs when `backend.Backend`
         * is absent; then nothing starts. `objectInstance!!` requires it to be a Kotlin object,
         * and `start` is invoked on that instance.
         */
        private fun startBackend() = try {
            val backend = Class.forName("backend.Backend").kotlin.objectInstance!!
            backend.javaClass.getMethod("start").invoke(backend)
        } catch (e: ClassNotFoundException) {
            Unit
        }

        private fun signIn() {
            val app = RuntimeEnvironment.getApplication() as EmobilityApplication
            // A browsable activity answering http and https VIEW intents is registered, with
            // package info carrying a signature. This lets the app's authorization flow find a
            // browser to build its request intent for.
            val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
            shadowOf(app.packageManager).apply {
                @Suppress("DEPRECATION")
                installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("0102")) })
                addActivityIfNotPresent(browser)
                addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("http")
                    addDataScheme("https")
                })
            }
            // The SSO API comes from the application's own DI container, so sign-in runs with the
            // same instance and configuration the screens use.
            val sso = app.di.direct.instance<SSOAuthApi>()
            val base = Environment.current().getBaseUrl().trimEnd('/')
            val web = sso.getAuthorizationRequestIntent(SSOMobileConfigurationApiModel(SSOTypeApiModel.COGNITO,
                "emobility-app", "$base/oauth2/authorize", "$base/oauth2/logout", listOf("openid", "email")))
            // The authorization URI carried in the "authIntent" extra is requested directly, with
            // no browser. Redirects are not followed, so the `Location` header holding the
            // redirect back to the app can be read.
            val page = URL(web.intent.getParcelableExtra<Intent>("authIntent")!!.data!!.toString()).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            val request = AuthorizationRequest.jsonDeserialize(web.intent.getStringExtra("authRequest")!!)
            // The response is built against the original request, restored from the "authRequest"
            // extra. Its code and state are parsed from the redirect URI.
            val response = AuthorizationResponse.Builder(request).fromUri(Uri.parse(page.getHeaderField("Location"))).build()
            // `Unconfined` runs `requestTokens` on this thread up to its first suspension. The
            // loop then drives the main looper until the deferred completes, so `runBlocking` only
            // reads a finished value.
            val tokens = CoroutineScope(Dispatchers.Unconfined).async { sso.requestTokens(SSOAuthorizationResponseApiModel(response)) }
            while (!tokens.isCompleted) settle()
            println("== signed in as ${runBlocking { tokens.await() }.userEmail}")
        }

        private fun intentFor(target: String): Intent {
            val app = RuntimeEnvironment.getApplication()
            // A target without "://" is taken as an activity class name. A deep link is resolved
            // within the app's package, and the class is set explicitly because `launch` reads
            // `intent.component`.
            if (!target.contains("://")) return Intent(app, Class.forName(target))
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(app.packageName)
            val info = app.packageManager.resolveActivity(intent, 0) ?: error("no activity handles $target")
            return intent.setClassName(app, info.activityInfo.name)
        }

        private fun putExtra(intent: Intent, extra: String) {
            // A part without "=" fails the destructuring. With `limit = 2` later equals signs stay
            // in the value: "q=a=b" gives key q and value "a=b".
            val (key, value) = extra.split('=', limit = 2)
            when {
                // The type suffixes are checked before the general colon case, so "n:int=5"
                // becomes an int extra n=5 and is not read as a class named "int".
                key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
                key.endsWith(":bool") -> intent.putExtra(key.removeSuffix(":bool"), value.toBoolean())
                // Any other "name:Class" key has its value parsed as JSON by Gson into that class.
                // A Parcelable result is stored as one; anything else is cast to `Serializable`,
                // and that cast throws if the class is neither.
                key.contains(':') -> key.split(':', limit = 2).let { (name, type) ->
                    when (val extra = com.google.gson.Gson().fromJson(value, Class.forName(type))) {
                        is android.os.Parcelable -> intent.putExtra(name, extra)
                        else -> intent.putExtra(name, extra as java.io.Serializable)
                    }
                }
                else -> intent.putExtra(key, value)
            }
        }

        /**
         * The current top is paused before the new screen is pushed, as when one activity starts
         * over another. `setup()` then takes the new one through create, start, resume and
         * visible, and the request code is stored for `finishTop`.
         */
        @Suppress("UNCHECKED_CAST")
        private fun launch(intent: Intent, requestCode: Int) {
            // The intent must be explicit. Intents from `intentFor` are, and started intents
            // without a component fail here.
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            stack.lastOrNull()?.first?.pause()
            stack += Robolectric.buildActivity(type, intent).setup() to requestCode
            settle()
        }

        private fun perform(step: String) {
            // Appending "" gives steps without a colon an empty argument: "back" becomes ("back",
            // ""). `limit = 2` keeps further colons in the argument.
            val (name, argument) = (step.split(':', limit = 2) + "").take(2)
            when (name) {
                "click" -> click(argument)
                "type" -> argument.split('=', limit = 2).let { (field, text) -> type(field, text) }
                "back" -> activity.onBackPressed()
                // Time passes in steps of 100 ms, with real time between them for the work in the background.
                "wait" -> for (passed in 0 until argument.toLong() step 100) {
                    // The last slice is trimmed: wait:250 idles for 100, 100 and 50 ms.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, argument.toLong() - passed)))
                    Thread.sleep(10)
                }
                "allow", "deny" -> answerPermission(name == "allow")
                "ok", "cancel" -> answerStarted(name == "ok", argument)
                "submit" -> submit(argument)
                "open" -> shadowOf(activity).nextStartedActivityForResult?.let { launch(it.intent, it.requestCode) }
                    ?: shadowOf(activity).nextStartedActivity?.let { launch(it, -1) }
                    ?: println("(the screen started no activity)")
                else -> error("unknown step $step")
            }
        }

        /**
         * Classic views are tried before Compose nodes. A node is clicked by invoking its
         * `OnClick` semantics action, and a node without one fails the step.
         */
        private fun click(target: String) {
            findView(target)?.let { it.performClick(); return }
            val node = findNode(target) ?: error("nothing to click: $target")
            node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: error("$target is not clickable")
        }

        /**
         * Only an `EditText` found by id name, text or hint is set directly. Otherwise the matched
         * Compose node gets `SetText`, and a node without that action leaves the step doing
         * nothing.
         */
        private fun type(target: String, text: String) {
            (findView(target) as? EditText)?.let { it.setText(text); return }
            val node = findNode(target) ?: error("no field: $target")
            node.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text))
        }

        private fun submit(form: String) {
            // The first WebView in any window is used. Its shadow remembers the URL and extra
            // headers of its last load, and they are replayed on a POST with the form as the body.
            val page = shadowOf(roots().flatMap { allViews(it) }.filterIsInstance<WebView>().first())
            val connection = URL(page.lastLoadedUrl).openConnection() as HttpURLConnection
            page.lastAdditionalHttpHeaders.orEmpty().forEach { (key, value) -> connection.setRequestProperty(key, value) }
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The body is the step's form string encoded as UTF-8, with nothing re-encoded, so the
            // step must already be in form-encoded shape.
            connection.outputStream.use { it.write(form.toByteArray()) }
            // The first call-shaped text in the answer is taken as the bridge call:
            // "Bridge.done('ok')" gives interface Bridge, method done and one argument ok. No
            // match ends the step.
            val call = Regex("""(\w+)\.(\w+)\(([^)]*)\)""").find(connection.inputStream.reader().readText()) ?: return
            val bridge = page.getJavascriptInterface(call.groupValues[1])
            // Arguments are split on commas and stripped of spaces and quotes, and empties are
            // dropped, so "()" gives none. They are all passed as strings, and the method is
            // chosen by name and argument count.
            val arguments = call.groupValues[3].split(',').map { it.trim().trim('\'', '"') }.filter { it.isNotEmpty() }
            bridge.javaClass.methods.first { it.name == call.groupValues[2] && it.parameterCount == arguments.size }
                .apply { isAccessible = true }.invoke(bridge, *arguments.toTypedArray())
        }

        /**
         * Granting on the application makes later permission checks succeed. The results use 0 for
         * granted and -1 for denied, as `PackageManager` does.
         */
        private fun answerPermission(granted: Boolean) {
            val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was asked")
            if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
            // Answered as the system answers, through the request's started intent, so the activity can ask again.
            val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
                ?: return activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            // The names and results go under the platform's own extra keys, so the activity's
            // result dispatch treats this as a permission answer. Searching for the request
            // consumes every started intent ahead of it.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        }

        /**
         * The optional extra is parsed as in `putExtra`, so "ok:KEY=VALUE" adds one. An
         * image-capture intent with an output Uri gets a one-colour 640×480 JPEG written there,
         * but only on ok.
         */
        private fun answerStarted(ok: Boolean, extra: String) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity was started for a result")
            val data = Intent()
            if (extra.isNotEmpty()) putExtra(data, extra)
            val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            if (ok && started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE && output != null) {
                // Written through the descriptor, which stays open: Robolectric can't close one on Java 17.
                val file = FileOutputStream(activity.contentResolver.openFileDescriptor(output, "w")!!.fileDescriptor)
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, file)
            }
            // The screen is paused for the result and resumed after it, as when it returns from
            // the started activity.
            stack.last().first.pause()
            shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            stack.last().first.resume()
        }

        private fun settle() {
            // There are twenty rounds of idle, a 50 ms sleep for background threads to post, and
            // idle again, about one second in all. Finished screens are popped inside each round,
            // so a screen revealed below still settles in later rounds.
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
                while (stack.isNotEmpty() && activity.isFinishing) finishTop()
            }
        }

        private fun finishTop() {
            // The finished screen is popped first, so `activity` now names the one below it.
            val (controller, requestCode) = stack.removeAt(stack.size - 1)
            val finished = controller.get()
            val result = shadowOf(finished)
            println("== ${finished.javaClass.simpleName} finished: result ${result.resultCode} ${extras(result.resultIntent)}")
            // The finished screen runs out its lifecycle before the one below resumes.
            controller.pause().stop().destroy()
            if (stack.isEmpty()) return
            // A result is passed down only for a request code of 0 or more. It is matched by the
            // intent the finished screen was launched with, which is the controller's intent.
            if (requestCode >= 0) shadowOf(activity).receiveResult(controller.intent, result.resultCode, result.resultIntent)
            stack.last().first.resume()
        }

        /**
         * A null intent or one without extras prints "{}". Otherwise each key is shown with its
         * bundle value.
         */
        private fun extras(intent: Intent?) =
            intent?.extras?.keySet()?.associateWith { intent.extras!!.get(it) }?.toString() ?: "{}"

        /**
         * `WindowManagerGlobal`'s `mViews` list is read by reflection to reach every window,
         * dialogs included, not only the activity's decor view. Windows not shown are dropped.
         */
        private fun roots(): List<View> {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
            return views.filterIsInstance<View>().filter { it.isShown }
        }

        /**
         * Walks the tree depth first, putting each parent before its children.
         */
        private fun allViews(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

        /**
         * Only positive ids are looked up, since `View.NO_ID` is -1. Ids with no resource entry
         * give null through `runCatching`.
         */
        private fun idName(view: View) =
            if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

        /**
         * Windows are searched from the last added, so a dialog over the activity wins. A view
         * matches on id name, shown text or hint.
         */
        private fun findView(target: String) = roots().reversed().flatMap { allViews(it) }.firstOrNull {
            it.isShown && (idName(it) == target || (it as? TextView)?.text?.toString() == target ||
                (it as? TextView)?.hint?.toString() == target)
        }

        /**
         * Collects the node and all its descendants, each parent first.
         */
        private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

        /**
         * Compose hosts appear as views implementing `RootForTest`. Their unmerged tree is read,
         * so each node's own text is seen.
         */
        private fun composeNodes() = roots().flatMap { allViews(it) }.filterIsInstance<RootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

        /**
         * Gives a node's text pieces followed by its editable text, if it has any.
         */
        private fun texts(node: SemanticsNode) =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text))

        /**
         * The last match in tree order is taken. The search then climbs to the nearest ancestor
         * with `OnClick`, so a text inside a button clicks the button, and falls back to the match
         * itself.
         */
        private fun findNode(target: String) = composeNodes().lastOrNull { node ->
            target in texts(node) || node.config.getOrNull(SemanticsProperties.TestTag) == target ||
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(target) == true
        }?.let { found -> generateSequence(found) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } ?: found }

        /**
         * Prints the top screen's class, then each shown view that has text or an id name, plus
         * Compose hosts, with its disabled or checked state. A WebView adds its page URL, and a
         * Compose host adds its texts.
         */
        private fun show(step: String) {
            println("== after $step: " + (stack.lastOrNull()?.first?.get()?.javaClass?.simpleName ?: "no screen"))
            for (root in roots()) {
                for (view in allViews(root).filter { it.isShown }) {
                    val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                    val id = idName(view)
                    if (text == null && id == null && view !is RootForTest) continue
                    val state = listOfNotNull(
                        "disabled".takeIf { !view.isEnabled },
                        "checked".takeIf { (view as? Checkable)?.isChecked == true }
                    )
                    println("  ${view.javaClass.simpleName}" + (id?.let { " #$it" } ?: "") +
                        (text?.let { " \"$it\"" } ?: "") + (if (state.isEmpty()) "" else " $state"))
                    if (view is WebView) println("    page ${shadowOf(view).lastLoadedUrl}")
                    if (view is RootForTest) nodes(view.semanticsOwner.unmergedRootSemanticsNode).forEach { node ->
                        texts(node).filter { it.isNotBlank() }.forEach { println("    \"$it\"") }
                    }
                }
            }
        }
    }
}
