package tn

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** Sets the fragment's arguments and returns it. */
fun <T : Fragment> T.withArguments(vararg arguments: Pair<String, Any?>): T = apply { this.arguments = bundleOf(*arguments) }
