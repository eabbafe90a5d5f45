package rn

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** Fragment of a layout that starts its presenter once its view exists. */
abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    abstract fun initPresenter(savedInstanceState: Bundle?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPresenter(savedInstanceState)
    }
}
