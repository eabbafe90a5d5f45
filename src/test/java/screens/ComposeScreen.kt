package screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Reads and taps the Compose screens shown (activities and dialogs) through their semantics trees. */
object ComposeScreen {
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().filter { it.isShown }
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun nodes() = roots().flatMap { all(it) }.filterIsInstance<RootForTest>()
        .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun textsOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** The texts shown, in order, once the main looper has run what is due. */
    fun texts(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return nodes().flatMap { textsOf(it) }
    }

    /** Lets background answers arrive until [text] shows (or, with [shown] false, is gone). */
    fun waitFor(text: String, shown: Boolean = true) {
        await { ((text in texts()) == shown).takeIf { it } } ?: fail("\"$text\" ${if (shown) "never showed" else "stayed"}: ${texts()}")
    }

    /** Lets background answers arrive until [value] gives something (null after 4 s). */
    fun <T> await(value: () -> T?): T? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun node(text: String) = nodes().firstOrNull { text in textsOf(it) } ?: error("no \"$text\" in ${texts()}")

    /** Taps the first node showing [text] (or the clickable that holds it). */
    fun click(text: String) {
        val node = node(text)
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types [value] into the field labelled [label]. */
    fun type(label: String, value: String) {
        generateSequence(node(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }
}
