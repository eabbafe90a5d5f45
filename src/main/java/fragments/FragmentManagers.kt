package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Adds f into the container under its class's tag. */
fun FragmentManager.add(containerViewId: Int, f: Fragment) {
    beginTransaction().add(containerViewId, f, createInternalTag(f::class)).commit()
}

fun FragmentManager.addFragmentResultListener(containerViewId: Int, f: Fragment) = add(containerViewId, f)
