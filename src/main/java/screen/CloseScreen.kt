package screen

import androidx.fragment.app.Fragment
import common.closeView

fun Fragment.closeScreen() = closeView()
