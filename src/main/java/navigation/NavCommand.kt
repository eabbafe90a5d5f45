package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Where to go: a deep link of the app (or a result for the screen that started this one). */
class NavCommand(val uri: String)

/** The base of the app's deep links; screens build their commands on it. */
const val DEEP_LINK_BASE = "emobility://app"

/**
 * Opens the command's deep link in the app; when no screen of the app answers it, the command is the
 * calling activity's result.
 */
fun navigate(context: Context?, command: (String) -> NavCommand) {
    context ?: return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(command(DEEP_LINK_BASE).uri)).setPackage(context.packageName)
    val target = intent.resolveActivity(context.packageManager)
    if (target != null) {
        context.startActivity(intent.setComponent(target))
    } else {
        (context as? Activity)?.setResult(Activity.RESULT_OK, Intent().putExtra("command", intent.dataString))
    }
}
