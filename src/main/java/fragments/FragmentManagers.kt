package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import extensions.FragmentTags

/** Adds f into the container under its class's tag. */
fun FragmentManager.add(containerViewId: Int, f: Fragment) {
    beginTransaction().add(containerViewId, f, FragmentTags.tagOf(f::class)).commit()
}
