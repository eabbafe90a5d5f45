package presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Presenter of one view. attach hands it the view: onAttach and onLoad run at once; a view that is a
 * LifecycleOwner also drives onVisibilityChanged (resumed / paused) and detaches the presenter when
 * destroyed. Work started with launch runs on the main thread and is cancelled on detach; execute
 * runs its block on the background dispatcher.
 */
abstract class BasePresenter<V : Any> {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @get:JvmName("currentView")
    var view: V? = null
        private set

    fun getView(): V? = view

    fun attach(view: V, isNewInstance: Boolean) {
        this.view = view
        (view as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onVisibilityChanged(true)
                Lifecycle.Event.ON_PAUSE -> onVisibilityChanged(false)
                Lifecycle.Event.ON_DESTROY -> if (this.view === view) detach()
                else -> Unit
            }
        })
        onAttach()
        onLoad(isNewInstance)
    }

    fun detach() {
        view = null
        scope.coroutineContext.cancelChildren()
    }

    open fun onAttach() {}

    open fun onLoad(isFirstLoad: Boolean) {}

    open fun onVisibilityChanged(visible: Boolean) {}

    protected fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    protected suspend fun <T> execute(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
}
