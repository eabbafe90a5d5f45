package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import navigation.BackPressHandler

/**
 * Fragment whose views come from a view binding. Subclasses give the binding through inflateBinding
 * (or createBinding) and set themselves up in the hooks, which run in onViewCreated in this order:
 * bindCloseButton, setupBackButton, initViews, onViewCreated, initialize, onViewReady.
 * A fragment that is a [BackPressHandler] receives the back presses while its view exists.
 */
abstract class BindingFragment<B : ViewBinding>(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    private var _binding: B? = null

    val binding: B get() = _binding ?: error("binding used outside the view's lifetime")

    fun requireBinding(): B = binding

    open fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): B =
        error("${this::class.java.name} gives no binding")

    open fun createBinding(inflater: LayoutInflater, container: ViewGroup?): B = inflateBinding(inflater, container)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createBinding(inflater, container).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (this as? BackPressHandler)?.let { handler ->
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (!handler.onBackPressed()) {
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            })
        }
        bindCloseButton()
        setupBackButton()
        initViews()
        onViewCreated(savedInstanceState)
        initialize(savedInstanceState)
        onViewReady(savedInstanceState)
    }

    open fun bindCloseButton() {}

    open fun setupBackButton() {}

    open fun initViews() {}

    open fun onViewCreated(savedInstanceState: Bundle?) {}

    open fun initialize(savedInstanceState: Bundle?) {}

    open fun onViewReady(savedInstanceState: Bundle?) {}

    override fun onResume() {
        super.onResume()
        onResumed()
    }

    open fun onResumed() {}

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
